/*
 * Robolectric tests that open the Programme screen from Home's entries and move through it by
 * tapping visible text, the way a user would. texts() lays out the window and collects every
 * visible non-empty text depth-first, and find() returns the first visible TextView whose whole
 * text matches. tap() climbs from that view to the nearest ancestor with a click listener and
 * clicks it. show() waits until a text appears in the fragment held in R.id.container, because
 * content arrives asynchronously. The tests check titles and the order of texts, and check
 * ratings, chat posts and personal entries against the server and Realm.
 */
package tri.gcon.fecava2022

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tri.gcon.fecava2022.Activities.Discussion.DiscussionActivity
import tri.gcon.fecava2022.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.fecava2022.Activities.Networking
import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Personal
import tri.gcon.fecava2022.Objects.Tag
import tri.gcon.fecava2022.UI.RatingBar

class ProgrammeTest : AppTest() {

    /**
     * Holds the controller of the Programme that openProgramme built most recently; reading it
     * before any openProgramme call throws, because it is lateinit.
     */
    lateinit var programme: ActivityController<Programme>

    // Programme as Home's entry opens it
    private fun openProgramme(entry: Int = R.id.home_programme): Programme {
        // startApp gives the Home activity, whose entry buttons choose what Programme shows.
        val home = startApp()
        home.findViewById<View>(entry).performClick()
        // Programme is built from the exact Intent Home started, so the extras Home chose (which
        // list to open) carry over. nextStartedActivity also removes that Intent from the queue.
        programme = Robolectric.buildActivity(Programme::class.java, shadowOf(home).nextStartedActivity).setup()
        return programme.get()
    }

    // A presentation as reached from Home's presentations, by its row there
    private fun presentation(row: String) = openProgramme(R.id.home_presentations).apply { tap(show(row), row) }

    /**
     * The fragment currently in the container; the two !! checks throw if no fragment is there yet
     * or it has no view.
     */
    private fun Programme.screen(): View = supportFragmentManager.findFragmentById(R.id.container)!!.requireView()

    // The visible texts under v, its window laid out as on a phone screen
    private fun texts(v: View): List<String> {
        // Measuring and laying out the root makes containers that add their children during
        // layout, such as lists, hold their rows. Without this, texts and find would miss rows
        // that are not yet laid out.
        v.rootView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.rootView.layout(0, 0, 1080, 1920)
        // Depth-first in child order, so the list follows the view tree. A hidden group drops its
        // whole subtree, and empty texts are skipped. For example, a GONE row detail adds nothing
        // even though its TextViews hold text.
        fun collect(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
            v is ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
            else -> emptyList()
        }
        return collect(v)
    }

    /**
     * Match on the exact full text, including any "\n" between name and company. This does no
     * layout itself, which is why tap and show call texts first.
     */
    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    // Taps what the user sees as text, as the first clickable view holding it
    private fun tap(root: View, text: String) {
        // Called only for its layout side effect, so that find sees freshly bound rows.
        texts(root)
        var v: View = find(root, text) ?: throw AssertionError("no $text in ${texts(root)}")
        // Climbs from the text to its clickable row. If no ancestor has a listener, the cast fails
        // once the parent is no longer a View.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        waitFor { true }
    }

    private fun Programme.show(text: String): View {
        // screen() is fetched again on every check, because a tap may have replaced the fragment.
        // The view returned is the one that finally showed the text.
        waitFor { find(screen().also { texts(it) }, text) != null }
        return screen()
    }

    private fun title(p: Programme) = p.supportActionBar!!.title.toString()

    /**
     * Credentials body of the user saved by startApp; the server's read paths need this to answer
     * for that user.
     */
    private fun user() = gConApp.settings.getUser()!!.let { JSONObject().put("user_id", it.id).put("user_password", it.password) }

