/*
 * Adapter that shows each WidgetInfo of a list as a RoundedWidgetImageView, reusing a recycled
 * view when one is given. setItems swaps in a new list and notifies observers, and getCount
 * follows that list's size.
 */
package melnevex.libv3.verticalhorizontallistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.feature.featured.RoundedWidgetImageView;

public class WidgetListAdapter extends BaseAdapter {
	private Context context;
	private List<WidgetInfo> items = new ArrayList();
	
	public WidgetListAdapter(Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItems(List<WidgetInfo> list){
		// Stores the caller's list object itself, not a copy.
		items = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	LayoutInflater inflater;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView can be cast because this adapter has one row kind and creates nothing but
		// RoundedWidgetImageView.
		RoundedWidgetImageView view = convertView == null ? new RoundedWidgetImageView(context):(RoundedWidgetImageView)convertView;
		view.showImage(items.get(position));
		return view;
	}

}
