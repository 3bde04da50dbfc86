/*
 * Shows an EPUB book one spine chapter at a time in a paginated web view, with an overlay of
 * reader controls. onCreate takes the parsed book from the current download task, inflates the
 * layout and wires the controls. It then waits for the code-built header bar to get its first
 * non-zero height before it computes tap zones and loads the first chapter. Each chapter load
 * reads that chapter's file, injects generated CSS, a column-counting script and wrapper divs, and
 * hands the HTML to the web view. The web view reports layout, chapter edges and bookmarks back
 * through UiReadyListener. Reading position and bookmarks live partly in static fields, are
 * written to files in the issue directory in onStop, and the brightness read at creation is put
 * back there too.
 */
package melnevex.lib.ui;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import melnevex.lib.DownloadManager;
import melnevex.lib.EpubBookLoader;
import melnevex.lib.FileUtils;
import melnevex.lib.MiscUtils;
import melnevex.lib.R;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.data.EpubBookmarkStore;
import melnevex.lib.data.EpubConfiguation;
import melnevex.lib.download.AppSession;
import melnevex.lib.ui.bookmark.ActionListener;
import melnevex.lib.ui.bookmark.PageControls;
import melnevex.lib.ui.bookmark.ReaderControls;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.custom.ObEpubWebView;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.ui.dialog.ReaderMenuPresenter;
import melnevex.lib.ui.dialog.TocDialog;

import org.json.JSONArray;

public class EPUBActivity extends Activity {
	
	/**
	 * Starts true so that the disableMask call at the end of initComponent hides the overlay at
	 * launch and leaves this flag false, in step with the view.
	 */
	private boolean maskVisible = true;
	/**
	 * Current download task cast to EpubBookLoader; it supplies both the issue info and the parsed
	 * Book.
	 */
	private EpubBookLoader mViewer;
	/**
	 * Header and page-number bar heights in dp, re-measured before each chapter load and written
	 * into the CSS padding and height and into the injected script.
	 */
	private int mIntMaskHeaderHeightDp = 0;
	private int mIntMaskBottomPagnumberHeightDp = 0;
	/**
	 * System brightness read in onCreate and written back in onStop; it stays 0 if the setting
	 * could not be read.
	 */
	private int mIntOnCreateBrightness = 0;
	/**
	 * Whether the brightness mode was automatic at creation, so onStop can restore the same mode.
	 */
	private boolean mIsBrightnessAuto;
	/**
	 * Orientation lock state, flipped by the orientation icon in the overlay.
	 */
	private boolean mIsCurrentOrientationLock = false;
	private String mTAG = "EPUBActivity";
	/**
	 * Theme mode from EpubConfiguation: 0 normal, 1 night, 2 sepia, as mapped in
	 * retrieveCurrentThemeIcon.
	 */
	private int mCurrentThemeMode;
	/**
	 * Brightness saved into and restored from the instance-state bundle, then reapplied by
	 * retrieveInstanceState after rotation.
	 */
	private Integer mIntCurrentBrightness;
	/**
	 * Cached window attributes whose screenBrightness is set when the brightness is restored after
	 * recreation.
	 */
	private WindowManager.LayoutParams mWindowLayout;
	/**
	 * Incremented on every onPageFinished; static, so it keeps counting across activity instances.
	 */
	static int count = 0;
	String[] popUpContents;
	
	/*** View ***/
	private SeekBar mSeekbarPageChanger;
	private TextView mTxtViewHeaderTitle;
	private TextView mTxtViewBottomPageNumber;
	private RelativeLayout mRelativeHeaderbar;
	private RelativeLayout mRelativePagenumberBottombar;
	private LinearLayout mLinearBottombar;
	private TextView mTxtviewMaskPagenumber;
	private TextView mTxtviewMaskTitle;
	private ImageView mImgviewColorMode;
	private ImageView mImgviewBooking;
	private ImageView imgviewBrightness;
	/**
	 * Receives the web view's layout and navigation events; it is passed to the web view with
	 * setCallback in initComponent.
	 */
	private UiReadyListener _uiReadyListener = new UiReadyListener() {

		@Override
		public void onLoadStarted() {
		}

		@Override
		public void onNextChapterRequested() {
			// The web view asks to move past the end of the chapter.
			nextChapter();
		}

		@Override
		public void onPreviousChapterRequested() {
			// Passes false for auto paging, unlike the overlay's previous-chapter button, which
			// passes true.
			previousChapter(false);
			
		}

		@Override
		public void onPageReady() {
			// Runs once a chapter is laid out: page text and seek bar range follow the new page
			// count, then any position pending from rotation or font change is restored and the
			// theme icon is refreshed.
			updatePageTextview();
			mSeekbarPageChanger.setMax(_webView.getPageCount());
			retrieveInstanceState();
			retrieveCurrentThemeIcon();
		}

		@Override
		public void onProgressChanged2(int progress) {
			// Only records that a progress report has arrived.
			if(!detectedheader)
			detectedheader=true;
		}

		@Override
		public void onBookmarkPageReached() {
			// The ribbon is shown only while the overlay is visible and the current page has a
			// stored bookmark.
			if (maskVisible) {
				if (_bookmarkStore
						.getCurrentBookmarkPage(_webView.getCurrentPage()) != null) {
					showBookingBookmark();
					_isDisplayingBookmark = true;
				}
			}
		}

		@Override
		public void onLastPageReached() {
			// Shows the page count as the current page, for example "page 40 of 40".
			updateToLastPageTextView();
		}

		@Override
		public void onDisplayBookmarkUpdated() {
			// Records the current chapter, its page count, chapter title and font size as the
			// display bookmark; it runs on every touch-down and after a restored position.
			_bookmarkStore.updateDisplayBookmark(_currentEpubPage,
					_webView.getPageCount(), listSpan.get(_currentEpubPage)
							.getResource().getTitle(), _webView.getSettings()
							.getDefaultFontSize());
		}
	};
	
	/**
	 * TOC dialog built by getDialog; it is set to null on dismiss and on theme change, so the next
	 * open builds it again with the current theme style.
	 */
	private TocDialog _tableOfContent;
	private TextView _txtDesBookName;
	private RelativeLayout _mask;
	private TextView _textPageInfo;
	private AlphaAnimation _alphaAnimationIn;
	private AlphaAnimation _alphaAnimationOut;
	private ImageView _alphaBlingIconBottom;
	private ImageView _alphaBlingIconTop;
	private ObEpubWebView _webView;
	private LinearLayout _layoutContent;
	private RelativeLayout _headerbar;
	private ImageView _btnLockScreen;
	private ImageView _btnBookmark;
	private ImageView _btnBooking;
	private RelativeLayout _bottombar;
	private List<TOCReference> _listTableOfContent;
	private IssueItem _magazineIssueInfo;
	private File _appDir;
	private File _desDir;
	private File _contentDir;
	private File _baseDir;
	private Book _book;
	private GestureDetector _ges;
	/**
	 * Tap zones in pixels set once in the header's onSizeChanged: left is 25% of the web view
	 * width and right starts at width minus that; for width 800 they are 200 and 600.
	 */
	private float _tapLeftZone;
	private float _tapRightZone;
	/**
	 * File names inside the issue directory: bookmarks as a JSON array, and the save point as
	 * "chapter,page,pageCount".
	 */
	public static final String FILE_BOOKMARK = "bookmark.ob";
	public static final String FILE_SAVEPOINT = "savePoint.ob";
	private ProgressDialog _loadingContent;
	/**
	 * Dialog ids understood by getDialog and onCreateDialog.
	 */
	private static final int DIALOG_LOADING_CONTENT = 23;
	private static final int DIALOG_LOADING_TABLEOFCONTENT = 24;
	/**
	 * Preference key holding the spread setting of the web view.
	 */
	private static final String KEY_LOCKSINGLEPAGE = "isLockSinglePage";
	private static final String KEY_VIEWINGMAGAZINECODE = "viewingmagazineIssueCode";
	/**
	 * Intent extra; when true, onCreate loads bookmarks and the saved position, then removes the
	 * extra so a recreated activity does not load them again.
	 */
	public static final String KEY_JUSTSTART = "isJuststart";
	private static final int INVALID_PAGENUMBER = -1;

	private int currentFile = 0;

	/**
	 * Spine of the book; _currentEpubPage indexes it, and it stays null until the first chapter
	 * load.
	 */
	private List<SpineReference> listSpan;
	private static boolean _loadData = false;
	private float _x;
	private TranslateAnimation _moveInAnimation;
	private TranslateAnimation _moveOutAnimation;
	private double _descriptionContentHeightNotScale;
	private double _descriptionContentHeight;
	/**
	 * Static flag set by initDirPath.
	 */
	private static boolean _isextractInformation;
	/**
	 * Static; set when a saved position is loaded or a theme is applied, and consumed in the
	 * header's first onSizeChanged to jump to _checkIndex.
	 */
	private static boolean _waitCheckLastedPoint = false;
	private static int _checkPagCount;
	/**
	 * Page index to jump to, from the save point or from a proportion scaled to a new page count.
	 */
	private static int _checkIndex;
	/**
	 * Static bookmark store shared by every instance; initBookmark replaces it when the bookmark
	 * file yields no bytes.
	 */
	private static EpubBookmarkStore _bookmarkStore = new EpubBookmarkStore();
	private SharedPreferences _setting;
	private boolean _isDisplayingBookmark;
	private static final int CSS_PADDING = 30;
	private static final int CSS_GAPWIDTH = 60;
	private static int _rememberPageCount;
	/**
	 * Web view default font size; changeFontSize compares against it and it travels through the
	 * instance-state bundle.
	 */
	private int _currentFontSize;
	/**
	 * Index into listSpan of the chapter shown; callers set it before calling initEpubPage, which
	 * loads whatever it points at.
	 */
	private int _currentEpubPage = 0;
	
