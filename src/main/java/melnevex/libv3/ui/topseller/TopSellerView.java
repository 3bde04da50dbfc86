/*
 * Shows books in a vertical ListView whose rows are horizontal TwoWayViews. setBooks copies the
 * books, resets positions to one entry at (0, 0) and sets a new RowAdapter, so the list has
 * exactly one row. Each row's BookAdapter shows every book, using TopBookItemView cells in mode 1
 * and BookItemView otherwise. RowAdapter also listens to each row's scrolling: it stores the first
 * visible item and its pixel offset in positions, keyed by the row's tag, and getView restores
 * them.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.item.BookInfoAdapter;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.verticalhorizontallistview.ScrollPosition;
import melnevex.libv3.verticalhorizontallistview.TwoWayView;

public class TopSellerView extends LinearLayout 
{
	/**
	 * Receives onBookClicked for taps in any row; set it before rows can be tapped, since the
	 * click handler calls it directly.
	 */
	private ShopViewCallbacks listener;
	/**
	 * One saved scroll state per row; its size is the row count, and entries are looked up by the
	 * row's tag.
	 */
	private List<ScrollPosition> positions = new ArrayList<ScrollPosition>();
	private List<BookInfo> books = new ArrayList<BookInfo>();
	/**
	 * 1 builds TopBookItemView cells and any other value builds BookItemView cells; it is set once
	 * in the constructor.
	 */
	private int mode;
	private ListView listView;
	public void setListener(ShopViewCallbacks listener){ this.listener = listener; }
	
	public TopSellerView(Context context, int mode) 
	{
		super(context);
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.top_seller_list, this, true);
		this.mode = mode;
	}
	
	public void setBooks(List<BookInfo> books)
	{
		// Copies the given items into this view's own list, so later changes to the caller's list
		// are not shown.
		this.books.clear();
		this.books.addAll(books);
		this.positions.clear();
		positions.add(new ScrollPosition(0, 0));	
		listView = (ListView)findViewById(R.id.top_seller_listview);
		// A new adapter on each call drops the recycled rows built for the previous data.
		RowAdapter adapter = new RowAdapter();
		listView.setAdapter(adapter);
	}
	
	class RowAdapter extends BaseAdapter implements TwoWayView.OnScrollListener
	{
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public RowAdapter() { }
		@Override
		public int getCount() { return positions.size(); }
		@Override
		public Object getItem(int position) { return positions.get(position); }
		@Override
		public long getItemId(int position) { return position; }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			RowHolder holder;
			if(convertView == null)
			{
				holder = new RowHolder();
				convertView = inflater.inflate(R.layout.top_seller_row, parent, false);
				// Each row's horizontal list uses this adapter as its scroll listener and gets its
				// own BookAdapter; both are kept in the holder stored on the tag.
				holder.listView =  (TwoWayView)convertView.findViewById(R.id.row_horizontal_list);
			    ((TwoWayView)holder.listView).setOnScrollListener((TwoWayView.OnScrollListener)this);
			    holder.adapter = new BookAdapter();
				holder.listView.setAdapter(holder.adapter);
				convertView.setTag(holder);
			}else{
				holder = (RowHolder)convertView.getTag();
			}
			
			// The row index on the tag lets onScrollStateChanged find this row's entry in
			// positions.
			holder.listView.setTag(position);
			// Each row shows the whole books list, and BookAdapter keeps this same list object.
			holder.adapter.setItems(books);
			// Restores the saved first item and pixel offset, so a recycled row reopens where it
			// was left.
			holder.listView.setSelectionFromOffset(positions.get(position).getPosition(), positions.get(position).getOffset());
			holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// position is the index inside the horizontal row, and that is the value the
					// listener receives.
					BookInfo info = (BookInfo)parent.getItemAtPosition(position);
					listener.onBookClicked(info, position);
				}

			});
			return convertView;
		}

		@Override
		public void onScrollStateChanged(TwoWayView view, int scrollState) {
			// State 2 is skipped; every other state saves the scroll position.
			if(scrollState == 2)
				return;
			
			// remember the scroll position of this row
			int position = (int)view.getFirstVisiblePosition();
			int offset = 0;
			// Example: first visible item 3 with its left edge at -40 px saves (3, -40), and
			// getView restores it with setSelectionFromOffset(3, -40). An empty row keeps offset
			// 0.
			View v = view.getChildAt(0);
			if(v != null){offset = v.getLeft(); }
			positions.get((int)view.getTag()).setPosition(position);
			positions.get((int)view.getTag()).setOffset(offset);
		}

		@Override
		public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		class RowHolder
		{
			TwoWayView listView;
			BookAdapter adapter;
		}
	}
	
	class BookAdapter extends BaseAdapter
	{
		private List<BookInfo> items = new ArrayList<BookInfo>();
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		private void setItems(List<BookInfo> items)
		{
			// Keeps a reference to the list rather than a copy, then redraws the cells.
			this.items = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() { return items.size(); }

		@Override
		public Object getItem(int position) { return items.get(position); }

		@Override
		public long getItemId(int position) {return position; }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View item = convertView;
			if(item == null)
			{
				// Recycled cells are reused unchanged; the casts below match because mode never
				// changes for this view.
				if(mode == 1)
					item =  new TopBookItemView(getContext());
				else
					item = new BookItemView(getContext());
			}
			BaseLinearView view;
			// Both cell types receive the book wrapped in a BookInfoAdapter: TopBookItemView
			// through setBook, and BookItemView through bind as a CoverItem.
			if(mode == 1)
			{
				((TopBookItemView)item).setBook(new BookInfoAdapter(items.get(position)));
				view = ((TopBookItemView)item);
			}else{
				((BookItemView)item).bind(new BookInfoAdapter(items.get(position)));
				view = ((BookItemView)item);
			}
			return view;
		}
		

	}
	
	
	

}
