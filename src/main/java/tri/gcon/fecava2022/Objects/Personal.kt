package tri.gcon.fecava2022.Objects

open class Personal(var id: Int = 0, var poster: Poster? = null, var presentation: Presentation? = null)
