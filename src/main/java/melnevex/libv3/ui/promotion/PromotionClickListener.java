package melnevex.libv3.ui.promotion;

import android.view.View;

/*
* Callback for clicks on promotion items
 */
public interface PromotionClickListener {
    /**
     * Receivers read their promotion list at position, so it must be in range.
     */
    public void onPromotionClick(View view , int position);
}
