/*
 * A five-star rating control built from ImageViews: each star's click calls changeRate with its
 * index, and getCurrentRating reports how many stars are selected, from 0 to 5.
 */
package tri.gcon.fecava2022.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Five stars; a tap on the k-th selects k of them.
 */
public class RatingBar extends LinearLayout {
    private int currentRating = 0;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 5; i++) {
            // The lambda needs a final copy, because i keeps changing.
            final int index = i;
            ImageView star = new ImageView(context);
            star.setOnClickListener(v -> changeRate(index));
            addView(star);
        }
        // Draws every star off and sets the rating to 0.
        changeRate(-1);
    }

    public int getCurrentRating() {
        return currentRating;
    }

    // Selects the stars up to index i (i + 1 stars); -1 selects none
    public void changeRate(int i) {
        currentRating = i + 1;
        for (int s = 0; s < 5; s++)
            ((ImageView) getChildAt(s)).setImageResource(s <= i ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }
}
