/*
 * Shows a presentation's question list in the organizer chat layout, reusing SupportAdapter over
 * SupportMessage rows. Every request goes through post, which adds the stored user's credentials
 * and the presentation id. downloadList runs once at creation and again after each accepted send,
 * and each time it replaces the whole list. A subclass changes only endpoint, which post reads
 * each time it builds the URL.
 */
package tri.gcon.fecava2022.Activities.LiveQuestions

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.json.JSONObject

import tri.gcon.fecava2022.Activities.SupportChat.SupportAdapter
import tri.gcon.fecava2022.Library.EqualSpacingItemDecoration
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.SupportMessage
import tri.gcon.fecava2022.R

/**
 * A presentation's live questions ("presentation_id", titled "presentation_name"): the list from
 * the server and a field to post one. DiscussionActivity is the same screen on other endpoints.
 */
open class LiveQuestionsActivity : UpdateActivity() {
    /**
     * Open so that a subclass can send both requests to another server path.
     */
    open val endpoint = "livequestions"
    /**
     * Shared with SupportAdapter by reference, so downloadList refills this same list instead of
     * replacing it.
     */
    private val messagesList = mutableListOf<SupportMessage>()
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organizer_chat)
        title = intent.getStringExtra("presentation_name")
        // The chat layout's bottom navigation is hidden on this screen.
        findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
        recycler = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = SupportAdapter(messagesList, this)
        recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

        val field = findViewById<EditText>(R.id.message_text)
        findViewById<ImageView>(R.id.send).setOnClickListener {
            // An empty field sends nothing. The field is cleared only after the server has
            // accepted the post, and the list is then downloaded again.
            if (field.text.isNotEmpty())
                post("send", JSONObject().put("text", field.text.toString())) {
                    field.text.clear()
                    downloadList()
                }
        }
        downloadList()
    }

    private fun downloadList() = post("list", JSONObject()) {
        val messagesJ = it.getJSONArray("messages")
        messagesList.clear()
        for (x in 0 until messagesJ.length()) {
            val m = messagesJ.getJSONObject(x)
            messagesList.add(SupportMessage().apply {
                id = m.getString("id")
                text = m.getString("text")
                time = m.getString("time")
                // The user's own have no sender
                type = if (m.isNull("id_sender")) 1 else 0
                // sender_id stays unset for the user's own questions.
                if (type == 0) sender_id = m.getString("id_sender")
            })
        }
        recycler.adapter!!.notifyDataSetChanged()
        // Scrolls to the newest question, the last row. This is skipped on an empty list, where
        // size - 1 would be -1.
        if (messagesList.size > 0) recycler.scrollToPosition(messagesList.size - 1)
    }

    // Posts to "<endpoint>/<action>" for this presentation as the stored user
    private fun post(action: String, body: JSONObject, onAnswer: (JSONObject) -> Unit) {
        // Throws when no User is stored.
        val user = gConApp.settings.savedUser!!
        // A missing presentation_id extra sends 0.
        body.put("user_id", user.id).put("user_password", user.password).put("presentation_id", intent.getIntExtra("presentation_id", 0))
        // A reply with access false is dropped without any message; only a network or HTTP error
        // shows the connection toast.
        gConApp.mInstance.requestQueue.add(JsonObjectRequest(Request.Method.POST, gConApp.settings.SERVER_URL() + "$endpoint/$action", body,
            Response.Listener { if (it.getBoolean("access")) onAnswer(it) },
            Response.ErrorListener { createToast(getString(R.string.check_internet_connection)) }))
    }
}
