/*
 * Builds one chat row: a full-width LinearLayout whose gravity pushes an inflated bubble to the
 * end for the user's own message and to the start for any other.
 */
package tri.gcon.fecava2022.UI

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.fecava2022.Objects.SupportMessage
import tri.gcon.fecava2022.R

/**
 * A message's text and time in a bubble: the user's own (type 1) at the end, the organizers' (type 0)
 * at the start.
 */
class ChatRow(context: Context, message: SupportMessage) : LinearLayout(context) {

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Any type other than 1, not just 0, is drawn on the organizers' side.
        val own = message.type == 1
        gravity = if (own) Gravity.END else Gravity.START
        // With attachToRoot false the bubble is not attached here, so addView below adds it
        // exactly once.
        val bubble = LayoutInflater.from(context).inflate(R.layout.chat_row, this, false)
        bubble.setBackgroundResource(if (own) R.color.chat_own else R.color.chat_other)
        bubble.findViewById<TextView>(R.id.chat_text).text = message.text
        bubble.findViewById<TextView>(R.id.chat_time).text = message.time
        addView(bubble)
    }
}
