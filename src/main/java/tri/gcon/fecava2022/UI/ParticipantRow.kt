package tri.gcon.fecava2022.UI

import android.content.Context

import androidx.appcompat.widget.AppCompatTextView

import tri.gcon.fecava2022.Objects.Participant
import tri.gcon.fecava2022.R

/**
 * A participant's titles and name, a speaker mark when `includeType`, and the company below.
 */
class ParticipantRow(context: Context, participant: Participant, includeType: Boolean) : AppCompatTextView(context) {
    init {
        val name = listOf(participant.titles_before, participant.firstname, participant.surname, participant.title_after).filter { it.isNotEmpty() }.joinToString(" ")
        val type = if (includeType) " · " + context.getString(R.string.speaker) else ""
        text = "$name$type\n${participant.company}"
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
    }
}
