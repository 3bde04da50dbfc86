/*
 * Prepares a full-screen dialog that lists bookmarks over a bitmap background and lets the user
 * jump to a bookmark's page, rename it or delete it after confirmation. show() builds the content
 * view, brightness and adapter but does not display anything; the caller displays the dialog
 * through getDialog(). Every row is a BookmarkView wired to itemListener, which tracks the row
 * being edited, and to itemClickListener, which handles taps. Deletions edit the caller's bookmark
 * list in place and refresh the adapter. Page changes go to the ScrollPager, while removal, rename
 * and dismissal are reported to pageListener.
 */
package melnevex.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import aurelienribon.tweenengine.TweenManager;
import melnevex.lib.MiscUtils;
import melnevex.lib.R;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.UserSyncBookMarkInfo;
import melnevex.lib.ui.bookmark.ViewPairListener;
import melnevex.lib.ui.custom.BookmarkView;
import melnevex.lib.ui.dialog.DialogHelper;

public class BookmarkDialog {

	private Context context;

	private List<PageInfo> pageInfos;
	/**
	 * Rebuilt on every show() call and null before the first one, which is why the delete path
	 * checks it.
	 */
	ArrayAdapter<UserSyncBookMarkInfo> adapter;
	private ListView bookmarkList;
	/**
	 * Set by getView each time row 0 is bound, so it holds the latest view used for the first
	 * bookmark.
	 */
	BookmarkView firstItemView;
	private Dialog dialog;
	private ScrollPager pager;
	private Drawable background;
	/**
	 * Bookmark most recently passed to onEdit. Dismissal clears its edit flag.
	 */
	private UserSyncBookMarkInfo editingInfo;
	/**
	 * Bookmark whose edit flag was last set, so its flag can be cleared when another row enters
	 * edit mode.
	 */
	private UserSyncBookMarkInfo previousEditInfo;
	/** Root layout of the dialog content. */
	private RelativeLayout contentLayout;
	/** Bookmark waiting for delete confirmation. */
	private UserSyncBookMarkInfo pendingDeleteInfo;
	private ObViewerMainView.BookmarkListener pageListener;
	/**
	 * Replaced by reference in show(), so a deletion also removes the entry from the list the
	 * caller passed in.
	 */
	private ArrayList<UserSyncBookMarkInfo> bookmarks = new ArrayList<UserSyncBookMarkInfo>();
	private ArrayList<UserSyncBookMarkInfo> syncedBookmarks;
	private String logTag = "BookmarkDialog";

	public interface BookmarkListener {
		void onEdit(UserSyncBookMarkInfo bookMarkInfo);
		void onDisable(UserSyncBookMarkInfo bookMarkInfo);
	}

	/**
	 * One-shot request read by the OnShowListener and reset there after the first animation.
	 */
	private boolean scrollOnShow = false;
	private TweenManager pageSource;

