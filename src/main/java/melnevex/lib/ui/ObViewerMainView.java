/*
 * Runs the full-screen reader for the issue held by the download manager's current task. The
 * reader shows the pages in a ScrollPager with one page per position in portrait and a two-page
 * spread per position in landscape. The pager asks pagerAdapterFactory for page views. Taps,
 * toolbar buttons, thumbnails, bookmarks and the share spinner all end in a scrollTo call on that
 * pager, mostly through scrollToPage, which maps an adapter page index to a pager position.
 * Bookmarks and the last-read page are kept both locally (shared preferences and a per-issue save
 * file) and on the server, and they are merged, or offered as a resume choice, when the reader
 * opens. A background thread ticks the TweenManager that animates the menu and the spinner, and
 * the loader reports download progress back through the PageProgressListener methods.
 */
package melnevex.lib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Cubic;

import melnevex.lib.AppDateUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
import melnevex.lib.MagazineLoader;
import melnevex.lib.MiscUtils;
import melnevex.lib.R;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.BookMarksInfo;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.UserSyncBookMarkInfo;
import melnevex.lib.data.UserSyncLastPageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.PageCollector;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.data.ui.TweenSpinnerInfo;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.Result;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.tracking.Tracker;
import melnevex.lib.ui.bookmark.ActionListener;
import melnevex.lib.ui.bookmark.CompletionListener;
import melnevex.lib.ui.bookmark.MarkerInterface;
import melnevex.lib.ui.bookmark.PageControls;
import melnevex.lib.ui.bookmark.PageIndexListener;
import melnevex.lib.ui.bookmark.ScrollListener;
import melnevex.lib.ui.bookmark.ReaderDataSource;
import melnevex.lib.ui.bookmark.ViewPairListener;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.callback.issue.PageProgressListener;
import melnevex.lib.ui.custom.PageAdapter;
import melnevex.lib.ui.custom.ScrollThumnailPageController;
import melnevex.lib.ui.custom.ThumbnailPairView;
import melnevex.lib.ui.custom.PageViewListener.Alignment;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.dialog.ImageButtonTweenAdapter;
import melnevex.lib.ui.dialog.ImageViewTweenAdapter;
import melnevex.lib.ui.dialog.ReaderMenuPresenter;
import melnevex.lib.ui.dialog.RelativeLayoutPropertyAccessor;
import melnevex.lib.ui.dialog.TweenSpinnerAnimator;
import melnevex.lib.ui.interactive.InteractionListener;
import melnevex.libv3.service.shop.ObItemUrlCore;
import melnevex.lib.v3.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ObViewerMainView.
 */
