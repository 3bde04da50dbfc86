/*
 * Shows one CoverItem as a title and a cover image in a linear view inflated from book_item. The
 * constructor inflates the layout and then calls bindData to find the views, so bind can be used
 * right away; TopSellerView uses these views for book cells outside mode 1.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.service.item.CoverItem;
import melnevex.libv3.ui.base.BaseLinearView;

public class BookItemView extends BaseLinearView<CoverItem> 
{
	private TextView titleView;
	private ImageView coverView;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();
	
	public BookItemView(Context context) 
	{
		super(context);
		LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.book_item, this, true);
		bindData();
	}

	@Override
	protected void bindData() 
	{
		titleView = (TextView)findViewById(R.id.title_text);
		coverView = (ImageView)findViewById(R.id.cover_image);
	}

	public void bind(CoverItem book) 
	{
		titleView.setText(book.getTitle());
		//show cover
		imageLoader.cancelDisplayTask(coverView);
		coverView.setImageBitmap(null);
		imageLoader.displayImage(book.getImageUrl(), coverView, displayOptions);
		
	
	}


}