    @Test
    fun topicsPostersAndPosterInfo() {
        val p = openProgramme()
        assertEquals("Poster topics", title(p))
        // The expected order includes a date header between the topics, taken from the depth-first
        // walk of the list.
        assertEquals(listOf("Cardiology Posters", "2022-09-15", "General Posters"), texts(p.show("General Posters")))
        // The matched TextView's parent is the topic row. Its row_detail must stay hidden on the
        // topic list.
        assertEquals(View.GONE, (find(p.screen(), "General Posters")!!.parent as View).findViewById<View>(R.id.row_detail).visibility)

        tap(p.screen(), "Cardiology Posters")
        assertEquals("Posters", title(p))
        assertEquals(listOf("2022-09-15", "Echocardiography in Cats", "Blood Pressure in Older Dogs"), texts(p.show("Blood Pressure in Older Dogs")))

        tap(p.screen(), "Echocardiography in Cats")
        assertEquals("Poster", title(p))
        assertEquals(listOf("2022-09-15", "Echocardiography in Cats", "Cardiology Posters", "Cardiology",
            "Dr. Anna Berger, PhD\nVet Clinic Vienna", "David Evans\nPet Food Research", "Rating", "Download", "Add to my programme"),
            texts(p.show("Rating")))

        tap(p.screen(), "David Evans\nPet Food Research")
        val card = shadowOf(p).nextStartedActivity
        assertEquals(Networking::class.java.name, card.component!!.className)
        // getIntExtra defaults to 0, so a missing participant_id fails here rather than passing
        // silently.
        assertEquals(4, card.getIntExtra("participant_id", 0))
        // Back from the card resumes the programme without a new download
        backWithoutUpdate(Robolectric.buildActivity(Networking::class.java, card).setup().get(), programme)

        // The settings switch buttons off; a poster of a topic without a day has no personal button
        gConApp.settings.poster_download = false
        // Two backs go from the poster to its list and then to the topic list, so that General
        // Posters can be tapped.
        p.onBackPressed()
        p.onBackPressed()
        tap(p.show("General Posters"), "General Posters")
        tap(p.show("Diet and Skin Health"), "Diet and Skin Health")
        // With poster_download off, neither Download nor the personal button appears.
        assertEquals(listOf("Diet and Skin Health", "General Posters", "David Evans\nPet Food Research", "Clara Dumont", "Rating"), texts(p.show("Rating")))
    }

    // Opens the rating dialog from the screen's Rating button and checks it against the server
    private fun rateOnce(p: Programme, path: String, key: String, id: Int) {
        tap(p.screen(), "Rating")
        val dialog = ShadowDialog.getLatestDialog()
        val body = dialog.findViewById<View>(R.id.dialog_body)
        waitFor { body.visibility == View.VISIBLE }
        val bar = dialog.findViewById<RatingBar>(R.id.rating)
        // A fresh dialog must start with no stars chosen.
        assertEquals(0, bar.currentRating)

        tap(body, "Send")
        // Sending with no stars shows only a toast, and the dialog stays open.
        assertEquals(p.getString(R.string.toast_rating_empty), lastToast())
        assertTrue(dialog.isShowing)

        // Children are zero-based, so child 3 is the fourth star and the expected rating is 4.
        bar.getChildAt(3).performClick()
        tap(body, "Send")
        waitFor { !dialog.isShowing }
        assertEquals(p.getString(R.string.toast_rating_sent), lastToast())
        assertEquals(4, server.handle(path, user().put(key, id)).getInt("rating"))

        // Opening the dialog again must load the stored 4 rather than start empty.
        tap(p.screen(), "Rating")
        val again = ShadowDialog.getLatestDialog()
        waitFor { again.findViewById<View>(R.id.dialog_body).visibility == View.VISIBLE }
        assertEquals(4, again.findViewById<RatingBar>(R.id.rating).currentRating)
    }

    @Test
    fun posterAndPresentationRatings() {
        val p = openProgramme()
        tap(p.show("Cardiology Posters"), "Cardiology Posters")
        tap(p.show("Blood Pressure in Older Dogs"), "Blood Pressure in Older Dogs")
        p.show("Rating")
        // The poster tapped above is expected to be the server's poster 2.
        rateOnce(p, "poster/rating", "poster_id", 2)

        // The same dialog flow on a presentation, expected to be the server's presentation 3.
        rateOnce(presentation("14:30  Soft Tissue Surgery Update").apply { show("Rating") }, "presentation/rating", "presentation_id", 3)
    }