public class ObViewerMainView extends BaseActivity implements PageProgressListener,
		CompletionListener {

	/**
	 * Holds a page index and the time it was saved, as read from and written to savePoint.ob
	 * through Gson: a is the page index and b is a date string in yyyy/MM/dd HH:mm:ss form.
	 */
	private class SavePoint {
		// the field names are the keys of the saved JSON file
		public String	b	= "";
		public int		a;

		private SavePoint(final int pageIndex, final String savedDate) {
			this.a = pageIndex;
			this.b = savedDate;
		}

		private int getPageIndex() {
			return this.a;
		}

		private String getSavedDate() {
			return this.b;
		}
	}

	/**
	 * Receives the actions done in the bookmark dialog.
	 */
	public interface BookmarkListener {

		/**
		 * On current page marked.
		 */
		void onCurrentPageMarked();

		/**
		 * Renames a bookmark.
		 *
		 * @param info the info
		 */
		void onBookmarkRenamed(UserSyncBookMarkInfo info);

		/**
		 * Delete a bookmark.
		 *
		 * @param index the index
		 */
		void onBookmarkRemoved(int index);

	}

	/** The is landscape. */
	public static boolean					isLandscape;

	/** The resume flag. */
	private static boolean					resumeFlag					= false;

	/** The page buffer size. */
	private static int						pageBufferSize				= 5;

	/** The session start time. */
	private static long						sessionStartTime;

	/** Whether the bookmarks and the save point are loaded on create. */
	private static boolean					isFirstLoad					= true;

	/** The main handler. */
	private static Handler					mainHandler					= new Handler();
	private boolean							isLoadProgressEnabled;
	private Context							appContext;
	/**
	 * Paused in onPause, resumed in onResume, and cleared and stopped in onStop, so image loading
	 * only runs while the reader is in the foreground.
	 */
	private ImageLoader						imageLoader					= ImageLoader.getInstance();
	private PageAdapter						pageAdapter;
	/**
	 * The "#.#" pattern keeps at most one decimal and drops a trailing zero: 42.57 is shown as
	 * "42.6" and 50.0 as "50".
	 */
	private DecimalFormat					percentFormat				= new DecimalFormat("#.#");
	/**
	 * A value of 0 selects the magazine save paths, a black pager background and a "magazine |
	 * issue" title. Other values use the books paths and a white background, and 1 shows only the
	 * issue name.
	 */
	public int								magazineIssueType;
	private ReaderDataSource				issueManager;
	public IssueItem						issueInfo;
	/**
	 * Resolves page names to source page indexes for links and the table of contents, and supplies
	 * the PageFullInfo that updateView hands to each page view.
	 */
	private PListInfo						pageList;
	private List<ThumbnailInfo>				thumbnailList;
	/**
	 * Replaced by issueManager.getPages() in onCreate. It is the list the PageAdapter is built
	 * from, and an empty list makes initViews cancel the activity.
	 */
	private List<PageInfo>					pages						= new ArrayList<PageInfo>();
	private RelativeLayout					touchOverlayLayout;
	private RelativeLayout					overlayLayout;
	private ImageView						menuToggleButton;
	private ImageView						menuBookmarkIcon;
	/**
	 * Bound to the invert_button view. Its icon follows the per-issue invert preference, both at
	 * start-up and after each toggle.
	 */
	private ImageButton						bookmarkButton;
	private ImageButton						orientationButton;
	private ImageView						spinnerButton;
	private ImageView						facebookButton;
	private ImageView						twitterButton;
	private ImageView						emailButton;
	private ImageView						mmsButton;

	/** The thumbnail layout. */
	private LinearLayout					thumbnailLayout;
	private RelativeLayout					thumbnailContainer;
	private LinearLayout					progressLayout;
	private ProgressDialog					loadingDialog;
	private TextView						progressText;
	private ProgressBar						progressBar;

	/**
	 * Advanced only by the tick thread, through runOnUiThread. killAll calls in showSpinnerButton
	 * and hideMenu cancel any tween still running before new ones start.
	 */
	private TweenManager							animationManager;

	/** The tick manager. */
	private Thread							tickManager;
	private Timeline							currentTween;

	/** The is spinner open. */
	private boolean							isSpinnerOpen				= false;

	/**
	 * Set whenever updateView brings a page to the Active state, and null until the first page
	 * gets there. Audio playback, clearing of interactive state and page reloads all go to this
	 * view.
	 */
	private melnevex.lib.ui.custom.PageView					activeView;
	private ImageView						touchFeedbackView;
	private AlphaAnimation					fadeInAnimation;
	private AlphaAnimation					fadeOutAnimation;
	private LinearLayout					emptyStateLayout;
	private TextView						emptyStateTitle;
	private TextView						emptyStateCount;
	/**
	 * Set by the spinner_button branch of the toolbar listener. The next onBackPressed only clears
	 * it instead of leaving the reader, and onActivityResult for request 14 clears it too.
	 */
	private boolean							isSkipBackPress;
	private boolean							isOrientationLocked			= false;
	/**
	 * Zero means no brightness has been chosen yet, so initControls reads the system brightness
	 * instead. The seek bar keeps later values at 10 or more, on a 0–255 scale.
	 */
	private int								currentBrightness			= 0;
	/**
	 * One collector is shared by every page view that getView creates, together with
	 * trackerListener, so page-view tracking does not depend on which view is showing.
	 */
	private PageCollector					pageCollector				= new PageCollector();
	private BookmarkDialog					bookmarkDialog;
	private MarkerInterface					emptyInfoListener			= new MarkerInterface() {
																		};
	/**
	 * serverLastPage and serverLastDate are filled from the save file on disk, while localLastPage
	 * and localLastDate come from the server's sync result. loadSavePoint compares the two pairs
	 * to decide whether to offer a resume.
	 */
	private int								serverLastPage				= 0;
	private String							serverLastDate				= "";
	private int								localLastPage				= 0;
	private String							localLastDate				= "";
	/**
	 * Loop condition of the tick thread. onStop sets it false, which ends the thread. onResume and
	 * onActivityResult set it true again before a new thread may be started.
	 */
	private boolean							isRunning					= true;
	/**
	 * Records whether the system brightness mode was automatic when initControls ran, so that
	 * onStop can put that mode back after the seek bar switched it to manual.
	 */
	private boolean							isSystemBrightnessMode		= false;

	/**
	 * Tapping the mask marks the current page. The icon is switched and the menu hidden first,
	 * then addBookmarkForCurrentPage adds the bookmark if needed and opens the bookmark dialog.
	 */
	private View.OnClickListener			maskClickListener			= new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			menuToggleButton.setImageResource(R.drawable.mask_bookmarked);
			hideMenu(isSpinnerOpen);
			addBookmarkForCurrentPage();
		}
	};

	/**
	 * From the "isTester" intent extra. When set, initViews hides the thumbnail and bookmark tabs.
	 */
	private boolean							isTester;
	private SharedPreferences				readerPrefs;
	private SharedPreferences				invertPrefs;
	/**
	 * Orders bookmarks by ascending page index. Collections.sort is stable, so bookmarks on the
	 * same page keep their relative order.
	 */
	private Comparator<UserSyncBookMarkInfo>	bookmarkComparator	= new Comparator<UserSyncBookMarkInfo>() {
		@Override
		public int compare(final UserSyncBookMarkInfo object1, final UserSyncBookMarkInfo object2) {
			return compareInfos(object1, object2);
		}

		public int compareInfos(final UserSyncBookMarkInfo first, final UserSyncBookMarkInfo next) {
			return Integer.valueOf(first.getPageindex()).compareTo(Integer.valueOf(next.getPageindex()));
		}
	};

	/** The cached bookmarks. */
	private ArrayList<UserSyncBookMarkInfo>	cachedBookmarks				= null;

	/**
	 * Refilled from the cached bookmarks each time showBookmarkDialog runs, so the dialog works on
	 * its own list object rather than the cache.
	 */
	private ArrayList<UserSyncBookMarkInfo>	dialogBookmarks				= new ArrayList<UserSyncBookMarkInfo>();
	private ScrollPager						scrollPager;

	/**
	 * Listens to thumbnail pair clicks and loads the clicked page.
	 */
	private ViewPairListener				thumbnailClickListener		= new ViewPairListener() {
		@Override
		public void onPairClicked(final View view, final View clickedView) {
			// The clicked half is picked by view id, and a pair half with no thumbnail is ignored.
			// The seek bar moves in thumbnail pairs, so source page 7 sets its progress to 3.
			if (view.getId() == R.id.thumbnail_left) {
				final ThumbnailInfo clicked = ((ThumbnailPairView) clickedView).getLeftThumbnail();
				if (clicked != null) {
					final int sourcePageIndex = clicked.getSourcePageIndex();
					goToPage(clicked.getPageInfo());
					updateBookmarkIndicator(sourcePageIndex);
					thumbnailSeekBar.setProgress(sourcePageIndex / 2);
				}
			} else if (view.getId() == R.id.thumbnail_right) {
				final ThumbnailInfo clicked = ((ThumbnailPairView) clickedView).getRightThumbnail();
				if (clicked != null) {
					final int sourcePageIndex = clicked.getSourcePageIndex();
					goToPage(clicked.getPageInfo());
					updateBookmarkIndicator(sourcePageIndex);
					thumbnailSeekBar.setProgress(sourcePageIndex / 2);
				}
			}
		}
	};

	/**
	 * Mirrors the thumbnail pair that the controller scrolled to onto the thumbnail seek bar.
	 */
	private PageSelectListener				thumbnailScrollListener		= new PageSelectListener() {
		@Override
		public void onPageSelected(final int index) {
			setThumbnailProgress(index);
		}
	};

	private View.OnClickListener			menuToggleListener			= new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (overlayLayout.getVisibility() == View.VISIBLE) {
				hideMenu(isSpinnerOpen);
			} else {
				showMenu();
			}
		}
	};

	/**
	 * In landscape the index passed on is the right-hand page of the spread (spread 3 gives 6),
	 * and shareSpread also takes page 5 from it. In portrait it is the page position. The codes 0
	 * to 3 decide in sharePage how the caption is built.
	 */
	private View.OnClickListener			shareClickListener			= new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (isLandscape) {
				final int currentPageIndex = scrollPager.getCurrentPage() * 2;
				if (v.getId() == facebookButton.getId()) {
					final String type = "com.facebook.katana";
					shareSpread(currentPageIndex, type, 0);
				} else if (v.getId() == twitterButton.getId()) {
					final String type = "twitter";
					shareSpread(currentPageIndex, type, 1);
				} else if (v.getId() == emailButton.getId()) {
					final String type = "email";
					shareSpread(currentPageIndex, type, 2);
				} else if (v.getId() == mmsButton.getId()) {
					final String type = "mms";
					shareSpread(currentPageIndex, type, 3);
				}
			} else {
				final int currentPageIndex = scrollPager.getCurrentPage();
				if (v.getId() == facebookButton.getId()) {
					final String type = "com.facebook.katana";
					sharePageAt(currentPageIndex, type, 0);
				} else if (v.getId() == twitterButton.getId()) {
					final String type = "twitter";
					sharePageAt(currentPageIndex, type, 1);
				} else if (v.getId() == emailButton.getId()) {
					final String type = "email";
					sharePageAt(currentPageIndex, type, 2);
				} else if (v.getId() == mmsButton.getId()) {
					final String type = "mms";
					sharePageAt(currentPageIndex, type, 3);
				}
			}
		}
	};

	/** The pager interaction listener. */
	private InteractionListener				pagerListener				= new InteractionListener() {
		@Override
		public void onMessage(final String name) {
			// Page names sent by interactive content are resolved to a source index, and -99 is
			// ignored. An index past the page list gives a toast. Otherwise the index goes through
			// the page map to the adapter index, which is what jumpToPage expects.
			final int sorcePageIndexFromPageName = pageList.getSorcePageIndexFromPageName(name);
			if (sorcePageIndexFromPageName != -99) {
				if (sorcePageIndexFromPageName >= pages.size()) {
					Toast.makeText(getApplicationContext(),
							"Page " + String.valueOf(sorcePageIndexFromPageName) + " not found.",
							Toast.LENGTH_SHORT).show();
				} else {
					final PageInfo pageInfo = (PageInfo) issueManager.getPageMap().get(
							sorcePageIndexFromPageName);
					final int indexInAdapter = pageAdapter.indexOf(pageInfo);

					jumpToPage(indexInAdapter);
				}
			}
		}

		@Override
		@Deprecated
		public void onSlideshowClick(final SlideshowButton slideshowButton, final PageInfo pageInfo) {
		}

		@Override
		public void onEmailLink(final EmailLink h) {
			// Builds a plain-text send intent and opens it through a chooser. A missing mail app
			// gives a toast, and the outer catch swallows any other failure, so a bad link leaves
			// the reader open.
			Intent i = null;
			try {
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { h.getReipient() });
				i.putExtra(Intent.EXTRA_SUBJECT, h.getSubject());
				i.putExtra(Intent.EXTRA_TEXT, h.getBody());

				try {
					startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (final ActivityNotFoundException ex) {
					Toast.makeText(getApplicationContext(), " email clients application not found.",
							Toast.LENGTH_SHORT).show();
				}
			} catch (final Exception e) {
			}
		}

		@Override
		public void onUrlLink(final UrlLink l) {
			// Opens the link target in a view intent. A failure to start it is ignored.
			if (!l.equals("")) {
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(l.getTargetUrl()));
					startActivity(intent);
				} catch (final Exception ex) {
				}
			}
		}

		@Override
		public void onAudioPlay(final AudioPlayer ap, final PageInfo pageInfo) {
			activeView.playAudio(ap, pageInfo);
		}

		@Override
		public void onCancel() {
			if (activeView != null) {
				activeView.getPageImage().clearInteractiveState();
			}
		}

		@Override
		public void runAction(final Runnable action) {
			// postAtFrontOfQueue runs the action before any other message already waiting on the
			// static main handler.
			mainHandler.postAtFrontOfQueue(action);
		}

		@Override
		public void onFileOpened(final File file) {
			// Only a file that exists is opened, and it is handed to a view intent typed as video.
			if (file.exists()) {
				final Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), "video/*");
				startActivity(i);
			}
		}

		@Override
		public boolean hitTest(final float x, final float y) {
			// A true result means the tap fell on a page edge. scrollOnEdgeTap also returns true
			// at the first or last position, where it does not move, so the menu is not toggled by
			// such taps either.
			boolean isTurning = true;
			// a tap on the page edge turns the page, elsewhere it toggles the menu
			if (!scrollOnEdgeTap(x)) {
				if (overlayLayout != null) {
					if (overlayLayout.getVisibility() == View.VISIBLE) {
						hideMenu(isSpinnerOpen);
					} else {
						showMenu();
					}
				}
				isTurning = false;
			}
			return isTurning;
		}
	};

	private List<Runnable>					pendingRunnables			= new ArrayList<Runnable>();

	/** The pager adapter factory. */
	private StageViewProvider				pagerAdapterFactory			= new StageViewProvider() {

		@Override
		public View updateView(final View view, final int index, final StageViewProvider.StageState state) {
			System.out.println("Request Info View state : " + state.name());
			// A page reaching the Active state becomes activeView and has its scale reset to 1.
			// The bookmark indicator is then updated for the page, or for the pages of the spread.
			if (state == StageViewProvider.StageState.Active) {
				activeView = (melnevex.lib.ui.custom.PageView) view;
				if (activeView != null) {
					activeView.setScale2(1f);
				}
				if (isLandscape) {
					// The indicator stays on if either checked page is bookmarked; first + 1 is
					// tested only when first is not. For spread 3 this checks pages 5 and 6.
					final int first = (index * 2) - 1;
					if (!updateBookmarkIndicator(first)) {
						updateBookmarkIndicator(first + 1);
					}
				} else {
					updateBookmarkIndicator(index);
				}
			}

			final int size = pages.size();
			PdfPageView data;

			if (isLandscape) {
				final melnevex.lib.ui.custom.PageView v2 = (melnevex.lib.ui.custom.PageView) view;
				final DualPageView pageData = (DualPageView) v2.getPageImage();
				data = pageData;
				// Spread s shows adapter page 2s-1 on the left and 2s on the right. Spread 0 has
				// no left page (index -1) and page 0 on the right, and spread 2 shows pages 3 and
				// 4.
				final int currentIndex = index * 2;
				// A left page exists when 2s-1 is at least 0 and 2s is at most the page count.
				// Otherwise the left half is cleared and its alignment turned off.
				if ((currentIndex - 1 >= 0) && (currentIndex <= size)) {
					final PageInfo model = pageAdapter.pageAt(currentIndex - 1);
					pageData.setLeftPageInfo(model, pageList.getPage(model.getSourcePageIndex()));
				} else {
					pageData.setLeftPageInfo((PageInfo) null, (PageFullInfo) null);
					v2.setMode(false, Alignment.Left);
				}
				System.out.println("currentIndex " + currentIndex);
				// The right page exists only while 2s is below the page count, so the last spread
				// of an even-length list shows just its left page.
				if ((currentIndex < size) && (currentIndex >= 0)) {
					final PageInfo model = pageAdapter.pageAt(currentIndex);
					pageData.setRightPageInfo(model, pageList.getPage(model.getSourcePageIndex()));
				} else {
					pageData.setRightPageInfo(null, null);
					v2.setMode(false, Alignment.Right);
				}
				// The state is applied only after both halves have their page info, so the dual
				// view sees the final pair.
				pageData.setLandState(appContext, state);
			} else {
				final PageView pageData = (PageView) ((melnevex.lib.ui.custom.PageView) view).getPageImage();
				data = pageData;

				final PageInfo model = pageAdapter.pageAt(index);
				// In portrait the pager position is the adapter index itself, and the source index
				// from the page model selects its PageFullInfo.
				pageData.setPageInfo(model, pageList.getPage(model.getSourcePageIndex()));
				pageData.changeState(appContext, state);
			}

			// Returns the inner page image (the dual or single page view), not the wrapping view
			// passed in.
			return data;
		}

		@Override
		public View getView() {
			melnevex.lib.ui.custom.PageView xview;

			// Creates a new view each time, of the type that matches the current orientation. Both
			// kinds share pageCollector with its tracker listener and get pagerListener for their
			// interactive elements.
			if (isLandscape) {
				final DualPageView pageData = new DualPageView(ObViewerMainView.this, ObViewerMainView.this);
				pageCollector.setTrackerListener(trackerListener);
				pageData.setPageCollector(pageCollector);
				xview = new melnevex.lib.ui.custom.PageView(ObViewerMainView.this, pageData);

				xview.setMode(true, Alignment.Left);
				xview.setMode(true, Alignment.Right);
				xview.addInteractive(pagerListener);
			} else {
				final PageView pageData = new PageView(ObViewerMainView.this, ObViewerMainView.this);
				pageCollector.setTrackerListener(trackerListener);
				pageData.setPageCollector(pageCollector);
				xview = new melnevex.lib.ui.custom.PageView(ObViewerMainView.this, pageData);

				xview.setMode(true, Alignment.Center);
				xview.addInteractive(pagerListener);
			}

			return xview;
		}
	};

	private View.OnTouchListener			touchFeedbackListener		= new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			final int action = event.getAction();

			// One highlight view is created on the first press and reused for every toolbar
			// button. Each press moves it over the pressed button's bounds and fades it in over
			// 250 ms.
			if (action == MotionEvent.ACTION_DOWN) {
				// put the highlight over the touched button
				if (touchFeedbackView == null) {
					touchFeedbackView = new ImageView(getApplicationContext());
					final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(v.getWidth(),
							v.getHeight());
					touchFeedbackView.setLayoutParams(params);
					touchFeedbackView.setImageDrawable(getResources().getDrawable(R.drawable.dull));
					touchFeedbackView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					touchOverlayLayout.addView(touchFeedbackView);
				}

				if (fadeInAnimation == null) {
					fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
					fadeInAnimation.setDuration(250);
				}

				touchFeedbackView.setAlpha(255);

				touchFeedbackView.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

				touchFeedbackView.setAnimation(fadeInAnimation);

			} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				// fade the highlight out
				if (fadeOutAnimation == null) {
					fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(final Animation animation) {
						}

						@Override
						public void onAnimationRepeat(final Animation animation) {
						}

						@Override
						public void onAnimationEnd(final Animation animation) {
							// Leaves the highlight fully transparent once the fade-out ends, so it
							// stays hidden until the next press.
							touchFeedbackView.setAlpha(0);
						}
					});
				}
				touchFeedbackView.startAnimation(fadeOutAnimation);
			}

			// Returning false leaves the event unconsumed, so the click listeners on the same
			// buttons still fire.
			return false;
		}
	};

	/** The toolbar click listener. */
	private View.OnClickListener			toolbarClickListener		= new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final int id = v.getId();

			if (id == R.id.tab_first_page) {
				goToFirstPage(v);
			} else if (id == R.id.tab_bookmark) {
				hideMenu(isSpinnerOpen);
				scrollPager.buildDrawingCache();
				showBookmarkDialog(false);
			} else if (id == R.id.tab_toc) {
				// The table-of-contents page name is turned into a source index, then into a page
				// through the page map, and then into an adapter index for jumpToPage.
				final int index = pageList.getSorcePageIndexFromPageName(pageList
						.getTableOfContentPageName());

				final PageInfo pageInfo = (PageInfo) issueManager.getPageMap().get(index);
				final int i = pageAdapter.indexOf(pageInfo);
				jumpToPage(i);
			} else if (id == R.id.spinner_button) {
				// Only marks the next back press to be swallowed. The page number worked out here
				// is not used further.
				if (activeView != null) {
					isSkipBackPress = true;
					if (isLandscape) {
						final int page = scrollPager.getCurrentPage() * 2;
					} else {
						scrollPager.getCurrentPage();
					}
				}
			} else if (id == R.id.invert_button) {
				// The current invert state defaults to the issue's own flag. The page at the
				// current position is taken before the flip, so the pager can return to that same
				// page at its new adapter index.
				final boolean isInvert = invertPrefs.getBoolean(issueInfo.getIssueCode(), issueInfo.isInvert());
				final int currentPage = scrollPager.getCurrentPage();
				int current;
				if (isLandscape) {
					current = currentPage * 2;
				} else {
					current = currentPage;
				}
				final PageInfo pageInfo = pageAdapter.pageAt(current);

				pageAdapter.setInverted(!isInvert);
				scrollPager.refreshPages();
				thumbnailController.refresh();

				// Stores the negated state under the issue code. The icon then shows the new
				// state: "off" when the pages were inverted before the toggle.
				invertPrefs.edit().putBoolean(issueInfo.getIssueCode(), isInvert ? false : true).commit();
				if (isInvert) {
					bookmarkButton.setImageResource(R.drawable.invert_off);
				} else {
					bookmarkButton.setImageResource(R.drawable.invert_on);
				}

				// The page's new adapter index is mapped to a spread in landscape. For example,
				// adapter index 5 gives 5 % 2 + 5 / 2 = 3.
				int newIndex = pageAdapter.indexOf(pageInfo);

				if (isLandscape) {
					// The landscape pager scrolls by spreads, so the adapter index is mapped to its spread.
					newIndex = (newIndex % 2) + (newIndex / 2);
				}

				scrollPager.scrollTo(newIndex);
			}
			// Every toolbar button ends by closing the menu, including the spinner-open case.
			hideMenu(isSpinnerOpen);
		}
	};

	private ScrollListener				trackerListener				= new ScrollListener() {

		@Override
		public void onScrollTo(final int page) {
			// Seconds since onStart stored sessionStartTime, reported with the page being left.
			// The cast to int applies to the millisecond difference before the division.
			final int seconds = (int) (System.currentTimeMillis() - sessionStartTime) / 1000;
			final int orientation = getResources().getConfiguration().orientation;
			final String orientationName = isLandscape ? "Landscape" : "Portrait";
			final IssueItem issue = issueManager.getCurrentIssue();
			getLoadingHelper().trackPageExit(issue.getIssueCode(), issue.getMagazineName(), seconds,
					issue.getName(), orientationName, issue.getMagazineCode(), "" + page);
		}

		@Override
		public void onScrollBy(final int page) {
			final int orientation = getResources().getConfiguration().orientation;
			final String orientationName = isLandscape ? "Landscape" : "Portrait";
			final IssueItem issue = issueManager.getCurrentIssue();
			// Reports the entered page with the issue details and the current orientation name. No
			// duration is sent here.
			getLoadingHelper().trackPageEntered(issue.getIssueCode(), issue.getMagazineName(),
					issue.getName(), orientationName, issue.getMagazineCode(), "" + page);
		}
	};

	/** Creates the thread that advances the tweens. */
	private Thread createTickThread() {
		// Each new thread replaces tickManager, which is why onResume can test the latest thread
		// with isAlive.
		tickManager = new Thread(new Runnable() {

			private long	lastTickTime	= -1;

			@Override
			public void run() {
				while (isRunning) {
					// The first pass only records a start time, so the first update gets a real
					// elapsed delta rather than one measured from -1.
					if (lastTickTime > 0) {

						final long currentTime = System.currentTimeMillis();
						// Elapsed seconds since the previous tick. A 16 ms gap gives 0.016, which
						// TweenManager.update uses to advance every running tween.
						final float deltaTime = ((currentTime - lastTickTime) / 1000.0f);
						// The update is posted to the UI thread because the tweens change view
						// properties.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								animationManager.update(deltaTime);
							}

						});

						lastTickTime = currentTime;

					} else {
						lastTickTime = System.currentTimeMillis();
					}
					// An interrupt is ignored. Only isRunning turning false ends the loop.
					try {
						Thread.sleep(16); // about 60 frames per second
					} catch (final InterruptedException ex) {
					}
				}
			}
		});

		return tickManager;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before initViews, because initControls starts the tick thread, which calls
		// update on this manager.
		animationManager = new TweenManager();
		appContext = this;
		issueManager = DownloadManager.getInstance().getCurrentTask();
		// The accessors must be registered before any Tween targets an ImageView, RelativeLayout
		// or ImageButton, or the engine has no way to read or set their values.
		Tween.registerAccessor(ImageView.class, new ImageViewTweenAdapter());
		Tween.registerAccessor(RelativeLayout.class, new RelativeLayoutPropertyAccessor());
		Tween.registerAccessor(ImageButton.class, new ImageButtonTweenAdapter());
		readerPrefs = getSharedPreferences("reader_pdf_preference", 0);

		// Invert preferences are kept per user name, with one boolean per issue code.
		invertPrefs = getSharedPreferences("isInver_" + AppSession.getInstance().getCurrentUser().getUserName(), 0);
		// On Android, window features have to be requested before setContentView. That is why the
		// title and fullscreen flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.reader_main);

		final Bundle data = getIntent().getExtras();

		isBuffet = data.getBoolean("buffet", false);
		isLoadProgressEnabled = data.getBoolean("isenableLoadProgress", false);
		isTester = data.getBoolean("isTester", false);

		// Any NullPointerException while reading the current issue's data ends the activity before
		// the views are set up.
		try {
			issueInfo = issueManager.getCurrentIssue();
			magazineIssueType = issueInfo.getMagazineIssueType();
			pageList = issueManager.getPListInfo();
			thumbnailList = issueManager.getThumbnails();
			// Flags the issue code as opened in the reading preferences.
			AppDateUtils.getReadingPreferences(this).edit().putBoolean(issueInfo.getIssueCode(), true)
					.commit();
			pages = issueManager.getPages();
		} catch (final NullPointerException e) {
			e.printStackTrace();
			finish();
			return;
		}

		// isLandscape must be known before initViews, since both the pager page count and the page
		// view types depend on it.
		detectLandscape();

		initViews();
		// A ready manager shows the download progress bar and hides the page counter. Otherwise
		// the counter is shown once the manager reports loaded pages.
		if (issueManager.isReady()) {
			progressLayout.setVisibility(View.VISIBLE);
			emptyStateLayout.setVisibility(View.GONE);
		} else {
			if (issueManager.isLoaded()) {
				showPageCounter();
			}
		}
		// An opening is only tracked on a fresh start, not when the activity is recreated from
		// saved state.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			if (issueInfo != null) {
				trackMagazineOpened(isBuffet);
			}
		}
		// isFirstLoad is static, so a recreation after rotation skips reloading bookmarks and the
		// save point. onBackPressed sets it back to true for the next opening.
		if (isFirstLoad) {
			if (pages.size() > 0) {
				loadBookmarksFromServer();
				loadSavePoint();
			}
			isFirstLoad = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.reader_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		// The debug item opens dialog 3 only when a page view is active, and reports an empty view
		// otherwise.
		if (item.getItemId() == R.id.menu_debug) {
			if (activeView == null) {
				Toast.makeText(this, "active view is empty", Toast.LENGTH_SHORT).show();
			} else {
				showDialog(3);
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the bookmarks from the server, moving a local bookmark file into the saved bookmarks
	 * first.
	 */
	private void loadBookmarksFromServer() {
		// The server list arrives asynchronously. Everything below runs in the callback, after
		// onCreate has returned.
		AppSession.getInstance().getCurrentUser().getSyncBookMarks(appContext,
				new UserDataManager.ListCallback<UserSyncBookMarkInfo>() {

					@Override
					public void onResult(final Result<List<UserSyncBookMarkInfo>> result) {
						final String uName = AppSession.getInstance().getCurrentUser().getUserName();

						File f;
						final ArrayList<UserSyncBookMarkInfo> data = new ArrayList<UserSyncBookMarkInfo>();
						// The legacy file lives at <user>/magazine/<issue>/bookmark.ob for type 0
						// and at <user>/books/<issue>/bookmark.ob otherwise.
						if (magazineIssueType == 0) {
							f = new File(AppConfig.getAppDir(), uName + "/magazine/" + issueInfo.getIssueCode()
									+ "/bookmark.ob");
						} else {
							f = new File(AppConfig.getAppDir(), uName + "/books/" + issueInfo.getIssueCode()
									+ "/bookmark.ob");
						}
						// A legacy file is parsed, turned into sync bookmarks, saved to
						// preferences and then deleted. A JSON error keeps the file, so it is
						// tried again on the next opening.
						if (f.exists()) {
							final byte[] ba = FileUtils.readFileBytes(f, true);
							try {
								final String issue = issueInfo.getIssueCode();

								final JSONArray ja = new JSONArray(new String(ba));
								for (int i = 0; i < ja.length(); i++) {
									final BookMarksInfo info = new BookMarksInfo(ja.getJSONObject(i));
									data.add(new UserSyncBookMarkInfo(issue, info.getSourceIndex(), info
											.getPresentInfex(), info.getSaveName()));
								}
								saveBookmarks(data);
								f.delete();
							} catch (final JSONException e) {
								e.printStackTrace();
							}
						}
						// On success the server list is merged with the local list, which may just
						// have been filled from the legacy file. On failure getBookmarks only
						// loads the local list into the cache.
						if (result.isSuccess()) {
							final ArrayList<UserSyncBookMarkInfo> items = new ArrayList<UserSyncBookMarkInfo>();
							items.addAll(result.getValue());
							saveBookmarks(mergeBookmarks(items));
						} else {
							getBookmarks();
						}
					}
				}, issueInfo.getIssueCode());
	}

	private void loadSavePoint() {
		final String userName = AppSession.getInstance().getCurrentUser().getUserName();

		File saveFile;
		if (magazineIssueType == 0) {
			saveFile = new File(AppConfig.getAppDir(), userName + "/magazine/" + issueInfo.getIssueCode() + "/savePoint.ob");
		} else {
			saveFile = new File(AppConfig.getAppDir(), userName + "/books/" + issueInfo.getIssueCode() + "/savePoint.ob");
		}

		// The save file's JSON is mapped onto SavePoint by Gson. A JSON error leaves
		// serverLastPage at its previous value, 0 on the first run.
		if (saveFile.exists()) {
			final byte[] ba = FileUtils.readFileBytes(saveFile, true);
			try {
				final JSONObject object = new JSONObject(new String(ba));
				final SavePoint point = new com.google.gson.Gson().fromJson(object.toString(), SavePoint.class);
				serverLastPage = point.getPageIndex();
				serverLastDate = point.getSavedDate();
			} catch (final JSONException ex) {
				ex.printStackTrace();
			}

			// The saved source index selects a page, and its adapter index is stored back into
			// serverLastPage. Later comparisons and scrolling therefore use the adapter index.
			final PageInfo pageInfo = pages.get(serverLastPage);
			scrollToPage(serverLastPage = pageAdapter.indexOf(pageInfo), false);
		} else {
			// Without a save file the reader starts on the adapter position of the first page.
			final PageInfo pageInfo = pages.get(0);
			scrollToPage(serverLastPage = pageAdapter.indexOf(pageInfo), false);
		}
		final File myFile = saveFile;
		AppSession.getInstance().getCurrentUser().getSyncLastPage(appContext,
				new UserDataManager.Callback<UserSyncLastPageInfo>() {

					@Override
					public void onResult(final Result<UserSyncLastPageInfo> result) {
						// Nothing happens when the server call fails, so the reader stays where
						// the save file put it.
						if (result != null && result.isSuccess()) {
							// Server values are taken only when a sync date is present. Otherwise
							// localLastPage stays 0 and localLastDate stays empty.
							if (result.getValue() != null && result.getValue().getSynclastdate() != null) {
								localLastPage = result.getValue().getLastpageindexe();
								localLastDate = result.getValue().getSynclastdate();
							}
							if (myFile.exists()) {
								final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								try {
									// An empty or malformed date makes parse throw. The catch
									// below then falls through to staying on the save-file page.
									final Date date = formatter.parse(serverLastDate);

									// The resume dialog is offered only when the server's date is
									// later than the file's date and the pages differ. The return
									// skips the plain scroll.
									if (formatter.parse(localLastDate).after(date)
											&& localLastPage != serverLastPage) {
										showResumeDialog(myFile, localLastPage, serverLastPage);
										return;
									}
								} catch (final Exception ex) {
									ex.printStackTrace();
								}
								scrollToPage(serverLastPage, false);
							} else {
								// With no save file, page 0 is written first, and the server page
								// is offered when it differs from the current one.
								saveSavePoint(myFile, 0);
								if (localLastPage != serverLastPage) {
									showResumeDialog(myFile, localLastPage, serverLastPage);
								}
							}
						}
					}
				}, issueInfo.getIssueCode());
	}

	/**
	 * Writes the page index and the current time to the save point file, encrypted with the device
	 * key as loadSavePoint reads it.
	 */
	private void saveSavePoint(final File myFile, final int indexPage) {
		// The current time is formatted in GMT, then parsed and reformatted in the default zone,
		// so the string carries GMT wall-clock time. At 14:00 in a UTC+7 zone it reads 07:00.
		final SimpleDateFormat formatInput = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		formatInput.setTimeZone(TimeZone.getTimeZone("GMT"));
		final SimpleDateFormat formatOriginal = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String currentDate;
		try {
			final Date date = formatOriginal.parse(formatInput.format(new Date()));
			currentDate = formatOriginal.format(date);
		} catch (final ParseException pEx) {
			pEx.printStackTrace();
			currentDate = "";
		}
		// Gson writes the fields as keys a and b, which loadSavePoint maps back onto SavePoint.
		final SavePoint point = new SavePoint(indexPage, currentDate);
		final String data = new com.google.gson.Gson().toJson(point);
		FileUtils.writeFileAtomic(myFile, data.getBytes(), true);
	}

	/**
	 * In landscape the saved page is the left page of the spread, clamped at 0: spread 0 saves
	 * page 0 and spread 3 saves page 5. The source index of that page is sent to the server and
	 * written to the save file.
	 */
	private void saveCurrentPosition() {
		final int currentPage = scrollPager.getCurrentPage();

		if (currentPage >= 0) {
			int index = currentPage;
			if (isLandscape) {
				index = (currentPage * 2) - 1;
				if (index < 0) {
					index = 0;
				}
			}
			if (pageAdapter != null) {
				final PageInfo pageInfo = pageAdapter.pageAt(index);
				final int pageIndex = pageInfo.getSourcePageIndex();
				final String userName = AppSession.getInstance().getCurrentUser().getUserName();

				File saveFile;
				if (magazineIssueType == 0) {
					saveFile = new File(AppConfig.getAppDir(),
							userName + "/magazine/" + issueInfo.getIssueCode() + "/savePoint.ob");
				} else {
					saveFile = new File(AppConfig.getAppDir(),
							userName + "/books/" + issueInfo.getIssueCode() + "/savePoint.ob");
				}
				AppSession.getInstance().getCurrentUser()
						.submitSyncLastPage(appContext, null, issueInfo.getIssueCode(), pageIndex);
				saveSavePoint(saveFile, pageIndex);
			}
		}
	}

	/**
	 * The parameters hide the fields of the same names, so each choice uses the values passed in
	 * by loadSavePoint.
	 */
	private void showResumeDialog(final File myFile, final int localLastPage,
			final int serverLastPage) {
		final Context context = appContext;
		final Resources res = context.getResources();
		DialogHelper.showDialog(context, true, res.getString(R.string.resume_title),
				res.getString(R.string.resume_message), res.getString(R.string.resume_confirm),
				res.getString(R.string.resume_cancel), true, true, new DialogHelper.PrimaryCallback() {

					@Override
					public void onSelected() {
						// Accepting saves the server's page to the file and scrolls to that page's
						// adapter index.
						saveSavePoint(myFile, localLastPage);
						final PageInfo pageInfo = pages.get(localLastPage);
						final int i = pageAdapter.indexOf(pageInfo);
						scrollToPage(i, false);
					}
				}, new DialogHelper.SecondaryCallback() {

					@Override
					public void onSelected() {
						// Declining keeps the save-file page. serverLastPage is already an adapter
						// index here, so its page's source index is what gets written back.
						final PageInfo pageInfo = pageAdapter.pageAt(serverLastPage);
						final int i = pageAdapter.indexOf(pageInfo);
						saveSavePoint(myFile, pageInfo.getSourcePageIndex());
						scrollToPage(serverLastPage, false);
					}
				});
	}

	/**
	 * Restores the state.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	private void restoreState(final Bundle savedInstanceState) {
		// overlay visibility state
		final boolean maskVisible = savedInstanceState.getBoolean("maskVisible");
		// A menu that was open is shown again, with the spinner button sliding back in.
		if (maskVisible) {
			showSpinnerButton(true);
		}

		overlayLayout.setVisibility(maskVisible ? View.VISIBLE : View.INVISIBLE);
		final int position = savedInstanceState.getInt("AdapterPosition");

		final boolean orientationNow = savedInstanceState.getBoolean("orient_land");
		// When the saved orientation differs, the adapter converts the old pager position.
		// Otherwise the saved position is reused as is.
		final boolean orientationDiff = orientationNow != isLandscape ? true : false;
		final int thumbnailItem = savedInstanceState.getInt("Thumbnail");
		currentBrightness = savedInstanceState.getInt("CurrentBrightness");

		if (maskVisible) {
			thumbnailController.restoreSelection(thumbnailItem);
		}
		if (orientationDiff) {
			int currentPosition;

			currentPosition = pageAdapter.convertIndex(position, orientationNow);

			Log.d("scrollView", "oldPoistion " + position + " currentPosition " + currentPosition
					+ " from land" + orientationNow + " to port " + (isLandscape ? false : true));

			scrollPager.scrollTo(currentPosition, false);
		} else {
			scrollPager.scrollTo(position, false);
		}

		progressText.setText(savedInstanceState.getString("txtProgressDownloads"));
		progressBar.onRestoreInstanceState(savedInstanceState.getParcelable("progressDownloads"));
		// The visibility was saved as the raw View constant, so it can be passed straight back.
		progressLayout.setVisibility(savedInstanceState.getInt("progressVisible"));

		// A loading dialog that was showing is recreated, because onSaveInstanceState dismissed
		// the old one.
		if (savedInstanceState.getBoolean("loading")) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("Loading. Please wait...");
			loadingDialog.show();
		}
	}

	@Override
	protected void onResume() {
		isRunning = true;
		// onStop ended the previous tick thread through isRunning, so a new one is started when
		// that thread is no longer alive.
		if (!tickManager.isAlive()) {
			createTickThread().start();
		}
		// Without an issue the activity ends with result code 90.
		if (issueInfo == null) {
			setResult(90);
			finish();
		}
		super.onResume();
		imageLoader.resume();
	}

	@Override
	protected void setupContent() {

	}

	@Override
	protected void onPause() {
		imageLoader.pause();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		// The pager is prepared before its current page is read for saving.
		scrollPager.prepareRefresh();

		// The page keys are written only when pages exist. Otherwise restoreState reads the
		// defaults of 0 and false.
		if (!pages.isEmpty()) {
			savedInstanceState.putInt("AdapterPosition", scrollPager.getCurrentPage());
			savedInstanceState.putInt("Thumbnail", thumbnailController.getSelectedItemPosition());
			savedInstanceState.putBoolean("orient_land", isLandscape);
			savedInstanceState.putBoolean("maskVisible", overlayLayout.getVisibility() == View.VISIBLE);
			savedInstanceState.putInt("CurrentBrightness", currentBrightness);

			ImageLoader.getInstance().clearMemoryCache();
		}
		savedInstanceState.putString("txtProgressDownloads", progressText.getText().toString());
		savedInstanceState.putParcelable("progressDownloads", progressBar.onSaveInstanceState());
		savedInstanceState.putInt("progressVisible", progressLayout.getVisibility());
		// The loading dialog is closed here. Its showing state is kept so restoreState can show a
		// new one.
		if (loadingDialog != null) {
			savedInstanceState.putBoolean("loading", loadingDialog.isShowing());
			loadingDialog.dismiss();
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		imageLoader.clearMemoryCache();
		imageLoader.stop();
		// The brightness mode recorded in initControls is put back, which undoes the switch to
		// manual made while dragging the seek bar.
		if (isSystemBrightnessMode) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} else {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		// Ends the tick loop. onResume starts a new thread.
		isRunning = false;
		super.onStop();
	}

	/**
	 * Track magazine viewed using loading helper.
	 */
	private void trackMagazineViewed() {
		// Whole seconds since onStart, with minutes from integer division: 150 seconds report 2
		// minutes.
		final int temp = (int) (System.currentTimeMillis() - sessionStartTime) / 1000;
		final int minute = temp / 60;
		getLoadingHelper().trackMagazineViewed(issueInfo.getIssueCode(),
				issueInfo.getMagazineName() + " | " + issueInfo.getName(), issueInfo.getMagazineCode(),
				issueInfo.getName(), pageCollector.size(), "A-La-Carte", minute, temp);
		Log.d("magview", "magazine viewed");
	}

	/**
	 * Track magazine viewed by subscription using loading helper.
	 */
	private void trackMagazineViewedBySubscription() {
		final int temp = (int) (System.currentTimeMillis() - sessionStartTime) / 1000;
		final int minute = temp / 60;
		// Subscription levels 3, 2 and 1 map to Premium, Basic and Backissue, and any other level
		// to Free.
		final int type = SessionManager.getInstance().getSession().getAccount().getSubscription().getLevel();

		final Tracker.SubscriptionType subsscrtiptionType = type == 3 ? Tracker.SubscriptionType.Premium
				: type == 2 ? Tracker.SubscriptionType.Basic : type == 1 ? Tracker.SubscriptionType.Backissue
						: Tracker.SubscriptionType.Free;

		getLoadingHelper().trackMagazineViewedBySubscription(issueInfo.getIssueCode(),
				issueInfo.getMagazineName() + " | " + issueInfo.getName(), issueInfo.getMagazineCode(),
				issueInfo.getName(), pageCollector.size(), "Buffet", subsscrtiptionType, minute, temp,
				DeviceUtils.getMePath());

		Log.d("magview", "magazine viewed");
	}

	/**
	 * Track magazine opened using loading helper.
	 */
	private void trackMagazineOpened(final boolean isBuffet) {
		// Buffet readings report the device path and the "Buffet" mode. Others report the user
		// type and "A-La-Carte".
		String userPath = "melnevex/" + AppSession.getInstance().getCurrentUser().getUserType();
		String readingMode = "A-La-Carte";
		if (isBuffet) {
			userPath = DeviceUtils.getMePath();
			readingMode = "Buffet";
		}

		Log.d("magopen", "magazine open");
		getLoadingHelper().trackMagazineOpened(issueInfo.getIssueCode(),
				issueInfo.getMagazineName() + " | " + issueInfo.getName(), issueInfo.getMagazineCode(),
				issueInfo.getName(), readingMode, userPath);
	}

	/**
	 * Handles the interception of the back button.
	 */
	@Override
	public void onBackPressed() {
		// One press is swallowed after the spinner_button branch set the flag.
		if (isSkipBackPress) {
			isSkipBackPress = false;
		} else {
			resumeFlag = false;
			isFirstLoad = true;
			// The position is saved before the page listener is cleared and the pager is emptied,
			// while the current page can still be read.
			saveCurrentPosition();
			ImageLoader.getInstance().clearMemoryCache();
			issueManager.setPageListener(null);
			// Resetting the pager to zero pages and clearing the shared view and zoom states
			// leaves nothing of this issue for the next reader.
			scrollPager.resetPages(0);
			scrollPager.restoreAllAlpha();
			ViewStateManager.getInstance().reset();
			ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);

			if (issueManager.hasContent()) {
				DownloadManager.getInstance().stopCurrent();
			}

			// A sample issue sets result 68 and finishes. The method still goes on to tracking and
			// the default back handling.
			if (issueInfo.isSample()) {
				setResult(68);
				finish();
			}

			if (isBuffet) {
				trackMagazineViewedBySubscription();
			} else {
				trackMagazineViewed();
			}
			super.onBackPressed();
		}
	}

	/**
	 * Detect landscape.
	 */
	private void detectLandscape() {
		// Only a width strictly greater than the height counts as landscape, so a square display
		// is treated as portrait.
		final Display display = getWindowManager().getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}
	}

	/**
	 * Bookmarks the current page and opens the bookmark dialog.
	 */
	private void addBookmarkForCurrentPage() {
		final int currentPage = scrollPager.getCurrentPage();
		String assignToTxt = "";

		if (magazineIssueType == 0) {
			assignToTxt = issueInfo.getDisplayTitleReader();
		} else {
			assignToTxt = issueInfo.getMagazineName();
		}

		UserSyncBookMarkInfo amove = null;
		int pageindex = -1;
		if (isLandscape) {
			// Landscape bookmarks the left page of the spread, clamped at 0: spread 0 gives page 0
			// and spread 2 gives page 3.
			pageindex = (currentPage * 2) - 1;
			if (pageindex <= 0) {
				pageindex = 0;
			}
			// The bookmark gets the page index, the page index plus one, and a name taken from the
			// display title for type 0 or the magazine name otherwise.
			amove = new UserSyncBookMarkInfo(issueInfo.getIssueCode(), pageindex, pageindex + 1, assignToTxt);
		} else {
			pageindex = currentPage;

			amove = new UserSyncBookMarkInfo(issueInfo.getIssueCode(), currentPage, currentPage + 1,
					assignToTxt);
		}

		// A page that is already bookmarked is not added twice, but the indicator is refreshed and
		// the dialog still opens with isAddPress set.
		if (!isBookmarked(pageindex)) {
			addBookmark(amove);
		}

		updateBookmarkIndicator(pageindex);
		showBookmarkDialog(true);
	}

	/**
	 * Check if the page is bookmarked.
	 * 
	 * @param page
	 *            the page
	 * @return true, if successful
	 */
	private boolean isBookmarked(final int page) {
		// A linear scan over the cached list. The first call loads the list from preferences.
		boolean isMember = false;
		final ArrayList<UserSyncBookMarkInfo> bookmarks = getBookmarks();

		for (final UserSyncBookMarkInfo info : bookmarks) {
			if (page == info.getPageindex()) {
				isMember = true;
				break;
			}
		}
		return isMember;
	}

	/**
	 * Merge bookmarks.
	 * 
	 * @param data
	 *            the data
	 * @return the array list
	 */
	private ArrayList<UserSyncBookMarkInfo> mergeBookmarks(final ArrayList<UserSyncBookMarkInfo> data) {
		// Works on copies, so removing matches does not change the lists being scanned. The server
		// list passed in is what gets extended and returned.
		final ArrayList<UserSyncBookMarkInfo> localBookmarks = getBookmarks();
		final ArrayList<UserSyncBookMarkInfo> localData = new ArrayList<UserSyncBookMarkInfo>();
		localData.addAll(data);
		final ArrayList<UserSyncBookMarkInfo> currentLocalList = new ArrayList<UserSyncBookMarkInfo>();
		currentLocalList.addAll(localBookmarks);
		// Equal sizes are taken as matching lists, so the server list is returned sorted with no
		// resubmission. For example, server {2,5} and local {5,8} yield {2,5}.
		if (data.size() != localBookmarks.size()) {
			// bookmark data is not the same
			for (int i = 0; i < localBookmarks.size(); i++) {
				final int key = localBookmarks.get(i).getPageindex();
				boolean isFoundInFugen = false;
				// Each local page removes at most one server entry with the same page from the
				// copy, so duplicates on the server are matched once each.
				for (final UserSyncBookMarkInfo serverInfo : localData) {
					if (key == serverInfo.getPageindex()) {
						localData.remove(serverInfo);
						isFoundInFugen = true;
						break;
					}
				}

				if (!isFoundInFugen) {
					// the local bookmark is missing on the server, so it is sent again
					AppSession.getInstance().getCurrentUser().submitSyncBookMark(appContext, null,
							localBookmarks.get(i).getResultIssuecode(),
							localBookmarks.get(i).getPageindex(),
							localBookmarks.get(i).getChapterindex(),
							localBookmarks.get(i).getAmountpage(),
							localBookmarks.get(i).getSavename());
				} else {
					// A local bookmark found on the server is not appended again. For server {2}
					// and local {5,8}, both are resubmitted and the result is {2,5,8}.
					currentLocalList.remove(localBookmarks.get(i));
				}
			}
			data.addAll(currentLocalList);
		}
		Collections.sort(data, bookmarkComparator);
		return data;
	}

	/**
	 * Save bookmarks.
	 * 
	 * @param items
	 *            the items
	 */
	private void saveBookmarks(final ArrayList<UserSyncBookMarkInfo> items) {
		// Stored as JSON under "keyuserbookmark" plus the issue code. commit writes synchronously,
		// and the cache is pointed at the same list object.
		final SharedPreferences userData = AppDateUtils.getUserPreferences(appContext);
		final String json = new com.google.gson.Gson().toJson(items);
		userData.edit().putString("keyuserbookmark" + issueInfo.getIssueCode(), json).commit();

		this.cachedBookmarks = items;
	}

	/**
	 * Gets the bookmarks.
	 * 
	 * @return the bookmarks
	 */
	private ArrayList<UserSyncBookMarkInfo> getBookmarks() {
		ArrayList<UserSyncBookMarkInfo> list = null;
		if (cachedBookmarks != null) {
			list = this.cachedBookmarks;
		} else {
			final SharedPreferences userData = AppDateUtils.getUserPreferences(appContext);
			final String json = userData.getString("keyuserbookmark" + issueInfo.getIssueCode(), "");
			list = new ArrayList<UserSyncBookMarkInfo>();
			// Nothing stored gives an empty list. The loaded list is sorted by page before it is
			// cached.
			if (!json.isEmpty()) {
				list = (ArrayList<UserSyncBookMarkInfo>) new com.google.gson.Gson().fromJson(json,
						new com.google.gson.reflect.TypeToken<ArrayList<UserSyncBookMarkInfo>>() {
						}.getType());
			}

			Collections.sort(list, bookmarkComparator);
			this.cachedBookmarks = list;
		}

		return list;
	}

	/**
	 * Adds the bookmark.
	 * 
	 * @param bookmark
	 *            the bookmark
	 */
	private void addBookmark(final UserSyncBookMarkInfo bookmark) {
		// The server submit is started with no callback. The local copy is inserted at the front
		// and saved without re-sorting, so the order stays unsorted until the next load or merge.
		AppSession.getInstance().getCurrentUser().submitSyncBookMark(appContext, null, issueInfo.getIssueCode(),
				bookmark.getPageindex(), bookmark.getChapterindex(), bookmark.getAmountpage(),
				bookmark.getSavename());
		final ArrayList<UserSyncBookMarkInfo> bookmarks = getBookmarks();
		bookmarks.add(0, bookmark);
		saveBookmarks(bookmarks);
	}

	/**
	 * Removes the bookmark.
	 * 
	 * @param page
	 *            the page
	 */
	private void removeBookmark(final int page) {
		final ArrayList<UserSyncBookMarkInfo> bookmarks = getBookmarks();
		for (int i = 0; i < bookmarks.size(); i++) {
			if (bookmarks.get(i).getPageindex() == page) {
				final int id = bookmarks.get(i).getBookmarkid();
				// A bookmark id of -1 skips the server removal. The local entry is removed either
				// way, and only the first entry on that page.
				if (id != -1) {
					AppSession.getInstance().getCurrentUser()
							.removeSyncBookMark(appContext, null, issueInfo.getIssueCode(), id);
				}
				bookmarks.remove(i);

				saveBookmarks(bookmarks);
				break;
			}
		}
	}

	/**
	 * Rename bookmark.
	 * 
	 * @param item
	 *            the item
	 */
	private void renameBookmark(final UserSyncBookMarkInfo item) {
		final ArrayList<UserSyncBookMarkInfo> bookmarks = getBookmarks();
		for (int i = 0; i < bookmarks.size(); i++) {
			// Only the first bookmark on the given page is renamed.
			if (bookmarks.get(i).getPageindex() == item.getPageindex()) {
				bookmarks.get(i).setSavename(item.getSavename());

				saveBookmarks(bookmarks);
				break;
			}
		}
	}

	private void initViews() {
		thumbnailController = (ScrollThumnailPageController) findViewById(R.id.thumbnail_controller);
		thumbnailController.setOnPairClickListener(thumbnailClickListener);
		thumbnailController.setOnPageSelectListener(thumbnailScrollListener);
		thumbnailLayout = (LinearLayout) findViewById(R.id.thumbnail_layout);
		thumbnailContainer = (RelativeLayout) findViewById(R.id.thumbnail_container);
		// The invert state defaults to the issue's own flag when no preference is stored for the
		// issue code.
		final boolean isInverter = invertPrefs.getBoolean(issueInfo.getIssueCode(), issueInfo.isInvert());

		// The thumbnails and the adapter take the same invert state, so their page orders agree.
		if (!pages.isEmpty()) {
			setThumbnailInvert(isInverter);
			pageAdapter = new PageAdapter(this, pages);
			pageAdapter.setInverted(isInverter);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}

		// initControls reads the thumbnail pair count for its seek bar, so thumbnailController
		// must already be bound above.
		initControls();

		final TextView title = (TextView) findViewById(R.id.txt_title);
		if (issueInfo == null) {
			finish();
		}
		if (magazineIssueType == 0) {
			if ((issueInfo != null) && (issueInfo.getMagazineName() != null)
					&& (issueInfo.getName() != null)) {
				title.setText(issueInfo.getMagazineName() + " | " + issueInfo.getName());
			}
		} else if (magazineIssueType == 1) {
			if ((issueInfo != null) && (issueInfo.getName() != null)) {
				title.setText(issueInfo.getName());
			}
		}

		overlayLayout = (RelativeLayout) findViewById(R.id.overlay_layout);
		overlayLayout.setLongClickable(false);
		menuToggleButton = (ImageView) overlayLayout.findViewById(R.id.mask_button);
		menuBookmarkIcon = (ImageView) findViewById(R.id.bookmark_icon);

		menuBookmarkIcon.setImageResource(R.drawable.mask_bookmarked);

		menuToggleButton.setOnClickListener(maskClickListener);
		touchOverlayLayout = (RelativeLayout) overlayLayout.findViewById(R.id.toolbar_layout);

		final ImageButton firstPageTabButton = (ImageButton) touchOverlayLayout
				.findViewById(R.id.tab_first_page);

		final ImageButton tocTabButton = (ImageButton) touchOverlayLayout.findViewById(R.id.tab_toc);

		final TextView thumbialTabButton = (TextView) overlayLayout.findViewById(R.id.tab_thumbnail);

		final TextView bookmarkTab = (TextView) overlayLayout.findViewById(R.id.tab_bookmark);
		final ImageView close = (ImageView) findViewById(R.id.btn_close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});
		emptyStateLayout = (LinearLayout) findViewById(R.id.page_counter_layout);
		emptyStateTitle = (TextView) findViewById(R.id.txt_loaded_count);
		emptyStateCount = (TextView) findViewById(R.id.txt_page_count);
		// Testers see neither the thumbnail tab nor the bookmark tab.
		if (isTester) {
			thumbialTabButton.setVisibility(View.INVISIBLE);
			bookmarkTab.setVisibility(View.INVISIBLE);
		}

		// Only these three tabs get the press highlight. The bookmark tab gets its own click
		// handler without it.
		firstPageTabButton.setOnTouchListener(touchFeedbackListener);
		tocTabButton.setOnTouchListener(touchFeedbackListener);
		thumbialTabButton.setOnTouchListener(touchFeedbackListener);
		firstPageTabButton.setOnClickListener(toolbarClickListener);
		tocTabButton.setOnClickListener(toolbarClickListener);
		bookmarkTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				hideMenu(isSpinnerOpen);
				scrollPager.buildDrawingCache();
				showBookmarkDialog(false);
			}
		});

		// The drawing cache is built first, because buildThumbnailDialog blurs it for the dialog
		// background.
		thumbialTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				hideMenu(isSpinnerOpen);
				scrollPager.buildDrawingCache();
				buildThumbnailDialog().show();
			}
		});

		progressLayout = (LinearLayout) overlayLayout.findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
		progressBar.setMax(100);
		// Registers this activity for download progress. onBackPressed unregisters it.
		issueManager.setPageListener(this);
		progressText = (TextView) progressLayout.findViewById(R.id.txt_progress);

		scrollPager = (ScrollPager) findViewById(R.id.scroll_pager);
		// Keeping the drawing cache enabled lets getDrawingCache return a snapshot of the pager
		// for the dialog backdrops.
		scrollPager.setDrawingCacheEnabled(true);
		scrollPager.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		if (magazineIssueType == 0) {
			scrollPager.setBackgroundColor(Color.BLACK);
		} else {
			scrollPager.setBackgroundColor(Color.WHITE);
		}

		scrollPager.setLongClickable(false);
		scrollPager.setPageStateManager(pagerAdapterFactory);
		// Every touch is forwarded to the pager's own handler and reported as consumed.
		scrollPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View arg0, final MotionEvent arg1) {
				scrollPager.onTouchEvent(arg1);
				return true;
			}
		});

		// Needs pageAdapter and isLandscape, both set earlier in this method and in onCreate.
		resetPagesPosition();

		((ImageView) overlayLayout.findViewById(R.id.btn_menu_toggle)).setOnClickListener(menuToggleListener);
		title.setOnClickListener(menuToggleListener);
	}

	private void initControls() {
		bookmarkButton = (ImageButton) findViewById(R.id.invert_button);
		bookmarkButton.setOnTouchListener(touchFeedbackListener);
		bookmarkButton.setOnClickListener(toolbarClickListener);

		if (!invertPrefs.getBoolean(issueInfo.getIssueCode(), issueInfo.isInvert())) {
			bookmarkButton.setImageResource(R.drawable.invert_off);
		} else {
			bookmarkButton.setImageResource(R.drawable.invert_on);
		}

		// create and start thread
		createTickThread().start();

		spinnerButton = (ImageView) findViewById(R.id.spinner_button);

		facebookButton = (ImageView) findViewById(R.id.btn_facebook);
		twitterButton = (ImageView) findViewById(R.id.btn_twitter);
		emailButton = (ImageView) findViewById(R.id.btn_email);
		mmsButton = (ImageView) findViewById(R.id.btn_mms);

		facebookButton.setOnClickListener(shareClickListener);
		twitterButton.setOnClickListener(shareClickListener);
		emailButton.setOnClickListener(shareClickListener);
		mmsButton.setOnClickListener(shareClickListener);

		// The pager and all spinner buttons stay disabled until the tween's completion callback in
		// buildSpinnerTween enables them again.
		spinnerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				scrollPager.setClickable(false);
				scrollPager.setEnabled(false);
				spinnerButton.setEnabled(false);
				setSpinnerButtonsEnabled(false);

				if (isSpinnerOpen) {
					buildSpinnerTween(false).start(animationManager);
				} else {
					buildSpinnerTween(true).start(animationManager);
				}
			}
		});

		// One LayoutParams instance is shared by the brightness listeners, and each change is
		// applied with setAttributes.
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		brightnessSeekBar = (SeekBar) findViewById(R.id.seek_brightness);
		brightnessSeekBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFFFFF"),
				PorterDuff.Mode.SRC_IN);
		brightnessSeekBar.setMax(255);
		try {
			// A brightness kept from saved state is applied to the window. Otherwise the system
			// value is read as the starting point.
			if (currentBrightness == 0) {
				currentBrightness = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
			} else {
				params.screenBrightness = currentBrightness / 255.0f;
				getWindow().setAttributes(params);
			}
			final int brightnessMode = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			// Settings.SettingNotFoundException from either read skips the rest, leaving
			// isSystemBrightnessMode false.
			if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				isSystemBrightnessMode = true;
			} else {
				isSystemBrightnessMode = false;
			}
		} catch (final Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		brightnessSeekBar.setProgress(currentBrightness);
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(final SeekBar arg0) {
				// Snaps the thumb to the last accepted value and applies it, even when that value
				// was skipped by the every-fifth-step rule below.
				arg0.setProgress(currentBrightness);

				params.screenBrightness = currentBrightness / 255.0f;
				getWindow().setAttributes(params);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar arg0) {
				// The system mode is switched to manual while dragging. onStop sets it back to
				// automatic.
				if (isSystemBrightnessMode) {
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}
			}

			@Override
			public void onProgressChanged(final SeekBar arg0, int progress, final boolean fromUser) {
				// The window is updated only on multiples of 5, with a floor of 10: progress 5
				// applies 10/255, about 0.039, and progress 7 changes nothing until the thumb is
				// released.
				if (progress % 5 == 0) {
					if (progress < 10) {
						progress = 10;
					}
					params.screenBrightness = progress / 255.0f;
					getWindow().setAttributes(params);
				}
				if (progress < 10) {
					currentBrightness = 10;
				} else {
					currentBrightness = progress;
				}
			}
		});
		thumbnailSeekBar = (SeekBar) findViewById(R.id.seek_thumbnail);
		thumbnailSeekBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFFFFF"),
				PorterDuff.Mode.SRC_IN);
		// Progress runs from 0 to the pair count minus one, one step per thumbnail pair.
		thumbnailSeekBar.setMax(this.thumbnailController.getPairCount() - 1);
		Log.i("ObViewerMainView", "Max Seekbar Thumbnail setMAx :" + this.thumbnailController.getPairCount());

		thumbnailSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Remembers the last value, so releasing the thumb snaps it to where the drag left it.
			int	progressValue	= 0;

			@Override
			public void onStopTrackingTouch(final SeekBar arg0) {
				arg0.setProgress(progressValue);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				progressValue = progress;
				// Only user drags scroll the thumbnails, so progress set from code does not feed
				// back into the controller.
				if (fromUser) {
					thumbnailController.scrollToPair(progressValue);
				}
			}
		});

		orientationButton = (ImageButton) findViewById(R.id.btn_orientation);
		if (!isOrientationLocked) {
			orientationButton.setImageResource(R.drawable.rotate_unlocked);
		} else {
			orientationButton.setImageResource(R.drawable.rotate_locked);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		orientationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Locking fixes the orientation MiscUtils reports for the screen now. Unlocking
				// allows every sensor orientation.
				if (!isOrientationLocked) {
					isOrientationLocked = true;
					final int rotationNumber = MiscUtils.getScreenOrientation(ObViewerMainView.this);
					setRequestedOrientation(rotationNumber);
					orientationButton.setImageResource(R.drawable.rotate_locked);
				} else {
					isOrientationLocked = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					orientationButton.setImageResource(R.drawable.rotate_unlocked);
				}
			}
		});

		// Clears the dim overlay set when the theme menu opens.
		final ActionListener action = new ActionListener() {

			@Override
			public void onAction() {
				overlayLayout.setBackgroundColor(Color.TRANSPARENT);
			}

		};
		final ReaderMenuPresenter presenter = new ReaderMenuPresenter(this);

		final ImageView changeModeImg = (ImageView) findViewById(R.id.btn_change_mode);
		// Each theme callback shows a toast and swaps the mode icon to the chosen theme.
		final PageControls pageControls = new PageControls() {

			@Override
			public void onLoad() {
				Toast.makeText(appContext, "normal mode", Toast.LENGTH_LONG).show();
				changeModeImg.setImageResource(R.drawable.mode_normal);
			}

			@Override
			public void onUnload() {
				Toast.makeText(appContext, "sepia mode", Toast.LENGTH_LONG).show();
				changeModeImg.setImageResource(R.drawable.mode_sepia);
			}

			@Override
			public void onReset() {
				Toast.makeText(appContext, "night mode", Toast.LENGTH_LONG).show();
				changeModeImg.setImageResource(R.drawable.mode_night);
			}
		};
		changeModeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				presenter.setListener(action);
				overlayLayout.setBackgroundColor(Color.parseColor("#33000000"));
				presenter.showThemeMenu(changeModeImg, pageControls, 99);
			}
		});
	}

	private SeekBar								thumbnailSeekBar;
	private SeekBar								brightnessSeekBar;

	public ScrollThumnailPageController			thumbnailController;

	/**
	 * Sets the thumbnail seek bar directly. Callers pass a pair position, not a page index.
	 */
	public void setThumbnailProgress(final int page) {
		thumbnailSeekBar.setProgress(page);
	}

	/**
	 * Resets the page count of the pager.
	 */
	private void resetPagesPosition() {
		// In landscape the spread count is (start + size + 1) / 2, with start 1 when inverted. Ten
		// pages give 5 spreads, or 6 when inverted. An empty list leaves the pager untouched.
		final int size = pages.size();
		if (size > 0) {
			if (isLandscape) {
				final int start = pageAdapter.isInverted() ? 1 : 0;
				scrollPager.resetPages((start + size + 1) / 2);
			} else {
				scrollPager.resetPages(size);
			}
		}
	}

	/**
	 * Update bookmark indicator depend on current page.
	 */
	private boolean updateBookmarkIndicator(final int currrentPage) {
		// Returns whether the page is bookmarked, which lets updateView test the second page of a
		// spread only when the first is not bookmarked. The icon is hidden only while the mask
		// button is visible.
		boolean result = false;

		if (isBookmarked(currrentPage)) {
			menuBookmarkIcon.setVisibility(View.VISIBLE);
			if (menuToggleButton.getVisibility() == View.VISIBLE) {
				menuToggleButton.setImageResource(R.drawable.mask_bookmarked);
			}
			result = true;
		} else {
			if (menuToggleButton.getVisibility() == View.VISIBLE) {
				menuBookmarkIcon.setVisibility(View.GONE);

				menuToggleButton.setImageResource(R.drawable.mask_bookmark);
			}
		}
		return result;
	}

	/**
	 * Hide loading dialog.
	 */
	private void dismissLoadingDialog() {
		// The field is cleared after dismissal, so a later call does nothing.
		if ((loadingDialog != null) && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private boolean isBuffet = false;

	/**
	 * Shows the page counter.
	 */
	private void showPageCounter() {
		// The title shows the page count reported by the download manager, and the second field
		// shows the size of the page list.
		emptyStateLayout.setVisibility(View.VISIBLE);
		emptyStateTitle.setText("" + issueManager.getPageCount());
		emptyStateCount.setText("" + pages.size());
	}

	/**
	 * Show spinner button.
	 * 
	 * @param isShow
	 *            the is show
	 */
	private void showSpinnerButton(final boolean isShow) {
		// Running tweens are killed before either path, so an earlier slide or spin cannot fight
		// the new one.
		animationManager.killAll();
		if (isShow) {
			spinnerButton.setEnabled(true);
			// After 200 ms the button slides in only if the menu is still open. If the menu was
			// closed in the meantime, the hide path runs instead.
			spinnerButton.postDelayed(new Runnable() {

				@Override
				public void run() {
					// check if menu is open
					if (overlayLayout.getVisibility() == View.VISIBLE) {
						// start from outside of the screen and tween into place
						spinnerButton.setX(MiscUtils.dpToPx(MiscUtils.getSpinnerOffsetDp(appContext), appContext)
								+ (spinnerButton.getWidth() * 1.5f));

						// Tween.set fixes the start value of accessor type 1, so the slide starts
						// from offset plus 1.5 widths.
						Tween.set(spinnerButton, 1)
								.target(MiscUtils.dpToPx(MiscUtils.getSpinnerOffsetDp(appContext), appContext)
										+ (spinnerButton.getWidth() * 1.5f)).start(animationManager);

						spinnerButton.setVisibility(View.VISIBLE);

						// Slides to offset minus 1.5 widths over 0.3 s with a cubic ease-out.
						Tween.to(spinnerButton, 1, .3f).ease(Cubic.OUT)
								.target(MiscUtils.dpToPx(MiscUtils.getSpinnerOffsetDp(appContext), appContext)
										- spinnerButton.getWidth() * 1.5f).start(animationManager);
					} else {
						showSpinnerButton(false);
					}
				}
			}, 200);
		} else {
			// start hide effect
			spinnerButton.setEnabled(false);
			// The exit animation plays while the button is made invisible and disabled at once.
			spinnerButton.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.button_exit));
			spinnerButton.setVisibility(View.INVISIBLE);
		}
	}

	/** The spinner items. */
	private ArrayList<TweenSpinnerInfo>	spinnerItems				= new ArrayList<TweenSpinnerInfo>();

	/** The spinner tween builder holder. */
	private TweenSpinnerAnimator		spinnerTweenBuilderHolder	= null;

	/**
	 * Builds the spinner tween.
	 * 
	 * @param isOpening
	 *            the is opening
	 * @return the tween
	 */
	private Timeline buildSpinnerTween(final boolean isOpening) {
		spinnerItems.clear();
		// The radius is the spinner width plus 15 dp, and it is reused for each item below.
		final float setSpinValue = spinnerButton.getWidth() + MiscUtils.dpToPx(15, appContext);

		float[] polestartValue2;
		float[] polestartValue1;
		float[] polestartValue3;
		float[] polestartValue4;
		// the spin radius is bigger on landscape
		if (MiscUtils.isPortrait(appContext)) {
			polestartValue1 = MiscUtils.polarToCartesian(90, setSpinValue, spinnerButton.getX(),
					spinnerButton.getY());
			polestartValue2 = MiscUtils.polarToCartesian(150, setSpinValue, spinnerButton.getX(),
					spinnerButton.getY());
			polestartValue3 = MiscUtils.polarToCartesian(210, setSpinValue, spinnerButton.getX(),
					spinnerButton.getY());
			polestartValue4 = MiscUtils.polarToCartesian(270, setSpinValue, spinnerButton.getX(),
					spinnerButton.getY());
		} else {
			// Landscape uses a radius 1.5 times larger and targets at 180, 210, 240 and 270
			// degrees.
			final float angleSpin = setSpinValue * 1.5f;

			polestartValue1 = MiscUtils.polarToCartesian(180, angleSpin, spinnerButton.getX(),
					spinnerButton.getY());
			polestartValue2 = MiscUtils.polarToCartesian(210, angleSpin, spinnerButton.getX(),
					spinnerButton.getY());
			polestartValue3 = MiscUtils.polarToCartesian(240, angleSpin, spinnerButton.getX(),
					spinnerButton.getY());
			polestartValue4 = MiscUtils.polarToCartesian(270, angleSpin, spinnerButton.getX(),
					spinnerButton.getY());
		}
		// The current button positions are recorded as each item's other end point.
		final float[] sourceStat1 = { facebookButton.getX(), facebookButton.getY() };
		final float[] sourceStat2 = { twitterButton.getX(), twitterButton.getY() };
		final float[] sourceStat3 = { emailButton.getX(), emailButton.getY() };
		final float[] sourceStat4 = { mmsButton.getX(), mmsButton.getY() };

		spinnerItems.add(new TweenSpinnerInfo(mmsButton, 270, spinnerButton.getWidth()
				+ MiscUtils.dpToPx(15, appContext), polestartValue4, sourceStat4));
		spinnerItems.add(new TweenSpinnerInfo(emailButton, 225, spinnerButton.getWidth()
				+ MiscUtils.dpToPx(15, appContext), polestartValue3, sourceStat3));
		spinnerItems.add(new TweenSpinnerInfo(twitterButton, 180, spinnerButton.getWidth()
				+ MiscUtils.dpToPx(15, appContext), polestartValue2, sourceStat2));
		spinnerItems.add(new TweenSpinnerInfo(facebookButton, 90, spinnerButton.getWidth()
				+ MiscUtils.dpToPx(15, appContext), polestartValue1, sourceStat1));
		// The animator is built once with spinnerItems. That list is cleared and refilled in place
		// on each call.
		if (spinnerTweenBuilderHolder == null) {
			spinnerTweenBuilderHolder = new TweenSpinnerAnimator(appContext, animationManager,
					spinnerItems, spinnerButton);
		}

		// Opening spins accessor type 4 from 0 to 720 over 0.3 s, and closing spins it from 720
		// back to 0 over 0.25 s.
		if (isOpening) {
			Tween.set(spinnerButton, 4).target(0.0f).start(animationManager);

			Tween.to(spinnerButton, 4, .3f).ease(Cubic.OUT).target(720.0f).start(animationManager);

			currentTween = spinnerTweenBuilderHolder.buildExpand();
			// The open flag flips when the tween is built, not when it finishes.
			isSpinnerOpen = true;
		} else {
			Tween.set(spinnerButton, 4).target(720.0f).start(animationManager);

			Tween.to(spinnerButton, 4, .25f).ease(Cubic.OUT).target(0.0f).start(animationManager);

			currentTween = spinnerTweenBuilderHolder.buildCollapse();
			isSpinnerOpen = false;
		}

		// Re-enables the pager and every spinner button once the timeline completes.
		currentTween.setCallback(new TweenCallback() {

			@Override
			public void onEvent(final int type, final BaseTween<?> source) {
				// 8: the tween has completed
				if (type == 8) {
					scrollPager.setEnabled(true);
					scrollPager.setClickable(true);
					spinnerButton.setEnabled(true);
					setSpinnerButtonsEnabled(true);
				}
			}
		});
		return currentTween;
	}

	/**
	 * Sets the spinner buttons enabled.
	 * 
	 * @param value
	 *            whether the buttons are enabled
	 */
	private void setSpinnerButtonsEnabled(final boolean value) {
		// Also covers spinnerButton, so callers that disabled it separately are reset together
		// with the share buttons.
		spinnerButton.setEnabled(value);
		emailButton.setEnabled(value);
		facebookButton.setEnabled(value);
		mmsButton.setEnabled(value);
		twitterButton.setEnabled(value);
	}

	/**
	 * Hide menu.
	 */
	private void hideMenu(final boolean spinnerOpen) {
		// Does nothing when the menu is already hidden.
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			// Input is disabled for the whole hide, so taps cannot start another animation halfway
			// through.
			scrollPager.setEnabled(false);
			scrollPager.setClickable(false);

			spinnerButton.setEnabled(false);
			setSpinnerButtonsEnabled(false);

			if (spinnerOpen) {
				// close the spinner first, then hide the menu
				animationManager.killAll();
				((Timeline) buildSpinnerTween(false).setCallback(new TweenCallback() {

					@Override
					public void onEvent(final int type, final BaseTween<?> arg1) {
						// This callback replaces the one that buildSpinnerTween set. It therefore
						// re-enables the controls itself, after hiding the menu and the spinner
						// once the collapse completes.
						if (overlayLayout.getVisibility() == View.VISIBLE && type == 8) {
							overlayLayout.startAnimation(AnimationUtils.loadAnimation(ObViewerMainView.this,
									R.anim.menu_dismiss));
							overlayLayout.setVisibility(View.INVISIBLE);
							spinnerButton.startAnimation(AnimationUtils.loadAnimation(appContext,
									R.anim.button_exit));
							spinnerButton.setVisibility(View.INVISIBLE);

							scrollPager.setEnabled(true);
							scrollPager.setClickable(true);
							spinnerButton.setEnabled(true);
							setSpinnerButtonsEnabled(true);
						}
					}
				})).start(animationManager);
			} else {
				// Without an open spinner the menu hides at once. The pager is enabled again, but
				// the spinner buttons stay disabled until showMenu.
				animationManager.killAll();
				overlayLayout.startAnimation(AnimationUtils.loadAnimation(ObViewerMainView.this,
						R.anim.menu_dismiss));
				overlayLayout.setVisibility(View.INVISIBLE);

				if (spinnerButton.getVisibility() == View.VISIBLE) {
					spinnerButton.startAnimation(AnimationUtils.loadAnimation(appContext,
							R.anim.button_exit));
					spinnerButton.setVisibility(View.INVISIBLE);
				}
				scrollPager.setEnabled(true);
				scrollPager.setClickable(true);
				spinnerButton.setEnabled(false);
				setSpinnerButtonsEnabled(false);
			}
		}
	}

	/**
	 * Show menu.
	 */
	private void showMenu() {
		// The pager stays enabled, whether or not the menu was already visible.
		scrollPager.setEnabled(true);
		scrollPager.setClickable(true);

		if ((overlayLayout.getVisibility() == View.INVISIBLE)
				|| (overlayLayout.getVisibility() == View.GONE)) {
			if (menuBookmarkIcon.getVisibility() == View.VISIBLE) {
				menuToggleButton.setImageResource(R.drawable.mask_bookmarked);
			} else {
				menuToggleButton.setImageResource(R.drawable.mask_bookmark);
			}

			// The selection is set as the pager position in landscape and as half of it in
			// portrait, where two pages make one thumbnail pair.
			if (isLandscape) {
				thumbnailController.setSelection(scrollPager.getCurrentPage());
			} else {
				thumbnailController.setSelection(scrollPager.getCurrentPage() / 2);
			}
			overlayLayout.startAnimation(AnimationUtils.loadAnimation(ObViewerMainView.this,
					R.anim.menu_enter));
			overlayLayout.setVisibility(View.VISIBLE);
			// Slides the spinner in after its delay. setSpinnerButtonsEnabled below runs even when
			// the menu was already open.
			showSpinnerButton(true);
		}

		setSpinnerButtonsEnabled(true);
	}

	/**
	 * Scroll on edge tap.
	 * 
	 * @param x
	 *            the x
	 * @return true, if successful
	 */
	private boolean scrollOnEdgeTap(final float x) {
		// A tap left of the left edge goes back one position and a tap right of the right edge
		// goes forward one, each animated. Both return true even when the first or last position
		// blocks the move.
		boolean isTurning = true;
		if (x < scrollPager.getLeftEdge()) {
			final int currentPage = scrollPager.getCurrentPage();

			if (currentPage > 0) {
				scrollPager.scrollTo(currentPage - 1, true);
			}
		} else if (x > scrollPager.getRightEdge()) {
			final int currentPage = scrollPager.getCurrentPage();
			if (currentPage < (scrollPager.getPageCount() - 1)) {
				scrollPager.scrollTo(currentPage + 1, true);
			}
		} else {
			isTurning = false;
		}

		return isTurning;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Records the session start used by the page-exit and magazine-viewed durations.
		getLoadingHelper().trackScreen("Reader");
		sessionStartTime = System.currentTimeMillis();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Sets the thumbnail invert.
	 * 
	 * @param isInvert
	 *            the new thumbnail invert
	 */
	private void setThumbnailInvert(final boolean isInvert) {
		// The thumbnail order follows the invert state, matching the page adapter.
		thumbnailController.setThumbnails(thumbnailList, isInvert);
	}

	@Override
	public void onComplete() {
		// A completion reported to this activity closes the menu, including the open spinner.
		hideMenu(isSpinnerOpen);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The tick loop is re-armed and the orientation read again before the pager is resized,
		// since the orientation may have changed while another activity was on top.
		isRunning = true;
		Log.i("ObViewerMainViewonactivityresult", "hello");
		Log.i("ObViewerMainView thread", "alive" + tickManager.isAlive());
		detectLandscape();
		resetPagesPosition();

		hideMenu(true);
		// Result 13 carries a page in the "position" extra. In landscape it is halved to a spread,
		// so page 7 goes to spread 3.
		if (resultCode == 13) {
			if (data != null) {
				final int page = data.getIntExtra("position", 0);
				if (isLandscape) {
					scrollPager.scrollTo(page / 2);
				} else {
					scrollPager.scrollTo(page);
				}
			}
		} else if (requestCode == 14) {
			// Request 14 re-scrolls to the current position, clears the back-press flag and
			// returns without the default handling.
			scrollPager.scrollTo(scrollPager.getCurrentPage());
			isSkipBackPress = false;
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void goToPage(final PageInfo page) {
		// The adapter index of the page is converted to a pager position by scrollToPage.
		jumpToPage(pageAdapter.indexOf(page));
	}

	private void jumpToPage(final int page) {
		scrollToPage(page, true);
	}

	/**
	 * In landscape the adapter page p goes to spread p % 2 + p / 2, matching the spread layout in
	 * updateView: page 3 and page 4 both go to spread 2, and page 0 goes to spread 0.
	 */
	public void scrollToPage(final int page, final boolean animate) {
		if (isLandscape) {
			final int oddPlus = page % 2;
			scrollPager.scrollTo(oddPlus + page / 2, animate);
		} else {
			scrollPager.scrollTo(page, animate);
		}
	}

	public void goToFirstPage(final View v) {
		// The page at key 0 of the page map is found in the adapter, and that index is used
		// directly as the pager position, with no landscape mapping.
		final PageInfo target = (PageInfo) issueManager.getPageMap().get(0);

		final int indexInAdapter = pageAdapter.indexOf(target);

		scrollPager.scrollTo(indexInAdapter);
	}

	private void sharePageAt(final int currentPageIndex, final String type, final int code) {
		// A missing page at the index gives a toast instead of a share.
		final PageInfo pageInfo = pageAdapter.pageAt(currentPageIndex);
		if (pageInfo != null) {
			sharePage(pageInfo, type, code);
		} else {
			Toast.makeText(getApplicationContext(), "file not found", Toast.LENGTH_SHORT).show();
		}
	}

	private void sharePage(final PageInfo pageInfo, final String shareType, final int shareCode) {
		// the page file may not be downloaded yet
		if (pageInfo.getFilePath() != null) {
			// The page's background file is found through MagazineLoader.
			final File currentFile = MagazineLoader.getBackgroundFile(new File(pageInfo.getFilePath()));
			int currentPage = 0;
			// The page number in the caption is the spread times 2 in landscape, or the position
			// in portrait. The thumbnail selection is set to the same number.
			if (isLandscape) {
				currentPage = scrollPager.getCurrentPage() * 2;

				thumbnailController.setSelection(currentPage);
			} else {
				currentPage = scrollPager.getCurrentPage();

				thumbnailController.setSelection(currentPage);
			}
			if (currentFile.exists()) {
				try {
					// The copy is written as image.jpg next to the page file and is overwritten on
					// every share.
					sharedImagePath = currentFile.getParent() + "/image.jpg";

					final File shareFile = new File(sharedImagePath);
					final byte[] inputData = FileUtils.readFileBytes(currentFile, false);

					FileUtils.writeFileAtomicEncrypted(new File(sharedImagePath), inputData, false, false);
					// Codes 0 and 1 share at once with the page caption. Codes 2 and 3 first fetch
					// the item URL and append it on a new line.
					if ((shareCode == 0) || (shareCode == 1)) {
						final String mailContent = "|P. " + currentPage + " in "
								+ issueInfo.getMagazineName() + " | " + issueInfo.getName();

						FileUtils.shareImage(shareType, sharedImagePath, mailContent, this, shareCode);
					} else if (shareCode == 3) { // MMS
						// The URL is looked up by the issue code for type 1, or by the magazine
						// code otherwise.
						final String code = magazineIssueType == 1 ? issueInfo.getIssueCode()
								: issueInfo.getMagazineCode();
						final int pageNumber = currentPage;
						FileUtils.fetchContent(this, code, magazineIssueType, new FileUtils.ResponseCallback() {

							@Override
							public void onSuccess(final ObItemUrlCore result) {
								try {
									// Stored in a field, so the most recent fetched URL stays on
									// the activity.
									sharedText = result.getUrl();
									final String mailContent = "|P. " + pageNumber + " in "
											+ issueInfo.getMagazineName() + " | " + issueInfo.getName()
											+ " \n" + sharedText;

									FileUtils.shareImage(shareType, sharedImagePath, mailContent,
											ObViewerMainView.this, shareCode);
								} catch (final Exception ex) {
								}
							}

							@Override
							public void onFailure(final com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
								Log.e("ObViewerMainView", spiceException.getMessage());
							}
						});
					} else if (shareCode == 2) { // e-mail
						final String code = magazineIssueType == 1 ? issueInfo.getIssueCode()
								: issueInfo.getMagazineCode();
						final int pageNumber = currentPage;
						FileUtils.fetchContent(this, code, magazineIssueType, new FileUtils.ResponseCallback() {

							@Override
							public void onSuccess(final ObItemUrlCore result) {
								try {
									sharedText = result.getUrl();
									final String mailContent = "|P. " + pageNumber + " in "
											+ issueInfo.getMagazineName() + " | " + issueInfo.getName()
											+ "\n" + sharedText;
									FileUtils.shareImage(shareType, sharedImagePath, mailContent,
											ObViewerMainView.this, shareCode);
								} catch (final Exception ex) {
								}
							}

							@Override
							public void onFailure(final com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
								Log.e("ObViewerMainView", spiceException.getMessage());
							}
						});
					}
					// The return is reached only after a share was started. Every other path falls
					// through to the not-found toast, and after a caught exception both toasts
					// show.
					return;
				} catch (final Exception ex) {
					ex.printStackTrace();
					Toast.makeText(getApplicationContext(), "error file occur", Toast.LENGTH_SHORT).show();
				}
			}
		}
		Toast.makeText(getApplicationContext(),
				"File not found, or this page might not be download complete.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Kept as fields because the asynchronous share callbacks read them after the share method has
	 * returned.
	 */
	private String						sharedImagePath;
	String								sharedText;
	ThumbnailDialog						thumbnailDialog;

	/**
	 * Shares the two pages ending at the given index as one image.
	 * 
	 * @param index
	 * @param shareType
	 */
	private void shareSpread(final int index, final String shareType, final int shareCode) {
		// The spread ends at index, so its two pages are index-1 and index. An index of 0 means
		// spread 0, and only page 0 is shared.
		if ((index - 1) < 0) {
			sharePageAt(0, shareType, shareCode);
		} else {
			final PageInfo pageInfo = pageAdapter.pageAt(index - 1);
			final PageInfo pageInfo2 = pageAdapter.pageAt(index);

			// When only one of the two pages exists, that page is shared alone through sharePage.
			if ((pageInfo == null) && (pageInfo2 != null)) {
				sharePage(pageInfo2, shareType, shareCode);
			} else {
				if ((pageInfo != null) && (pageInfo2 == null)) {
					sharePage(pageInfo, shareType, shareCode);
				} else if ((pageInfo == null) && (pageInfo2 == null)) {
					Toast.makeText(getApplicationContext(), "file not found", Toast.LENGTH_SHORT).show();
				} else {
					Bitmap leftBitmap = null;
					Bitmap rightBitmap = null;
					Bitmap outerBitmap = null;
					FileOutputStream ostream = null;
					try {
						final File leftImage = MagazineLoader.getBackgroundFile(new File(pageInfo.getFilePath()));

						final File rightImage = MagazineLoader.getBackgroundFile(new File(pageInfo2
								.getFilePath()));

						sharedImagePath = leftImage.getParent() + "/image.jpg";

						final File shareFile = new File(sharedImagePath);
						final byte[] leftData = FileUtils.readFileBytes(leftImage, false);

						final BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;

						leftBitmap = BitmapFactory.decodeByteArray(leftData, 0, leftData.length,
								options);
						final byte[] rightData = FileUtils.readFileBytes(rightImage, false);

						rightBitmap = BitmapFactory.decodeByteArray(rightData, 0,
								rightData.length, options);

						// The pages are placed side by side: the width is the sum of both widths
						// and the height is the larger one, so pages of 800x1200 and 800x1100 give
						// 1600x1200.
						outerBitmap = Bitmap.createBitmap(rightBitmap.getWidth()
								+ leftBitmap.getWidth(), leftBitmap.getHeight() > rightBitmap.getHeight()
								? leftBitmap.getHeight() : rightBitmap.getHeight(), Bitmap.Config.RGB_565);
						final Canvas outerBitmapData = new Canvas(outerBitmap);

						outerBitmapData.drawBitmap(leftBitmap, 0f, 0f, null);

						outerBitmapData.drawBitmap(rightBitmap, leftBitmap.getWidth(), 0f, null);

						ostream = new FileOutputStream(new File(sharedImagePath));
						int currentPage = 0;
						if (isLandscape) {
							currentPage = scrollPager.getCurrentPage() * 2;

							thumbnailController.setSelection(currentPage);
						} else {
							currentPage = scrollPager.getCurrentPage();

							thumbnailController.setSelection(currentPage);
						}

						// The combined image is written as JPEG at quality 100. The caption rules
						// below are the same as in sharePage.
						if (outerBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream)) {
							if ((shareCode == 0) || (shareCode == 1)) {
								final String mailContent = "|P. " + currentPage + " in "
										+ issueInfo.getMagazineName() + " | " + issueInfo.getName();

								FileUtils.shareImage(shareType, sharedImagePath, mailContent, this, shareCode);
							} else if (shareCode == 3) { // MMS
								final int pageNumber = currentPage;

								final String code = magazineIssueType == 1 ? issueInfo.getIssueCode()
										: issueInfo.getMagazineCode();

								FileUtils.fetchContent(this, code, magazineIssueType,
										new FileUtils.ResponseCallback() {

											@Override
											public void onSuccess(final ObItemUrlCore result) {
												try {
													sharedText = result.getUrl();
													final String mailContent = "|P. " + pageNumber + " in "
															+ issueInfo.getMagazineName() + " | "
															+ issueInfo.getName() + " \n" + sharedText;

													FileUtils.shareImage(shareType, sharedImagePath,
															mailContent, ObViewerMainView.this, shareCode);
												} catch (final Exception ex) {
												}
											}

											@Override
											public void onFailure(
													final com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
												Log.e("ObViewerMainView", spiceException.getMessage());
											}
										});
							} else if (shareCode == 2) { // e-mail
								final int pageNumber = currentPage;

								final String code = magazineIssueType == 1 ? issueInfo.getIssueCode()
										: issueInfo.getMagazineCode();

								FileUtils.fetchContent(this, code, magazineIssueType,
										new FileUtils.ResponseCallback() {

											@Override
											public void onSuccess(final ObItemUrlCore result) {
												try {
													sharedText = result.getUrl();
													final String mailContent = "|P. " + pageNumber + " in "
															+ issueInfo.getMagazineName() + " | "
															+ issueInfo.getName() + "\n" + sharedText;
													FileUtils.shareImage(shareType, sharedImagePath,
															mailContent, ObViewerMainView.this, shareCode);
												} catch (final Exception ex) {
												}
											}

											@Override
											public void onFailure(
													final com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
												Log.e("ObViewerMainView", spiceException.getMessage());
											}
										});
							}

							leftBitmap.recycle();
							rightBitmap.recycle();
							outerBitmap.recycle();
						}
					} catch (final Exception ex) {
						Toast.makeText(getApplicationContext(), "error file occur", Toast.LENGTH_SHORT).show();
					} finally {
						if (ostream != null) {
							try {
								ostream.close();
							} catch (final IOException e) {
								e.printStackTrace();
							}
						}
						if (leftBitmap != null) {
							leftBitmap.recycle();
						}
						if (rightBitmap != null) {
							rightBitmap.recycle();
						}
						if (outerBitmap != null) {
							outerBitmap.recycle();
						}
					}
				}
			}
		}
	}

	private Dialog buildThumbnailDialog() {
		// Destroying the cache makes the getDrawingCache call below capture the pager as it looks
		// now.
		scrollPager.destroyDrawingCache();
		thumbnailDialog = new ThumbnailDialog(this, new PageIndexListener() {

			@Override
			public void onIndexSelected(final int index) {
				goToPageIndex(index);
			}
		}, thumbnailList);

		int index;
		int plus;
		// Portrait passes the pair and the side within it, so page 7 gives index 3 and plus 1.
		// Landscape passes the spread with plus 0.
		if (!MiscUtils.isPortrait(this)) {
			index = scrollPager.getCurrentPage();
			plus = 0;
		} else {
			index = scrollPager.getCurrentPage() / 2;
			plus = scrollPager.getCurrentPage() % 2;
		}

		// The snapshot is blurred with radius 10 for the dialog backdrop, and the current
		// brightness is passed along.
		blurredBitmap = MiscUtils.blurBitmap(this, scrollPager.getDrawingCache(), 10);
		thumbnailDialog.show(index, plus, blurredBitmap, currentBrightness);
		return thumbnailDialog.getDialog();
	}

	private Bitmap		blurredBitmap;

	private void showBookmarkDialog(final boolean isAddPress) {
		String title = "";
		scrollPager.destroyDrawingCache();

		// The dialog gets a fresh copy of the cached bookmarks as well as the cache itself.
		final ArrayList<UserSyncBookMarkInfo> items = getBookmarks();
		this.dialogBookmarks.clear();
		this.dialogBookmarks.addAll(items);

		if (magazineIssueType == 0) {
			title = issueInfo.getMagazineName() + " | " + issueInfo.getName();
		} else if (magazineIssueType == 1) {
			title = issueInfo.getName();
		}

		blurredBitmap = MiscUtils.blurBitmap(this, scrollPager.getDrawingCache(), 10);
		// The dialog is created once and reused on later openings.
		if (bookmarkDialog == null) {
			bookmarkDialog = new BookmarkDialog(this, scrollPager, animationManager, pages);
		}

		bookmarkDialog.show(title, this.dialogBookmarks, blurredBitmap, cachedBookmarks, currentBrightness,
				isAddPress);
		bookmarkDialog.getDialog().show();
		// The listener is attached after show, and each opening replaces it with a new one.
		bookmarkDialog.setPageListener(new BookmarkListener() {

			@Override
			public void onCurrentPageMarked() {
				final int currentPage = scrollPager.getCurrentPage();
				if (currentPage >= 0) {
					int currentIndex = currentPage;
					if (isLandscape) {
						// Uses the same left-page mapping as addBookmarkForCurrentPage, so the
						// indicator checks the page that was bookmarked.
						currentIndex = (currentPage * 2) - 1;
						if (currentIndex <= 0) {
							currentIndex = 0;
						}
					}
					updateBookmarkIndicator(currentIndex);
				}
			}

			@Override
			public void onBookmarkRenamed(final UserSyncBookMarkInfo info) {
				renameBookmark(info);
			}

			@Override
			public void onBookmarkRemoved(final int sourceIndex) {
				removeBookmark(sourceIndex);
			}
		});
	}

	@Override
	public void onCancel() {
		// Posted through runOnUiThread so the views are changed on the UI thread, whichever thread
		// reports the cancel.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressLayout.setVisibility(View.GONE);
				if (issueManager.isLoaded()) {
					showPageCounter();
				}
				dismissLoadingDialog();
			}
		});
	}

	@Override
	public void onPageLoaded(final PageInfo info, final int pageCount) {
		// The active page is reset only when it is the one showing the loaded page.
		if ((activeView != null) && activeView.isPageReady(info)) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activeView.resetPage();
				}
			});
		}
		// While the manager is not ready, each loaded page refreshes the counter, or hides it when
		// nothing is loaded.
		if (!issueManager.isReady()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (issueManager.isLoaded()) {
						showPageCounter();
					} else {
						emptyStateLayout.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	public void onProgress(final double progress) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The bar takes the whole percent and the text the "#.#" form: 42.57 shows 42 on
				// the bar and "42.6%" as text.
				progressBar.setProgress((int) progress);
				progressText.setText(percentFormat.format(progress) + "%");
			}
		});
	}

	public void goToPageIndex(final int sourcePageIndex) {
		if (isLandscape) {
			// In landscape the source index is halved to a spread, so source page 5 goes to spread
			// 2. In portrait the index is used as the position directly.
			scrollPager.scrollTo(sourcePageIndex / 2);
		} else {
			scrollPager.scrollTo(sourcePageIndex);
		}
	}

}
