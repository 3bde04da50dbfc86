/*
 * A row view that shows one review. The constructor inflates the review_item layout into this view
 * and looks up its date, subject, body and rating views, and bindReview fills them. When the
 * review text contains the separator marker, subject and body are cut from that text. Otherwise
 * the review's own subject and text are shown.
 */
package melnevex.libv3.ui.ItemReview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RatingBar;
import android.widget.TextView;

import melnevex.libv3.R;
import melnevex.libv3.service.shop.ReviewsItem;
import melnevex.libv3.ui.base.BaseLinearView;

public class ReviewItemView extends BaseLinearView<ReviewsItem> {

    private TextView dateView;

    private TextView subjectView;

    private TextView bodyView;

    private RatingBar ratingBar;

    public ReviewItemView(Context context) {
        super(context);
        String inflaterString = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(inflaterString);
        inflater.inflate(R.layout.review_item, this, true);
        bindData();
    }

    /**
     * Called from the constructor after inflation, so the views exist; bindReview depends on these
     * fields being set.
     */
    @Override
    protected void bindData() {
        subjectView = (TextView) findViewById(R.id.review_subject);
        dateView = (TextView) findViewById(R.id.review_date);
        bodyView = (TextView) findViewById(R.id.review_text);
        ratingBar = (RatingBar) findViewById(R.id.review_rating);
    }

    public void bindReview(ReviewsItem review) {
        // The date line is the review date, then " - By ", then the reviewer.
        dateView.setText(review.getReviewDate() + " - By " + review.getReviewer());
        ratingBar.setRating(review.getRating());
        String str = review.getReviewText();

        // Subject and body are stored together, split by a marker 16 characters long
        int index = str.indexOf("sepMelnevexSubject");

        if (index != -1) {
            subjectView.setText(str.substring(0, index));
            // Skips the marker's 16 characters. For example, "HisepMelnevexSubjectThere" has the
            // marker at index 2, giving subject "Hi" and body from index 18, "There".
            bodyView.setText(str.substring(index + 16));
        } else {
            subjectView.setText(review.getSubject());
            bodyView.setText(review.getReviewText());
        }
    }
}
