/*
 * Turns each NetworkingMessage into a view built in code and placed in the single container of
 * chat_empty_row, so every row kind shares one holder class. Each binding rebuilds the content
 * from scratch. It turns the message into the Participant or SupportMessage that
 * ParticipantItemView and ChatRow take.
 */
package tri.gcon.fecava2022.Fragments.Networking

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tri.gcon.fecava2022.Activities.SupportChat.SupportAdapter
import tri.gcon.fecava2022.Objects.NetworkingMessage
import tri.gcon.fecava2022.Objects.Participant
import tri.gcon.fecava2022.Objects.SupportMessage
import tri.gcon.fecava2022.R
import tri.gcon.fecava2022.UI.ChatRow
import tri.gcon.fecava2022.UI.ParticipantItemView

/**
 * A row kind per NetworkingMessage type, in the support chat's empty row: PARTICIPANT the other
 * participant's card as the header, INCOME and OUTCOME chat rows on either side (OUTCOME on the
 * user's own side), MESSAGE a centred notice.
 */
class MessagesAdapter(private val items: MutableList<NetworkingMessage>, val context: Context) : RecyclerView.Adapter<SupportAdapter.ViewHolderEmpty>() {

    override fun getItemCount(): Int = items.size

    /**
     * The message's own type is the view type, so a holder is reused only within one kind.
     */
    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportAdapter.ViewHolderEmpty =
        SupportAdapter.ViewHolderEmpty(LayoutInflater.from(context).inflate(R.layout.chat_empty_row, parent, false))

    override fun onBindViewHolder(holder: SupportAdapter.ViewHolderEmpty, position: Int) {
        val m = items[position]
        // Removes the previous content of a reused holder before the new view is added.
        holder.rootBox.removeAllViews()
        holder.rootBox.addView(when (m.type) {
            NetworkingMessage.PARTICIPANT -> ParticipantItemView(context, Participant().apply {
                id = m.id
                firstname = m.firstname
                surname = m.surname
                // The message's participation fills the card's function field.
                function = m.participation
                company = m.company
                country = m.country
            }).apply { disableInfoAndRollup() }
            NetworkingMessage.MESSAGE -> TextView(context).apply {
                text = m.text
                gravity = Gravity.CENTER
            }
            else -> ChatRow(context, SupportMessage().apply {
                text = m.text
                time = m.time
                // Type 1 marks the user's own side, as in LiveQuestionsActivity's list. OUTCOME
                // maps to 1, and every other type, INCOME included, maps to 0.
                type = if (m.type == NetworkingMessage.OUTCOME) 1 else 0
            })
        })
    }
}
