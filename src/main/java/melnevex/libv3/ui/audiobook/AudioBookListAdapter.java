/*
 * Adapter over a plain book list in which each row is a cover view bound through bindCover.
 * setBooks swaps in a new list reference and refreshes. getCount, getItem and getItemId all read
 * that same list, so the count always matches the list size.
 */
package melnevex.libv3.ui.audiobook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.ui.feature.featured.RoundedWidgetImageView;

public class AudioBookListAdapter extends BaseAdapter {

	private List<AudioBookInfo> books = new ArrayList<AudioBookInfo>();
	private Context context;
	LayoutInflater inflater;

	public AudioBookListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setBooks(List<AudioBookInfo> books) {
		this.books = books;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled view is reused as given; only a null view gets a new one.
		if (v == null)
			v = new RoundedWidgetImageView(context);

		((AudioBookCoverItem) v).bindCover(books.get(position));
		return v;
	}

}
