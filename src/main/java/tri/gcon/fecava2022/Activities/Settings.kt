/*
 * Runs the settings screen: it loads a locally stored HTML page chosen by the current language
 * code and shows or hides the language, networking, personal-reminder and activation boxes
 * according to flags in gConApp.settings. Each resume rebuilds the activation button, checks the
 * saved language radio and greys out the confirm button. After a 200 ms delay it posts the stored
 * user's id and password to participant/settings to fetch the current networking and reminder
 * values. The fields networking and personal_reminder keep what the server returned, while
 * change_reminder tracks the pending reminder choice, and checkChangeSetting compares the radios
 * against them to decide whether confirm is active. Confirming posts the chosen values to the same
 * endpoint, saves the language string to default shared preferences and restarts the app.
 */
package tri.gcon.fecava2022.Activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File
import java.util.Locale

import org.json.JSONObject

import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.User
import tri.gcon.fecava2022.R

/**
 * Relies on the inherited members db, showPleaseWaitDialog, hidePleaseWaitDialog, createToast and
 * restartApp, which it uses for the user lookup, the waiting dialog, error toasts and the final
 * restart.
 */
class Settings : UpdateActivity() {

    /**
     * Networking flag as last returned by the server; it stays false until the fetch answers, so
     * until then a checked networking_on radio counts as a change.
     */
    var networking = false
    /**
     * Reminder minutes returned by the server, kept unchanged so checkChangeSetting can compare
     * against it; for example server 15 and user picking min30 gives change_reminder 30, which
     * differs, so confirm is enabled.
     */
    var personal_reminder: Int = 0
    /**
     * Reminder minutes currently selected, always one of 0, 5, 10, 15, 30 or 60 once set by the
     * fetch or onReminderChange, and sent as personal_notification when confirming.
     */
    var change_reminder: Int = 0

