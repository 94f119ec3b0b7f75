/*
 * Shows one conversation between the user and the participant whose id arrives as receiver_id, and
 * lets the user post new messages to it. Each resume calls getDataFromServer, which rebuilds
 * messagesList from the server as a participant header followed by the messages, and then uses
 * setupButtons to decide whether the typing box shows. A send posts the text and, on success,
 * calls updateMessages, which asks only for messages after the newest one held and appends them.
 * The list is shared by both loaders and the adapter, and each request is tagged with the fragment
 * so that onDestroy can cancel it.
 */
package tri.gcon.fecava2022.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

import tri.gcon.fecava2022.Activities.Networking
import tri.gcon.fecava2022.Library.EqualSpacingItemDecoration
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.NetworkingMessage
import tri.gcon.fecava2022.R

class Messages : Fragment() {
    /**
     * Kept across view recreation. onCreateView inflates only while this is null, so a returning
     * fragment reuses the same view and recycler.
     */
    var mRootView: View? = null
    lateinit var recycler: RecyclerView
    /**
     * Backs each MessagesAdapter built here. The loaders change it in place and then notify the
     * adapter.
     */
    var messagesList: MutableList<NetworkingMessage> = ArrayList()
    /**
     * Sent with every request, and compared with each message's id_sender to tell incoming
     * messages from outgoing ones.
     */
    var receiverId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created with a receiver_id string argument. Without it, the !!
        // throws here.
        receiverId = arguments!!.getString("receiver_id")!!
    }

    override fun onResume() {
        super.onResume()
        // Because this reloads on every resume, the conversation is fully refreshed each time the
        // screen comes back, not only when it is first created.
        getDataFromServer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // An answer that arrives after the fragment has gone would find no context to show in.
        gConApp.mInstance.getRequestQueue().cancelAll(this)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        /** Inflate the layout for this fragment */
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_messages, container, false)
            recycler = mRootView!!.findViewById(rs2022.R.id.recycler)
            // The cast requires the host activity to be Networking, which supplies convertDPtoPX.
            // The items get 10 dp of spacing between them.
            recycler.addItemDecoration(EqualSpacingItemDecoration((context as Networking).convertDPtoPX(10f)))
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.adapter = MessagesAdapter(messagesList, context!!)
            val type_box = mRootView!!.findViewById<LinearLayout>(rs2022.R.id.type_box)
            // The box stays hidden until getDataFromServer learns from the server whether both
            // sides have networking enabled.
            type_box.visibility = View.GONE
        }
        return mRootView
    }

    /**
     * Shows the typing box and wires the send button, then hides the box again for each false
     * flag, with a toast naming the side that lacks networking. For example, myNetworking true and
     * clientNetworking false leaves the box gone after one toast.
     */
    private fun setupButtons(myNetworking: Boolean, clientNetworking: Boolean) {
        val type_box = mRootView!!.findViewById<LinearLayout>(rs2022.R.id.type_box)
        type_box.visibility = View.VISIBLE
        mRootView!!.findViewById<ImageView>(rs2022.R.id.send).setOnClickListener(View.OnClickListener {
            val message_text = mRootView!!.findViewById<EditText>(rs2022.R.id.message_text)
            val text = message_text.text.toString()
            // Empty text never reaches the server; the user gets a toast asking for a message
            // instead.
            if (text.isNotEmpty()) {
                sendMessage(text)
            } else {
                gConApp.currentActivity.createToast(getString(R.string.type_your_message))
            }
        })
        if (!myNetworking) {
            (activity as Networking).createToast(getString(R.string.you_havent_networking))
            val type_box1 = mRootView!!.findViewById<LinearLayout>(rs2022.R.id.type_box)
            type_box1.visibility = View.GONE
        }
        if (!clientNetworking) {
            (activity as Networking).createToast(getString(R.string.participant_havent_networking))
            val type_box1 = mRootView!!.findViewById<LinearLayout>(rs2022.R.id.type_box)
            type_box1.visibility = View.GONE
        }
    }

    private fun sendMessage(message: String) {
        val url = gConApp.settings.SERVER_URL() + "networking/message"
        val jsonBody = JSONObject()
        // The credentials travel in the JSON body, read here through getUser. Both calls must find
        // a user, or the !! throws.
        jsonBody.put("user_id", gConApp.settings.getUser()!!.getId())
        jsonBody.put("user_password", gConApp.settings.getUser()!!.getPassword())
        jsonBody.put("receiver_id", receiverId)
        jsonBody.put("text", message)
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody,
            Response.Listener { response ->
                (context as Networking).hidePleaseWaitDialog()
                Log.e("Response", response.toString())
                // The input is cleared only after the server answers, so the typed text remains if
                // the post fails.
                mRootView!!.findViewById<EditText>(rs2022.R.id.message_text).setText("")
                // The sent text is not added locally. Instead the list is refreshed from the
                // server, so the new message arrives with its server id and time.
                updateMessages()
            },
            Response.ErrorListener { error ->
                (context as Networking).hidePleaseWaitDialog()
                (context as Networking).createToast(getString(R.string.check_internet_connection))
            })
        // This tag is what cancelAll(this) in onDestroy matches.
        jsonObjectRequest.setTag(this)
        gConApp.mInstance.getRequestQueue().add(jsonObjectRequest)
        (context as Networking).showPleaseWaitDialog()
    }

    /**
     * Appends to messagesList without clearing it, so it relies on the list already holding what
     * getDataFromServer loaded. The id it sends tells the server where to continue from.
     */
    fun updateMessages() {
        val url = gConApp.settings.SERVER_URL() + "networking/messages"
        val jsonBody = JSONObject()
        jsonBody.put("user_id", gConApp.settings.getUser()!!.getId())
        jsonBody.put("user_password", gConApp.settings.getUser()!!.getPassword())
        jsonBody.put("receiver_id", receiverId)
        // The newest message's id is sent, skipping the participant header and error items, and 0
        // when there is no message yet. For example, [header, 41, 42, error] sends 42.
        val lastId = messagesList.lastOrNull { it.type == NetworkingMessage.INCOME || it.type == NetworkingMessage.OUTCOME }?.id ?: 0
        jsonBody.put("id", lastId)
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody,
            Response.Listener { response ->
                Log.e("Response", response.toString())
                // When access is false, a single MESSAGE item with the connection warning is added
                // instead of messages.
                if (response.getBoolean("access")) {
                    val messages = response.getJSONArray("messages")
                    for (i in 0 until messages.length()) {
                        val message = messages.getJSONObject(i)
                        val id_sender = message.getString("id_sender")
                        val nm = NetworkingMessage()
                        // A message counts as incoming only when its sender is the receiver. Any
                        // other sender, the user included, makes it outgoing.
                        if (id_sender == receiverId) nm.type = NetworkingMessage.INCOME else nm.type = NetworkingMessage.OUTCOME
                        nm.text = message.getString("text")
                        nm.time = message.getString("time")
                        nm.id = message.getInt("id")
                        messagesList.add(nm)
                    }
                } else {
                    val nm = NetworkingMessage()
                    nm.type = NetworkingMessage.MESSAGE
                    nm.text = getString(R.string.check_internet_connection)
                    messagesList.add(nm)
                }
                (context as Networking).hidePleaseWaitDialog()
                // The whole list is redrawn, then scrolled to its last index, so the newest
                // message at the bottom stays in view.
                val adapter = recycler.adapter as MessagesAdapter
                adapter.notifyDataSetChanged()
                if (messagesList.size > 0) recycler.scrollToPosition(messagesList.size - 1)
            },
            Response.ErrorListener {
                (context as Networking).hidePleaseWaitDialog()
            })
        jsonObjectRequest.setTag(this)
        gConApp.mInstance.getRequestQueue().add(jsonObjectRequest)
        (context as Networking).showPleaseWaitDialog()
    }

    /**
     * Full reload: it clears and rebuilds the header and all messages, unlike updateMessages,
     * which only appends. Unlike the other two calls, it reads the user through getSavedUser.
     */
    private fun getDataFromServer() {
        val url = gConApp.settings.SERVER_URL() + "networking/messages"
        val jsonBody = JSONObject()
        jsonBody.put("user_id", gConApp.settings.getSavedUser()!!.getId())
        jsonBody.put("user_password", gConApp.settings.getSavedUser()!!.getPassword())
        jsonBody.put("receiver_id", receiverId)
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody,
            Response.Listener { response ->
                Log.e("Response", response.toString())
                if (response.getBoolean("access")) {
                    // The clear happens only inside the access branch. On a refused answer, the
                    // old entries stay and the warning item is appended after them.
                    messagesList.clear()
                    val myNetworking = response.getBoolean("networking")
                    val participantObj = response.getJSONObject("participant")
                    val nm = NetworkingMessage()
                    nm.type = NetworkingMessage.PARTICIPANT
                    nm.firstname = participantObj.getString("firstname")
                    nm.participation = participantObj.getString("participation")
                    nm.surname = participantObj.getString("surname")
                    nm.company = participantObj.getString("company")
                    nm.country = participantObj.getString("country")
                    nm.id = participantObj.getInt("id")
                    // The header is the first entry.
                    messagesList.add(nm)
                    val clientNetworking = participantObj.getBoolean("networking")
                    // Runs before the messages are parsed. It touches only the typing box and its
                    // send button, not the list.
                    setupButtons(myNetworking, clientNetworking)
                    val messages = response.getJSONArray("messages")
                    for (i in 0 until messages.length()) {
                        val message = messages.getJSONObject(i)
                        val id_sender = message.getString("id_sender")
                        val nm1 = NetworkingMessage()
                        if (id_sender == receiverId) nm1.type = NetworkingMessage.INCOME else nm1.type = NetworkingMessage.OUTCOME
                        nm1.text = message.getString("text")
                        nm1.time = message.getString("time")
                        nm1.id = message.getInt("id")
                        messagesList.add(nm1)
                    }
                } else {
                    val nm = NetworkingMessage()
                    nm.type = NetworkingMessage.MESSAGE
                    nm.text = getString(R.string.check_internet_connection)
                    messagesList.add(nm)
                }
                (context as Networking).hidePleaseWaitDialog()
                // A fresh adapter over the same list replaces the one set in onCreateView, and it
                // is then notified and scrolled to the newest entry.
                recycler.adapter = MessagesAdapter(messagesList, context!!)
                val adapter = recycler.adapter as MessagesAdapter
                adapter.notifyDataSetChanged()
                if (messagesList.size > 0) recycler.scrollToPosition(messagesList.size - 1)
            },
            Response.ErrorListener { error ->
                (context as Networking).hidePleaseWaitDialog()
                (context as Networking).createToast(getString(R.string.check_internet_connection))
            })
        // As with the other requests, the tag lets onDestroy cancel this load.
        jsonObjectRequest.setTag(this)
        gConApp.mInstance.getRequestQueue().add(jsonObjectRequest)
        (context as Networking).showPleaseWaitDialog()
    }
}
