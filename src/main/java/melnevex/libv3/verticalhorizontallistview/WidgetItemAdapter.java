/*
 * Adapter for a grid of widget cells, each a FeatureBookView bound to one WidgetInfo. setData
 * supplies the list, a width value and the number of cells to show. The cell count is taken as
 * given rather than from the list size, so the grid can hold more cells than there are items.
 */
package melnevex.libv3.verticalhorizontallistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;

public class WidgetItemAdapter extends BaseAdapter{
	
	private Context context;
	private List<WidgetInfo> items= new ArrayList<WidgetInfo>();
	/**
	 * Holds the itemWidth argument of setData, which is passed to each FeatureBookView and
	 * WidgetInfoAdapter.
	 */
	private int columns;
	private ShopActions listener;
	private com.octo.android.robospice.SpiceManager spiceManager;
	private int count;
	
	public WidgetItemAdapter(Context context,com.octo.android.robospice.SpiceManager spiceManager,ShopActions listener) {
		this.context = context;
		this.listener = listener;
		this.spiceManager = spiceManager;
	}
	
	public void setData(List<WidgetInfo> items,int itemWidth,int count){
		this.columns = itemWidth;
		this.items = items;
		this.count =  count;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The count passed to setData, which can differ from items.size().
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeatureBookView view = convertView == null ? new FeatureBookView(context,spiceManager,listener,columns):(FeatureBookView)convertView;
		 // When a cell has no item the bind fails: with count 4 and 3 items, items.get(3) throws,
		 // the stack trace is printed and that cell's footer is hidden.
		 try {
			 if(position <= count)
			 view.bind(new WidgetInfoAdapter(items.get(position), columns));
		 } catch (Exception e) {
		 	e.printStackTrace();
			 view.hideFooter();
		 }
		return view;
	}

}
