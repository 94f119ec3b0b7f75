/*
 * Fragments shown here call back into it. showFragment pushes the next screen with its single Int
 * argument, resetNavigation sets the action bar title from each fragment's onResume, and
 * startParticipantInfo leaves for a participant card. The first fragment is added without a back
 * stack entry, so back from it leaves the activity.
 */
package tri.gcon.fecava2022.Activities

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import tri.gcon.fecava2022.Fragments.PosterTopicList
import tri.gcon.fecava2022.Fragments.SessionInfo
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Session
import tri.gcon.fecava2022.R

/**
 * Hosts the poster topics, posters, presentations and sessions in one container; each screen
 * opened from another goes on the back stack. Started with "sessions", it opens on all sessions with
 * their presentations.
 */
class Programme : UpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Skipped after a recreation, when the fragment manager has already restored the container
        // and its back stack.
        if (savedInstanceState == null) {
            val first = if (intent.getBooleanExtra("sessions", false)) SessionInfo() else PosterTopicList()
            supportFragmentManager.beginTransaction().add(R.id.container, first).commit()
        }
    }

    fun showFragment(fragment: Fragment, key: String, id: Int) {
        // Replaces any arguments the fragment had; the fragment finds its id under key.
        fragment.arguments = Bundle().apply { putInt(key, id) }
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit()
    }

    // Called by each fragment as it shows itself
    fun resetNavigation(name: String) {
        // Any name not listed gets the presentation title.
        supportActionBar?.title = getString(when (name) {
            "PosterTopicList" -> R.string.title_poster_topics
            "PosterTopicInfo" -> R.string.title_posters
            "PosterInfo" -> R.string.title_poster
            "SessionInfo" -> R.string.title_session
            "Sessions" -> R.string.title_sessions
            else -> R.string.title_presentation
        })
    }

    fun startParticipantInfo(id: Int, b: Boolean) {
        // Cleared so Networking starts without a download.
        gConApp.needUpdate = false
        startActivity(Intent(this, Networking::class.java).putExtra("participant_id", id))
    }

    fun startSessionInfo(session: Session) = showFragment(SessionInfo(), "session_id", session.id)
}
