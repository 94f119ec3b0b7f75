/*
 * A conference hall; Session.hall() finds one by its id.
 */
package tri.gcon.fecava2022.Objects

open class Hall(var id: Int = 0, var name: String = "")
