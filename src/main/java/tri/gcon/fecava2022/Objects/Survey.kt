package tri.gcon.fecava2022.Objects

/** A survey of the conference as Home offers it; `count` is its number of questions. */
open class Survey(var id: Int = 0, var name: String = "", var count: Int = 0, var is_game: Boolean = false)
