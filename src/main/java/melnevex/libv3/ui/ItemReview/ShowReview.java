/*
 * A LinearLayout that inflates the show_review layout into itself. On construction it walks its
 * reviews list, creates a ReviewItemView for each entry and binds that review to it.
 */
package melnevex.libv3.ui.ItemReview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.service.shop.ReviewsItem;

public class ShowReview extends LinearLayout {

    private List<ReviewsItem> reviews;

    public ShowReview(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);

        // The list is created before addReviewViews runs, so the loop never reads a null list.
        reviews = new ArrayList<ReviewsItem>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(
                R.layout.show_review,
                this,
                true);

        addReviewViews();
    }

    private void addReviewViews() {

        if (reviews.size() != 0) {
            for (int i = 0; i < reviews.size(); i++) {
                ReviewItemView reviewView = new ReviewItemView(getContext());
                reviewView.bindReview(reviews.get(i));
            }
        }
    }
}
