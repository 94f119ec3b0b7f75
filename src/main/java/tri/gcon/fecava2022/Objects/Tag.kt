/*
 * A tag; TagView parses color as a colour string, which defaults to a mid grey.
 */
package tri.gcon.fecava2022.Objects

open class Tag(var id: Int = 0, var slug: String = "", var color: String = "#808080")
