/*
 * Row view for one audiobook in a list: it shows the title, price label and cover, and opens a
 * popup menu whose choices become calls on the AudioBookActionListener passed in at construction.
 * bind stores the book and fills the views. A self-reposting task then dims the cover and shows
 * the more button while the book is an active sample. Menu and menu-layout clicks are limited to
 * one per second. showPopup builds the options by action code, and popupListener maps the chosen
 * code back to a listener call, a login prompt or the help page.
 */
package melnevex.libv3.ui.audiobook;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.utilities.OfflineStorageManager;

public class AudioBookListItemView extends BaseLinearView<AudioBookInfo> {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();
	private AudioBookActionListener listener;
	private AudioBookInfo book;
	private TextView title;
	private ImageView moreButton;
	private TextView author;
	private String category;
	private TextView duration;
	private RatingBar ratingBar;
	private ImageView coverImage;
	/**
	 * Wraps the same cover view that coverImage refers to, so bind's image loads and refreshTask's
	 * alpha changes act on one view.
	 */
	private CoverHolder holder;
	/**
	 * Link URL of the bound book, passed as the book id to the dropdown callbacks.
	 */
	private String bookId;
	private int position;
	/**
	 * Posts itself again every 200 ms, so the dimmed cover and the more button follow the current
	 * book's sample state without a new bind. Nothing changes until bind sets book.
	 */
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			if (book != null) {
				if (book.isActiveSample()) {
					moreButton.setVisibility(View.VISIBLE);
					coverImage.setAlpha(0.5f);
				} else {

					moreButton.setVisibility(View.GONE);
					coverImage.setAlpha(1.0f);
				}
			}
			postDelayed(this, 200);
		}
	};
	/**
	 * Time of the last accepted menu click on the elapsedRealtime clock; ignored clicks don't move
	 * it.
	 */
	private long lastClickTime = 0;
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks within 1000 ms of the last accepted one are dropped: after a click accepted
			// at 5000, one at 5600 is ignored and one at 6100 (1100 later) is accepted.
			if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
				return;
			}
			lastClickTime = SystemClock.elapsedRealtime();
			if (v.getId() == R.id.menuButton) {
				showPopup(v);
			} else if (v.getId() == R.id.menuLayout) {
				// A tap anywhere on the menu layout anchors the popup on the menu button.
				ImageView button = (ImageView) findViewById(R.id.menuButton);
				showPopup(button);
			}
		}
	};
	private FilterDropdown.PopupMenuListener popupListener = new FilterDropdown.PopupMenuListener() {

		@Override
		public void onItemSelected(FilterDropdown pulldown, int position, int action, List<FilterOption> options) {
			// Action codes match the FilterOption ids given in showPopup, e.g. 0 book lists, 3
			// info, 1 edit, 5 add to library, 7 move, 14 remove.
			if (action == 0) {
				if (listener != null) {
					listener.onBookSelected(book);
				}
			} else if (action == 3) {
				if (listener != null) {
					// position indexes the options list delivered with the event. Only an entry
					// titled labelInfoPrimary goes to onDropdownSelected; any other info entry
					// passes this row's own position instead.
					if (options.get(position).getTitle().equals(AppConfig.labelInfoPrimary)) {
						listener.onDropdownSelected(bookId, pulldown);

					} else {
						listener.onDropdownItemSelected(bookId, pulldown, AudioBookListItemView.this.position);
					}
				}
			} else if (action == 1) {
				if (listener != null) {
				}
			} else if (action == 5) {
				// Adding to the library needs a logged-in session; otherwise a toast is shown and
				// the login screen opened instead of calling the listener.
				if (!SessionManager.getInstance().getSession().isLoggedIn()) {
					Toast.makeText(getContext(), getResources().getString(R.string.loginRequired), Toast.LENGTH_SHORT).show();
					ShopManager.getInstance().getNavigator().showLogin();
				} else if (listener != null) {
					listener.onLibraryClicked(book);
				}
			} else if (action == 7) {
				if (listener != null) {
					// The move choice passes category, which bind fills from the author name.
					listener.onCategoryClicked(book, category);
				}
			} else if (action == 8) {
				if (listener != null) {
					listener.onShareClicked(book);
				}
			} else if (action == 9) {
				if (listener != null) {
					listener.onRateClicked(book);
				}
			} else if (action == 10) {
				if (listener != null) {
					listener.onReportClicked(book);
				}
			} else if (action == 11) {
				if (listener != null) {
					listener.onFollowClicked(book);
				}
			} else if (action == 12) {
				// Help opens as a page with the help title and URL from resources, without
				// involving the listener.
				ShopManager.getInstance().getNavigator()
						.openPage(getContext().getResources().getString(R.string.helpTitle),
								getResources().getString(R.string.helpUrl));
			} else if (action == 14) {
				listener.onRemoveClicked(book);
			}
		}
	};

	public AudioBookListItemView(Context context, AudioBookActionListener listener) {
		super(context);
		this.listener = listener;
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.audio_book_list_item, this, true);

		bindData();
	}

	@Override
	protected void bindData() {
		// Only the constructor calls this here, while holder is still null, so the first branch
		// builds the holder around the cover view.
		if (holder == null) {
			holder = new CoverHolder();
			holder.cover = (V3BookImageViewCustom) findViewById(R.id.cover);
		} else {
			holder = (CoverHolder) getTag();
		}

		title = (TextView) findViewById(R.id.title);
		duration = (TextView) findViewById(R.id.subtitle);
		author = (TextView) findViewById(R.id.price);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		coverImage = (ImageView) findViewById(R.id.cover);
		moreButton = (ImageView) findViewById(R.id.moreButton);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMoreClicked(book, AudioBookListItemView.this);
			}
		});
		((ImageView) findViewById(R.id.menuButton)).setOnClickListener(clickListener);
		((LinearLayout) findViewById(R.id.menuLayout)).setOnClickListener(clickListener);
		// Starts the 200 ms refresh loop once per view, before any book is bound.
		post(refreshTask);
	}

	public void bind(AudioBookInfo book) {
		this.book = book;
		bookId = book.getLinkUrl();
		title.setText(book.getTitle());
		duration.setVisibility(View.INVISIBLE);
		author.setText(book.getPriceLabel());
		category = book.getAuthorName();
		// Every row gets the same Audio label on its cover.
		holder.cover.showLabel("Audio", 2);
		// Cancel, clear, then load, so a reused row never shows the previous book's cover or
		// receives its late image.
		imageLoader.cancelDisplayTask(holder.cover);
		holder.cover.setImageBitmap(null);
		imageLoader.displayImage(book.getImageUrl(), holder.cover,
				displayOptions);
	}

	public void setPosition(int position) {
		this.position = position;

	}

	private void showPopup(View v) {
		// show pulldown menu

		FilterOption backOption = new FilterOption(-1, "Back",
				getResources().getDrawable(R.drawable.ic_menu_back));
		// The label depends on whether the book is an active sample, matching the dimmed state
		// that refreshTask shows.
		final FilterOption bookListsOption = new FilterOption(
				0, book.isActiveSample() ? AppConfig.labelBookListsSample : AppConfig.labelBookLists,
				getResources().getDrawable(R.drawable.ic_menu_book_list));

		FilterOption developerInfo = null;

		// On the library screen the info entry uses labelInfoLibrary, elsewhere labelInfo; both
		// carry action 3.
		if (ShopManager.getInstance().getNavigator().getSelectedTitle()
				.equals(getResources().getString(R.string.libraryScreen))) {
			developerInfo = new FilterOption(3, AppConfig.labelInfoLibrary,
					getResources().getDrawable(R.drawable.ic_menu_info));
		} else {
			developerInfo = new FilterOption(3, AppConfig.labelInfo,
					getResources().getDrawable(R.drawable.ic_menu_info));
		}

		FilterOption edit = new FilterOption(1,
				AppConfig.labelEdit,
				getResources().getDrawable(R.drawable.ic_menu_edit));

		// getLinkSegment must be a decimal integer string, as Integer.valueOf throws
		// NumberFormatException otherwise.
		ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(),
				Integer.valueOf(book.getLinkSegment()).intValue(), getContext());

		// Library membership picks one menu slot: action 14 to remove if the book is present,
		// action 5 to add if not.
		boolean isInLibrary = OfflineStorageManager.getInstance().isInLibrary(getContext(),
				4, book.getLinkSegment(),
				SessionManager.getInstance().getSession().getAccount().getProfile().getUserId());

		FilterOption addToLibrary = null;
		if (isInLibrary)
			addToLibrary = new FilterOption(14, AppConfig.labelRemove,
					getResources().getDrawable(R.drawable.ic_menu_library));
		else
			addToLibrary = new FilterOption(5,
					AppConfig.addToLibraryLabel,
					getResources().getDrawable(R.drawable.ic_menu_library));

		FilterOption move = new FilterOption(7, AppConfig.labelMove,
				getResources().getDrawable(R.drawable.ic_menu_move));

		FilterOption share = new FilterOption(8,
				AppConfig.labelShare,
				getResources().getDrawable(R.drawable.ic_menu_share));

		FilterOption rate = new FilterOption(9, AppConfig.labelRate,
				getResources().getDrawable(R.drawable.ic_menu_rate));

		FilterOption report = new FilterOption(10, AppConfig.reportLabel,
				getResources().getDrawable(R.drawable.ic_menu_report));

		new FilterOption(11,
				getResources().getString(R.string.follow),
				getResources().getDrawable(R.drawable.ic_menu_report));
		// Edit submenu entries in order: Back, move, share, rate and report.
		List<FilterOption> pulldownOptions = new ArrayList<FilterOption>();
		pulldownOptions.add(backOption);
		pulldownOptions.add(move);

		pulldownOptions.add(share);
		pulldownOptions.add(rate);
		pulldownOptions.add(report);
		edit.setSubItems(pulldownOptions);
		List<FilterOption> sections = new ArrayList<FilterOption>();

		// Top-level entries are added after show, in the order library, book lists, info, edit.
		FilterDropdown pulldown = new FilterDropdown(getContext(),
				1, R.layout.filter_dropdown_list);

		pulldown.setSelectable(false);
		pulldown.setListener(popupListener);
		pulldown.setItems(sections);
		pulldown.show(v);

		sections.add(addToLibrary);
		sections.add(bookListsOption);

		if (!ShopManager.getInstance().getNavigator().getSelectedTitle()
				.equals(getResources().getString(R.string.libraryScreen))) {

			// Outside the library screen the listener gets the shown dropdown along with the book
			// id.
			listener.onPopupShown(bookId, pulldown);
		}

		sections.add(developerInfo);
		sections.add(edit);
	}

	/**
	 * Holds the row's cover view; bindData creates one per row.
	 */
	static class CoverHolder {
		private V3BookImageViewCustom cover;
	}

}
