package tri.gcon.fecava2022.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import tri.gcon.fecava2022.Activities.SupportChat.OrganizerChat
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.R

/** The launcher: entries to the programme, the chat with the organizers and the settings. */
class Home : UpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<View>(R.id.home_programme).setOnClickListener { open(Programme::class.java) }
        findViewById<View>(R.id.home_chat).setOnClickListener { open(OrganizerChat::class.java) }
        findViewById<View>(R.id.home_settings).setOnClickListener { open(Settings::class.java) }
    }

    private fun open(activity: Class<*>) {
        gConApp.needUpdate = false
        startActivity(Intent(this, activity))
    }
}
