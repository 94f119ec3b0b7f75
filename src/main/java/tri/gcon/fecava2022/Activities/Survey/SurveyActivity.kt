/*
 * Adds the fragment only on first creation; after a recreation the fragment manager restores it
 * together with its arguments.
 */
package tri.gcon.fecava2022.Activities.Survey

import android.os.Bundle
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.R

/**
 * Hosts SurveyFragment with the extras "survey_id", "is_game" and "count", and the stored User's
 * id and password.
 */
class SurveyActivity : UpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        if (savedInstanceState != null) return
        // Throws when no User is stored.
        val user = gConApp.settings.getSavedUser()!!
        val fragment = SurveyFragment()
        // The extras are copied, so the credentials go into the fragment's arguments and not into
        // the intent.
        fragment.arguments = Bundle(intent.extras).apply {
            putString("user_id", user.id)
            putString("user_password", user.password)
        }
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
    }
}
