/*
 * Text views that act as buttons, each showing a platform icon on the left, a label, and a colour
 * for on or off. showButton does the shared styling for both ActionButton and PersonalButton.
 */
package tri.gcon.fecava2022.UI

import android.content.Context
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import tri.gcon.fecava2022.R

enum class buttonType(val icon: Int) {
    RATING(android.R.drawable.star_on),
    DOWNLOAD(android.R.drawable.ic_menu_save),
    NOTE(android.R.drawable.ic_menu_edit),
    LIVEQUESTIONS(android.R.drawable.ic_menu_help),
    DISCUSSION(android.R.drawable.sym_action_chat)
}

/**
 * An icon and a label; `enable` shows the button's state in its colour.
 */
class ActionButton(context: Context, text: String, type: buttonType, enable: Boolean, onClick: () -> Unit) : AppCompatTextView(context) {
    init {
        showButton(text, type.icon, enable)
        // The click only runs onClick; the button never changes its own enabled look afterwards.
        setOnClickListener { onClick() }
    }
}

// Shared with PersonalButton
internal fun TextView.showButton(label: String, icon: Int, enable: Boolean) {
    // Converts 10 dp to pixels, so at density 2 the padding is 20 px and the gap between icon and
    // text is 10 px.
    val pad = (10 * resources.displayMetrics.density).toInt()
    text = label
    setPadding(pad, pad, pad, pad)
    compoundDrawablePadding = pad / 2
    setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    setTextColor(context.getColor(if (enable) R.color.blueStyle else R.color.button_off))
}
