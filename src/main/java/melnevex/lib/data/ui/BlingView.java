package melnevex.lib.data.ui;

import android.widget.ImageView;

/**
 * A highlight marker placed over an interactive widget of a page, and whether it is animated.
 */
public class BlingView {

	private ImageView _imageView;
	private boolean _bling;

	public BlingView(ImageView imageView, boolean bling) {
		_imageView = imageView;
		_bling = bling;
	}

	public ImageView getImageView() {
		return _imageView;
	}

	public boolean isBling() {
		return _bling;
	}
}