    /**
     * Only the home item does anything; every item, handled or not, returns true, so the tapped
     * item is shown as selected.
     */
    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    // Clears the whole fragment back stack and turns off needUpdate before
                    // leaving, then starts Home with CLEAR_TOP so any Home already in the task is
                    // brought forward with the activities above it finished, and closes this
                    // screen.
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    gConApp.needUpdate = false
                    val i = Intent(this@Settings, Home::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(i)
                    finish()
                    return@OnNavigationItemSelectedListener true
                }
            }
            return@OnNavigationItemSelectedListener true
        }

    /**
     * The WebView allows JavaScript and file access because refreshSettings loads a file URL,
     * while pages loaded from file URLs are not given access to other file or universal origins.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val navView =
            findViewById<BottomNavigationView>(R.id.navigation)
        // The item is selected before the listener is attached, so this initial selection does not
        // run the listener and navigate away.
        navView.selectedItemId = R.id.navigation_settings
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val webview =
            findViewById<WebView>(R.id.webview)
        val settings = webview.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccess = true
        settings.loadWithOverviewMode = true
        settings.mediaPlaybackRequiresUserGesture = true
        webview.settings.setGeolocationEnabled(true)
    }

    /**
     * Order matters: activation and language radios are set up first, refreshSettings schedules
     * the delayed server fetch, and confirm starts disabled; the boxes hidden here may be made
     * visible again when the fetch answers.
     */
    override fun onResume() {
        super.onResume()
        checkUserActivation()
        refreshSettings()
        checkLanguage()
        changeConfirmButton(false)
        if (!gConApp.settings.multilanguage) {
            val language_box =
                findViewById<LinearLayout>(R.id.language_box)
            language_box.visibility = View.GONE
        }
        Log.e("BUTTON", gConApp.settings.networking_button.toString())
        if (!gConApp.settings.networking_button) {
            val networking_box =
                findViewById<LinearLayout>(R.id.networking_box)
            networking_box.visibility = View.GONE
        }
        // A saved user whose anonymouse flag is true never sees the networking box, whatever
        // networking_button says.
        if (gConApp.settings.savedUser.anonymouse!!) {
            val networking_box =
                findViewById<LinearLayout>(R.id.networking_box)
            networking_box.visibility = View.GONE
        }
        if (!gConApp.settings.personal) {
            val personal_box =
                findViewById<LinearLayout>(R.id.personal_box)
            personal_box.visibility = View.GONE
        }
        if (!gConApp.settings.activation) {
            val layout_activation =
                findViewById<LinearLayout>(R.id.activation_box)
            layout_activation.visibility = View.GONE
        }
        // This hides the control box only when none of language, networking and personal is
        // enabled.
        if (!gConApp.settings.multilanguage && !gConApp.settings.networking_button && !gConApp.settings.personal) {
            val control_box =
                findViewById<LinearLayout>(R.id.control_box)
            control_box.visibility = View.GONE
        }
    }

    /**
     * Language code 1 checks language1 and any other value checks language2; RadioButton.toggle
     * only checks an unchecked button, so it never clears the saved choice. Both radios then rerun
     * checkChangeSetting on each click.
     */
    private fun checkLanguage() {
        if (gConApp.settings.language == 1) {
            val r1 =
                findViewById<RadioButton>(R.id.language1)
            r1.toggle()
        } else {
            val r2 =
                findViewById<RadioButton>(R.id.language2)
            r2.toggle()
        }
        val r1 =
            findViewById<RadioButton>(R.id.language1)
        r1.setOnClickListener(checkChangeSettingListener())
        val r2 =
            findViewById<RadioButton>(R.id.language2)
        r2.setOnClickListener(checkChangeSettingListener())
    }

    /**
     * Each call builds a fresh listener whose only job is to rerun checkChangeSetting.
     */
    private fun checkChangeSettingListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                checkChangeSetting()
            }
        }
    }

    /**
     * Counts as a change when the checked language radio differs from the stored code, when the
     * reminder choice differs from the server value, or when the networking radio opposite to the
     * server value is checked. A stored language other than 1 or 2 never counts as a language
     * change. Example: stored 1, server networking true, reminder unchanged; checking
     * networking_off sets change to true.
     */
    private fun checkChangeSetting() {
        var change = false
        if (gConApp.settings.language == 1) {
            val r2 =
                findViewById<RadioButton>(R.id.language2)
            if (r2.isChecked) {
                change = true
            }
        } else if (gConApp.settings.language == 2) {
            val r1 =
                findViewById<RadioButton>(R.id.language1)
            if (r1.isChecked) {
                change = true
            }
        }
        if (personal_reminder != change_reminder) {
            change = true
        }
        if (networking) {
            val r =
                findViewById<RadioButton>(R.id.networking_off)
            if (r.isChecked) {
                change = true
            }
        } else {
            val r =
                findViewById<RadioButton>(R.id.networking_on)
            if (r.isChecked) {
                change = true
            }
        }
        // With a change, confirm looks active and a click sends the settings; without one it looks
        // disabled and its click listener is removed so taps do nothing.
        if (change) {
            changeConfirmButton(true)
            val confirm_button =
                findViewById<LinearLayout>(R.id.confirm_button)
            confirm_button.setOnClickListener(object : View.OnClickListener {
                @SuppressLint("UseCompatLoadingForDrawables")
                override fun onClick(view: View) {
                    sendSettingsToServer()
                }
            })
        } else {
            changeConfirmButton(false)
            val confirm =
                findViewById<ImageView>(R.id.confirm_icon)
            confirm.setImageDrawable(getDrawable(R.drawable.iconconfirmdisabled))
            val confirm_button =
                findViewById<LinearLayout>(R.id.confirm_button)
            confirm_button.setOnClickListener(null)
        }
    }

    /**
     * Maps the radios to language code 1 when language1 is checked and 2 otherwise, and sends it
     * with the user's id, password, the networking_on state and change_reminder. When the database
     * holds no User, nothing is sent and no dialog appears.
     */
    private fun sendSettingsToServer() {
        val r1 =
            findViewById<RadioButton>(R.id.language1)
        var language: Int
        if (r1.isChecked) {
            language = 1
        } else {
            language = 2
        }
        val user = db.where(
            User::class.java
        ).findFirst()
        val url =
            gConApp.settings.SERVER_URL() + "participant/settings"
        var jsonBody: JSONObject
        if (user != null) {
            jsonBody = JSONObject()
            jsonBody.put("user_id", user.id)
            jsonBody.put("user_password", user.password)
            jsonBody.put("language", language)
            val on =
                findViewById<RadioButton>(R.id.networking_on)
            jsonBody.put("networking", on.isChecked)
            jsonBody.put("personal_notification", change_reminder)
            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                object : Response.Listener<JSONObject?> {
                    // The response body is only logged; any successful reply leads to saving the
                    // language and restarting.
                    override fun onResponse(response: JSONObject?) {
                        Log.e("Settings-response", response.toString())
                        val lang = Locale.getDefault()
                        Log.e("default", lang.language)
                        val r1 =
                            findViewById<RadioButton>(R.id.language1)
                        val language: String
                        if (r1.isChecked) {
                            // The saved value is the language string from
                            // gConApp.settings.language1 or language2, not the numeric code sent
                            // to the server.
                            language = gConApp.settings.language1
                        } else {
                            language = gConApp.settings.language2
                        }
                        val editor = PreferenceManager.getDefaultSharedPreferences(
                            this@Settings
                        ).edit()
                        editor.putString("language", language)
                        // commit writes synchronously, so the preference is stored before
                        // restartApp runs.
                        editor.commit()
                        hidePleaseWaitDialog()
                        restartApp()
                    }
                },
                object : Response.ErrorListener {
                    // On failure the dialog closes and a toast appears; nothing is saved and the
                    // screen keeps its current selections.
                    override fun onErrorResponse(error: VolleyError) {
                        hidePleaseWaitDialog()
                        val mess = getString(R.string.check_internet_connection)
                        createToast(mess)
                    }
                }
            )
            // Volley delivers callbacks later on the main thread, so the dialog is always shown
            // before either listener can hide it.
            gConApp.mInstance.getRequestQueue().add(jsonObjectRequest)
            showPleaseWaitDialog()
        }
    }

    /**
     * The label and action depend on the first User's anonymouse flag; only an explicit false
     * gives Deactivate, so true or null both give Activate. With no User at all, the button only
     * shows the connection toast.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun checkUserActivation() {
        val user = db.where(
            User::class.java
        ).findFirst()
        if (user != null) {
            if (user.anonymouse == false) {
                val activation_label =
                    findViewById<TextView>(R.id.activation_button_name)
                activation_label.text = getString(R.string.deactivate)
                val activation_button =
                    findViewById<LinearLayout>(R.id.activation_button)
                activation_button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        startDeactivation()
                    }
                })
            } else {
                val activation_label =
                    findViewById<TextView>(R.id.activation_button_name)
                activation_label.text = getString(R.string.activate)
                val activation_button =
                    findViewById<LinearLayout>(R.id.activation_button)
                activation_button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        startActivation()
                    }
                })
            }
        } else {
            val activation_button =
                findViewById<LinearLayout>(R.id.activation_button)
            activation_button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val mess = getString(R.string.check_internet_connection)
                    createToast(mess)
                }
            })
        }
    }

    /**
     * Builds the page path from the external "web" folder and the language code, for example code
     * 2 gives .../web/settings_2.html. If getExternalFilesDir returns null, the path starts with
     * "null", the file is not found and the WebView keeps its current content.
     */
    private fun refreshSettings() {
        if (File(
                applicationContext.getExternalFilesDir("web")?.absolutePath + "/settings_" + gConApp.settings.language + ".html"
            ).exists()
        ) run {
            val webview =
                findViewById<WebView>(R.id.webview)
            webview.loadUrl(
                "file:///" + applicationContext.getExternalFilesDir(
                    "web"
                )?.absolutePath + "/settings_" + gConApp.settings.language + ".html"
            )
        }
        // The fetch only runs when at least one of the three server-backed boxes can be shown; the
        // Handler is bound to this thread's looper and runs it 200 ms later.
        if (gConApp.settings.multilanguage || gConApp.settings.personal || gConApp.settings.networking_button) {
            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    getInformationFromServer()
                }
            }, 200)
        }
    }

    /**
     * Sends only the user's credentials and expects the current networking and
     * personal_notification values back; with no User stored, no request or dialog happens.
     */
    private fun getInformationFromServer() {
        val user = db.where(
            User::class.java
        ).findFirst()
        val url =
            gConApp.settings.SERVER_URL() + "participant/settings"
        var jsonBody: JSONObject
        if (user != null) {
            jsonBody = JSONObject()
            jsonBody.put("user_id", user.id)
            jsonBody.put("user_password", user.password)
            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                object : Response.Listener<JSONObject?> {
                    override fun onResponse(response: JSONObject?) {
                        Log.e("Settings-response", response.toString())
                        // getInt and getBoolean throw JSONException when a key is missing or has
                        // the wrong type, so the reply must carry both keys.
                        personal_reminder = response!!.getInt("personal_notification")
                        networking = response.getBoolean("networking")
                        if (gConApp.settings.networking_button) {

                            if (!gConApp.settings.savedUser.anonymouse!!) {
                                val networking_box =
                                    findViewById<LinearLayout>(R.id.networking_box)
                                networking_box.visibility = View.VISIBLE
                                val r1 =
                                    findViewById<RadioButton>(R.id.networking_on)
                                // The click listeners are attached before the radio is checked in
                                // code; setting isChecked does not fire an OnClickListener, so
                                // this restore does not rerun checkChangeSetting.
                                r1.setOnClickListener(checkChangeSettingListener())
                                val r2 =
                                    findViewById<RadioButton>(R.id.networking_off)
                                r2.setOnClickListener(checkChangeSettingListener())
                                if (networking) {
                                    val r1 =
                                        findViewById<RadioButton>(R.id.networking_on)
                                    r1.isChecked = true
                                } else {
                                    val r1 =
                                        findViewById<RadioButton>(R.id.networking_off)
                                    r1.isChecked = true
                                }
                            }
                        }
                        if (gConApp.settings.personal) {
                            val personal_box =
                                findViewById<LinearLayout>(R.id.personal_box)
                            personal_box.visibility = View.VISIBLE
                            // Values 0, 5, 10, 15 and 30 select their own radio; any other value,
                            // such as 20, selects min60 and sets change_reminder to 60 while
                            // personal_reminder stays 20, so the next checkChangeSetting sees a
                            // change.
                            when (personal_reminder) {
                                0 -> {
                                    val n =
                                        findViewById<RadioButton>(R.id.never)
                                    n.isChecked = true
                                    change_reminder = 0
                                }
                                5 -> {
                                    val min5 =
                                        findViewById<RadioButton>(R.id.min5)
                                    min5.isChecked = true
                                    change_reminder = 5
                                }
                                10 -> {
                                    val min10 =
                                        findViewById<RadioButton>(R.id.min10)
                                    min10.isChecked = true
                                    change_reminder = 10
                                }
                                15 -> {
                                    val min15 =
                                        findViewById<RadioButton>(R.id.min15)
                                    min15.isChecked = true
                                    change_reminder = 15
                                }
                                30 -> {
                                    val min30 =
                                        findViewById<RadioButton>(R.id.min30)
                                    min30.isChecked = true
                                    change_reminder = 30
                                }
                                else -> {
                                    val min60 =
                                        findViewById<RadioButton>(R.id.min60)
                                    min60.isChecked = true
                                    change_reminder = 60
                                }
                            }
                        }
                        // This hides the control box when all three boxes are gone.
                        if (findViewById<LinearLayout>(R.id.networking_box).visibility == View.GONE && findViewById<LinearLayout>(
                                R.id.personal_box
                            ).visibility == View.GONE && findViewById<LinearLayout>(R.id.language_box).visibility == View.GONE
                        ) {
                            val control_box =
                                findViewById<LinearLayout>(R.id.control_box)
                            control_box.visibility = View.GONE
                        }
                        // Closes the dialog shown when this fetch was queued.
                        hidePleaseWaitDialog()
                    }
                },
                object : Response.ErrorListener {
                    // On failure the dialog closes and the connection toast appears; the boxes
                    // keep the visibility that onResume gave them.
                    override fun onErrorResponse(error: VolleyError) {
                        Log.e("chyba", "YES")
                        hidePleaseWaitDialog()
                        val mess = getString(R.string.check_internet_connection)
                        createToast(mess)
                    }
                }
            )
            gConApp.mInstance.getRequestQueue().add(jsonObjectRequest)
            showPleaseWaitDialog()
        }
    }

    /**
     * Only switches the label colour and icon between active and disabled; whether the button
     * reacts to clicks is set separately by checkChangeSetting.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun changeConfirmButton(enabled: Boolean) {
        if (enabled) {
            val confirm_label =
                findViewById<TextView>(R.id.confirm_name)
            confirm_label.setTextColor(getColor(R.color.blueStyle))
            val confirm =
                findViewById<ImageView>(R.id.confirm_icon)
            confirm.setImageDrawable(getDrawable(R.drawable.iconconfirm))
        } else {
            val confirm_label =
                findViewById<TextView>(R.id.confirm_name)
            confirm_label.setTextColor(getColor(R.color.disable_button))
            val confirm =
                findViewById<ImageView>(R.id.confirm_icon)
            confirm.setImageDrawable(getDrawable(R.drawable.iconconfirmdisabled))
        }
    }

    /**
     * Enforces single selection itself by checking only the reminder radio that is the clicked
     * view by identity and unchecking the other five. It then maps that view to minutes; any view
     * that matches none of the first five gives 60. Finally it reruns the change check so confirm
     * reflects the new choice.
     */
    fun onReminderChange(v: View) {
        val r = ArrayList<RadioButton>()
        val n =
            findViewById<RadioButton>(R.id.never)
        r.add(n)
        val min5 =
            findViewById<RadioButton>(R.id.min5)
        r.add(min5)
        val min10 =
            findViewById<RadioButton>(R.id.min10)
        r.add(min10)
        val min15 =
            findViewById<RadioButton>(R.id.min15)
        r.add(min15)
        val min30 =
            findViewById<RadioButton>(R.id.min30)
        r.add(min30)
        val min60 =
            findViewById<RadioButton>(R.id.min60)
        r.add(min60)
        for (el in r) {
            el.isChecked = el === v
        }
        val never =
            findViewById<RadioButton>(R.id.never)
        if (v === never) {
            change_reminder = 0
        } else {
            val min5 =
                findViewById<RadioButton>(R.id.min5)
            if (v === min5) {
                change_reminder = 5
            } else {
                val min10 =
                    findViewById<RadioButton>(R.id.min10)
                if (v === min10) {
                    change_reminder = 10
                } else {
                    val min15 =
                        findViewById<RadioButton>(R.id.min15)
                    if (v === min15) {
                        change_reminder = 15
                    } else {
                        val min30 =
                            findViewById<RadioButton>(R.id.min30)
                        if (v === min30) {
                            change_reminder = 30
                        } else {
                            change_reminder = 60
                        }
                    }
                }
            }
        }
        checkChangeSetting()
    }

    /**
     * Turns off needUpdate before the default back handling closes this screen, the same as the
     * home navigation path.
     */
    override fun onBackPressed() {
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
