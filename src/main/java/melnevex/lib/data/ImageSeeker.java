/*
 * Pairs an image file path with the ImageView that shows it; the view can be swapped later.
 */
package melnevex.lib.data;

import android.widget.ImageView;

public class ImageSeeker {
	private String _filePath;
	private ImageView _v;
	
	public ImageSeeker(String filePath, ImageView v){
		_filePath = filePath;
		_v = v;
	}
	
	public ImageView getView(){
		return _v;
	}
	
	public void setViewWaiter(ImageView v){
		_v = v;
	}
}