	/*** Animation ****/
	private TranslateAnimation mAnimMoveIn;
	private TranslateAnimation mAnimMoveOut;
	
	/**
	 * CSS font-family name; null until initBottombarButton defaults it to sans-serif or a restored
	 * bundle sets it.
	 */
	private String mCurrentFontFamily;
	/**
	 * Current page over page count, captured before rotation or font change so
	 * retrieveInstanceState can scale it into the new page count.
	 */
	private float mProportionBeforeChangeOrientation = 0;
	private float mProportionBeforeChangeFont = 0;
	
	private static final String SETTING_NAME = "epubSetting";
	/**
	 * Keys used by saveBundleOutstate and onRestoreInstanceState.
	 */
	private static final String STATE_CURRENT_PAGE_PROPORTION = "currentPageProportion";
	private static final String STATE_FONT_SIZE = "font_size";
	private static final String STATE_CURRENT_BRIGHTNESS = "current_brightness";
	private static final String STATE_CURRENT_FONT_FAMILY = "font_family";
	private static final String STATE_EPUBPAGE = "currentEpubPage";
	/**
	 * Keeps the header's first-load setup to a single run per instance.
	 */
	private boolean detectedUI = false;
	private boolean detectedheader = false;
	/**
	 * Read and cleared by retrieveInstanceState after the next page is ready; rotation wins when
	 * both are set.
	 */
	private boolean mIsChangeOrientation = false;
	private boolean mIsChangeFontFamily = false;
	private static final String FONT_MONOSPACE = "monospace";
	private static final String FONT_SERIF = "serif";
	private static final String FONT_SANS_SERIF = "sans-serif";
	/**
	 * Number of spine items; nextChapter stops at index _maxEpubPages - 1.
	 */
	private int _maxEpubPages;
	/**
	 * Set by previousChapter and checked in the header's first-load setup, which then jumps to the
	 * chapter's last page.
	 */
	private boolean mIsPreviousChapter = false;
	private boolean isNightMode = false;
	
	/**
	 * Loads saved bookmarks into the shared store. When the file yields no bytes, the store is
	 * replaced by an empty one.
	 */
	private void initBookmark() {
		// Because the store is static, parsed bookmarks outlive this instance; the bytes are
		// decoded with the platform default charset.
		byte[] mData = FileUtils.readFileBytes(new File(_appDir,
				EPUBActivity.FILE_BOOKMARK), true);
		if (mData != null) {
			String bookmarkcontent = new String(mData);
			_bookmarkStore.initBookmark(bookmarkcontent);
		} else {
			_bookmarkStore = new EpubBookmarkStore();
		}
	}


	/**
	 * Seeds the display bookmark for the chapter just requested, using the web view's page count
	 * and font size at that moment.
	 */
	private void initDisplayBookmark() {
		_bookmarkStore.initDisplayBookmark(_currentEpubPage,
				_webView.getPageCount(), listSpan.get(_currentEpubPage)
						.getResource().getTitle(), _webView.getSettings()
						.getDefaultFontSize());
	}

	/**
	 * The issue directory, chosen by issue and user type, holds the bookmark and save-point files;
	 * the target folder's "source" subfolder holds the chapter files.
	 */
	private void initDirPath(String targetdir) {
		_appDir = FileUtils.getIssueDirectory(_magazineIssueInfo, AppSession
				.getInstance().getCurrentUser().getUserType());
		_desDir = new File(targetdir);
		_contentDir = new File(_desDir, "source");
		if (!_isextractInformation)
			_isextractInformation = true;
	}

	/**
	 * Used when the intent or its "targetFolder" extra is missing; the activity ends right after
	 * the toast.
	 */
	private void finishWithNoData() {
		Toast.makeText(getApplicationContext(),
				"Unknown data, Please try again.", Toast.LENGTH_LONG).show();
		finish();
	}


