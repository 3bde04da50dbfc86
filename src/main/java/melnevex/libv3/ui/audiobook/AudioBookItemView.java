/*
 * Book tile that shows the title and a rounded cover image, with a play icon that callers can show
 * or hide. The constructor inflates the layout and then bindData looks up the child views, so
 * bind, showPlayIcon and hidePlayIcon rely on that order having run.
 */
package melnevex.libv3.ui.audiobook;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.BaseLinearView;

public class AudioBookItemView extends BaseLinearView<AudioBookInfo> {

	private TextView title;
	private TextView author;
	private TextView subtitle;
	private ImageView cover;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = MainApplication.getRoundedOptions(10, R.drawable.default_cover);
	private ImageView playIcon;
	private RelativeLayout overlay;
	private ProgressBar progressBar;
	private int position;

	public AudioBookItemView(Context context) {
		super(context);
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.audio_book_item, this, true);
		
		bindData();
	}

	@Override
	protected void bindData() {
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		cover = (ImageView) findViewById(R.id.cover);
		playIcon = (ImageView) findViewById(R.id.playIcon);
		author = (TextView) findViewById(R.id.author);
		overlay = (RelativeLayout) findViewById(R.id.overlay);
		// The overlay is hidden from the start, and nothing in this class shows it again.
		overlay.setVisibility(INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}
	
	public void bind(AudioBookInfo book) {
		title.setText(book.getTitle());
		// The subtitle is cleared on each bind so a reused view keeps no old text; author and
		// progressBar are looked up but bind leaves them untouched.
		subtitle.setText("");
		// A null icon URL cancels any pending load for this view and shows the bundled default cover.
		if (book.getIconImageUrl() == null) {
			imageLoader.cancelDisplayTask(cover);
			cover.setImageResource(R.drawable.default_cover);
		} else {
			// With a non-null URL the loader fetches it with the rounded options; unlike the null
			// branch, the cover isn't reset first.
			imageLoader.displayImage(book.getIconImageUrl(), cover, displayOptions);
		}
	}

	public void showPlayIcon() {
		playIcon.setVisibility(VISIBLE);
	}
	
	public void hidePlayIcon() {
		playIcon.setVisibility(INVISIBLE);

	}

	public void setPosition(int index) {
		position = index;
	}

}