    @Test
    fun presentationInfoAndItsSession() {
        val p = openProgramme(R.id.home_presentations)
        assertEquals("Sessions", title(p))
        assertEquals(listOf("Opening Session", "2022-09-15", "Hall A", "09:00  Welcome and Keynote", "10:00  Heart Murmurs in Young Dogs",
            "Clinical Session", "2022-09-16", "Hall B", "14:30  Soft Tissue Surgery Update"), texts(p.show("Hall B")))
        tap(p.screen(), "10:00  Heart Murmurs in Young Dogs")
        assertEquals("Presentation", title(p))
        assertEquals(listOf("2022-09-15", "Heart Murmurs in Young Dogs", "Opening Session", "10:00 - 10:30", "Hall A",
            "Cardiology", "Nutrition",
            "Dr. Anna Berger, PhD · Speaker\nVet Clinic Vienna", "Ben Carter\nSmall Animal Hospital", "David Evans\nPet Food Research",
            "Add to my programme", "Rating", "Download", "Write a note", "Live questions", "Discussion"),
            texts(p.show("Discussion")))

        tap(p.screen(), "Opening Session")
        assertEquals("Session", title(p))
        assertEquals(listOf("Opening Session", "2022-09-15", "Hall A", "09:00  Welcome and Keynote", "10:00  Heart Murmurs in Young Dogs"),
            texts(p.show("Hall A")))
        tap(p.screen(), "09:00  Welcome and Keynote")
        assertTrue(texts(p.show("Welcome and Keynote")).contains("09:00 - 09:45"))
        // This presentation's page has no Live questions button.
        assertFalse(texts(p.screen()).contains("Live questions"))
    }

    @Test
    fun personalButtonAddsAndRemoves() {
        val p = presentation("10:00  Heart Murmurs in Young Dogs")
        // Counts the Personal rows in the default Realm for presentation 2. That is 1 after adding
        // it and 0 after removing it.
        fun stored() = Realm.getDefaultInstance().where(Personal::class.java).equalTo("presentation.id", 2).findAll().size
        // The button is found by its current label, which changes from "Add to my programme" to
        // "In my programme".
        fun colour(text: String) = (find(p.screen(), text) as TextView).currentTextColor
        assertNotEquals(p.getColor(R.color.disable_button), colour("Add to my programme"))
        tap(p.show("Add to my programme"), "Add to my programme")
        assertEquals(1, stored())
        assertEquals(p.getColor(R.color.blueStyle), colour("In my programme"))
        tap(p.screen(), "In my programme")
        assertEquals(0, stored())
        assertTrue(texts(p.screen()).contains("Add to my programme"))
    }

    @Test
    fun liveQuestionsAndDiscussion() {
        val p = presentation("10:00  Heart Murmurs in Young Dogs")
        // The same checks run for both chat screens: each opens with the presentation title, sends
        // a post and waits until the post shows in its list.
        for ((button, kind) in listOf("Live questions" to LiveQuestionsActivity::class.java, "Discussion" to DiscussionActivity::class.java)) {
            tap(p.show(button), button)
            val intent = shadowOf(p).nextStartedActivity
            assertEquals(kind.name, intent.component!!.className)
            val chat = Robolectric.buildActivity(kind, intent).setup().get()
            assertEquals("Heart Murmurs in Young Dogs", chat.title.toString())
            chat.findViewById<EditText>(R.id.message_text).setText("Question by $button")
            chat.findViewById<View>(R.id.send).performClick()
            waitFor { texts(chat.findViewById(R.id.recycler)).any { it.contains("Question by $button") } }
        }
        // Each list holds its own post
        val path = listOf("livequestions/list", "discussion/list")
        // Each list is read back from the server for presentation 2. One message apiece, each its
        // own text, shows that the two kinds keep separate posts.
        val lists = path.map { server.handle(it, user().put("presentation_id", 2)).getJSONArray("messages") }
        assertEquals(listOf("Question by Live questions", "Question by Discussion"), lists.map { it.getJSONObject(0).getString("text") })
        assertEquals(listOf(1, 1), lists.map { it.length() })
    }

    @Test
    fun itemOutsideTheActiveFilterIsDimmed() {
        // Started first so that the Realm data exists before the Tag query; findFirst()!! fails if
        // no "Surgery" tag was stored.
        startApp()
        gConApp.settings.activeFilter = true
        gConApp.settings.filterTag.add(Realm.getDefaultInstance().where(Tag::class.java).equalTo("slug", "Surgery").findFirst()!!)
        fun overlay(row: String) = presentation(row).show("Rating").findViewById<View>(R.id.presentation_box_overlay).visibility
        // The overlay dims the presentation that lacks the active Surgery tag and stays hidden on
        // the one that has it.
        assertEquals(View.VISIBLE, overlay("10:00  Heart Murmurs in Young Dogs"))
        assertEquals(View.GONE, overlay("14:30  Soft Tissue Surgery Update"))
    }
}
