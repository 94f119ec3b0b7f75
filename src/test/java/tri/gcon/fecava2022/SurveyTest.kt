/*
 * Drives the survey from Home's first survey entry through its three questions. It checks the
 * two-answer maximum and the required-answer block on the last question, and that back keeps
 * earlier answers. Finishing must return to Home. The survey and recycler fields are set once the
 * final activity is built, and the helpers read rows by adapter position: position 0 holds the
 * question and the options follow from 1.
 */
package tri.gcon.fecava2022

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tri.gcon.fecava2022.Activities.Home
import tri.gcon.fecava2022.Activities.Survey.SurveyActivity

class SurveyTest : AppTest() {
    lateinit var survey: SurveyActivity
    lateinit var recycler: RecyclerView

    /**
     * !! throws if the position is not bound yet, which is why callers wait first.
     */
    private fun row(i: Int) = recycler.findViewHolderForAdapterPosition(i)!!.itemView
    private fun option(i: Int) = row(i).findViewById<CheckBox>(R.id.survey_option)
    private fun count() = survey.findViewById<TextView>(R.id.question_count).text.toString()

    /** Taps next or back and waits for the question numbered count to be shown. */
    private fun go(button: Int, count: String) {
        survey.findViewById<View>(button).performClick()
        // Waiting for the count alone could let the next lines read rows that are not yet bound,
        // so both conditions are needed.
        waitFor { count() == count && recycler.findViewHolderForAdapterPosition(1) != null }
    }

    @Test
    fun theSurveyStoresAnswersGoesBackAndEndsAtHome() {
        val home = startApp()
        // The first child of the survey list is expected to be the entry for "Congress feedback".
        val entry = home.findViewById<LinearLayout>(R.id.home_surveys).getChildAt(0) as TextView
        assertEquals("Congress feedback", entry.text.toString())
        entry.performClick()
        val started = shadowOf(home).nextStartedActivity
        // Back from a survey resumes Home without a new download
        backWithoutUpdate(Robolectric.buildActivity(SurveyActivity::class.java, started).setup().get(), homeController)
        // Turning the screen before the first question arrives drops that answer
        synchronized(server) { Robolectric.buildActivity(SurveyActivity::class.java, started).setup().recreate() }
        // Lets the requests held back by the lock finish before a fresh activity is built from the
        // same Intent.
        waitForRequests()

        survey = Robolectric.buildActivity(SurveyActivity::class.java, started).setup().get()
        recycler = survey.findViewById(R.id.recycler)
        // Position 3 bound means the question and its three options are all on screen.
        waitFor { recycler.findViewHolderForAdapterPosition(3) != null }
        assertEquals("1/3", count())
        assertEquals("Which days did you attend?", row(0).findViewById<TextView>(R.id.survey_question).text.toString())
        assertEquals("Choose up to two.", row(0).findViewById<TextView>(R.id.survey_description).text.toString())
        // There is no back button on the first question.
        assertEquals(View.GONE, survey.findViewById<View>(R.id.button_back).visibility)
        // No more than the maximum of two can be checked.
        (1..3).forEach { option(it).performClick() }
        // The third click is refused because two are already checked.
        assertEquals(listOf(true, true, false), (1..3).map { option(it).isChecked })

        go(R.id.button_next, "2/3")
        row(1).findViewById<EditText>(R.id.survey_input).setText("More coffee")
        go(R.id.button_next, "3/3")
        survey.findViewById<View>(R.id.button_next).performClick()
        // The last question is required, so Next with no answer shows a toast and stays on 3/3.
        assertEquals(survey.getString(R.string.answers_required), lastToast())
        assertEquals("3/3", count())

        go(R.id.button_back, "2/3")
        // Going back restores the text answer sent earlier.
        assertEquals("More coffee", row(1).findViewById<EditText>(R.id.survey_input).text.toString())
        go(R.id.button_back, "1/3")
        // The checked options of question 1 come back as they were sent.
        assertEquals(listOf(true, true, false), (1..3).map { option(it).isChecked })

        go(R.id.button_next, "2/3")
        go(R.id.button_next, "3/3")
        option(1).performClick()
        survey.findViewById<View>(R.id.button_next).performClick()
        // Answering the last question and pressing Next finishes the survey and starts Home.
        waitFor { survey.isFinishing }
        assertEquals(Home::class.java.name, shadowOf(survey).nextStartedActivity.component!!.className)
    }
}
