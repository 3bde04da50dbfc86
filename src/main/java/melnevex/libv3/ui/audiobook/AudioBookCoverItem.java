/*
 * Cover-only view that loads a book's image URL into its cover image through the shared image
 * loader.
 */
package melnevex.libv3.ui.audiobook;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.BaseLinearView;

public class AudioBookCoverItem extends BaseLinearView<AudioBookInfo> {

	private ImageView cover;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	protected AudioBookCoverItem() {
		super(null);

	}

	@Override
	protected void bindData() {
		cover = (ImageView) findViewById(R.id.cover);
	}

	public void bindCover(AudioBookInfo book) {
		// The pending load for this view is cancelled and the image cleared first, so an earlier
		// book's cover can't land after the new one is requested.
		imageLoader.cancelDisplayTask(cover);
		cover.setImageBitmap(null);
		imageLoader.displayImage(book.getImageUrl(), cover, displayOptions);
	}
}
