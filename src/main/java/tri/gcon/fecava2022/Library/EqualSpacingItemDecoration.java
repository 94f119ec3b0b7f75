/*
 * Gives each item the same side and bottom spacing, and only the first item a top spacing, so two
 * neighbours are one spacing apart rather than two.
 */
package tri.gcon.fecava2022.Library;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** The same space around every item of a list. */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public EqualSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = spacing;
        outRect.right = spacing;
        // Only position 0 gets a top gap; a view with NO_POSITION (-1) gets none.
        outRect.top = position == 0 ? spacing : 0;
        outRect.bottom = spacing;
    }
}
