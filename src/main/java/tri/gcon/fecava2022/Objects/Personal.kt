/*
 * One entry of the personal programme, holding either a poster or a presentation.
 */
package tri.gcon.fecava2022.Objects

open class Personal(var poster: Poster? = null, var presentation: Presentation? = null)
