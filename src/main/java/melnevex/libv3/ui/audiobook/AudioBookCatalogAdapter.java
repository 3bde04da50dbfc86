/*
 * List adapter for catalog rows. setData supplies the book list together with a separate count,
 * and each row is an AudioBookListItemView that forwards its actions to the listener given at
 * construction.
 */
package melnevex.libv3.ui.audiobook;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

public class AudioBookCatalogAdapter extends BaseAdapter {

    private List<AudioBookInfo> books = new ArrayList<AudioBookInfo>();
    private String tag = "AudioBookCatalogAdpter";
	private Handler handler = new Handler();
	private AudioBookCatalogAdapter self;
	private Context context;
	private AudioBookActionListener listener;
	private int position;
	private int count;

	public AudioBookCatalogAdapter(Context context, AudioBookActionListener listener) {
        this.context = context;
        this.listener = listener;
        self = this;
    }

    public void setData (List<AudioBookInfo> books, int position, int count) {
        this.position = position;
        this.books = books;
        this.count = count;
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
        // The row count comes from setData's count argument, not from the list size, so the two
        // must agree.
        return count;
    }

	@Override
	public Object getItem(int index) {
        return books.get(index);
    }

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int index, View view, ViewGroup group) {
        if(view == null)
            view = new AudioBookListItemView(context, listener);

        try {
            // A bind failure is printed and swallowed, which leaves a reused view showing the book
            // it last held.
            if(index <= count)
                ((AudioBookListItemView)view).bind(books.get(index));
        } catch (Exception e) {
           e.printStackTrace();
        }
		return view;
	}

}
