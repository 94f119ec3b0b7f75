/*
 * A text row for a participant in lists: the name with titles, an optional speaker mark, the
 * company on a second line, and 8 dp of vertical padding.
 */
package tri.gcon.fecava2022.UI

import android.content.Context

import androidx.appcompat.widget.AppCompatTextView

import tri.gcon.fecava2022.Objects.Participant
import tri.gcon.fecava2022.R

/**
 * A participant's name as the participant card writes it, a speaker mark when `includeType`, and the
 * company below when there is one.
 */
class ParticipantRow(context: Context, participant: Participant, includeType: Boolean) : AppCompatTextView(context) {
    init {
        // Empty parts are dropped before joining, so "Dr.", "Anna", "Berger" and title_after "PhD"
        // give "Dr. Anna Berger, PhD".
        var name = listOf(participant.titles_before, participant.firstname, participant.surname).filter { it.isNotEmpty() }.joinToString(" ")
        if (participant.title_after.isNotEmpty()) name += ", " + participant.title_after
        if (includeType) name += " · " + context.getString(R.string.speaker)
        text = if (participant.company.isEmpty()) name else "$name\n${participant.company}"
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
    }
}
