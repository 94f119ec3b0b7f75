/*
 * Tests the Networking screen in its two uses: the participant card opened by participant_id, and
 * the conversation started by the card's write control. It checks the header and chat rows,
 * sending a message, the toasts when either side has no networking, the card's titles and hidden
 * fields, and that an answer arriving after a recreate is dropped.
 */
package tri.gcon.fecava2022

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tri.gcon.fecava2022.Activities.Networking
import tri.gcon.fecava2022.UI.ChatRow
import tri.gcon.fecava2022.UI.ParticipantItemView

class NetworkingTest : AppTest() {

    // The participant card
    private fun open(id: Int): Networking {
        val intent = Intent(RuntimeEnvironment.getApplication(), Networking::class.java).putExtra("participant_id", id)
        return Robolectric.buildActivity(Networking::class.java, intent).setup().get()
    }

    // The conversation as the participant card's control opens it
    private fun conversationWith(id: Int): Networking {
        val card = open(id)
        card.findViewById<View>(R.id.write_message).performClick()
        // nextStartedActivity is the intent the write click recorded, so the conversation opens
        // with exactly the extras the app chose.
        return Robolectric.buildActivity(Networking::class.java, shadowOf(card).nextStartedActivity).setup().get()
    }

    /**
     * Each item view wraps its row, so the row is its first child; the !! fails the test if that
     * position has not been bound.
     */
    private fun rowOf(recycler: RecyclerView, i: Int) =
        (recycler.findViewHolderForAdapterPosition(i)!!.itemView as ViewGroup).getChildAt(0)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun aConversationShowsItsHeaderAndSendsMessages() {
        startApp()
        activateAs("ANNA1234")
        val screen = conversationWith(2)
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        // Position 1 being bound means the header and the first received message are both in
        // place.
        waitFor { recycler.findViewHolderForAdapterPosition(1) != null }
        val header = rowOf(recycler, 0) as ParticipantItemView
        assertEquals("Ben Carter", text(header, R.id.participant_name))
        assertEquals("Speaker", text(header, R.id.participant_function))
        assertEquals("Small Animal Hospital", text(header, R.id.participant_company))
        assertEquals("United Kingdom", text(header, R.id.participant_country))
        val income = rowOf(recycler, 1) as ChatRow
        assertEquals("Hello Anna, nice talk!", text(income, R.id.chat_text))
        // LinearLayout adds a default vertical part to its gravity, so only the horizontal bits
        // are compared.
        assertEquals(Gravity.START, income.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.type_box).visibility)

        screen.findViewById<View>(R.id.send).performClick()
        // An empty field is refused with a toast before any text is typed.
        assertEquals(screen.getString(R.string.type_your_message), lastToast())
        screen.findViewById<EditText>(R.id.message_text).setText("Thank you, Ben!")
        screen.findViewById<View>(R.id.send).performClick()
        waitFor { recycler.findViewHolderForAdapterPosition(2) != null }
        val outcome = rowOf(recycler, 2) as ChatRow
        assertEquals("Thank you, Ben!", text(outcome, R.id.chat_text))
        assertEquals(Gravity.END, outcome.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        // The field is cleared once the sent message appears.
        assertEquals("", screen.findViewById<EditText>(R.id.message_text).text.toString())
    }

    @Test
    fun networkingOffOnEitherSideHidesTheField() {
        startApp()
        // An anonymous user has no networking.
        val mine = conversationWith(2)
        // The answer comes through Volley, so the test waits for the toast.
        waitFor { lastToast() != null }
        assertEquals(mine.getString(R.string.you_havent_networking), lastToast())
        assertEquals(View.GONE, mine.findViewById<View>(R.id.type_box).visibility)

        activateAs("ANNA1234")
        val theirs = conversationWith(3)
        // The earlier toast is still the latest, so the wait is for a different text.
        waitFor { lastToast() != mine.getString(R.string.you_havent_networking) }
        assertEquals(theirs.getString(R.string.participant_havent_networking), lastToast())
        assertEquals(View.GONE, theirs.findViewById<View>(R.id.type_box).visibility)
    }

    @Test
    fun theParticipantCardShowsTitlesAndHidesEmptyFields() {
        startApp()
        // Opens a card and waits until its box holds the single card view.
        val card = { id: Int ->
            val box = open(id).findViewById<LinearLayout>(R.id.layoutBox)
            waitFor { box.childCount == 1 }
            box.getChildAt(0)
        }
        val visible = { v: View, id: Int -> v.findViewById<View>(id).visibility == View.VISIBLE }

        val anna = card(1)
        assertEquals("Dr. Anna Berger, PhD", text(anna, R.id.participant_name))
        assertEquals("Works on heart disease in dogs.", text(anna, R.id.participant_description))
        // Anna has a linkedin but no instagram, and the card screen hides the info and roll-up
        // controls.
        assertEquals(listOf(true, false, false, false), listOf(R.id.participant_linkedin, R.id.participant_instagram,
            R.id.participant_info, R.id.participant_rollup).map { visible(anna, it) })

        val clara = card(3)
        assertEquals("Clara Dumont", text(clara, R.id.participant_name))
        // Clara's empty fields are all hidden, and her name shows without titles.
        assertEquals(listOf(false, false, false, false), listOf(R.id.participant_company, R.id.participant_country,
            R.id.participant_function, R.id.participant_description).map { visible(clara, it) })
    }

    @Test
    fun turningTheScreenBeforeItsAnswerDropsTheAnswer() {
        startApp()
        val app = RuntimeEnvironment.getApplication()
        // Checks both the card opened by participant_id and the conversation opened by
        // receiver_id.
        listOf(Intent(app, Networking::class.java).putExtra("participant_id", 2),
            Intent(app, Networking::class.java).putExtra("receiver_id", "2")).forEach {
            // The server answers only once the screen has turned.
            synchronized(server) { Robolectric.buildActivity(Networking::class.java, it).setup().recreate() }
            // Passes only if every request is answered or cancelled within 10 s, and a late answer
            // reaching the replaced screen does not fail the test.
            waitForRequests()
        }
    }
}
