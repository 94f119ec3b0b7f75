/*
 * Chooses once, at first creation, which fragment fills the container, and hands it the intent's
 * extras as its arguments. writeMessage starts a second Networking screen with receiver_id, so
 * that screen shows Messages for the participant this one shows.
 */
package tri.gcon.fecava2022.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import tri.gcon.fecava2022.Fragments.Networking.Messages
import tri.gcon.fecava2022.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.R

/**
 * Hosts Messages when started with the extra "receiver_id" (String), otherwise the participant card
 * of the extra "participant_id" (Int). The extras are the fragment's arguments.
 */
class Networking : UpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState != null) return
        // receiver_id wins: when it is present, a participant_id extra is ignored.
        val fragment = if (intent.hasExtra("receiver_id")) Messages() else PassiveParticipantFragment()
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
    }

    // The participant card's control (from its layout): the conversation with that participant
    fun writeMessage(v: View) {
        // Cleared so the new screen skips its resume download.
        gConApp.needUpdate = false
        // participant_id becomes the String that the Messages branch expects; a missing one gives
        // "0".
        startActivity(Intent(this, Networking::class.java).putExtra("receiver_id", intent.getIntExtra("participant_id", 0).toString()))
    }
}