	/**
	 * Configures a fullscreen themed dialog with window animations. The dismiss listener runs on
	 * every close, including the back button and page navigation.
	 */
	public BookmarkDialog(Context context, ScrollPager pager, TweenManager pageSource, List<PageInfo> pageInfos) {
		this.pageInfos = pageInfos;
		this.pageSource = pageSource;
		this.context = context;
		this.dialog = new Dialog(this.context, R.style.bookmarkDialogTheme);
		this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.dialog.getWindow().getAttributes().windowAnimations = R.style.bookmarkDialogAnimation;
		this.pager = pager;

		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(BookmarkDialog.this.editingInfo != null) {
					BookmarkDialog.this.editingInfo.setIsedit(false);
				}
				if (pageListener != null) {
					pageListener.onCurrentPageMarked();
				}
			}
		});
	}

	/** Sets the listener notified about bookmark actions in this dialog. */
	public void setPageListener(ObViewerMainView.BookmarkListener pageListener) {
		this.pageListener = pageListener;
	}

	/**
	 * Must run before the dialog is displayed, because it inflates the content and installs the
	 * adapter the ListView reads from.
	 */
	public void show(String Bookmark_title, ArrayList<UserSyncBookMarkInfo> bookmarks,
					 Bitmap bookmarkBitmap, ArrayList<UserSyncBookMarkInfo> syncedBookmarks,
					 int brightness, boolean scrollOnShow) {
		this.scrollOnShow = scrollOnShow;
		this.bookmarks = bookmarks;
		this.syncedBookmarks = syncedBookmarks;
		// Apply the given brightness only when the brightness mode is manual
		int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
		// If the mode setting is missing, the MANUAL default stays in place, so the brightness is
		// still applied.
		try {
			brightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
			// Maps the 0–255 brightness scale to the window's 0.0–1.0 range. For example, 128
			// becomes about 0.502.
			layoutParams.screenBrightness = brightness / 255.0f;
			dialog.getWindow().setAttributes(layoutParams);
		}

		background = new BitmapDrawable(context.getResources(), bookmarkBitmap);
		this.dialog.getWindow().setBackgroundDrawable(background);

		initView(Bookmark_title);
		// Built with no items and resource 0. Count and items come straight from the bookmarks
		// field, so changes to that list show up after notifyDataSetChanged.
		adapter = new ArrayAdapter<UserSyncBookMarkInfo>(context, 0) {
			@Override
			public UserSyncBookMarkInfo getItem(int position) {
				return this.getBookmark(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled convertView keeps the title and pageSource it was created with. Only
				// the listener, bookmark and click handler are rebound here.
				BookmarkView itemView = (BookmarkView) ((convertView == null) ? new BookmarkView(this.getContext(),
						Bookmark_title, BookmarkDialog.this.pageSource, BookmarkDialog.this.pageInfos) : convertView);
				itemView.setListener(BookmarkDialog.this.itemListener);
				itemView.setBookmarkInfo(this.getBookmark(position));
				itemView.setClickHandler(BookmarkDialog.this.itemClickListener);

				// Keep a reference to the view of the first row
				if (position == 0) {
					BookmarkDialog.this.firstItemView = itemView;
				}

				return itemView;
			}

			@Override
			public int getCount() {
				return BookmarkDialog.this.bookmarks.size();
			}

			public UserSyncBookMarkInfo getBookmark(int position) {
				return BookmarkDialog.this.bookmarks.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			// Row 0 gets its own view type, so the ListView recycles the first row's view only for
			// position 0.
			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 ? 0 : 1;
			}

			@Override
			public void setNotifyOnChange(boolean notifyOnChange) {
				super.setNotifyOnChange(notifyOnChange);
			}
		};
		bookmarkList.setAdapter(adapter);

		// Registered again on each show() and reads the field, so the flag from the latest show()
		// call decides whether the first row animates.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (BookmarkDialog.this.scrollOnShow) {
					BookmarkDialog.this.animateFirstVisible();
					BookmarkDialog.this.scrollOnShow = false;
				}
			}
		});
	}

	/**
	 * On the first edit (A), both fields point at A, so no flags change. On a later edit of B, A's
	 * flag is cleared, B's flag is set, the list is redrawn and B becomes the previous edit.
	 */
	public BookmarkDialog.BookmarkListener itemListener = new BookmarkDialog.BookmarkListener() {
		public void onEdit(UserSyncBookMarkInfo bookmarkInfo) {
			if(BookmarkDialog.this.editingInfo == null) {
				BookmarkDialog.this.editingInfo = bookmarkInfo;
				BookmarkDialog.this.previousEditInfo = BookmarkDialog.this.editingInfo;
			} else {
				BookmarkDialog.this.editingInfo = bookmarkInfo;
			}

			if(BookmarkDialog.this.editingInfo != BookmarkDialog.this.previousEditInfo) {
				BookmarkDialog.this.previousEditInfo.setIsedit(false);
				BookmarkDialog.this.editingInfo.setIsedit(true);
				BookmarkDialog.this.adapter.notifyDataSetChanged();
				BookmarkDialog.this.previousEditInfo = BookmarkDialog.this.editingInfo;
			}
			if (bookmarkInfo != null) {
				Log.i(logTag + " edit", bookmarkInfo.toString());
			}
		}

		@Override
		public void onDisable(UserSyncBookMarkInfo bookmarkInfo) {
			if (bookmarkInfo != null) {
				Log.i(logTag + " disable", bookmarkInfo.toString());
			}
		}
	};

	/**
	 * Hides the child view, then after the fade-in duration minus 100 ms shows it again sliding in
	 * from the left. The fade-in animation is loaded only to read its duration.
	 */
	public void animateFirstVisible() {
		final View firstView = bookmarkList.getChildAt(bookmarkList.getFirstVisiblePosition());

		if (firstView != null) {
			firstView.setVisibility(View.GONE);
			Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			bookmarkList.postDelayed(new Runnable() {
				public void run() {
					firstView.setVisibility(View.VISIBLE);
					firstView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
				}
			}, fadeIn.getDuration() - 100L);
		}
	}

	/**
	 * Inflates the layout, sets the title, makes the back button dismiss the dialog and narrows
	 * the list on wide screens.
	 */
	private void initView(String Bookmark_title) {
		this.dialog.setContentView(R.layout.bookmark_dialog);
		this.bookmarkList = (ListView) this.dialog.findViewById(R.id.bookmarkList);
		TextView title = (TextView) this.dialog.findViewById(R.id.titleText);
		title.setText(Bookmark_title);
		ImageView backBtn = (ImageView) this.dialog.findViewById(R.id.backButton);
		this.contentLayout = (RelativeLayout) this.dialog.findViewById(R.id.contentLayout);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BookmarkDialog.this.dialog.dismiss();
			}
		});

		// Resizing applies only when the smallest screen width exceeds 400 dp. Otherwise the
		// layout's own width stays.
		boolean smallstDpSize = MiscUtils.getSmallestScreenDp(this.context) > 400;

		/** If user using large screen device in landscape mode set width of bookmarkList to a percent of screen width */
		if (smallstDpSize && !MiscUtils.isPortrait(this.context)) {
			// In landscape, 900 dp wide gives 0.7 of the screen width in pixels and 1200 dp gives
			// 0.55. At 800 dp or less the layout width stays.
			if (MiscUtils.getScreenWidthDp(this.context) > 800 && MiscUtils.getScreenWidthDp(this.context) <= 1000) {
				// Handle Large screen device
				this.bookmarkList.getLayoutParams().width =
						(int) ((double) MiscUtils.dpToPx(MiscUtils.getScreenWidthDp(this.context),
										this.context) * 0.7D);
			} else if (MiscUtils.getScreenWidthDp(this.context) > 1000) {
				// Handle Extra large screen device
				this.bookmarkList.getLayoutParams().width =
						(int) ((double) MiscUtils.dpToPx(MiscUtils.getScreenWidthDp(this.context),
								this.context) * 0.55D);
			}
		}

		/** If user using large screen device in portrait mode set width of bookmarkList to a percent of screen width */
		if (smallstDpSize && MiscUtils.isPortrait(this.context)) {
			// In portrait, 600 dp wide gives 0.8 of the screen width and 700 dp gives 0.65. At 550
			// dp or less the layout width stays.
			if (MiscUtils.getScreenWidthDp(this.context) > 550 && MiscUtils.getScreenWidthDp(this.context) <= 650) {
				// Handle Large screen device
				this.bookmarkList.getLayoutParams().width = (int)
						((double) MiscUtils.dpToPx(MiscUtils.getScreenWidthDp(this.context), this.context) * 0.8D);
			} else if (MiscUtils.getScreenWidthDp(this.context) > 650) {
				// Handle Extra large screen device
				this.bookmarkList.getLayoutParams().width = (int)
						((double) MiscUtils.dpToPx(MiscUtils.getScreenWidthDp(this.context), this.context) * 0.65D);
			}
		}
	}

	/**
	 * Dispatches on the id of the tapped child: delete confirmation, page navigation or rename.
	 */
	private ViewPairListener itemClickListener = new ViewPairListener() {
		public void onPairClicked(View clickView, View rowView) {
			int viewId = clickView.getId();
			if (viewId == R.id.image_confirm) {
				// Stored in a field because the confirmation callback runs later. Another delete
				// tap before the answer replaces the stored bookmark.
				BookmarkDialog.this.pendingDeleteInfo = ((BookmarkView) rowView).getBookmarkInfo();
				Resources resources = context.getResources();
				DialogHelper.showDialog(context, true, resources.getString(R.string.deleteBookmarkTitle),
						resources.getString(R.string.deleteBookmarkMessage),
						resources.getString(R.string.deleteBookmarkConfirm),
						resources.getString(R.string.deleteBookmarkCancel), true, true,
						new DialogHelper.PrimaryCallback() {
							public void onSelected() {
								if (BookmarkDialog.this.pageListener != null) {
									BookmarkDialog.this.pageListener.onBookmarkRemoved(
											BookmarkDialog.this.pendingDeleteInfo.getPageindex());
								}

								// The listener gets the page index first, then the entry is
								// removed from the shared list and the adapter is refreshed if it
								// exists.
								BookmarkDialog.this.bookmarks.remove(BookmarkDialog.this.pendingDeleteInfo);
								if(BookmarkDialog.this.adapter != null) {
									BookmarkDialog.this.adapter.notifyDataSetChanged();
								}
							}
						}, new DialogHelper.SecondaryCallback() {
					public void onSelected() {
					}
				});
			} else if (viewId == R.id.image_left_page || viewId == R.id.image_right_page) {
				// Tapping the bookmark preview or title navigates to its page
				int targetPageIndex = ((BookmarkView) rowView).getBookmarkInfo().getPageindex();
				// Scrolls first, then dismisses, so the dismiss listener reports the current page
				// after the move.
				BookmarkDialog.this.goToPage(targetPageIndex);
				BookmarkDialog.this.dialog.dismiss();
			} else if(viewId == R.id.btn_confirm) {
				// Pass the edited bookmark on to be saved
				UserSyncBookMarkInfo editingInfo = ((BookmarkView) rowView).getBookmarkInfo();
				// Only forwards the bookmark; the list is not redrawn here.
				if (pageListener != null) {
					pageListener.onBookmarkRenamed(editingInfo);
				}
			}
		}
	};

	/** Go to targetPage in view pager */
	private void goToPage(int targetPageIndex) {
		// In landscape each pager position holds two pages. Index 5 gives 5/2 = 2 plus 1 =
		// position 3, and index 4 gives position 2. In portrait the index is used directly.
		if(!MiscUtils.isPortrait(context)) {
			/** In the 2-pages view an odd page index moves one more pager forward */
			int additionalIndex = targetPageIndex % 2;
			pager.scrollTo(additionalIndex + (targetPageIndex / 2));
		} else {
			pager.scrollTo(targetPageIndex);
		}
	}

	public Dialog getDialog() {
		return dialog;
	}
}
