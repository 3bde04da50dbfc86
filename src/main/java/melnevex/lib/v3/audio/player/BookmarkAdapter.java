/*
 * ArrayAdapter that ignores its own item storage and renders rows from a separate List of
 * ObAudioBookmark, with getCount tied to that list. Each row shows the chapter title looked up in
 * the current AudioBook, the description and a formatted time. Its delete icon forwards the row
 * position to the DeleteListener that the activity installs. setBookmarks takes a list the caller
 * already loaded, while notifyDataSetChanged queries storage itself.
 */
package melnevex.lib.v3.audio.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.R;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.model.ObAudioBookmark;

public class BookmarkAdapter extends ArrayAdapter<Object> {
	public Context context;
	private LayoutInflater inflater;
	private List<ObAudioBookmark> bookmarks = new ArrayList<ObAudioBookmark>();
	private String TAG = "ListAdapter";
	private TimeFormatter formatter;

	public BookmarkAdapter(Context context, int rowLayout, List<ObAudioBookmark> bookmarks) {
		// No items are given to the superclass; getCount below supplies the row count instead.
		super(context, rowLayout);
		this.inflater = LayoutInflater.from(context);
		this.bookmarks = bookmarks;
		this.context = context;
		this.formatter = new TimeFormatter();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ObAudioBookmark bookmark = this.bookmarks.get(position);
		
		View rowView;

		if (convertView == null) {
			rowView = inflater.inflate(R.layout.bookmark_row,
					parent, false);
		} else {
			rowView = convertView;
		}		
		TextView title = (TextView) rowView.findViewById(R.id.bookmarkDescription);
		TextView time = (TextView) rowView.findViewById(R.id.bookmarkTime);
		TextView chapter = (TextView) rowView.findViewById(R.id.bookmarkChapter);
		// bookmark.getChapter() is used as an index into the current book's chapter list, so it
		// must lie within that list's range.
		chapter.setText(((AudioChapter) AudioBook.getCurrent().getChapters().get(bookmark.getChapter())).getTitle());
		title.setText((bookmark.getDescription()));
		// The stored time is scaled by 1000 in long arithmetic before formatting; for example, 75
		// becomes 75000.
		time.setText(formatter.formatTime(bookmark.getTime() * 1000L));		
		ImageView ic = (ImageView) rowView.findViewById(R.id.bookmarkDeleteButton);
		// A fresh listener is set on every bind, so a recycled row deletes its current position
		// rather than the one it was created for.
		ic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					requestDelete(position);
			}
		});

		return rowView;
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reloads the current book's bookmarks. setBookmarks refreshes without reloading.
		this.bookmarks = ObAudioBookmark.findAll("audiobook_id", Collections.singletonList(AudioBook.getCurrent().getBookId()), getContext());
		super.notifyDataSetChanged();
	}
	
	public void setBookmarks(List<ObAudioBookmark> bookmarks){
		this.bookmarks = bookmarks;
		super.notifyDataSetChanged();
	}	
	
	/**
	 * Starts as a no-op, so requestDelete does nothing before setDeleteListener is called. The
	 * null check in requestDelete covers setDeleteListener(null).
	 */
	private DeleteListener	deleteListener = new DeleteListener() {
		@Override
		public void onDelete(int position) {}
	};
		
	public void requestDelete(int position)
	{
		if (deleteListener != null) this.deleteListener.onDelete(position);
	}
	
	public void setDeleteListener(DeleteListener deleteListener){
		this.deleteListener = deleteListener;
	}	
	
	interface DeleteListener {
		public void onDelete(int position);
	}
	
}
