/*
 * Builds the launcher from fixed buttons plus one button per stored Survey row, rebuilt whenever
 * the screen resumes or a download finishes. Every button goes through open, which clears
 * gConApp.needUpdate so that the next screen skips the download UpdateActivity would otherwise
 * start on resume.
 */
package tri.gcon.fecava2022.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.google.android.material.button.MaterialButton

import tri.gcon.fecava2022.Activities.SupportChat.OrganizerChat
import tri.gcon.fecava2022.Activities.Survey.SurveyActivity
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Survey
import tri.gcon.fecava2022.R

/**
 * The launcher: entries to the poster topics, the sessions with their presentations, the chat with
 * the organizers, the settings, and one per survey of the conference data.
 */
class Home : UpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<View>(R.id.home_programme).setOnClickListener { open(Intent(this, Programme::class.java)) }
        // The same Programme screen; the "sessions" flag makes it open on the session list instead
        // of the poster topics.
        findViewById<View>(R.id.home_presentations).setOnClickListener { open(Intent(this, Programme::class.java).putExtra("sessions", true)) }
        findViewById<View>(R.id.home_chat).setOnClickListener { open(Intent(this, OrganizerChat::class.java)) }
        findViewById<View>(R.id.home_settings).setOnClickListener { open(Intent(this, Settings::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        onUpdated()   // the surveys as stored so far, also by an update on another screen
    }

    // The surveys of the stored conference data
    override fun onUpdated() {
        val box = findViewById<LinearLayout>(R.id.home_surveys)
        // Clears first, because this runs on every resume and again after each stored update;
        // without it the survey buttons would be added twice.
        box.removeAllViews()
        for (survey in db.where(Survey::class.java).findAll()) box.addView(MaterialButton(this).apply {
            text = survey.name
            setOnClickListener {
                // The id goes as a String. SurveyActivity passes these extras on unchanged to
                // SurveyFragment's arguments.
                open(Intent(this@Home, SurveyActivity::class.java).putExtra("survey_id", survey.id.toString())
                    .putExtra("is_game", survey.is_game).putExtra("count", survey.count))
            }
        })
    }

    private fun open(intent: Intent) {
        // Cleared before starting: the new screen resumes before this one stops, so it sees false
        // and does not download again.
        gConApp.needUpdate = false
        startActivity(intent)
    }
}
