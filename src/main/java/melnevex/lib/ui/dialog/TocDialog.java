/*
 * Shows a dialog with three segmented tabs over one ListView. The contents tab lists the book's
 * spine entries, the bookmarks tab lists saved bookmarks and has an edit mode for deleting them,
 * and the resume tab just closes the dialog. Switching tabs swaps the list's adapter and turns
 * edit mode off. One click listener checks which tab is selected to decide whether a tap opens a
 * chapter, opens a bookmark or deletes one, and it reports the result through TocListener. Any tap
 * except a deletion also dismisses the dialog.
 */
package melnevex.lib.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;

import melnevex.lib.R;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.data.EpubConfiguation;

public class TocDialog extends Dialog implements RadioGroup.OnCheckedChangeListener {

	private SegmentedGroup tabGroup;
	private ListView listView;
	private ArrayAdapter<SpineReference> spineAdapter;
	private ArrayAdapter<BookMarkEpubInfo> bookmarkAdapter;
	private Button editButton;
	/**
	 * Read by bookmark rows to show their delete icons and by the click listener to delete instead
	 * of open; every tab change resets it to false.
	 */
	private boolean editMode = false;
	private String dialogTitle = "TOC Dialog";
	/**
	 * The caller's list; deletions are applied to this list object.
	 */
	private List<BookMarkEpubInfo> bookmarks;
	private Book book;
	private String currentChapter;
	private Context context;
	private TocListener listener;
	private EpubConfiguation configuration;
	/**
	 * Together with currentChapter, decides whether a bookmark row shows its stored index.
	 */
	private int fontSize;

