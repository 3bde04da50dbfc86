/*
 * A vertical list of widget sections with swipe-to-refresh and a progress bar. The constructor
 * inflates the layout, attaches the inner SectionAdapter to the list and builds a
 * SwipeRefreshHelper around the layout's SwipeRefreshLayout. showWidgets and refreshWidgets both
 * drop widgets of type 0, sort the rest with WidgetOrderComparator and notify the adapter. The
 * adapter reads the shared widgets field to build each row. A row is a gallery, a horizontal
 * TwoWayView or a grid, chosen from the widget's type, and clicks inside rows go to the
 * ShopActions listener.
 */
package melnevex.libv3.verticalhorizontallistview;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.feature.WidgetGallery;
import melnevex.libv3.ui.feature.WidgetOrderComparator;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class WidgetSectionView extends LinearLayout{
	
	
	private ListView listView;
	/**
	 * Shared with SectionAdapter, which reads it on every count, bind and click.
	 */
	private List<WidgetInfo> widgets = new ArrayList();
	private SectionAdapter adapter;
	private com.octo.android.robospice.SpiceManager spiceManager;
	private SwipeRefreshHelper refreshHelper;
	/**
	 * Rows read this when they are bound, but a grid row's WidgetItemAdapter keeps the value it
	 * had when that row was first created.
	 */
	private ShopActions listener;
	
	public void setListener(ShopActions listListener){
		this.listener = listListener;
	}

	public WidgetSectionView(Context context,com.octo.android.robospice.SpiceManager manager,int columnWidth,CompleteCallback callback) {
		super(context);
		this.spiceManager = manager;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		 inflater.inflate(R.layout.widget_section_view, this, true);
		 // The adapter must exist before showWidgets or refreshWidgets run, since both call
		 // notifyDataSetChanged on it.
		 initList(columnWidth);
		 setupRefresh(callback);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		hideRefreshing();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
		
	}
	
	private void hideProgress(){
		((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.INVISIBLE);
	}
	
	public void showWidgets(List<WidgetInfo> widgetlist){
		hideProgress();
		// filterWidgets edits the given list in place, so the caller's own list loses its type 0
		// entries and is then sorted as well.
		this.widgets = filterWidgets(widgetlist);
		Collections.sort(widgets, new WidgetOrderComparator());
		adapter.notifyDataSetChanged();
	}
	
	private List<WidgetInfo> filterWidgets(List<WidgetInfo> unfilteredList){
		ArrayList<Integer> removeArray = new ArrayList<Integer>();
		for(int i=0;i<unfilteredList.size();i++){
			// Type 0 entries are dropped; the adapter maps types 1 to 3 to its row kinds.
			if(unfilteredList.get(i).getType() == 0){
				removeArray.add(i);
			}
		}
		// Remove from the end so earlier removals don't shift the remaining indices
		for(int j=removeArray.size()-1;j>=0;j--){
			// The cast makes Java pick List.remove(int index); an Integer argument would pick
			// remove(Object) and search for an equal element instead. E.g. types [0, 1, 0, 3]
			// collect indices [0, 2], and removing 2 and then 0 leaves [1, 3].
			unfilteredList.remove((int)removeArray.get(j));
		}
		return unfilteredList;
	}
	
	private void initList(int columnWidth) {
		listView = (ListView)findViewById(R.id.section_list);
		adapter = new SectionAdapter(columnWidth);
		listView.setAdapter(adapter);
		
	}
	
	
	
	private void setupRefresh(CompleteCallback callback){
		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		refreshHelper = new SwipeRefreshHelper(getContext(), refreshLayout, callback);
	}
	
	private void showRefreshing(){
		if(refreshHelper!=null)refreshHelper.finishRefresh(true);
	}
	
	private void hideRefreshing(){
		if(refreshHelper!=null)refreshHelper.finishRefresh(false);
	}
	

	public void refreshWidgets(List<WidgetInfo> widgetlist) {
		showRefreshing();
 		// The old list object is emptied first, and it is the list an earlier caller passed in, so
 		// passing that same list again leaves nothing to show.
 		if(widgets!=null)widgets.clear();
		this.widgets = filterWidgets(widgetlist);
		Collections.sort(widgets, new WidgetOrderComparator());
		adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Adapter over the enclosing widgets field. It is also registered as the scroll listener of
	 * the TwoWayView rows, with empty handlers.
	 */
	class SectionAdapter extends BaseAdapter implements TwoWayView.OnScrollListener{
		
		LayoutInflater inflater;
		private int cellWidth;
		/**
		 * Grid cells per row, computed once from the screen width when the adapter is built.
		 */
		private int columns = 0;
		
		@Override
		public Object getItem(int arg0) {
			return getWidget(arg0);
		}

		public SectionAdapter(int columnWidth) {
			this.cellWidth = columnWidth;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			columns = computeColumns();
		}

		@Override
		public int getCount() {
			return widgets == null ? 0 :widgets.size();
		}
		
		public WidgetInfo getWidget(int index){
			return widgets.get(index);
		}
		
		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns, 0 to 2, so that ListView recycles
			// rows only among rows of the same kind.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Types 1, 2 and 3 map to gallery, horizontal-list and grid rows; any other type falls
			// back to the gallery.
			switch (widgets.get(position).getType()) {
			case 1:
				return 0;
			case 2:
				return 1;
			case 3:
				return 2;
			default:
				return 0;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder{
			TwoWayView twoWayView;
			WidgetGallery rowView;
			WidgetListAdapter listAdapter;
			WidgetItemAdapter itemAdapter;
			GridView grid;
			LinearLayout gridContainer;
			TextView moreButton;
			ImageView arrow;
			TextView title;
		}

		@Override
		public View getView(final int position,View row, ViewGroup parent) {
			final int viewType = getItemViewType(position);
			
			
			ViewHolder holder;
			// ListView passes back a row of the same view type, so its tagged ViewHolder has the
			// fields that type filled in.
			if(row == null){
				holder = new ViewHolder();
				if(viewType == 0){
					holder.rowView = new WidgetGallery(getContext());
					row = holder.rowView;
				} else if(viewType == 1){
					row = inflater.inflate(R.layout.widget_row_list, parent, false);
					// The row background is set only on API level 11 and above.
					if (Build.VERSION.SDK_INT > 10) {
						row.setBackgroundResource(R.drawable.row_background);
					}
					holder.twoWayView = (TwoWayView)row.findViewById(R.id.two_way_view);
					holder.twoWayView.setOnScrollListener(this);
					holder.listAdapter = new WidgetListAdapter(getContext());
					holder.twoWayView.setAdapter(holder.listAdapter);
				} else if(viewType == 2){
					Log.i("section_debug","TYPE_NORMAL");
					row = inflater.inflate(R.layout.widget_row_grid, parent, false);
					if (Build.VERSION.SDK_INT > 10) {
						row.setBackgroundResource(R.drawable.row_background);
					}
					holder.twoWayView = (TwoWayView)row.findViewById(R.id.two_way_view);
					holder.twoWayView.setOnScrollListener(this);
					
					holder.grid = (GridView)row.findViewById(R.id.widget_grid);
					holder.gridContainer = (LinearLayout)row.findViewById(R.id.grid_container);
					holder.arrow = (ImageView)row.findViewById(R.id.more_arrow);
					holder.title = (TextView) row.findViewById(R.id.section_title);
					holder.moreButton = (TextView) row.findViewById(R.id.more_button);
					// The grid gets this many columns; how many cells it holds comes later from
					// setData.
					holder.grid.setNumColumns(columns);
					holder.itemAdapter = new WidgetItemAdapter(getContext(),spiceManager,listener);
					holder.grid.setAdapter(holder.itemAdapter);
				}
				
				row.setTag(holder);
				
			} else {
				holder = (ViewHolder)row.getTag();
			}
			if(viewType == 0){
				holder.rowView.setWidgets(widgets.get(position).getSubListSubwidgets());
				holder.rowView.setListener(listener);
			} else if(viewType == 1){
				holder.listAdapter.setItems(widgets.get(position).getSubListSubwidgets());
				// In this branch viewType is 1, so a click calls openWidget, titled with the
				// parent's title or, when that is null, with the item's own title.
				holder.twoWayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> view, View row, int position1,
							long id) {
						WidgetInfo widget = (WidgetInfo) view.getItemAtPosition(position1);
						WidgetInfo parentWidget = widgets.get(position);
						String title = parentWidget.getTitle();
						if(title == null) title = widget.getTitle();
						if(viewType == 2) {
							listener.openWidgetSubList(widget,title,parentWidget,position1);
						} else 
							listener.openWidget(widget, title);
					}
				});
				holder.twoWayView.setVisibility(View.VISIBLE);
			} else if(viewType == 2){
				holder.twoWayView.setVisibility(View.GONE);
				holder.grid.setVisibility(View.VISIBLE);
				int numColumn = 0;
				// More than 8 items take two rows of the grid
				if((widgets.get(position).getSubListSubwidgets().size()) > 8){
					// With 4 columns, 10 sub-widgets give 8 cells in a wrap-content container,
					// while 5 give 4 cells in one row of grid_row_height, so sub-widgets past the
					// cell count are not shown.
					numColumn = (columns*2);
					ViewGroup.LayoutParams params = holder.gridContainer.getLayoutParams();
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.gridContainer.setLayoutParams(params);
				} else {
					numColumn = columns;
					ViewGroup.LayoutParams params = holder.gridContainer.getLayoutParams();
					params.height = (int) getResources().getDimension(R.dimen.grid_row_height);
					holder.gridContainer.setLayoutParams(params);
				}
				// numColumn becomes the adapter's cell count, so with 3 sub-widgets and 4 columns
				// the fourth cell has no item and hides its footer.
				holder.itemAdapter.setData(widgets.get(position).getSubListSubwidgets(), cellWidth, numColumn);
				WidgetInfo info = widgets.get(position);
				holder.title.setText(info.getTitle());
				holder.moreButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Rechecks the index because widgets may have been replaced by a shorter
						// list since this row was bound.
						if(position < widgets.size()){
							WidgetInfo widget = widgets.get(position);
							listener.openLink(widget.getLinkUrl(), widget.getTitle());
						}
					}
				});
				// INVISIBLE keeps the space the button and arrow take in the row.
				if(info.getLinkUrl()!=null) {
					holder.moreButton.setVisibility(View.VISIBLE);
					holder.arrow.setVisibility(View.VISIBLE);
				} else {
					holder.moreButton.setVisibility(View.INVISIBLE);
					holder.arrow.setVisibility(View.INVISIBLE);
				}
					
				
				holder.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> view, View row, int position1,
							long id) {
						// Taps on cells past the sub-widget list, such as the empty cells above,
						// are ignored; in this branch viewType is 2, so the remaining taps open
						// the sub-list with the tapped index.
						if(position1 >= widgets.get(position).getSubListSubwidgets().size()) return;
						WidgetInfo widget = (WidgetInfo) view.getItemAtPosition(position1);
						WidgetInfo parentWidget = widgets.get(position);
						String title = parentWidget.getTitle();
						if(title == null) title = widget.getTitle();
						if(viewType == 2) {
							listener.openWidgetSubList(widget,title,parentWidget,position1);
						} else 
							listener.openWidget(widget, title);
					}
				});
			}
			
			return row;
		}
		
		// Number of cells that fit the screen width, at most 4
		private int computeColumns(){
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			
			int size = (int) (getResources().getDimension(R.dimen.cell_width)+getResources().getDimension(R.dimen.cell_spacing));
			// Integer division truncates: a 1080 px screen with 250 px of cell plus spacing gives
			// 4, and with 400 px it gives 2.
			int columns =  width/size;
			return  columns > 4 ? 4:columns;
		}

		@Override
		public void onScrollStateChanged(TwoWayView arg0, int state) {
			
		}

		@Override
		public void onScroll(TwoWayView arg0, int x, int y, int z) {
		 }
		
	}

	

}
