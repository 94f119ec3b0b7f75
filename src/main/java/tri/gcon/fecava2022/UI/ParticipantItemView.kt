/*
 * The participant card: it inflates participant_item, fills each text field from the Participant
 * and hides the fields left empty. Callers reach the inflated view to change fields, or hide the
 * info and roll-up controls.
 */
package tri.gcon.fecava2022.UI

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.fecava2022.Objects.Participant
import tri.gcon.fecava2022.R

/**
 * The participant card: name, function, company and country (a caller may set these again), then
 * the description, instagram and linkedin; an empty field is hidden. Its info and roll-up controls
 * can be hidden.
 */
class ParticipantItemView(context: Context, participant: Participant) : LinearLayout(context) {
    val view: View = LayoutInflater.from(context).inflate(R.layout.participant_item, this, false)

    init {
        addView(view)
        // Firstname and surname are joined with one space, so when both are empty the text is a
        // single space, which is not empty and stays visible.
        show(R.id.participant_name, participant.firstname + " " + participant.surname)
        show(R.id.participant_function, participant.function)
        show(R.id.participant_company, participant.company)
        show(R.id.participant_country, participant.country)
        show(R.id.participant_description, participant.description)
        show(R.id.participant_instagram, participant.instagram)
        show(R.id.participant_linkedin, participant.linkedin)
    }

    private fun show(id: Int, text: String) {
        val textView = view.findViewById<TextView>(id)
        textView.text = text
        // GONE rather than INVISIBLE, so an empty field takes no room in the card.
        textView.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun disableInfoAndRollup() {
        // Only hides these controls; nothing here shows them again.
        view.findViewById<View>(R.id.participant_info).visibility = View.GONE
        view.findViewById<View>(R.id.participant_rollup).visibility = View.GONE
    }
}