	/**
	 * Restores the save point written by saveLatestPosition: "3,12,40" gives chapter 3 and page
	 * 12, and sets the jump flag. A missing file, or a read or parse failure, which is caught,
	 * starts at chapter 0.
	 */
	private void checklastedPosition() {
		File mBookmarkFile = new File(_appDir, EPUBActivity.FILE_SAVEPOINT);

		if (mBookmarkFile.exists()) {
			byte[] mData = FileUtils.readFileBytes(mBookmarkFile, true);
			try {

				String data = new String(mData);
				String datepage[] = data.split(",");
				_currentEpubPage = Integer.parseInt(datepage[0]);
				_checkIndex = Integer.parseInt(datepage[1]);
				_checkPagCount = Integer.parseInt(datepage[0]);
				_waitCheckLastedPoint = true;
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_currentEpubPage = 0;
	}


	/**
	 * Writes "chapter,page,pageCount", for example "3,12,40"; only the first two values are read
	 * back.
	 */
	private void saveLatestPosition() {
		FileUtils.writeFileAtomic(
				new File(_appDir, EPUBActivity.FILE_SAVEPOINT),
				((_currentEpubPage + "," + _webView.getCurrentPage()) + "," + _webView
						.getPageCount()).getBytes(), true);
	}

	/**
	 * Saves position and bookmarks first, while the web view still reports its page, then restores
	 * the brightness value and mode captured in onCreate.
	 */
	@Override
	protected void onStop() {
		saveLatestPosition();
		saveBookmark();
		Settings.System.putInt(getContentResolver(), SCREEN_BRIGHTNESS, mIntOnCreateBrightness);
		if(mIsBrightnessAuto){
			Settings.System.putInt(EPUBActivity.this.getContentResolver(), SCREEN_BRIGHTNESS_MODE,
					SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}else{
			Settings.System.putInt(EPUBActivity.this.getContentResolver(), SCREEN_BRIGHTNESS_MODE,
					SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		super.onStop();
	}


	/**
	 * Serializes every bookmark in the store to one JSON array and writes it atomically over the
	 * bookmark file, in the text form that initBookmark reads back.
	 */
	private void saveBookmark() {
		File BookMarkFile = new File(_appDir, EPUBActivity.FILE_BOOKMARK);
		JSONArray BookMarkArr = new JSONArray();
		List<BookMarkEpubInfo> listHis = _bookmarkStore.getListALL();

		for (BookMarkEpubInfo epubInfo : listHis) {
			BookMarkArr.put(epubInfo.parseToJson());
		}
		FileUtils.writeFileAtomic(BookMarkFile, BookMarkArr.toString()
				.getBytes(), true);
	}

	/**
	 * Order matters: initDirPath sets the directories, doEpubAPI inflates and wires views and
	 * creates _setting, which checkData then reads. The first chapter loads later, from the header
	 * bar's onSizeChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attributes are cached so retrieveInstanceState can later change the window brightness.
		mWindowLayout = getWindow().getAttributes();
		try {
			// If a setting is missing, the trace is printed and the defaults stay: brightness 0
			// and manual mode.
			mIntOnCreateBrightness = Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS);
			int mode = Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS_MODE);
			if(mode == SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
				mIsBrightnessAuto = true;
			}else{
				mIsBrightnessAuto = false;
			}
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		// The current download task must be an EpubBookLoader, or this cast throws.
		mViewer = (EpubBookLoader)DownloadManager.getInstance().getCurrentTask();
		_magazineIssueInfo = mViewer.getCurrentIssue();
		_book = mViewer.getBook();
		// Keeps the screen on while reading.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent data = getIntent();
		if (data == null) {
			finishWithNoData();
		} else {
			String targetdir = data.getStringExtra("targetFolder");
			if (targetdir == null) {
				finishWithNoData();
			} else {
				initDirPath(targetdir);
				doEpubAPI();
				checkData();
				// Gesture callbacks fed by the web view touch listener in enableWebViewOnTouch.
				mGestureListener = new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent event) {
						Log.d(mTAG,
								"onDown"); //$NON-NLS-1$
						// Returning true on down lets the detector go on to report taps and flings
						// for this touch.
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						// Taps in the left or right zone turn a page and blink the matching arrow;
						// taps in the middle band toggle the overlay.
						ImageView nextChapter = (ImageView) findViewById(R.id.nextIcon);
						ImageView prevChapter = (ImageView) findViewById(R.id.prevIcon);
						Log.d(mTAG, "SingleTap");
						if (isTapPageingZone(event.getX())) {
							if (maskVisible) {
								disableMask();
							}
							_webView.setSnapPending(false);
							_webView.setDualPage(true);
							// Left of _tapLeftZone goes back a page; right of _tapRightZone goes
							// forward.
							if (event.getX() < _tapLeftZone) {
								prevChapter.startAnimation(AnimationUtils
										.loadAnimation(EPUBActivity.this, R.anim.blink));
								_webView.previousPage();
							} else if (event.getX() > _tapRightZone) {
								nextChapter.startAnimation(AnimationUtils
										.loadAnimation(EPUBActivity.this, R.anim.blink));
								_webView.nextPage();
							}
						} else {
							if (!maskVisible) {
								// The page text is refreshed before the overlay fades in, so it
								// shows the current page.
								updatePageTextview();
								enableMask();
							} else {
								disableMask();
							}
						}
						return true;
					}

					@Override
					public void onShowPress(MotionEvent event) {
						
						return;
					}

					// Direction comes only from the sign of the horizontal velocity: -1200 turns
					// to the next page with edge notify on; zero or positive turns to the previous
					// page with it off.
					@Override
					public boolean onFling(MotionEvent event1,
							MotionEvent event2, float velocityX, float velocityY) {

						Log.d(mTAG,
								"onFling");
						if (maskVisible) {
							disableMask();
						}
						Log.i(mTAG, "real velocity : x,y"
								+ velocityX + " , " + velocityY);
						
						_webView.setSnapPending(false);
						if (velocityX < 0) { 
							Log.d(mTAG,
									"flingnext");
							_webView.setEdgeNotify(true);
							_webView.scrollNext();
							
							// Scroll right
							Log.i(mTAG,
									"Fling with velocity " + velocityX);
						}
						
						else
						{
							Log.d(mTAG,
									"flingprevious");
							_webView.setEdgeNotify(false);
							_webView.scrollPrevious();
							// Scroll left
							Log.i(mTAG,
									"Fling with velocity " + velocityX);
						}
						
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						
						
					}
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Returning false leaves scrolling to the web view itself.
						return false;
					}

				};
				_ges = new GestureDetector(EPUBActivity.this, mGestureListener);
				// Bookmarks and the save point are loaded only on a fresh start, flagged by the
				// intent.
				if (data.getBooleanExtra(KEY_JUSTSTART, false)) {
					initBookmark();
					checklastedPosition();
					data.removeExtra(KEY_JUSTSTART);
				}
			}
		}

	}

	private GestureDetector.OnGestureListener mGestureListener;

	/**
	 * Fades the overlay out, stops its bars taking clicks and retracts the ribbon if one is shown.
	 */
	private void disableMask() {
		if (_isDisplayingBookmark) {
			moveUpBookmark();
			dismissBookingBookmark();
		}
		_mask.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.fade_out));
		_mask.setVisibility(View.INVISIBLE);
		mLinearBottombar.setClickable(false);
		mRelativeHeaderbar.setClickable(false);
		mRelativePagenumberBottombar.setClickable(false);
		maskVisible = false;
	}

	private void enableMask() {
		// The ribbon follows the current page: shown when it is bookmarked, retracted when it is
		// not but was displayed.
		if (_bookmarkStore.getCurrentBookmarkPage(_webView.getCurrentPage()) != null) {
			moveDownBookmark();
			showBookingBookmark();
		} else {
			if (_isDisplayingBookmark) {
				moveUpBookmark();
				dismissBookingBookmark();
			}
		}
		mTxtviewMaskPagenumber.setText("page " + _webView.getCurrentPage()
				+ " of " + _webView.getPageCount());
		// The seek bar is synced to the current page each time the overlay opens.
		mSeekbarPageChanger.setProgress(_webView.getCurrentPage());
		_mask.setVisibility(View.VISIBLE);
		mLinearBottombar.setClickable(true);
		mRelativeHeaderbar.setClickable(true);
		mRelativePagenumberBottombar.setClickable(true);
		_mask.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.fade_in));
		maskVisible = true;
	}

	/**
	 * Needs _setting, which initComponent creates, so it must run after doEpubAPI.
	 */
	private void checkData() {

		String rememberName = _setting.getString(KEY_VIEWINGMAGAZINECODE, "");

		if (rememberName.equals("")) { // if the user open first time, or have
										// no history
		}

	}
	
	/**
	 * True outside the middle band; with zones 200 and 600, x of 150 or 700 gives true and 400
	 * gives false.
	 */
	private boolean isTapPageingZone(float x) {
		if (x < _tapLeftZone || x > _tapRightZone)
			return true;
		else
			return false;

	}

	public void addTextView(String data) {
		TextView t = new TextView(this);
		t.setText(data);
	}

	/**
	 * First chapter load, run once from the header's onSizeChanged. It fills the TOC and spine
	 * lists that later loads and the TOC dialog need, then builds the chapter HTML as initEpubPage
	 * does, without the loading dialog.
	 */
	private void loadDataFirstTime() {
		_book.getTableOfContents();
		_listTableOfContent = _book.getTableOfContents()
				.getTocReferences();
		
		listSpan = _book.getSpine().getSpineReferences();
		// The chapter file name comes from the spine href through MiscUtils.replaceExtension with
		// "ob", looked up under the content directory.
		String name = MiscUtils.replaceExtension(
				listSpan.get(_currentEpubPage).getResource().getHref(), "ob");
		// Bar heights are taken now because the CSS and script built below depend on them.
		mIntMaskHeaderHeightDp = MiscUtils.pxToDp(mRelativeHeaderbar.getHeight(), EPUBActivity.this);
		mIntMaskBottomPagnumberHeightDp = MiscUtils.pxToDp(mRelativePagenumberBottombar.getHeight(), EPUBActivity.this);
		setHeightHeaderBottomView();
		File htmlFile = new File(_contentDir, name);
		byte[] mData = FileUtils.readFileBytes(htmlFile, false);
		String data = new String(mData);
		setTitle(_book.getContents().get(_currentEpubPage).getHref());
		_maxEpubPages = listSpan.size();
		// Build order: CSS before "<head>", body style and wrapper divs, script between the CSS
		// and "<head>", then the empty "divlast" div that the script may grow.
		String stylecss = getCssBody(_webView.getViewportWidth(), isNightMode);
		data = applyDataToheader(data, stylecss);
		String header = getJavaScriptCheckContent();
		data = applyDivContent(data, "style=\"height : 100%; \n"
				+ "padding : 0px 0px; \n" + "margin : 0px; \"");
		data = applyDataToheader(data, header);
		data = applyDivLastParagraph(data);
		// Image elements using "xlink:href" are rewritten into "img" tags with "src" so the web
		// view renders them.
		data = data.replace("<image", "<img");
        data = data.replace("</image>", "</img>");
        data = data.replace("xlink:href=", "src=");
		// The base URL is the chapter file's folder, so relative image and style paths resolve
		// against it.
		_webView.loadDataWithBaseURL("file://" + htmlFile.getParent() + "/",
				data, "text/html", "utf-8", null);

		initDisplayBookmark();
	}

	/**
	 * Adds the style to every "<body" occurrence, then wraps the body content. For example "<body
	 * class=x>" becomes the styled tag followed by the textcontent and padlr div openings, and
	 * both divs are closed before "</body>".
	 */
	private String applyDivContent(String html, String bodystyle) {
		html = html.replace("<body", "<body " + bodystyle);
		String body_tag = findTagBody(html);
		String result = new String(html)
				.replace(body_tag, body_tag + "<div class = \"textcontent\"> "
						+ " <div class=\"padlr\">");
		result = result.replace("</body>", "</div> " + "</div>" + "</body>");
		return result;
	}

	/**
	 * Inserts an empty "divlast" before the last "</div>". After applyDivContent that is the
	 * closing of textcontent, so the div lands after padlr inside the paged container.
	 */
	private String applyDivLastParagraph(String content) {
		StringBuffer res = new StringBuffer(content);
		int tagendcontent = content.lastIndexOf("</div>");
		res.insert(tagendcontent, "<div id=" + "\"divlast\">" + "</div>");
		return res.toString();
	}

	/**
	 * Returns "<body" through the next ">" inclusive, so attributes added earlier are part of the
	 * match; without "<body" the substring call throws.
	 */
	private String findTagBody(String html) {
		int start = html.indexOf("<body");
		int end = html.indexOf(">", start);
		return html.substring(start, end + 1);
	}

	/**
	 * Wires the web view and overlay bars; createFontButton relies on _mask and _webView set here.
	 * disableMask comes last because it needs the bars.
	 */
	private void initComponent() {
		_setting = getSharedPreferences(SETTING_NAME, MODE_PRIVATE);
		_textPageInfo = new TextView(this);
		_textPageInfo.setTextColor(Color.WHITE);
		_layoutContent = (LinearLayout) findViewById(R.id.contentLayout);
		_layoutContent.setOrientation(LinearLayout.VERTICAL);
		_layoutContent.setBackgroundColor(0xfff0e6d0);
		_webView = (ObEpubWebView) _layoutContent
				.findViewById(R.id.webView);
		// The spread setting is restored from preferences before any chapter loads.
		_webView.setSpreadEnabled(_setting.getBoolean(KEY_LOCKSINGLEPAGE, false));
		_webView.setCallback(_uiReadyListener);

		_webView.setLongClickable(true);
		_webView.setWebChromeClient(new WebChromeClient());
		_webView.setWebViewClient(new WebViewClient() {

			// Each loaded chapter clears the navigating state and dismisses the loading dialog.
			// The pending scroll is posted to run after this callback returns.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				EPUBActivity.count++;
				_webView.resetNavigating();
				_webView.post(new Runnable() {
					@Override
					public void run() {
						_webView.applyPendingScroll();
					}
				});
				DialogUtils.dismissDialog(EPUBActivity.this, getDialog(DIALOG_LOADING_CONTENT));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links that MiscUtils.IntentLauncher opens are kept out of the web view; the
				// others follow the default handling.
				if (MiscUtils.IntentLauncher.openLink(
						EPUBActivity.this, url))
					return true;
				else
					return super.shouldOverrideUrlLoading(view, url);

			}
		});

		enableWebViewOnTouch(true);
		_webView.setHorizontalScrollBarEnabled(true);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.pageDown(false);
		_webView.pageUp(false);
		WebSettings settings = _webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		// JavaScript must be on for the injected script that counts columns and reports the page
		// count.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(false);
		// Snapshot of the starting font size that changeFontSize compares against.
		_currentFontSize = _webView.getSettings().getDefaultFontSize();
		_mask = (RelativeLayout) findViewById(R.id.mask);
		
		mRelativePagenumberBottombar = (RelativeLayout) findViewById(R.id.pageNumberBar);
		mRelativeHeaderbar = (RelativeLayout) findViewById(R.id.headerBar);
		mLinearBottombar = (LinearLayout) findViewById(R.id.bottomBar);
		if (maskVisible) {
			disableMask();
		}
	}


