/*
 * A label for a tag: white slug text on the tag's colour, padded 8 dp across and 4 dp down.
 */
package tri.gcon.fecava2022.UI

import android.content.Context
import android.graphics.Color

import androidx.appcompat.widget.AppCompatTextView

/**
 * A tag's slug on its colour.
 */
class TagView(context: Context, slug: String, color: String) : AppCompatTextView(context) {
    init {
        val pad = (4 * resources.displayMetrics.density).toInt()
        text = slug
        setTextColor(Color.WHITE)
        // parseColor throws IllegalArgumentException for a string it cannot read.
        setBackgroundColor(Color.parseColor(color))
        setPadding(2 * pad, pad, 2 * pad, pad)
    }
}
