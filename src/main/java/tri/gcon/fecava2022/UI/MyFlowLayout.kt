/*
 * A wrapping row layout: onMeasure and onLayout both walk the children through place, which
 * returns the height the rows use and, during layout only, positions each child at its running x
 * and y.
 */
package tri.gcon.fecava2022.UI

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Lays its children out left to right, starting a new row when the next one does not fit.
 */
class MyFlowLayout(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children must be measured first, because place reads their measuredWidth and
        // measuredHeight.
        for (i in 0 until childCount) measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Takes the full width offered and the height the rows need, limited by resolveSize to
        // what the parent allows.
        setMeasuredDimension(width, resolveSize(place(width, false), heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        place(r - l, true)
    }

    // Walks the children row by row, laying them out if asked; gives the height used
    private fun place(width: Int, layout: Boolean): Int {
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // A child wraps only when it is not first in its row, so a child wider than the row
            // stays alone and overflows. With width 100, no padding, and widths 60 and 50 at
            // height 30, 60 + 50 > 100, so the second child starts at y 30 and the total is 60.
            if (x > paddingLeft && x + child.measuredWidth > width - paddingRight) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            if (layout) child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        return y + rowHeight + paddingBottom
    }
}
