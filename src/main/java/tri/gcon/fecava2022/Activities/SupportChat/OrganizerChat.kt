/*
 * Runs a support chat with the organizers: the first resume loads the whole history behind a
 * progress dialog, then the screen polls every 6 seconds for messages after the last one shown,
 * and the user can post new messages. Every call is a JSON POST on the shared Volley queue
 * carrying the saved user's id and password. Replies append to messagesList, the one list that
 * every SupportAdapter built here reads. The downloading flag, set in onResume and cleared in
 * onStop, gates polling and the handling of poll replies, while start makes only the first resume
 * do the full load.
 */
package tri.gcon.fecava2022.Activities.SupportChat

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import tri.gcon.fecava2022.Activities.Home
import tri.gcon.fecava2022.Activities.Settings
import tri.gcon.fecava2022.Library.EqualSpacingItemDecoration
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.SupportMessage
import tri.gcon.fecava2022.R

class OrganizerChat : UpdateActivity() {
    lateinit var dialog : Dialog
    var mKeyboardStatus = false
    /**
     * True between onResume and onStop; downloadNewMessages, its reply handler and startTimer read
     * it, so nothing is fetched, shown or rescheduled while the screen is stopped.
     */
    var downloading = true
    /**
     * Stays true until the first onResume, so the full history is loaded once per activity
     * instance and later resumes only restart polling.
     */
    var start = true
    /**
     * Filled by downloadChat and downloadNewMessages; its last element's id is the cursor sent as
     * last_id on each poll.
     */
    var messagesList = mutableListOf<SupportMessage>()
    /** Posts the 6-second polls. */
    private val timer = Handler()

