/*
 * Inflates a single cover image and shows a book's image URL in it, using the application's shared
 * display options; the carousel creates these as its page views.
 */
package melnevex.libv3.ui.audiobook;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.BaseLinearView;

public class AudioBookCoverView extends BaseLinearView<AudioBookInfo> {

	private ImageView cover;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();

	public AudioBookCoverView(Context context) {
		super(context);
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.audio_book_cover, this, true);
		
		// Must follow the inflate, since findViewById only finds cover once the layout is attached
		// to this view.
		bindData();
	}

	@Override
	protected void bindData() {
		cover = (ImageView) findViewById(R.id.cover);
	}
	
	public void bindCover(AudioBookInfo book) {
		// Cancelling first keeps a recycled view from showing a late load of a previous book.
		imageLoader.cancelDisplayTask(cover);
		cover.setImageBitmap(null);
		imageLoader.displayImage(book.getImageUrl(), cover, displayOptions);
	}

}
