/*
 * Tests the organizer chat. It must show the welcome from the server on the start side and the
 * user's own message on the end side, and clear the field after sending. An empty field must send
 * nothing. A message written elsewhere must appear exactly once, even when two fetches overlap,
 * and polling must pick messages up again after the activity is stopped and resumed.
 */
package tri.gcon.fecava2022

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tri.gcon.fecava2022.Activities.SupportChat.OrganizerChat
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.UI.ChatRow
import java.time.Duration

class SupportChatTest : AppTest() {

    @Test
    fun theChatLoadsSendsAndPutsEachSideOnItsSide() {
        startApp()
        val chat = Robolectric.buildActivity(OrganizerChat::class.java).setup().get()
        val recycler = chat.findViewById<RecyclerView>(R.id.recycler)
        // The bound item's first child is the ChatRow; this throws if that adapter position has
        // not been bound yet.
        val row = { i: Int -> (recycler.findViewHolderForAdapterPosition(i)!!.itemView as ViewGroup).getChildAt(0) as ChatRow }
        waitFor { recycler.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Welcome to the congress! Write to us here.", row(0).findViewById<TextView>(R.id.chat_text).text.toString())
        // Masking with RELATIVE_HORIZONTAL_GRAVITY_MASK keeps only the horizontal START/END part,
        // so vertical gravity bits don't affect the check.
        assertEquals(Gravity.START, row(0).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)

        val field = chat.findViewById<EditText>(R.id.message_text)
        shadowOf(chat).setCurrentFocus(field)  // the user taps the field; sending hides its keyboard
        // The first send has an empty field; the count read from the server at the end proves it
        // posted nothing.
        chat.findViewById<View>(R.id.send).performClick()
        field.setText("Where is Hall B?")
        chat.findViewById<View>(R.id.send).performClick()
        waitFor { recycler.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Where is Hall B?", row(1).findViewById<TextView>(R.id.chat_text).text.toString())
        assertEquals(Gravity.END, row(1).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals("", field.text.toString())
        // The empty field sent nothing: the server holds the welcome and the one message.
        val user = gConApp.settings.getSavedUser()!!
        val held = server.handle("support/messages", JSONObject().put("user_id", user.id).put("user_password", user.password))
        // 2 means the welcome plus "Where is Hall B?", with nothing from the empty send.
        assertEquals(2, held.getJSONArray("messages").length())
    }

    @Test
    fun newMessagesShowOnceAndPollingGoesOnAfterAStop() {
        startApp()
        val controller = Robolectric.buildActivity(OrganizerChat::class.java).setup()
        val recycler = controller.get().findViewById<RecyclerView>(R.id.recycler)
        // Waits for the welcome, so the later counts start from 1.
        waitFor { recycler.adapter!!.itemCount == 1 }
        val user = gConApp.settings.getSavedUser()!!
        // Posts straight to the server as the same user, so the chat learns of it only by
        // fetching.
        val write = { text: String ->
            server.handle("support/message", JSONObject().put("user_id", user.id).put("user_password", user.password).put("message", text))
        }
        // A send's fetch and a poll, both for the same last message
        write("From my tablet")
        controller.get().downloadNewMessages()
        // Two fetches from the same last message; a count of 2 rather than 3 shows the new message
        // was added only once.
        controller.get().downloadNewMessages()
        waitForRequests()
        assertEquals(2, recycler.adapter!!.itemCount)

        controller.pause().stop()
        // Idling the main looper while stopped lets any delayed work that is queued run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        write("From my phone")
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        waitForRequests()
        // 3 means the message written during the stop arrived after resume, so polling went on.
        assertEquals(3, recycler.adapter!!.itemCount)
    }
}
