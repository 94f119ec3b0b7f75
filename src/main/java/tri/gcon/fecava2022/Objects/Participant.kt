/*
 * A participant's details; text fields default to empty, which ParticipantItemView hides and
 * ParticipantRow skips, and id starts as null.
 */
package tri.gcon.fecava2022.Objects

open class Participant(
    var id: Int? = null,
    var firstname: String = "",
    var surname: String = "",
    var titles_before: String = "",
    var title_after: String = "",
    var company: String = "",
    var country: String = "",
    var function: String = "",
    var description: String = "",
    var instagram: String = "",
    var linkedin: String = ""
)
