/*
 * Tests the activation dialog of Settings against the test server. A known code turns the
 * first-start user into participant 1 and opens Home. An unknown code shows a toast, leaves the
 * user as it was and opens nothing.
 */
package tri.gcon.fecava2022

import android.view.View
import android.widget.EditText
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tri.gcon.fecava2022.Activities.Home
import tri.gcon.fecava2022.Activities.Settings
import tri.gcon.fecava2022.Library.gConApp

class ActivationTest : AppTest() {

    /** Opens Settings, taps Activate and sends the code; the Settings screen is returned. */
    private fun sendCode(code: String): Settings {
        startApp()
        val settings = Robolectric.buildActivity(Settings::class.java).setup().get()
        settings.findViewById<View>(R.id.activation_button).performClick()
        // The Activate click opens the dialog, which Robolectric records as the latest dialog.
        val dialog = ShadowDialog.getLatestDialog()
        // Send is readable: white on the app's blue
        val send = dialog.findViewById<MaterialButton>(R.id.activation_send)
        assertEquals(settings.getColor(R.color.blueStyle), send.backgroundTintList!!.getColorForState(send.drawableState, 0))
        dialog.findViewById<EditText>(R.id.activation_code).setText(code)
        dialog.findViewById<View>(R.id.activation_send).performClick()
        return settings
    }

    @Test
    fun theRightCodeMakesTheUserThatParticipant() {
        val settings = sendCode("ANNA1234")
        // The answer arrives through Volley, so the test polls until the user has been switched.
        waitFor { gConApp.settings.getUser()!!.anonymouse == false }
        assertEquals("1", gConApp.settings.getUser()!!.id)
        // On success the app starts Home; Robolectric records the intent instead of launching it.
        assertEquals(Home::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongCodeChangesNothing() {
        val settings = sendCode("NOPE")
        // Read before waitFor lets the reply run, so any change the reply made would break the
        // comparison below.
        val before = gConApp.settings.getUser()
        waitFor { lastToast() != null }
        assertEquals(settings.getString(R.string.wrong_activation_code), lastToast())
        assertEquals(before, gConApp.settings.getUser())
        // The user keeps the anonymouse flag that first start gave it.
        assertEquals(true, before!!.anonymouse)
        // A wrong code must not leave Settings.
        assertNull(shadowOf(settings).nextStartedActivity)
    }
}
