/*
 * Builds its view in code from the Programme's Realm each time the view is created: a block of
 * text rows for each session, then that session's presentations. A session_id argument narrows the
 * query to that session. A tap goes back to Programme.showFragment with the presentation's id.
 */
package tri.gcon.fecava2022.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Objects.Presentation
import tri.gcon.fecava2022.Objects.Session

/**
 * A session ("session_id" argument), or without it every session by day: its name, day and hall,
 * then its presentations by start time; a tap opens the presentation.
 */
class SessionInfo : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val programme = requireActivity() as Programme
        val sessions = programme.db.where(Session::class.java)
        // equalTo narrows the same query in place. showFragment always sets arguments, so only the
        // first fragment, added by Programme.onCreate, lists every session.
        arguments?.let { sessions.equalTo("id", it.getInt("session_id")) }
        val pad = programme.convertDPtoPX(10f)
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        // Adds each row to box as it is made and returns it, so that callers can style it or
        // attach a tap.
        fun row(text: String) = TextView(context).apply { this.text = text; setPadding(0, pad / 2, 0, pad / 2); box.addView(this) }
        for (session in sessions.sort("day").findAll()) {
            row(session.name).textSize = 20f
            row(session.day)
            // A session with no hall gets an empty line.
            row(session.hall()?.name ?: "")
            for (p in programme.db.where(Presentation::class.java).equalTo("session.id", session.id).sort("start_time").findAll())
                row("${p.start_time}  ${p.name}").setOnClickListener { programme.showFragment(PresentationInfo(), "presentation_id", p.id!!) }
        }
        return ScrollView(context).apply { addView(box) }
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation(if (arguments == null) "Sessions" else "SessionInfo")
    }
}
