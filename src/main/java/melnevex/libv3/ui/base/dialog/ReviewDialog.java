/*
 * Shows a modal review form for the given name, with a rating bar and a live count of characters
 * left in the body. Submitting hides the keyboard and rejects an empty title or body with a toast.
 * Otherwise it hands the title, body and whole-number rating to the registered listener, clears
 * the inputs and dismisses. The close button just dismisses.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;

public class ReviewDialog extends Dialog {

	private EditText titleInput;
	private EditText reviewInput;
	private RatingBar ratingBar;
	private ShopViewCallbacks reviewListener;
	private TextView charCounter;
	private ImageView closeButton;
	private String reviewTitle, reviewBody;
	private int rating;

	/**
	 * Held per instance. Each new dialog points it at its own title view.
	 */
	private TextView titleText;

	public ReviewDialog(Context context, String magazineName) {
		super(context);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_review);

		titleText = (TextView) findViewById(R.id.review_title_text);
		titleText.setText(magazineName);

		titleInput = ((EditText) findViewById(R.id.review_title_input));
		reviewInput = (EditText) findViewById(R.id.review_body_input);
		ratingBar = (RatingBar) findViewById(R.id.review_rating_bar);
		charCounter = (TextView) findViewById(R.id.review_char_counter);
		closeButton = (ImageView) findViewById(R.id.review_close_button);

		bindSubmitButton();

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
			}
		});

		reviewInput.addTextChangedListener(new TextWatcher() {

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts what remains of a 1000-character budget: 250 characters typed shows 750.
				int totalText = 1000 - s.length();
				charCounter.setText(String.valueOf(totalText));
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable s) {

			}

		});

	}

	/**
	 * Must be set before the user submits, since submit calls the listener directly.
	 */
	public void setReviewListener(ShopViewCallbacks listener) {
		reviewListener = listener;
	}

	private void bindSubmitButton() {
		Button submitButton = (Button) findViewById(R.id.review_submit_button);
		submitButton.setOnClickListener(submitClickListener);
	}

	// event helper
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.review_submit_button) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				reviewTitle = titleInput.getText().toString();
				reviewBody = reviewInput.getText().toString();

				// Only emptiness is checked, so whitespace-only text passes.
				if (reviewTitle.length() == 0 || reviewBody.length() == 0) {
					Toast.makeText(getContext(), "Please insert review", Toast.LENGTH_SHORT).show();
				} else {
					// The cast drops any fraction: 3.5 stars becomes 3.
					rating = (int) ratingBar.getRating();

					reviewListener.onLinkOpened(reviewTitle, reviewBody, rating);

					// Inputs and stored strings are cleared before dismissing, so a dialog shown
					// again starts empty.
					reviewInput.setText("");
					titleInput.setText("");
					reviewTitle = null;
					reviewBody = null;
					dismiss();
				}

			}
		}
	};
}
