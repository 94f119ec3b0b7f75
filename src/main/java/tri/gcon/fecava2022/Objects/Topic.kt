/*
 * A poster topic with its day and sort order; day may be null.
 */
package tri.gcon.fecava2022.Objects

open class Topic(var id: Int = 0, var name: String = "", var day: String? = null, var order: Int = 0)