    /**
     * Sets up the list with an adapter over the still-empty messagesList; nothing is fetched here,
     * since loading waits for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organizer_chat)

        findViewById<BottomNavigationView>(rs2022.R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(rs2022.R.id.recycler).layoutManager = mLayoutManager

        findViewById<RecyclerView>(rs2022.R.id.recycler).adapter = SupportAdapter(messagesList, this)

        // Adds 10 dp of spacing between rows, converted to pixels.
        findViewById<RecyclerView>(rs2022.R.id.recycler).addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

        findViewById<ImageView>(rs2022.R.id.send).setOnClickListener {
            sendMessage()
        }

    }

    /**
     * Skips only a zero-length field, so whitespace is still sent. On success it hides the
     * keyboard, clears the field and fetches newer messages right away instead of waiting up to 6
     * seconds for the next poll.
     */
    private  fun sendMessage() {
        if (findViewById<EditText>(rs2022.R.id.message_text).text.isEmpty()) return
        val mRequestURL = gConApp.settings.SERVER_URL() + "support/message"

        val body = JSONObject()
        val savedUser = gConApp.settings.savedUser!!
        body.put("user_id", savedUser.id)
        body.put("user_password", savedUser.password)
        body.put("message", findViewById<EditText>(rs2022.R.id.message_text).text.toString())

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, mRequestURL, body,
            Response.Listener {

                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // The focused view's window token is needed to hide the keyboard.
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                findViewById<EditText>(rs2022.R.id.message_text).text.clear()
                downloadNewMessages()
            },

            Response.ErrorListener {
                // The typed text is left in the field on failure, so the user can tap send again.
                createToast(getString(R.string.check_internet_connection))
            })

        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
    }

    /**
     * downloading is set before either branch because startTimer only posts a poll while it is
     * true.
     */
    override fun onResume() {
        super.onResume()
        downloading = true
        if(start){
            downloadChat()
            start = false
        } else {
            // The poll chain ends while the chat is stopped, so it starts again here.
            startTimer()
        }

    }

    /**
     * After this the pending poll still fires once, but downloadNewMessages does nothing and
     * startTimer does not repost, so the chain ends.
     */
    override fun onStop() {
        super.onStop()
        downloading = false
    }

    /**
     * Builds a non-cancelable, untitled, transparent and undimmed dialog and stores it in the
     * lateinit field, which the reply handlers of both downloads dismiss; it must run before any
     * of them do.
     */
    private fun createDialog() {
        this.dialog = Dialog(this)
        dialog.setCancelable(false)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.progress_bar_update, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Sends the last shown message's id as last_id, which is null when the list is empty, and
     * appends what comes back. Called by each poll and after a sent message.
     */
    fun downloadNewMessages(){
        if(downloading) {
            val lastId = (findViewById<RecyclerView>(rs2022.R.id.recycler).adapter as SupportAdapter).getLastItemId()
            val mRequestURL = gConApp.settings.SERVER_URL() + "support/messages"

            val body = JSONObject()
            val savedUser = gConApp.settings.savedUser!!
            body.put("user_id", savedUser.id)
            body.put("user_password", savedUser.password)
            body.put("last_id", lastId)

            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, mRequestURL, body,
                Response.Listener {
                    Log.e("Response", it.toString())
                    // When access is false, nothing is added and the dialog is not dismissed here.
                    if (it.getBoolean("access")) {
                        // Checked again because the activity may have stopped while the request
                        // was in flight. A reply for an older last id is dropped, since another
                        // fetch has already added what it brings.
                        if(downloading && lastId == (findViewById<RecyclerView>(rs2022.R.id.recycler).adapter as SupportAdapter).getLastItemId()) {
                            val messagesJ = it.getJSONArray("messages")
                            // The range is empty for a zero-length array, so an empty reply adds
                            // nothing.
                            for (x in 0..messagesJ.length() - 1) {
                                val sm = messagesJ.getJSONObject(x)
                                val message = SupportMessage()
                                message.id = sm.getString("id")
                                message.text = sm.getString("text")
                                message.time = sm.getString("time")
                                // A null id_sender marks the message as type 1; otherwise it is
                                // type 0 with a sender id and, if present, a sender timestamp.
                                // downloadChat uses the same mapping.
                                if (sm.isNull("id_sender")) {
                                    message.type = 1
                                } else {
                                    message.type = 0
                                    message.sender_id = sm.getString("id_sender")
                                    if (!sm.isNull("sender_timestamp")) {
                                        message.timeStamp = sm.getString("sender_timestamp")
                                    }
                                }
                                messagesList.add(message)
                            }


                            // The adapter is rebuilt only when something arrived. For example, 3
                            // new messages after 10 give a size of 13, so the list scrolls to
                            // index 12.
                            if (messagesJ.length() > 0) {
                                findViewById<RecyclerView>(rs2022.R.id.recycler).adapter = SupportAdapter(messagesList, this)
                                (findViewById<RecyclerView>(rs2022.R.id.recycler).adapter as SupportAdapter).notifyDataSetChanged()
                                if(messagesList.size > 0)
                                    findViewById<RecyclerView>(rs2022.R.id.recycler).scrollToPosition(messagesList.size-1)
                            }
                        }
                        dialog.dismiss()
                    }
                },

                Response.ErrorListener {
                    if(downloading)
                        dialog.dismiss()
                })

            gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        }
    }

    /**
     * Full load with no last_id, shown behind the progress dialog; polling starts only from its
     * reply handlers, so the first poll cannot overlap it.
     */
    private fun downloadChat() {
        createDialog()
        val mRequestURL = gConApp.settings.SERVER_URL() + "support/messages"

        val body = JSONObject()
        val savedUser = gConApp.settings.savedUser!!
        body.put("user_id", savedUser.id)
        body.put("user_password", savedUser.password)

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, mRequestURL, body,
            Response.Listener {
                Log.e("Response", it.toString())
                if (it.getBoolean("access")) {
                    val messagesJ = it.getJSONArray("messages")
                    for (x in 0..messagesJ.length() - 1) {
                        val sm = messagesJ.getJSONObject(x)
                        val message = SupportMessage()
                        Log.e("message", sm.getString("id") + " - " + sm.getString("text"))
                        message.id = sm.getString("id")
                        message.text = sm.getString("text")
                        message.time = sm.getString("time")
                        if (sm.isNull("id_sender")) {
                            message.type = 1
                        } else {
                            message.type = 0
                            message.sender_id = sm.getString("id_sender")
                            if (!sm.isNull("sender_timestamp")) {
                                message.timeStamp = sm.getString("sender_timestamp")
                            }
                        }
                        messagesList.add(message)
                    }
                    // Set before the adapter is attached, so only this first fill plays the
                    // fall-down animation; later updates from polling do not.
                    val controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down)
                    findViewById<RecyclerView>(rs2022.R.id.recycler).layoutAnimation = controller
                    findViewById<RecyclerView>(rs2022.R.id.recycler).adapter = SupportAdapter(messagesList, this)
                    // Scrolls to the newest message, which is at the end of the list.
                    if(messagesList.size > 0)
                        findViewById<RecyclerView>(rs2022.R.id.recycler).scrollToPosition(messagesList.size-1)
                }
                // Polling starts after both success and error, so a failed first load still
                // retries through downloadNewMessages.
                dialog.dismiss()
                startTimer()
            },

            Response.ErrorListener {
                dialog.dismiss()
                startTimer()
            })

        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
    }

    // Polls for new messages every 6 seconds while the chat is active
    private fun startTimer(){
        // A pending poll is dropped first, so a restart from onResume never runs two chains.
        timer.removeCallbacksAndMessages(null)
        // Each run fetches and then calls startTimer again, which clears and reposts, so at most
        // one delayed poll is pending at a time.
        if(downloading)
            timer.postDelayed(object : Runnable {
                override fun run() {
                    downloadNewMessages()
                    startTimer()
                }
            }, 6000)
    }

    /**
     * Home clears the fragment back stack, resets gConApp.needUpdate, brings Home forward with
     * CLEAR_TOP and finishes this screen; Settings opens on top of it. Returning true for every
     * item marks any tapped item as selected.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    gConApp.needUpdate = false
                    val i = Intent(this@OrganizerChat, Home::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(i)
                    this@OrganizerChat.finish()
                }
                R.id.navigation_settings -> {
                    val i = Intent(this@OrganizerChat, Settings::class.java)
                    startActivity(i)
                }
            }
            return true
        }
    }

    /**
     * Resets gConApp.needUpdate before leaving, the same as the home item does.
     */
    override fun onBackPressed() {
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
