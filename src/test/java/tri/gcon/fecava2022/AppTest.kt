/*
 * Base for the app tests. Before each test it starts a ConferenceServer, points the server_url
 * preference at it and counts Volley requests. Helpers then run the main looper until a condition
 * holds, launch Home, activate a user directly through the server, and check back navigation.
 */
package tri.gcon.fecava2022

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import com.android.volley.RequestQueue
import conference.ConferenceServer
import io.realm.Realm
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tri.gcon.fecava2022.Activities.Home
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Topic
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Runs the app under Robolectric against a fresh conference server stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ConferenceServer
    lateinit var homeController: ActivityController<Home>
    /**
     * Counts requests queued but not yet finished; waitForRequests waits for it to reach zero.
     */
    private val pending = AtomicInteger()

    @Before
    fun startServer() {
        server = ConferenceServer()
        server.start()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_url", server.url()).commit()
        // Volley reports every queued and finished request here, cancelled ones included, so the
        // counter returns to zero once nothing is outstanding.
        gConApp.mInstance.requestQueue.addRequestEventListener { _, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet()
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet()
        }
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper and its clock run until cond holds; fails after 10 s. */
    fun waitFor(cond: () -> Boolean) {
        // Uses the wall clock, because idleFor moves the looper's clock and could not measure real
        // time spent waiting.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // Runs main-thread work due within 10 ms of looper time, such as Volley's delivered
            // responses; the sleep gives Volley's background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    /** Waits until every request sent so far has been answered or cancelled. */
    fun waitForRequests() = waitFor { pending.get() == 0 }

    /** Launches Home as Android would and waits for the first-run registration and data download. */
    fun startApp(): Home {
        homeController = Robolectric.buildActivity(Home::class.java).setup()
        // The first Topic in Realm marks that the download has been stored.
        waitFor { Realm.getDefaultInstance().where(Topic::class.java).findFirst() != null }
        return homeController.get()
    }

    /** Turns the stored User into the participant whose activation code this is. */
    fun activateAs(code: String) {
        // Skips the app and its queue: handle answers synchronously, and the result is written
        // into the object getSavedUser returned.
        val user = gConApp.settings.getSavedUser()
        val answer = server.handle("participant/activation", JSONObject().put("user_id", user.id)
            .put("user_password", user.password).put("code", code))
        user.id = answer.getString("user_id")
        user.password = answer.getString("user_password")
        user.anonymouse = false
    }

    /** Presses Back on screen once the one below has stopped, and checks that the one below resumes without a download. */
    fun backWithoutUpdate(screen: Activity, below: ActivityController<*>) {
        // Stops the lower screen first, so resume below takes the same path as coming back to it.
        below.pause().stop()
        screen.onBackPressed()
        val dialogs = ShadowDialog.getShownDialogs().size
        below.resume()
        // A download would show a dialog, so an unchanged count of shown dialogs means no update
        // ran.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Null when no toast has been shown.
     */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
