/*
 * A talk in a session with its start, length, tags and people, where start_time 09:30 and time 45
 * cover the talk until 10:15; the lists start empty rather than null.
 */
package tri.gcon.fecava2022.Objects

open class Presentation(
    var id: Int? = null,
    var name: String = "",
    /** "HH:mm" */
    var start_time: String = "",
    /** length in minutes */
    var time: Int = 0,
    var session: Session? = null,
    var primaryTag: Tag? = null,
    var tags: MutableList<Tag> = ArrayList(),
    var speakers: MutableList<Participant> = ArrayList(),
    var authors: MutableList<Participant> = ArrayList(),
    var has_questions: Boolean = false,
    var abstractum: String = ""
)