	/**
	 * Builds every view right away, so book must already be loaded with a spine; the contents
	 * adapter is attached first.
	 */
	public TocDialog(Context context, int textColor, int fontSize, String currentChapter, Book book, List<BookMarkEpubInfo> bookmarks, int theme, TocListener listener) {
		super(context, theme);
		this.currentChapter = currentChapter;
		this.fontSize = fontSize;
		this.context = context;
		this.configuration = EpubConfiguation.getInstant();
		this.listener = listener;
		this.book = book;
		this.bookmarks = bookmarks;
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.toc_dialog);
		tabGroup = (SegmentedGroup) findViewById(R.id.toc_tabs);
		tabGroup.setOnCheckedChangeListener(TocDialog.this);
		((RadioButton) tabGroup.findViewById(R.id.tab_contents)).setText("CONTENTS");
		((RadioButton) tabGroup.findViewById(R.id.tab_bookmarks)).setText("BOOKMARKS");
		((RadioButton) tabGroup.findViewById(R.id.tab_resume)).setText("RESUME");
		editButton = (Button) findViewById(R.id.edit_button);
		// Hidden until the bookmarks tab is chosen.
		editButton.setVisibility(View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Toggles edit mode and relabels the button with what the next tap will do;
				// invalidating the adapter redraws the rows so the delete icons appear or
				// disappear.
				if (editMode) {
					editMode = false;
					editButton.setText("Edit");

				} else {
					editButton.setText("Close");
					editMode = true;
				}
				bookmarkAdapter.notifyDataSetInvalidated();
			}
		});
		listView = (ListView) findViewById(R.id.toc_list);
		List<SpineReference> list = book.getSpine().getSpineReferences();
		// Resource id 0 is passed because getView inflates its own rows. Only newly inflated rows
		// get the configured colours, and recycled rows already have them.
		spineAdapter = new ArrayAdapter<SpineReference>(context, 0, book.getSpine().getSpineReferences()) {
			@SuppressLint("InflateParams")
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.toc_item, null, false);
					TextView txtView = (TextView) convertView.findViewById(R.id.toc_item_title);
					txtView.setTextColor(configuration.getColor());
					txtView.setBackgroundColor(configuration.getBackgroundColor());
				}
				TextView titleText = (TextView) convertView.findViewById(R.id.toc_item_title);
				titleText.setText(getItem(position).getResource().getTitle());
				return convertView;
			}
		};
		// getItem and remove go through the bookmarks field, and getCount reports 0 when that
		// field is null.
		bookmarkAdapter = new ArrayAdapter<BookMarkEpubInfo>(context, 0, bookmarks) {
			@Override
			public BookMarkEpubInfo getItem(int position) {
				return getBookmark(position);
			}

			@Override
			public void remove(BookMarkEpubInfo object) {
				deleteBookmark(object);

			}

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.bookmark_item, null, false);
					int configTextColor = configuration.getColor();
					TextView titleText = (TextView) convertView.findViewById(R.id.title_text);
					titleText.setTextColor(configTextColor);
					TextView indexText = (TextView) convertView.findViewById(R.id.index_text);
					indexText.setTextColor(configTextColor);
					TextView dateText = (TextView) convertView.findViewById(R.id.date_text);
					dateText.setTextColor(configTextColor);
				}
				View view = convertView;
				BookMarkEpubInfo bookmark = getBookmark(position);

				TextView titleText = (TextView) view.findViewById(R.id.title_text);
				titleText.setText(bookmark.getTitleChapter());
				TextView indexText = (TextView) view.findViewById(R.id.index_text);
				// A row shows "-" only when both its font size and its chapter differ from the
				// current ones. For example, a bookmark saved at size 18 in another chapter, read
				// now at size 16, shows "-"; a bookmark from the current chapter always shows its
				// index.
				if (bookmark.getFontSize() != fontSize && !bookmark.getTitleChapter().equalsIgnoreCase(currentChapter)) {
					indexText.setText("-");
				} else {
					indexText.setText("" + bookmark.getIndex());
				}
				TextView dateText = (TextView) view.findViewById(R.id.date_text);
				dateText.setText(bookmark.getModifiedDate());
				ImageView edit = (ImageView) view.findViewById(R.id.delete_icon);
				edit.setVisibility(editMode ? View.VISIBLE : View.GONE);

				return view;
			}

			@Override
			public int getCount() {
				return bookmarks == null ? 0 : bookmarks.size();
			}

			public void deleteBookmark(BookMarkEpubInfo bookmark) {
				// Removes the bookmark from the list, then lets ArrayAdapter remove it and notify
				// the ListView.
				bookmarks.remove(bookmark);
				super.remove(bookmark);
			}

			public BookMarkEpubInfo getBookmark(int position) {
				return bookmarks.get(position);
			}

		};
		listView.setAdapter(spineAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both tabs share this listener, so it checks the selected tab rather than the
				// adapter.
				if (tabGroup.getCheckedRadioButtonId() == R.id.tab_bookmarks) {
					// In edit mode a tap deletes and reports the bookmark, then returns before
					// dismiss, so the dialog stays open for more deletions.
					if (editMode) {
						BookMarkEpubInfo bookmark = bookmarkAdapter.getItem(position);
						bookmarkAdapter.remove(bookmark);
						listener.onBookmarkDeleted(bookmark);
						return;
					}
					BookMarkEpubInfo bookmark = bookmarkAdapter.getItem(position);
					listener.onBookmarkOpened(bookmark);
				} else {
					// Contents taps pass the spine position and page 1.
					listener.onChapterSelected(position, 1);
				}
				dismiss();

			}
		});
		listView.setCacheColorHint(configuration.getBackgroundColor());
		((TextView) findViewById(R.id.title_text)).setText(book.getTitle());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == tabGroup) {
			// Any tab change leaves edit mode; the edit button's label is reset only when the
			// bookmarks tab is chosen.
			editMode = false;
			if (checkedId == R.id.tab_contents) {
				editButton.setVisibility(View.GONE);
				this.listView.setAdapter(spineAdapter);
				listView.invalidate();
			} else if (checkedId == R.id.tab_bookmarks) {
				editButton.setVisibility(View.VISIBLE);
				editButton.setText("Edit");
				this.listView.setAdapter(bookmarkAdapter);
				listView.invalidate();
			} else if (checkedId == R.id.tab_resume) {
				editButton.setVisibility(View.GONE);
				dismiss();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 13 and 14 are matched in onMenuItemSelected. The items are added in this order
		// because onPrepareOptionsMenu refers to them by index 0 and 1.
		menu.add(0, 13, Menu.NONE, "Edit");
		menu.add(0, 14, Menu.NONE, "Close");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the bookmarks tab shows an item, and only the one that changes the mode: Edit while
		// it is off, Close while it is on.
		if (tabGroup.getCheckedRadioButtonId() == R.id.tab_bookmarks) {
			if (this.editMode) {
				menu.getItem(0).setVisible(false);
				menu.getItem(1).setVisible(true);
			} else {
				menu.getItem(0).setVisible(true);
				menu.getItem(1).setVisible(false);
			}
		} else {
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Sets the mode and redraws the bookmark rows; known ids return true to mark the item
		// handled, and other ids return false.
		case 13:
			editMode = true;
			bookmarkAdapter.notifyDataSetInvalidated();
			break;
		case 14:
			editMode = false;
			bookmarkAdapter.notifyDataSetInvalidated();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Callbacks from the dialog: onBookmarkDeleted fires after the bookmark has left the list, and
	 * onChapterSelected gets a spine index and a page, which is always 1 when called from this
	 * dialog.
	 */
	public interface TocListener {
		public void onBookmarkDeleted(BookMarkEpubInfo bookmark);

		public void onBookmarkOpened(BookMarkEpubInfo bookmark);

		public void onChapterSelected(int index, int page);
	}

}
