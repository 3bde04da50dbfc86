/*
 * Shows two page thumbnails side by side in one row, each with an image and a page-name label
 * loaded from local files through the shared ImageLoader. setThumbnails stores the pair and hides
 * a half with INVISIBLE when its ThumbnailInfo is null, so the other half keeps its place in the
 * row. getViewAt maps a screen point to the left or right image for hit-testing. Child views are
 * found once in the constructor and kept in a ThumbnailHolder that is also set as the view's tag.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.ImageOptions;
import melnevex.lib.R;
import melnevex.lib.data.ui.ThumbnailInfo;

public class ThumbnailPairView extends LinearLayout{
  private Handler handler = new Handler();

  private ThumbnailInfo leftThumbnail;
  private ThumbnailInfo rightThumbnail;

  private ThumbnailHolder holder;
  
  public ThumbnailPairView(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) getContext( ).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.thumbnail_pair_item, this, true);
    
    if (holder == null) {
      // This preference file is read only to log its "isInver" flag, and nothing else in this
      // class uses it.
      SharedPreferences shared = getContext().getSharedPreferences("reader_pdf_preference", Context.MODE_PRIVATE);
      holder = new ThumbnailHolder();
      
      Log.d("checkInvert_Thumbnail", "isInverting" + ((shared.getBoolean("isInver", false)) ? "Yes" : "No"));
      
      holder.leftContainer = (RelativeLayout) findViewById(R.id.left_thumbnail_container);
      holder.rightContainer = (RelativeLayout) findViewById(R.id.right_thumbnail_container);
      
      holder.leftImage = (ImageView) holder.leftContainer.findViewById(R.id.left_thumbnail_image);
      holder.leftLabel = (TextView) holder.leftContainer.findViewById(R.id.left_thumbnail_label);
      
      holder.rightImage = (ImageView) holder.rightContainer.findViewById(R.id.right_thumbnail_image);
      holder.rightLabel = (TextView) holder.rightContainer.findViewById(R.id.right_thumbnail_label);
      
      setTag(holder);
    } else {
      holder = (ThumbnailHolder) getTag();
    }
  }
  
  public ThumbnailInfo getLeftThumbnail() {
    return leftThumbnail;
  }
  
  public ThumbnailInfo getRightThumbnail() {
    return rightThumbnail;
  }
  
  /**
   * Either argument may be null; a null side is hidden but still stored, so its getter then
   * returns null.
   */
  public void setThumbnails(ThumbnailInfo left, ThumbnailInfo right){
    this.leftThumbnail = left;
    if (this.leftThumbnail == null) {
      // Visibility is changed only when it differs, which avoids needless view updates on rebinds.
      if (holder.leftContainer.getVisibility() != View.INVISIBLE)
        holder.leftContainer.setVisibility(View.INVISIBLE);
    } else {
      if (holder.leftContainer.getVisibility() != View.VISIBLE)
        holder.leftContainer.setVisibility(View.VISIBLE);
      // Clears the old bitmap first so a recycled row does not show the previous page while the
      // new thumbnail loads with the stub options.
      holder.leftImage.setImageBitmap(null);
      ImageLoader.getInstance().displayImage("enfile://" + this.leftThumbnail.getPath(), holder.leftImage, ImageOptions.getInstance().getStubOptions());
      holder.leftLabel.setText(left.getPageName());
    }
    
    this.rightThumbnail = right;
    if (this.rightThumbnail == null) {
      if (holder.rightContainer.getVisibility() != View.INVISIBLE)
        holder.rightContainer.setVisibility(View.INVISIBLE);
    } else {
      if (holder.rightContainer.getVisibility() != View.VISIBLE)
        holder.rightContainer.setVisibility(View.VISIBLE);
      holder.rightImage.setImageBitmap(null);
      ImageLoader.getInstance().displayImage("enfile://" + this.rightThumbnail.getPath(), holder.rightImage, ImageOptions.getInstance().getStubOptions());
      holder.rightLabel.setText(right.getPageName());
    }
  }
  
  /**
   * x and y must be screen coordinates, because they are tested against global visible rects. For
   * example, if the left image covers (0,100)-(200,400), the point (50,150) returns the left
   * image. The left image is checked first, one Rect is reused for both, and this row is returned
   * when neither image contains the point.
   */
  public View getViewAt(int x, int y) {

    View target = this;
    
    Rect globalVisibleRect = new Rect();
    holder.leftImage.getGlobalVisibleRect(globalVisibleRect);
    if (globalVisibleRect.contains(x, y)) target = holder.leftImage;
    else {
      holder.rightImage.getGlobalVisibleRect(globalVisibleRect);
      if (globalVisibleRect.contains(x, y)) target = holder.rightImage;
    }
    
    return target;
  }
  
  /**
   * Holds the images, labels and containers of both halves so setThumbnails can update them
   * without repeated lookups.
   */
  static class ThumbnailHolder {
    private ImageView leftImage;
    private TextView leftLabel;

    private ImageView rightImage;
    private TextView rightLabel;
    
    private RelativeLayout leftContainer;
    private RelativeLayout rightContainer;
  }
}
