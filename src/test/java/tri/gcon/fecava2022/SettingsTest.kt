/*
 * Tests the Settings screen. It must load the user's reminder and language, and enable confirm
 * only when a choice differs from what was loaded. Confirming must send the reminder to the
 * server, store the language preference and restart Home. The web page shown follows the language,
 * and the control box stays visible while the language remains the only setting.
 */
package tri.gcon.fecava2022

import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tri.gcon.fecava2022.Activities.Home
import tri.gcon.fecava2022.Activities.Settings
import tri.gcon.fecava2022.Library.gConApp
import java.io.File

class SettingsTest : AppTest() {

    // The settings page that the screen's web view loaded
    private fun page(settings: Settings) =
        File(shadowOf(settings.findViewById<WebView>(R.id.webview)).lastLoadedUrl.removePrefix("file://")).readText()

    @Test
    fun aChangeIsSentSavedAndRestartsTheApp() {
        startApp()
        val settings = Robolectric.buildActivity(Settings::class.java).setup().get()
        fun radio(id: Int) = settings.findViewById<RadioButton>(id)
        fun confirmEnabled() =
            settings.findViewById<TextView>(R.id.confirm_name).currentTextColor == settings.getColor(R.color.blueStyle)
        waitFor { radio(R.id.min15).isChecked }   // the server's reminder for a new user
        assertEquals("English", radio(R.id.language1).text)
        assertEquals(true, radio(R.id.language1).isChecked)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.networking_box).visibility)   // anonymous
        assertEquals(R.id.navigation_settings, settings.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(page(settings).contains("Your settings"))

        // Choosing 30 enables confirm, but going back to the loaded 15 disables it again.
        // Enablement therefore compares against the loaded values, not against whether anything
        // was clicked.
        radio(R.id.min30).performClick()
        assertEquals(true, confirmEnabled())
        radio(R.id.min15).performClick()
        assertEquals(false, confirmEnabled())

        radio(R.id.language2).performClick()
        radio(R.id.min60).performClick()
        settings.findViewById<View>(R.id.confirm_button).performClick()
        // The restart happens after the server replies, so the test waits until an activity has
        // been started.
        waitFor { shadowOf(settings).peekNextStartedActivity() != null }

        assertEquals(Home::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        val user = gConApp.settings.getUser()!!
        // Reads back what the server now holds for this user: the reminder must be the 60 chosen
        // above.
        val stored = server.handle("participant/settings",
            JSONObject().put("user_id", user.id).put("user_password", user.password))
        assertEquals(60, stored.getInt("personal_notification"))
        assertEquals("Deutsch", PreferenceManager.getDefaultSharedPreferences(settings).getString("language", null))
        assertEquals(2, gConApp.settings.language)
        // A newly built Settings reads the stored language and loads the German page.
        assertTrue(page(Robolectric.buildActivity(Settings::class.java).setup().get()).contains("Ihre Einstellungen"))
    }

    @Test
    fun theLanguageAloneKeepsTheControls() {
        startApp()
        gConApp.settings.networking_button = false
        gConApp.settings.personal = false
        val settings = Robolectric.buildActivity(Settings::class.java).setup().get()
        // The control box stays visible with networking and personal off, because the language
        // choice still needs it.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.control_box).visibility)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.language_box).visibility)
    }
}