	/**
	 * True installs gesture and snap handling; false installs a listener that consumes every
	 * touch, so the web view ignores input.
	 */
	public void enableWebViewOnTouch(boolean onTouch) {
		if (onTouch) {
			_webView.setOnTouchListener(new OnTouchListener() {
				float _upX = 0;
				float _downX = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// while the web view is moving between pages, touches are swallowed
					if (!_webView.navigating) {
						// The detector sees every event first; its result is true when the down, a
						// single tap or a fling was handled, and that skips the manual snap below.
						boolean mygesure = _ges.onTouchEvent(event);
						int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
						switch (actionMask) {
						case MotionEvent.ACTION_DOWN:
							// A touch-down refreshes the display bookmark and marks a snap as
							// pending.
							_uiReadyListener.onDisplayBookmarkUpdated();
							_webView.setSnapPending(true);
							_downX = event.getX();
							Log.i(mTAG + "onAction Down", _downX + "");
							break;
						// No break here: after recording the release point, control continues into
						// the cancel case, so both end a drag the same way.
						case MotionEvent.ACTION_UP:
							_upX = event.getX();
							Log.i(mTAG + "onAction Up", _upX + "");	
							_webView.setSnapPending(false);
						case MotionEvent.ACTION_CANCEL:
							_upX = event.getX();
							// Only drags the detector did not take are snapped: down 500 and up
							// 320 moves to the next page, up 650 to the previous, and an equal x
							// settles on the current target.
							if (!mygesure) {
								if (maskVisible) {
									disableMask();
								}
								if (isShouldFlingNextIfScroll(_downX, _upX)) {
									Log.i(mTAG
											+ ": !fling shouldnext", "downX :"
											+ _downX + " upX:" + _upX);
									_webView.scrollNext();
									_webView.setEdgeNotify(true);
								} else if (isShouldFlingPreviousIfScroll(
										_downX, _upX)) {
									Log.i(mTAG
											+ ": !fling shouldprevious",
											"downX :" + _downX + " upX:" + _upX);
									_webView.scrollPrevious();
									_webView.setEdgeNotify(false);
								} else {
									Log.i(mTAG
											+ ": !fling staystill", "downX :"
											+ _downX + " upX:" + _upX);
									_webView.scrollToTarget();
								}
							}
							break;
						}
						// Returning false also passes the event on to the web view.
						return false;
					} else {
						return true;
					}

				}
			});
		} else {
			_webView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	/**
	 * Strict comparisons: equal x values give false here and in the previous check, which leads to
	 * scrollToTarget.
	 */
	public boolean isShouldFlingNextIfScroll(float down_x_, float up_x_) {
		if (up_x_ < down_x_)
			return true;
		else
			return false;
	}

	public boolean isShouldFlingPreviousIfScroll(float down_x_, float up_x_) {
		if (up_x_ > down_x_)
			return true;
		else
			return false;
	}

	/**
	 * Flips the spread setting, swaps the lock button image and stores the new value. In landscape
	 * it also reloads the current chapter, since the column script pads odd page counts only
	 * there.
	 */
	private void toggleLockSinglePage() {
		boolean isLocked = _webView.isSpreadEnabled();
		_webView.saveScrollPosition();
		if (isLocked) {
			_webView.setSpreadEnabled(!isLocked);
			_btnLockScreen.setImageResource(R.drawable.btn_unlock);
			if (!MiscUtils.isPortrait(this)) {
				_webView.saveScrollPosition();
				initEpubPage(_currentEpubPage, _currentEpubPage);
			}
		} else {
			_webView.setSpreadEnabled(!isLocked);
			_btnLockScreen.setImageResource(R.drawable.btn_lock);
			if (!MiscUtils.isPortrait(this)) {
				_webView.saveScrollPosition();
				initEpubPage(_currentEpubPage, _currentEpubPage);
			}
		}
		SharedPreferences.Editor editor = _setting.edit();
		editor.putBoolean(KEY_LOCKSINGLEPAGE, !isLocked);
		editor.commit();
	}

	/**
	 * Inflates the layout, then initComponent before createFontButton, which uses the views set
	 * there.
	 */
	private void doEpubAPI() {
		setContentView(R.layout.epub_activity_layout);
		initComponent();
		mTxtViewBottomPageNumber = (TextView)findViewById(R.id.bottomPageNumberText);
		mTxtViewHeaderTitle = (TextView)findViewById(R.id.headerTitleText);

		createFontButton();

	}

	/**
	 * The loading dialog is created once and reused. The TOC dialog is built fresh on each call
	 * with the theme's style (0 for an unknown mode) and is null until the chapter data exists.
	 */
	private Dialog getDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_LOADING_CONTENT) {
			if (_loadingContent == null) {
				_loadingContent = new ProgressDialog(EPUBActivity.this);
				_loadingContent.setMessage("Loading Please wait...");
			}
			dialog = _loadingContent;
		} else if (id == DIALOG_LOADING_TABLEOFCONTENT) {
			int styleDialog = 0;
			if(EpubConfiguation.getInstant().getIntThemeMode() == 0){
				styleDialog = R.style.themeNormal;
			} else if(EpubConfiguation.getInstant().getIntThemeMode() == 1){
				styleDialog = R.style.themeNight;
			} else if(EpubConfiguation.getInstant().getIntThemeMode() == 2){
				styleDialog = R.style.themeSepia;
			}
			if (EPUBActivity.this != null && _webView != null && listSpan != null
					&& listSpan.get(_currentEpubPage) != null
					&& listSpan.get(_currentEpubPage).getResource() != null
					&& listSpan.get(_currentEpubPage).getResource().getTitle() != null
					&& _book != null) {
				_tableOfContent = new TocDialog(EPUBActivity.this,
						_webView.getPageCount(), _webView.getSettings()
								.getDefaultFontSize(), listSpan.get(
								_currentEpubPage).getResource().getTitle(),
						_book, _bookmarkStore.getListALL(), styleDialog,
						new TocDialog.TocListener() {

							@Override
							public void onChapterSelected(int targetChap,
									int targetPage) {
								// A new chapter is loaded only when it differs from the current
								// one, and goToPage then gets true to force the jump after the
								// reload.
								boolean forceRefresh = false;
								if (_currentEpubPage != targetChap) {
									int oldPage = _currentEpubPage;
									_currentEpubPage = targetChap;
									initEpubPage(oldPage, targetChap);
									forceRefresh = true;
								}
								_webView.goToPage(targetPage, forceRefresh);
							}

							@Override
							public void onBookmarkOpened(BookMarkEpubInfo bookmark) {
								boolean forceRefresh = false;
								int targetChap = bookmark.getChapter();
								if (_currentEpubPage != targetChap) {
									int oldPage = _currentEpubPage;
									_currentEpubPage = targetChap;
									initEpubPage(oldPage, _currentEpubPage);
									forceRefresh = true;
								}
								_webView.goToBookmark(bookmark, forceRefresh);
							}

							@Override
							public void onBookmarkDeleted(BookMarkEpubInfo bookmark) {
								// Deleting a bookmark writes the file at once, unlike adding one,
								// which waits for onStop.
								_bookmarkStore.removeBookmark(bookmark);
								saveBookmark();
							}
						});
				_tableOfContent
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								// Dropping the reference makes the next TOC open build a fresh
								// dialog.
								DialogUtils.dismissDialog(EPUBActivity.this, _tableOfContent);
								_tableOfContent = null;
							}
						});
				dialog = _tableOfContent;
			}
			else {
				dialog = null;
			}

		}
		return dialog;

	}

	/**
	 * Builds the same dialogs as getDialog for the activity's managed-dialog calls; other ids go
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_LOADING_CONTENT) {
			if (_loadingContent == null) {
				_loadingContent = new ProgressDialog(EPUBActivity.this);
				_loadingContent.setMessage("Loading Please wait...");
			}
			dialog = _loadingContent;
		} else if (id == DIALOG_LOADING_TABLEOFCONTENT) { // Table of content
			int styleDialog = 0;
			if(EpubConfiguation.getInstant().getIntThemeMode() == 0){
				styleDialog = R.style.themeNormal;
			} else if(EpubConfiguation.getInstant().getIntThemeMode() == 1){
				styleDialog = R.style.themeNight;
			} else if(EpubConfiguation.getInstant().getIntThemeMode() == 2){
				styleDialog = R.style.themeSepia;
			}
			_tableOfContent = new TocDialog(EPUBActivity.this,
					_webView.getPageCount(), _webView.getSettings()
							.getDefaultFontSize(), listSpan
							.get(_currentEpubPage).getResource().getTitle(),
					_book, _bookmarkStore.getListALL(), styleDialog,
					new TocDialog.TocListener() {

						@Override
						public void onChapterSelected(int targetChap,
								int targetPage) {
							boolean forceRefresh = false;
							if (_currentEpubPage != targetChap) {
								int oldPage = _currentEpubPage;
								_currentEpubPage = targetChap;
								initEpubPage(oldPage, targetChap);
								forceRefresh = true;
							}
							_webView.goToPage(targetPage, forceRefresh);
						}

						@Override
						public void onBookmarkOpened(BookMarkEpubInfo bookmark) {
							boolean forceRefresh = false;
							int targetChap = bookmark.getChapter();
							if (_currentEpubPage != targetChap) {
								int oldPage = _currentEpubPage;
								_currentEpubPage = targetChap;
								initEpubPage(oldPage, _currentEpubPage);
								forceRefresh = true;
							}
							_webView.goToBookmark(bookmark, forceRefresh);
						}

						@Override
						public void onBookmarkDeleted(BookMarkEpubInfo bookmark) {
							_bookmarkStore.removeBookmark(bookmark);
							saveBookmark();
						}
					});
			_tableOfContent
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							DialogUtils.dismissDialog(EPUBActivity.this,
									getDialog(DIALOG_LOADING_TABLEOFCONTENT));
							_tableOfContent = null;
						}
					});
			dialog = _tableOfContent;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Open dialogs are dismissed before the state is saved, so none is left tied to the old
	 * window.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (getDialog(DIALOG_LOADING_CONTENT) != null)
			DialogUtils.dismissDialog(this, getDialog(DIALOG_LOADING_CONTENT));
		if (_tableOfContent != null)
			DialogUtils.dismissDialog(this, _tableOfContent);
		super.onSaveInstanceState(outState);
		saveBundleOutstate(outState);
	}

	/**
	 * Saves the chapter, font size, font family, current brightness and the page position as a
	 * proportion from MiscUtils.ratio. The proportion can then be rescaled after the layout
	 * changes.
	 */
	private Bundle saveBundleOutstate(Bundle bundle){
		try {
			mIntCurrentBrightness = Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		bundle.putInt(STATE_EPUBPAGE, _currentEpubPage);
		bundle.putInt(STATE_FONT_SIZE, _webView.getSettings()
				.getDefaultFontSize());
		bundle.putFloat(STATE_CURRENT_PAGE_PROPORTION,
				MiscUtils.ratio(_webView.getCurrentPage(),
						_webView.getPageCount()));
		bundle.putString(STATE_CURRENT_FONT_FAMILY, mCurrentFontFamily);
		bundle.putInt(STATE_CURRENT_BRIGHTNESS, mIntCurrentBrightness);
		return bundle;
	}
	
	/**
	 * mIsChangeOrientation makes the next onPageReady jump to the rescaled position and reapply
	 * brightness; the font size is applied to the web view straight away.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		_currentEpubPage = state.getInt(STATE_EPUBPAGE);
		_currentFontSize = state.getInt(STATE_FONT_SIZE);
		mProportionBeforeChangeOrientation = state
				.getFloat(STATE_CURRENT_PAGE_PROPORTION);
		mCurrentFontFamily = state.getString(STATE_CURRENT_FONT_FAMILY);
		mIsChangeOrientation = true;
		mIntCurrentBrightness = state.getInt(STATE_CURRENT_BRIGHTNESS);
		_webView.getSettings().setDefaultFontSize(_currentFontSize);
	}

	/**
	 * Sets up the layout icons through initBottombarButton and initHeaderbarButton. It then builds
	 * code-made header and bottom bars inside _mask, with their buttons and fading highlight
	 * icons.
	 */
	private void createFontButton() {
		initBottombarButton();
		initHeaderbarButton();
		
		mTxtviewMaskPagenumber = (TextView)findViewById(R.id.maskPageNumberText);
		mTxtviewMaskTitle = (TextView)findViewById(R.id.maskTitleText);
		_btnLockScreen = new ImageButton(this);
		_btnLockScreen.setBackgroundColor(Color.TRANSPARENT);
		Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		ImageButton btnToc = new ImageButton(this);
		btnToc.setImageResource(R.drawable.btn_toc);
		btnToc.setBackgroundColor(Color.TRANSPARENT);
		_btnBookmark = new ImageButton(this);
		_btnBookmark.setImageResource(R.drawable.btn_bookmark);
		_btnBookmark.setBackgroundColor(Color.TRANSPARENT);		
		_btnBooking = new ImageButton(this);
		_btnBooking.setImageResource(R.drawable.ribbon);
		_btnBooking.setScaleType(ScaleType.FIT_CENTER);
		_btnBooking.setPadding(_btnBooking.getPaddingLeft(), 0,
				_btnBooking.getPaddingRight(), 0);
		_btnBooking.setBackgroundColor(Color.TRANSPARENT);

		_txtDesBookName = new TextView(this);
		_txtDesBookName.setText("Steve Job");
		_txtDesBookName.setTextColor(Color.WHITE);
		_txtDesBookName.setGravity(Gravity.CENTER);

		// The first non-zero height runs the one-time setup: tap zones from the web view width
		// (1000 gives 250 and 750), the first chapter load, a jump to a saved page or to the last
		// page, and the titles.
		_headerbar = new RelativeLayout(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if (h > 0 && !detectedUI) {
					detectedUI = true;
					_tapLeftZone = (float) (_webView.getWidth() * 0.25);
					_tapRightZone = _webView.getWidth() - _tapLeftZone;
					loadDataFirstTime();
					if (_waitCheckLastedPoint) {
						// Jumps to the restored page and clears the flag so later loads are not
						// affected.
						_webView.goToPage(_checkIndex, true);
						_waitCheckLastedPoint = false;
					}
					if(mIsPreviousChapter){
						_webView.goToPage(_webView.getPageCount(), true);
						mIsPreviousChapter = false;
					}
					EPUBActivity.this.mTxtviewMaskTitle.setText(_book
							.getTitle());
					EPUBActivity.this.mTxtViewHeaderTitle.setText(_book
							.getTitle());
				}
			}

		};
		
		// Header bar
		RelativeLayout.LayoutParams _layoutParamButtonToc = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_layoutParamButtonToc.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnToc.setLayoutParams(_layoutParamButtonToc);

		RelativeLayout.LayoutParams _btnBookmarkLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_btnBookmarkLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		_btnBookmarkLayout.addRule(RelativeLayout.CENTER_VERTICAL);

		_btnBookmark.setLayoutParams(_btnBookmarkLayout);

		RelativeLayout.LayoutParams _topbarname = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_topbarname.addRule(RelativeLayout.CENTER_IN_PARENT);
		_txtDesBookName.setLayoutParams(_topbarname);

		RelativeLayout.LayoutParams _layoutParamHeader = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		_headerbar.setLayoutParams(_layoutParamHeader);

		// Adding the header to the mask is what leads to its onSizeChanged, and so to the first
		// chapter load.
		_mask.addView(_headerbar);

		_bottombar = new RelativeLayout(this);

		RelativeLayout.LayoutParams _btnInformationLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_btnInformationLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		RelativeLayout.LayoutParams _btnLockScreenlayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_btnLockScreen.setLayoutParams(_btnLockScreenlayout);

		RelativeLayout.LayoutParams _textPageInfoLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_textPageInfoLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

		_textPageInfo.setLayoutParams(_textPageInfoLayout);

		RelativeLayout.LayoutParams _txtPageInfoLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_txtPageInfoLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		_mask.addView(_bottombar);

		_btnLockScreen
				.setOnTouchListener(_onTouchIconBottomListener);

		btnToc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getDialog may return null before the first chapter has loaded.
				DialogUtils.showDialog(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
			}
		});

		_btnBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addBookMark();
			}
		});

		_btnLockScreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleLockSinglePage();

			}
		});

		// This drawable only sets the size of the two highlight icons.
		Drawable d = getResources().getDrawable(R.drawable.btn_unlock);

		// Each highlight icon is created once and stays fully transparent until a touch on its
		// bar's buttons.
		if (null == _alphaBlingIconBottom) {
			_alphaBlingIconBottom = new ImageView(
					getApplicationContext());
			_alphaBlingIconBottom
					.setLayoutParams(new RelativeLayout.LayoutParams(d
							.getIntrinsicWidth(), d.getIntrinsicHeight()));

			_alphaBlingIconBottom.setImageDrawable(getResources()
					.getDrawable(R.drawable.icon_bling));
			_alphaBlingIconBottom
					.setScaleType(ImageView.ScaleType.FIT_CENTER);
			_alphaBlingIconBottom.setAlpha(0);
			_bottombar.addView(_alphaBlingIconBottom);
		}
		
		if (null == _alphaBlingIconTop) {
			_alphaBlingIconTop = new ImageView(
					getApplicationContext());
			_alphaBlingIconTop.setLayoutParams(new RelativeLayout.LayoutParams(d
					.getIntrinsicWidth(), d.getIntrinsicHeight()));

			_alphaBlingIconTop.setImageDrawable(getResources().getDrawable(R.drawable.icon_bling));
			_alphaBlingIconTop.setScaleType(ImageView.ScaleType.FIT_CENTER);
			_alphaBlingIconTop.setAlpha(0);
			_headerbar.addView(_alphaBlingIconTop);
		}
		

		_btnBookmark.setOnTouchListener(_onTouchIconTopListener);
		btnToc.setOnTouchListener(_onTouchIconTopListener);
		RelativeLayout.LayoutParams _layoutParamBooking = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_layoutParamBooking.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Drawable mDrawable = getResources().getDrawable(R.drawable.ribbon);
		_layoutParamBooking.topMargin = -mDrawable.getIntrinsicHeight();
	}

	/**
	 * The header title and bottom page text are made as tall as their bars.
	 */
	private void setHeightHeaderBottomView() {
		mTxtViewHeaderTitle.setHeight(mRelativeHeaderbar.getHeight());
		mTxtViewBottomPageNumber.setHeight(mRelativePagenumberBottombar.getHeight());
	}

	/**
	 * Mode values outside 0 to 2 leave the icon and text colors unchanged.
	 */
	private void retrieveCurrentThemeIcon(){
		mCurrentThemeMode = EpubConfiguation.getInstant().getIntThemeMode();
		if(mCurrentThemeMode == 0){
			mImgviewColorMode.setImageResource(R.drawable.icon_theme_normal);
			mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
			mTxtViewHeaderTitle.setTextColor(Color.BLACK);
		}else if(mCurrentThemeMode == 1){
			mImgviewColorMode.setImageResource(R.drawable.icon_theme_night);
			mTxtViewBottomPageNumber.setTextColor(Color.WHITE);
			mTxtViewHeaderTitle.setTextColor(Color.WHITE);
		}else if(mCurrentThemeMode == 2){
			mImgviewColorMode.setImageResource(R.drawable.icon_theme_sepia);
			mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
			mTxtViewHeaderTitle.setTextColor(Color.BLACK);
		}
	}
	
	private void initHeaderbarButton(){
		final ImageView imgviewToc = (ImageView)findViewById(R.id.tocIcon);
		final ImageView imgviewBookmark = (ImageView)findViewById(R.id.bookmarkIcon);
		mImgviewBooking = (ImageView)findViewById(R.id.bookingImage);
		// One listener serves both icons and picks the action by view id.
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId() == imgviewBookmark.getId()){
					addBookMark();
				}else if(v.getId() == imgviewToc.getId()){
					DialogUtils.showDialog(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
				}
			}
		};
		imgviewToc.setOnClickListener(listener);
		imgviewBookmark.setOnClickListener(listener);
		imgviewBookmark.setOnTouchListener(_onTouchIconTopListener);
	}
	
	/**
	 * The slide starts one ribbon height above and ends at rest. Its distance is fixed from the
	 * ribbon height on the first call, and the fill keeps the ribbon in place.
	 */
	private void showBookingBookmark(){
		if(mAnimMoveIn ==null){
			mAnimMoveIn = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0, Animation.ABSOLUTE,-mImgviewBooking.getHeight(), Animation.ABSOLUTE,0);
			mAnimMoveIn.setDuration(250);
			mAnimMoveIn.setFillAfter(true);
		}
		mImgviewBooking.setVisibility(View.VISIBLE);
		mImgviewBooking.startAnimation(mAnimMoveIn);
		_isDisplayingBookmark = true;
	}
	
	/**
	 * The view is made invisible before the upward slide starts.
	 */
	private void dismissBookingBookmark(){
		if(mAnimMoveOut == null){
			mAnimMoveOut = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,
					Animation.ABSOLUTE,0, Animation.ABSOLUTE,-mImgviewBooking.getHeight());
			mAnimMoveOut.setDuration(250);
			mAnimMoveOut.setFillAfter(true);
		}
		
		mImgviewBooking.setVisibility(View.INVISIBLE);
		mImgviewBooking.startAnimation(mAnimMoveOut);
		_isDisplayingBookmark = false;
	}
	
	private void initBottombarButton(){
		// Each overlay menu gets this listener, which clears the dim applied when the menu opened.
		ActionListener listener = new ActionListener() {

			@Override
			public void onAction() {
				_mask.setBackgroundColor(Color.TRANSPARENT);
			}
		};
		/*** Color ****/
		mImgviewColorMode = (ImageView)findViewById(R.id.colorModeIcon);
		final ReaderMenuPresenter mColorReaderPresenter = new ReaderMenuPresenter(
				this);
		
		// onUnload selects sepia, onReset night and onLoad normal. Each skips if that mode is
		// active. Otherwise it saves position, flags a jump, drops the TOC so it is rebuilt in the
		// new style, and reloads the chapter.
		PageControls colorControls = new PageControls() {
			
			@Override
			public void onUnload() {
				if(EpubConfiguation.getInstant().getIntThemeMode() != 2){
					mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
					mTxtViewHeaderTitle.setTextColor(Color.BLACK);
					Toast.makeText(EPUBActivity.this, "sepia mode", Toast.LENGTH_LONG).show();
					_webView.saveScrollPosition();
					saveLatestPosition();
					EPUBActivity._waitCheckLastedPoint = true;
					EpubConfiguation.getInstant().setToSepiaMode();
					DialogUtils.dismissDialog(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
					_tableOfContent = null;
					mImgviewColorMode.setImageResource(R.drawable.icon_theme_sepia);
					initEpubPage(_currentEpubPage, _currentEpubPage);
				}
			}
			
			@Override
			public void onReset() {
				if(EpubConfiguation.getInstant().getIntThemeMode() != 1){
					mTxtViewBottomPageNumber.setTextColor(Color.WHITE);
					mTxtViewHeaderTitle.setTextColor(Color.WHITE);
					Toast.makeText(EPUBActivity.this, "night mode", Toast.LENGTH_LONG)
							.show();
					_webView.saveScrollPosition();
					saveLatestPosition();
					EPUBActivity._waitCheckLastedPoint = true;
					EpubConfiguation.getInstant().setToNightMode();
					DialogUtils.dismissDialog(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
					_tableOfContent = null;
					mImgviewColorMode.setImageResource(R.drawable.icon_theme_night);
					initEpubPage(_currentEpubPage, _currentEpubPage);
				}
			}
			
			@Override
			public void onLoad() {
				if(EpubConfiguation.getInstant().getIntThemeMode() != 0){
					mTxtViewBottomPageNumber.setTextColor(Color.BLACK);
					mTxtViewHeaderTitle.setTextColor(Color.BLACK);
					Toast.makeText(EPUBActivity.this, "normal mode", Toast.LENGTH_LONG)
							.show();
					_webView.saveScrollPosition();
					saveLatestPosition();
					EPUBActivity._waitCheckLastedPoint = true;
					EpubConfiguation.getInstant().setToDefaultMode();
					DialogUtils.dismissDialog(EPUBActivity.this, getDialog(DIALOG_LOADING_TABLEOFCONTENT));
					_tableOfContent = null;
					mImgviewColorMode.setImageResource(R.drawable.icon_theme_normal);
					initEpubPage(_currentEpubPage, _currentEpubPage);
				}
			}
		};
		
		mImgviewColorMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mColorReaderPresenter.setListener(listener);
				// "#33000000" is black at an alpha of 0x33 (about 20%), dimming the page behind
				// the menu.
				_mask.setBackgroundColor(Color.parseColor("#33000000"));
				mColorReaderPresenter.showThemeMenu(mImgviewColorMode,colorControls,EpubConfiguation.getInstant().getIntThemeMode());
			}
		});
		/*** Color End ****/
		
		
		/*** Brightness ***/
		imgviewBrightness = (ImageView)findViewById(R.id.brightnessIcon);
		final ReaderMenuPresenter mBrightReaderPresenter = new ReaderMenuPresenter(
				this);
		imgviewBrightness.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBrightReaderPresenter.setListener(listener);
				_mask.setBackgroundColor(Color.parseColor("#33000000"));
				mBrightReaderPresenter.showBrightnessMenu(v);
			}
		});
		
		
		/*** Orientation ***/
		final ImageView imgviewOrientationLock = (ImageView)findViewById(R.id.orientationIcon);
		// The icon matches the lock state, and the activity starts in user-chosen orientation.
		if (!mIsCurrentOrientationLock) {
			imgviewOrientationLock.setImageResource(R.drawable.icon_orientation_unlocked);
		} else {
			imgviewOrientationLock.setImageResource(R.drawable.icon_orientation_locked);
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		imgviewOrientationLock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!mIsCurrentOrientationLock) {
					mIsCurrentOrientationLock = true;
					// Locking fixes the orientation reported by MiscUtils; unlocking hands it to
					// the full sensor.
					int orientationCode = MiscUtils.getScreenOrientation(EPUBActivity.this);
					setRequestedOrientation(orientationCode);
					imgviewOrientationLock.setImageResource(R.drawable.icon_orientation_locked);
					
				} else {
					mIsCurrentOrientationLock = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					imgviewOrientationLock.setImageResource(R.drawable.icon_orientation_unlocked);
				}
			}
		});
		
		/*** Lock Single Page Or Double Page ***/
		final ImageView imgviewLockSinglePage = (ImageView)findViewById(R.id.lockIcon);
		// The spread-lock icon is made visible only in landscape.
		if(!MiscUtils.isPortrait(this)){
			imgviewLockSinglePage.setVisibility(View.VISIBLE);
		}

		if (_webView.isSpreadEnabled()) {
			imgviewLockSinglePage.setImageResource(R.drawable.icon_page_locked);
		} else {
			imgviewLockSinglePage.setImageResource(R.drawable.icon_page_unlocked);
		}
		imgviewLockSinglePage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleLockSinglePage();
				// The icon is set after the toggle so it shows the new state.
				if (_webView.isSpreadEnabled()) {
					imgviewLockSinglePage.setImageResource(R.drawable.icon_page_locked);
				} else {
					imgviewLockSinglePage.setImageResource(R.drawable.icon_page_unlocked);
				}
			}
		});
		/*** Font Family / Size ***/
		final ImageView imgviewFontFamily = (ImageView)findViewById(R.id.fontIcon);
		final ReaderMenuPresenter mFontReaderPresenter = new ReaderMenuPresenter(
				this);
		if(mCurrentFontFamily == null){
			mCurrentFontFamily = FONT_SANS_SERIF;
		}
		// onShow selects sans-serif, onHide monospace and onClear serif. Each records the page
		// proportion, sets the family and flag, and reloads the chapter; retrieveInstanceState
		// then jumps to the matching page.
		ReaderControls controls = new ReaderControls() {
			
			@Override
			public void onShow() {
				if(!mCurrentFontFamily.equalsIgnoreCase(FONT_SANS_SERIF)){
					mProportionBeforeChangeFont = MiscUtils.ratio(_webView.getCurrentPage(), _webView.getPageCount());
					mCurrentFontFamily = FONT_SANS_SERIF;
					mIsChangeFontFamily = true;
					initEpubPage(_currentEpubPage, _currentEpubPage);
				}
			}
			
			@Override
			public void onHide() {
				if(!mCurrentFontFamily.equalsIgnoreCase(FONT_MONOSPACE)){
					mProportionBeforeChangeFont = MiscUtils.ratio(_webView.getCurrentPage(), _webView.getPageCount());
					mCurrentFontFamily = FONT_MONOSPACE;
					mIsChangeFontFamily = true;
					initEpubPage(_currentEpubPage, _currentEpubPage);
				}
			}
			
			@Override
			public void onClear() {
				if(!mCurrentFontFamily.equalsIgnoreCase(FONT_SERIF)){
					mProportionBeforeChangeFont = MiscUtils.ratio(_webView.getCurrentPage(), _webView.getPageCount());
					mCurrentFontFamily = FONT_SERIF;
					mIsChangeFontFamily = true;
					initEpubPage(_currentEpubPage, _currentEpubPage);
				}
			}
		};
		imgviewFontFamily.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFontReaderPresenter.setListener(listener);
				_mask.setBackgroundColor(Color.parseColor("#33000000"));
				mFontReaderPresenter.showFontMenu(v,controls,_currentFontSize,mCurrentFontFamily);
				
			}
		});
		
		
		/*** Seekbar ***/
		mSeekbarPageChanger = (SeekBar)findViewById(R.id.pageSeekBar);
		mSeekbarPageChanger.getProgressDrawable()
		.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN);
		mSeekbarPageChanger.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			// Last reported progress, kept so the jump on release goes to where the thumb stopped.
			int progress;
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setProgress(progress);
				_webView.goToPage(progress, false);
				updatePageTextview();
				updateMaskTextview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				this.progress = progress;
				// While dragging, both labels preview the page; the jump happens only on release.
				mTxtviewMaskPagenumber.setText("page " + progress + " of "
						+ _webView.getPageCount());
				mTxtViewBottomPageNumber.setText("page " + progress + " of "
						+ _webView.getPageCount());
			}
		});
		
		/*** Chapter ***/
		final ImageView imgviewNextChapter = (ImageView)findViewById(R.id.nextChapterIcon);
		final ImageView imgviewPrevChapter = (ImageView)findViewById(R.id.prevChapterIcon);
		
		OnClickListener onChapterClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId() == imgviewNextChapter.getId()){
					nextChapter();
					// After a chapter change the seek bar is reset to 1.
					mSeekbarPageChanger.setProgress(1);
				}else if(v.getId() == imgviewPrevChapter.getId()){
					previousChapter(true);
					mSeekbarPageChanger.setProgress(1);
				}
			}
		};
		imgviewNextChapter.setOnClickListener(onChapterClick); 
		imgviewPrevChapter.setOnClickListener(onChapterClick);
	}
	
	public void onEpubPopupDismiss() {
		_mask.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * A repeated size is ignored; otherwise the scroll position is saved, the web view font size
	 * changed and the chapter reloaded.
	 */
	public void changeFontSize(int fontSize) {
		if(_currentFontSize != fontSize){
			_currentFontSize = fontSize;
			_webView.saveScrollPosition();
			_webView.getSettings().setDefaultFontSize(_currentFontSize);
			initEpubPage(_currentEpubPage, _currentEpubPage);
		}
	}
	
	/**
	 * Called from onPageReady. A rotation jumps to the saved proportion scaled by
	 * MiscUtils.scaleToPixels and reapplies brightness; 128 becomes a window brightness of
	 * 128/255, about 0.5.
	 */
	public void retrieveInstanceState(){
		if(mIsChangeOrientation){
			_checkIndex = MiscUtils.scaleToPixels(mProportionBeforeChangeOrientation, _webView.getPageCount());
			Settings.System.putInt(EPUBActivity.this.getContentResolver(), SCREEN_BRIGHTNESS,mIntCurrentBrightness);
			mWindowLayout.screenBrightness = mIntCurrentBrightness/255.f;
			getWindow().setAttributes(mWindowLayout);
			_webView.goToPage(_checkIndex, false);
			mIsChangeOrientation = false;
			_uiReadyListener.onDisplayBookmarkUpdated();
		}else if(mIsChangeFontFamily){
			_checkIndex = MiscUtils.scaleToPixels(mProportionBeforeChangeFont, _webView.getPageCount());
			_webView.goToPage(_checkIndex, false);
			mIsChangeFontFamily = false;
			_uiReadyListener.onDisplayBookmarkUpdated();
		}
	}
	
	/**
	 * Toggles a bookmark on the current chapter and page. If the store removes a matching entry,
	 * the ribbon is retracted; otherwise the new bookmark is added and the ribbon shown. The file
	 * is written in onStop.
	 */
	private void addBookMark() {

		int currentPage = _webView.getCurrentPage();
		BookMarkEpubInfo bookmarkInfo = new BookMarkEpubInfo(_currentEpubPage,
				currentPage, _webView.getSettings().getDefaultFontSize(),
				_webView.getPageCount(), listSpan.get(_currentEpubPage)
						.getResource().getTitle());
		if (_bookmarkStore.removeBookmark(bookmarkInfo)) {
			moveUpBookmark();
			dismissBookingBookmark();
			return;
		} else {
			moveDownBookmark();
			showBookingBookmark();
			_bookmarkStore.addBookmark(bookmarkInfo);
		}


	}

	/**
	 * Loads the chapter at _currentEpubPage with the same HTML pipeline as loadDataFirstTime. The
	 * loading dialog shown first is dismissed in onPageFinished.
	 */
	private void initEpubPage(int oldpage, int newpage) {
		DialogUtils.showDialog(EPUBActivity.this, getDialog(DIALOG_LOADING_CONTENT));
		mIntMaskHeaderHeightDp = MiscUtils.pxToDp(mRelativeHeaderbar.getHeight(), EPUBActivity.this);
		mIntMaskBottomPagnumberHeightDp = MiscUtils.pxToDp(mRelativePagenumberBottombar.getHeight(), EPUBActivity.this);
		setHeightHeaderBottomView();
		String name = MiscUtils.replaceExtension(
				listSpan.get(_currentEpubPage).getResource().getHref(), "ob");
		File htmlFile = new File(_contentDir, name);
		byte[] mData = FileUtils.readFileBytes(htmlFile, false);
		String data = new String(mData);
		setTitle(_book.getContents().get(_currentEpubPage).getHref());
		_maxEpubPages = listSpan.size();
		String stylecss = getCssBody(_webView.getViewportWidth(), isNightMode);
		data = applyDataToheader(data, stylecss);
		String header = getJavaScriptCheckContent();
		data = applyDivContent(data, "style=\"height : 100%; \n"
				+ "padding : 0px 0px; \n" + "margin : 0px; \"");
		data = applyDataToheader(data, header);
		data = applyDivLastParagraph(data);
		data = data.replace("<image", "<img");
        data = data.replace("</image>", "</img>");
        data = data.replace("xlink:href=", "src=");
		_webView.loadDataWithBaseURL("file://" + htmlFile.getParent() + "/",
				data, "text/html", "utf-8", null);
		initDisplayBookmark();
	}

	/**
	 * With 10 spine items, index 9 is the end: a toast is shown and navigation state reset;
	 * otherwise the next chapter loads with auto paging on.
	 */
	private void nextChapter() {
		if (_currentEpubPage >= (_maxEpubPages - 1)) {
			Toast.makeText(getApplicationContext(), "End of Epub content",
					Toast.LENGTH_SHORT).show();
			_webView.resetNavigating();
		} else {
			_webView.setAutoPaging(true);
			int oldPage = _currentEpubPage;
			_currentEpubPage++;
			initEpubPage(oldPage, _currentEpubPage);
		}
	}

	/**
	 * Index 0 is the start and stays put; otherwise the chapter before loads, and
	 * mIsPreviousChapter is set.
	 */
	private void previousChapter(boolean isAutoPaging) {
		if (_currentEpubPage <= 0) {
			Toast.makeText(getApplicationContext(), "End of Epub content",
					Toast.LENGTH_SHORT).show();
			_webView.resetNavigating();
		} else {
			_webView.setAutoPaging(isAutoPaging);
			int oldPage = _currentEpubPage;
			_currentEpubPage--;
			mIsPreviousChapter = true;
			initEpubPage(oldPage, _currentEpubPage);
		}
	}
	
	/**
	 * Builds the style block. Colors and font come from EpubConfiguation and the chosen family.
	 * The textcontent div is laid out in columns one viewport wide, so each column is one screen
	 * page.
	 */
	private String getCssBody(int currentScreenWidth, boolean isNight) {
		String cssBody = "";

		EpubConfiguation config = EpubConfiguation.getInstant();
		cssBody += "<style type=\"text/css\">";

		cssBody += "html,div,p,span{ \n";
		cssBody += config.getCssBackgroundColor() + "\n";
		cssBody += config.getCssColor() + "\n";
		cssBody += "font-family : "+mCurrentFontFamily+";\n";
		cssBody += "} \n";
		
		cssBody += "#divlast { height: 0px;}";

		cssBody += "div.textcontent { \n";
		cssBody += "border : 0px; \n";

			// Height is the screen height in dp minus the header, MiscUtils.scaleToPixels(0.3f,
			// header) and the bottom bar, written in px.
			cssBody += "height : "
					+ (MiscUtils.getScreenHeightDp(EPUBActivity.this)
							- (mIntMaskHeaderHeightDp
									+ MiscUtils.scaleToPixels(0.3f,
											mIntMaskHeaderHeightDp) + mIntMaskBottomPagnumberHeightDp)) + "px; \n";

		cssBody += "margin : 0px; \n";
		cssBody += "text-align : justify; \n";
		cssBody += "font-family : "+mCurrentFontFamily+"; \n";

			cssBody += "-webkit-column-gap: 0; \n";
			cssBody += "-webkit-text-size-adjust: 100%; \n";
			cssBody += "-webkit-column-width: " + currentScreenWidth+ "px; \n";
		// Top padding is the header plus the same extra; bottom padding is the page-number bar, so
		// text clears both bars.
		cssBody += "padding: "
				+ (mIntMaskHeaderHeightDp + MiscUtils
						.scaleToPixels(0.3f, mIntMaskHeaderHeightDp))
				+ "px 0px "
				+ mIntMaskBottomPagnumberHeightDp
				+ "px 0px}";

		// Images are kept within the page and out of column breaks, centered.
		cssBody += "img {\n";
			cssBody += "max-width: 100%; \n";
		cssBody += "max-height: 80%; \n";		
		cssBody += "break-inside: avoid; \n";
		cssBody += "display: block; \n";
		cssBody += "margin-left: auto; \n";
		cssBody += "margin-right: auto; }\n";

		// Side margins of 30px inside each page column.
		cssBody += "div.padlr { \n";
		cssBody += "padding : 0px 30px; }";
		
		cssBody += "#divlast { \n";
		cssBody += "height : 0px; \n";
		cssBody += "}";
		
		cssBody += "</style>";
		return cssBody;
	}

	/**
	 * Builds a script that runs on document ready. It divides the body scroll width by the
	 * textcontent width to get the page count, for example 4800 over 800 gives 6, then reports the
	 * header height, the count and readiness to an interface object on window.
	 */
	private String getJavaScriptCheckContent() {
		String title = _book.getTitle();
		String jsbody = "";
		jsbody += "<script  type=\"text/javascript\"  src=\"file:///android_asset/jq/jquery-1.7.2.min.js\"></script>";
		jsbody += "<script  type=\"text/javascript\"  src=\"../jq/jquery.mobile-1.1.0/jquery.mobile-1.1.0.min.js\"></script>";
		jsbody += " <script type=\"text/javascript\">";
		jsbody += " $(document).ready(function(){ ";
		jsbody += " window.ookbeeinterface.getContentWidth(document.body.scrollWidth,$('body').width()); ";
		jsbody += " var widowfreepadding = $(window).height(); ";
		jsbody += " var contentWidth = document.body.scrollWidth ;";
		jsbody += " var screenWidth = $(\"div.textcontent\").width();";
		jsbody += " var pageCount = parseInt(contentWidth/screenWidth);";
		jsbody += "var maxPageModTwo = pageCount % 2 ;";//modulo
		// Only in landscape double layout: an odd count such as 5 grows "divlast" to a full column
		// and becomes 6, so two-page spreads end evenly.
		if(!MiscUtils.isPortrait(this) && isDoubleColumn()){
			jsbody += "\n if(maxPageModTwo != 0) \n";
			jsbody += "{ $(\"#divlast\").height($(\".textcontent\").height()); pageCount++;  } \n";
		}
		jsbody += " window.ookbeeinterface.getHeaderBarHeight("+mIntMaskHeaderHeightDp+");";
		jsbody += " window.ookbeeinterface.pageCount(pageCount);";
		jsbody += " window.ookbeeinterface.readyDocument(); ";
		jsbody += " document.body.innerHTML = header+ document.body.innerHTML+pagenumber; ";
		jsbody += "});";
		jsbody += "</script>";
		return jsbody;
	}

	/**
	 * Inserts before the last "<head>"; a second call lands after the first insert, so the CSS
	 * comes before the script. Without "<head>" the insert throws.
	 */
	private String applyDataToheader(String html, String style) {
		StringBuffer data = new StringBuffer(html);
		int tagStart = html.lastIndexOf("<head>");
		data.insert(tagStart, style);
		return data.toString();
	}

	// ////// Button OnTouch ///////
	private View.OnTouchListener _onTouchIconBottomListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			blingIcon(_alphaBlingIconBottom, v, event);
			return false;

		}
	};

	private View.OnTouchListener _onTouchIconTopListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			blingIcon(_alphaBlingIconTop, v, event);
			return false;
		}

	};


	/**
	 * On press the icon is placed over the pressed view's bounds and fades in over 250 ms; on
	 * release or cancel it fades out. The fill keeps it hidden afterwards, and both animations are
	 * built once and shared.
	 */
	private void blingIcon(ImageView icon, View container, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			if (_alphaAnimationIn == null) {
				_alphaAnimationIn = new AlphaAnimation(0, 1);
				_alphaAnimationIn.setDuration(250);
			}
			icon.setAlpha(255);
			icon.layout(container.getLeft(), container.getTop(),
					container.getRight(), container.getBottom());
			icon.setAnimation(_alphaAnimationIn);
		} else if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			if (_alphaAnimationOut == null) {
				_alphaAnimationOut = new AlphaAnimation(1, 0);
				_alphaAnimationOut.setFillAfter(true);
				_alphaAnimationOut
						.setAnimationListener(new AlphaAnimation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
			}
			icon.startAnimation(_alphaAnimationOut);

		}
	}
	
	// ///////Animation///////
	private void moveDownBookmark() {

			// Slides _btnBooking down by its own height and keeps it there, marking the ribbon as
			// displayed.
			if(_moveInAnimation == null){

				_moveInAnimation = new TranslateAnimation(
						Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE,
						_btnBooking.getHeight());
				
				_moveInAnimation.setDuration(250);
				_moveInAnimation.setFillAfter(true);
			}

			_btnBooking.startAnimation(_moveInAnimation);
			_isDisplayingBookmark = true;
	}

	private void moveUpBookmark() {
		// Reverse of moveDownBookmark: slides back up from one height down and marks the ribbon as
		// not displayed.
		if(_moveOutAnimation == null){
			_moveOutAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE,
					_btnBooking.getHeight(),
					Animation.ABSOLUTE, 0);
			_moveOutAnimation.setDuration(250);
			_moveOutAnimation.setFillAfter(true);
		}
		

		_btnBooking.startAnimation(_moveOutAnimation);
		_isDisplayingBookmark = false;
	}
	
	/**
	 * Bottom bar text, for example "page 12 of 40".
	 */
	public void updatePageTextview(){
		mTxtViewBottomPageNumber.setText("page " + _webView.getCurrentPage() + " of "
				+ _webView.getPageCount());
	}
	
	private void updateMaskTextview(){
		mTxtviewMaskPagenumber.setText("page " + _webView.getCurrentPage() + " of "
				+ _webView.getPageCount());
	}
	
	public void updateToLastPageTextView(){
		mTxtViewBottomPageNumber.setText("page " + _webView.getPageCount() + " of "
				+ _webView.getPageCount());
	}
	
	/**
	 * True when the current page equals the page count minus one.
	 */
	public boolean isWillLastPage(){
		return _webView.getCurrentPage() == _webView.getPageCount()-1;
	}
	
	/**
	 * Decides whether the injected script pads odd page counts.
	 */
	private boolean isDoubleColumn(){
		return _webView.isDoubleLayout();
	}

	/***
	 * Callback for UI READY
	 ***/
	public interface UiReadyListener {

		/**
		 * Events from ObEpubWebView via setCallback; onLoadStarted has an empty implementation
		 * here, and the others are handled by _uiReadyListener above.
		 */
		void onLoadStarted();

		void onProgressChanged2(int newProgress);

		void onNextChapterRequested();

		void onPreviousChapterRequested();

		void onPageReady();

		void onBookmarkPageReached();

		void onLastPageReached();

		void onDisplayBookmarkUpdated();
	}
}
