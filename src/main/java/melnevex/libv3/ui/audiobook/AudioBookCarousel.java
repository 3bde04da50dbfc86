/*
 * Horizontal cover carousel that appears to loop endlessly and advances itself every five seconds.
 * The adapter reports books.size() times pageMultiplier items and maps each position back to a
 * real book by modulo, so the gallery can scroll far either way from its middle start. A handler
 * task is started on attach and removed on detach. It steps the selection right unless a touch was
 * seen since its last run, and cover taps go to the listener set through setListener.
 */
package melnevex.libv3.ui.audiobook;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;

public class AudioBookCarousel extends LinearLayout {

	private LinearLayout container;
	private Gallery gallery;
	private ArrayAdapter<AudioBookInfo> adapter;
	private int pageMultiplier = 1000;
	private List<AudioBookInfo> books = new ArrayList<AudioBookInfo>();
	private Handler handler;
	private AudioBookActionListener listener;
	private Runnable autoScrollTask = new Runnable() {

		@Override
		public void run() {
			// A touch since the last run skips this step once, so a user swipe isn't followed at
			// once by an automatic move.
			if (!userScrolling) {
				// At the last virtual position the selection jumps back to 0 instead of stopping.
				if (gallery.getSelectedItemPosition() == gallery.getCount() - 1) {
					gallery.setSelection(0);
				} else {
					gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
			}
			userScrolling = false;
			handler.postDelayed(autoScrollTask, 5000);
		}
	};
	private boolean userScrolling;

	public AudioBookCarousel(Context context) {
		super(context);
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.audio_book_carousel, this, true);

		handler = new Handler();
		container = (LinearLayout) layout.findViewById(R.id.container);
		gallery = (Gallery) layout.findViewById(R.id.gallery);

		adapter = new ArrayAdapter<AudioBookInfo>(context, 0) {

			@Override
			public AudioBookInfo getItem(int position) {
				return bookAt(position);
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = new AudioBookCoverView(getContext());

				((AudioBookCoverView) view).bindCover(bookAt(position));

				return view;
			}

			@Override
			public int getCount() {
				return books.size() * pageMultiplier;
			}

			public AudioBookInfo bookAt(int index) {
				// Maps a virtual position to a real book: with 3 books the gallery sees 3000
				// positions, and position 1501 gives 1501 % 3 = 1, the second book.
				return books.get(index % books.size());
			}
		};

		gallery.setAdapter(adapter);
		gallery.setSelection(pageMultiplier / 2);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onBookClicked(adapter.getItem(position), "");
			}
		});
		gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.gallery) {
					userScrolling = true;
				}
				// Returning false leaves the touch to the gallery, so swiping still works while
				// the flag is set.
				return false;
			}
		});
	}

	public void setListener(AudioBookActionListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		// Counts as a touch, so the first run right after attach does not advance.
		userScrolling = true;
		handler.post(autoScrollTask);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(autoScrollTask);
	}

	public void setBooks(List<AudioBookInfo> books) {
		this.books  = books;
		adapter.notifyDataSetChanged();
	}

}
