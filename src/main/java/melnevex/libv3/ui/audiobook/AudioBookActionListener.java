/*
 * Callback contract for the audiobook views. The carousel reports cover taps through
 * onBookClicked. Each list item reports its more button and popup menu choices, passing either the
 * book itself or a book id that the list item takes from the book's link URL.
 */
package melnevex.libv3.ui.audiobook;

import android.view.View;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;

public interface AudioBookActionListener {
	void onLabel(String bookId, String label);

	void onDropdownSelected(String bookId, FilterDropdown pulldown);

	void onDropdownItemSelected(String bookId, FilterDropdown filterDropdown, int position);

	void onBookSelected(AudioBookInfo book);

	void onMoreClicked(AudioBookInfo book2, View view);

	void onBookClicked(AudioBookInfo book, String position);

	void onBookMoved(AudioBookInfo bookIn, String listName, AudioBookInfo bookOut, int position);

	void onPopupShown(String bookId, FilterDropdown pulldown);

	void onLibraryClicked(AudioBookInfo book);

	void onCategoryClicked(AudioBookInfo book, String category);

	void onShareClicked(AudioBookInfo book);

	void onRateClicked(AudioBookInfo book);

	void onReportClicked(AudioBookInfo book);

	void onFollowClicked(AudioBookInfo book);
	
	void onRemoveClicked(AudioBookInfo book);

}
