/*
 * Runs the app's main screen: a side drawer, a tab area and a header title, with drawer clicks,
 * deep links, notification taps and payment results turned into tab switches, dialogs or book
 * screens. onCreate loads AppConfig and may restart the process to apply a screen configuration.
 * It then inflates the layout, reads the feature flags from resources, builds the drawer and
 * registers tabs and drawer items from those flags; the order matters because each step uses views
 * or objects made by the one before. The listener fields are handed to fragments, dialogs and the
 * deep-link router so they can call back into navigateToTab, openBook, login and logout. Drawer
 * badges combine server counts with message and notification lists cached as Gson JSON in
 * SharedPreferences, and are refreshed on start, on drawer open and after login or logout. While a
 * token is valid, refreshTask re-runs AuthTask every 15 minutes and a 401 answer logs the user
 * out.
 */
package melnevex.libv3.ui.base;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.tracking.Analytics;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.newrelic.agent.android.NewRelic;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.helpshift.Helpshift;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;
import melnevex.lib.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import melnevex.lib.AppDateUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
import melnevex.lib.config.LoginProvider;
import melnevex.lib.data.AccountInfo;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.download.ApiClient;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.ookbeeme.message.Message2;
import melnevex.lib.ookbeeme.message.MessageListResponse;
import melnevex.lib.ookbeeme.message.Notification2;
import melnevex.lib.ookbeeme.message.NotificationList;
import melnevex.lib.ookbeeme.message.NotificationListResponse;
import melnevex.lib.ookbeeme.message.UnreadCountResponse;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.Session2;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.ProfileResponse;
import melnevex.lib.ookbeeme.service.account.ShareInfo;
import melnevex.lib.ookbeeme.service.account.ShareInfoResponse;
import melnevex.lib.ookbeeme.service.account.TokenResponse;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.cart.CartRequestHolder;
import melnevex.lib.tracking.TrackedActivity;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.download.adapter.item.ItemInfoAdapter;
import melnevex.lib.v3.ui.FacebookShareDialogForItem;
import melnevex.lib.v3.util.FacebookStateListener;
import melnevex.lib.v3.util.LibraryManager;
import melnevex.libv3.CallReceiver;
import melnevex.libv3.DebugLog;
import melnevex.libv3.HeadSetReceiver;
import melnevex.libv3.R;
import melnevex.libv3.callback.LoginCallback;
import melnevex.libv3.callback.NavigationActions;
import melnevex.libv3.callback.ServiceListener;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.payment.ObServicePaymentContext;
import melnevex.libv3.service.shop.payment.SmartClaimCore;
import melnevex.libv3.service.shop.payment.SmartPaymentAccessTokenCore;
import melnevex.libv3.ui.base.dialog.ConfirmResetDialog;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.LoginDialog;
import melnevex.libv3.ui.base.dialog.OnboardingDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PromoDialogFragment;
import melnevex.libv3.ui.base.dialog.RedeemDialog;
import melnevex.libv3.ui.base.dialog.SearchFragment;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.fragment.TabbedDialogFragment;
import melnevex.libv3.ui.base.tabs.ComboTabFragment;
import melnevex.libv3.ui.base.tabs.DialogTabFragment;
import melnevex.libv3.ui.base.tabs.FeatureTabFragment;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.base.tabs.HomeTabFragment;
import melnevex.libv3.ui.base.tabs.MainTabFragment;
import melnevex.libv3.ui.base.tabs.MultiTabFragment;
import melnevex.libv3.ui.base.tabs.PagedTabFragment;
import melnevex.libv3.ui.base.tabs.ProgressTabFragment;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.base.tabs.ShelfTabFragment;
import melnevex.libv3.ui.base.tabs.TabPagerFragment;
import melnevex.libv3.ui.browse.BrowseTabsFragment;
import melnevex.libv3.ui.common.BrowseEvent;
import melnevex.libv3.ui.common.EventBus;
import melnevex.libv3.ui.feature.audiodetail.ShopWidgetFragment;
import melnevex.libv3.ui.library.LibraryBookFragment;
import melnevex.libv3.ui.message.MessageDialog;
import melnevex.libv3.ui.message.NotificationCallback;
import melnevex.libv3.ui.message.NotificationDialog;
import melnevex.libv3.ui.promotion.PromotionFragment;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.AppContextHolder;
import melnevex.libv3.utilities.AuthTask;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.FollowManager;
import melnevex.libv3.utilities.LinkLauncher;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.OfflineStorageManager;
import melnevex.libv3.utilities.OpenWebView;

import org.json.JSONObject;

/**
 * Extends TrackedActivity, whose getTracker() supplies the screen, sign-in and sign-out tracking
 * used below; setupContent is overridden with an empty body and the layout is set directly in
 * onCreate.
 */
public class FragmentTabs extends TrackedActivity {

	/**
	 * Feature switches read from boolean resources in loadFeatureFlags; they are static so other
	 * code can read them without a reference to this activity, and until loadFeatureFlags runs
	 * they hold Java's default false. Several of them decide both a drawer item's visibility and
	 * whether a tab is registered in setupTabs.
	 */
	public static boolean loyaltyEnabled;
	public static boolean appMessageEnabled;
	public static boolean userMessageEnabled;
	public static boolean darkThemeEnabled;
	public static boolean tabletEnabled;
	public static boolean cashbackEnabled;
	public static boolean adsEnabled;
	public static boolean walletEnabled;
	public static boolean onlineEnabled;
	public static boolean bookmarkEnabled;
	public static boolean highlightEnabled;
	public static boolean reviewEnabled;
	public static boolean promoEnabled;
	/**
	 * Filled from the payment access-token response in requestAccessToken2, whether or not that
	 * response reports success.
	 */
	public static String msisdn;
	/**
	 * Holds the payment token only when requestAccessToken2 is asked to cache it; a CountDownTimer
	 * started there sets it back to null after 1,500,000 ms, which is 25 minutes.
	 */
	public static String claimToken;
	/**
	 * Header views kept in static fields so the static title helpers (showBackTitle, resetTitle,
	 * setTitle) can reach them; they are bound in loadFeatureFlags, so those helpers must not run
	 * before it or they dereference null.
	 */
	private static LinearLayout navBackLayout;
	private static LinearLayout headerLayout;
	private static ImageView navBackIcon;
	private static ImageView drawerToggleIcon;
	private static ImageView menuAddIcon;
	private static TextView titleView;
	private static TextView subtitleView;
	public static boolean featureEnabled;
	public static boolean newReleasesEnabled;
	public static boolean topChartsEnabled;
	public static boolean categoryEnabled;
	public static boolean magazineEnabled;
	public static boolean audioEnabled;
	public static boolean newspaperEnabled;
	public static boolean memberEnabled;
	public static boolean notifyEnabled;
	public static boolean shopEnabled;
	public static boolean bookEnabled;
	public static boolean searchEnabled;
	/**
	 * Last subtitle given to setTitle; resetTitle puts it back into the header after a back title
	 * has been shown.
	 */
	private static String pageTitle = "";
	/**
	 * Stack of titles for nested screens, filled through pushTitle and unwound one entry per back
	 * press by popTitle; being static, it is shared by every instance of this activity.
	 */
	private static ArrayList<String> titleStack = new ArrayList<String>();
	/**
	 * Current blocking progress dialog of the payment flow; showLoadingDialog replaces it and
	 * hideLoadingDialog dismisses it and sets it back to null, so a second hide does nothing.
	 */
	private ProgressDialog loadingDialog;
	private ListView drawerList;
	private DrawerLayout drawerLayout;
	private UiLifecycleHelper fbHelper;
	private DrawerMenu drawerMenu;
	/**
	 * Latest notification list, from a server response in requestNotifications or from
	 * NotificationDialog through orderListener.updateNotifications; it seeds NotificationDialog
	 * when the inbox opens and is null until one of those has run.
	 */
	private NotificationList notificationList;
	private HeadSetReceiver headsetReceiver;
	private CallReceiver callReceiver;
	/**
	 * Set when the share-info request in showPromotionShareDialog succeeds; showRedeemDialog reads
	 * its view to hide the keyboard, so it must have been created first.
	 */
	private PromoDialogFragment promotionDialog;
	

	/**
	 * Reassigned by loadMessages and countUserUnread to either the app-wide or the per-user
	 * preferences, so its value at any moment depends on whichever of those ran last.
	 */
	private SharedPreferences prefs;
	/**
	 * Keeps the automatic MessageDialog in showMessageDialogIfNeeded to one appearance per
	 * activity instance; it is only ever set to true.
	 */
	private boolean messageShown;

	/**
	 * Search fragment created on the first tap of the search icon and reused on every later tap.
	 */
	private SearchFragment menuDialog;

	/**
	 * Holds the tab fragments registered in setupTabs and switches between them by tab tag and
	 * sub-tab name; it is created in loadFeatureFlags.
	 */
	public TabManager tabController;
	/**
	 * Token refresh period: 1000 × 60 × 15 = 900,000 ms, i.e. 15 minutes between refreshTask runs.
	 */
	private long refreshIntervalMillis = 1000 * 60 * 15;
	/**
	 * Runs refreshTask and is also handed to DownloadManager.init; removeCallbacks on it in
	 * onPause, onStop, onDestroy and on a 401 stops the refresh cycle.
	 */
	private Handler refreshHandler = new Handler();
	String[] purchaseTypes = {"Buffet", "A-La-Carte"};
	/**
	 * Cleared in onResume after a pending link from preferences has been opened.
	 */
	private boolean shouldOpenHome = true;
	/**
	 * Filter and start id that refreshMessageCounts passes to requestNotifications together with
	 * the fixed limit of 25.
	 */
	private String readFilter = "n";
	private String startMessageId = "0";
	/**
	 * Set by the count handlers in fetchAppMessageCount and fetchUserMessageCount, or directly by
	 * refreshMessageCounts when no user request is made, and cleared by updateBadge once it has
	 * written the badge, so the badge waits until the needed answers are in.
	 */
	private boolean appCountReceived = false;
	private boolean userCountReceived = false;

	/**
	 * Server-side new-message counts from the last count responses; they are added to the locally
	 * counted unread messages to form the second badge.
	 */
	private int appMessageCount = 0;
	private int userMessageCount = 0;

	/**
	 * Facebook session callback for the UiLifecycleHelper created in onCreate; it forwards every
	 * state change to handleSessionState.
	 */
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		public void call(final Session session, final SessionState state,
				final Exception exception) {
			handleSessionState(session, state, exception);
		}

	};

	/**
	 * Handed to DeepLinkRouter in openBook so a routed link can switch tabs or open dialogs here.
	 * Each show method sets the header subtitle, marks a drawer item and opens one tab at a
	 * sub-tab chosen by url; a url matching none of the listed values still changes the subtitle
	 * and drawer selection but opens no tab.
	 */
	private NavigationActions serviceListener = new NavigationActions() {
		@Override
		public void showMessage(boolean newStatus, String href) {
			// Opens MessageDialog in its non-automatic mode, positioned by setFromId with the
			// new-status flag and href from the link.
			MessageDialog dialog = new MessageDialog(false, navigationListener, spiceService, FragmentTabs.this);
			dialog.setFromId(newStatus, href);
			dialog.show(getSupportFragmentManager(), "");
		}

		@Override
		public void showLibraryReading(String url) {
			setTitle(getString(R.string.st_messages));
			drawerMenu.setSelectedItemId(99021);
			// Unlike the other show methods this one tests with contains, so the first match in
			// book, magazine, audio order wins; for example a url of "audiobook" contains "book"
			// and opens the book shelf, not the audio shelf.
			if (url.contains("book")) {
				tabController.openTab(getResources().getString(R.string.my_books_tab), getResources().getString(R.string.tab_bookshelf));
			} else if (url.contains("magazine")) {
				tabController.openTab(getResources().getString(R.string.my_books_tab), getResources().getString(R.string.tab_magazineshelf));
			} else if (url.contains("audio")) {
				tabController.openTab(getResources().getString(R.string.my_books_tab), getResources().getString(R.string.tab_audioshelf));
			}
		}

		@Override
		public void showLibraryAll(String url) {
			setTitle(getString(R.string.st_messages));
			drawerMenu.setSelectedItemId(99020);
			// Exact, case-sensitive comparison: "Book" or "books" match nothing, so no tab opens.
			if(url.equals("book")){
				tabController.openTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_bookshelf));
			}else if(url.equals("magazine")){
				tabController.openTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_magazineshelf));
			}else if(url.equals("audio")){
				tabController.openTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_audioshelf));
			}
		}

		@Override
		public void showPromotion() {
			setTitle(getString(R.string.st_promotion));
			drawerMenu.setSelectedItemId(99022);
			// Opens the promotion tab at the book-shelf sub-tab whatever link led here.
			tabController.openTab(getResources().getString(R.string.promotion_tab), getResources().getString(R.string.tab_bookshelf));
		}

		@Override
		public void showTopCharts(String url) {
			setTitle(getString(R.string.st_new_arrival));
			drawerMenu.setSelectedItemId(99023);
			// Accepts newspaper as well as book, magazine and audio, mapping each to the matching
			// sub-tab of browse_tab.
			if(url.equals("book")){
				tabController.openTab(getResources().getString(R.string.browse_tab), getResources().getString(R.string.tab_bookshelf));
			}else if(url.equals("magazine")){
				tabController.openTab(getResources().getString(R.string.browse_tab), getResources().getString(R.string.tab_magazineshelf));
			}else if(url.equals("newspaper")){
				tabController.openTab(getResources().getString(R.string.browse_tab), getResources().getString(R.string.tab_newspaper));
			}else if(url.equals("audio")){
				tabController.openTab(getResources().getString(R.string.browse_tab), getResources().getString(R.string.tab_audioshelf));
			}
		}

		@Override
		public void showFollowList(String url) {
			setTitle(getString(R.string.st_upload));
			drawerMenu.setSelectedItemId(99028);
			// Only book and magazine are handled here; any other url, audio included, opens no
			// tab.
			if(url.equals("book")){
				tabController.openTab(getResources().getString(R.string.upload_tab), getResources().getString(R.string.tab_bookshelf));
			}else if(url.equals("magazine")){
				tabController.openTab(getResources().getString(R.string.upload_tab), getResources().getString(R.string.tab_magazineshelf));
			}
		}

		@Override
		public void showWishlist(String url) {
			setTitle(getString(R.string.st_notification));
			drawerMenu.setSelectedItemId(99029);
			if(url.equals("book")){
				tabController.openTab(getResources().getString(R.string.notification_tab), getResources().getString(R.string.tab_bookshelf));
			}else if(url.equals("magazine")){
				tabController.openTab(getResources().getString(R.string.notification_tab), getResources().getString(R.string.tab_magazineshelf));
			}else if(url.equals("audio")){
				tabController.openTab(getResources().getString(R.string.notification_tab), getResources().getString(R.string.tab_audioshelf));
			}
		}

		@Override
		public void showBrowse(String url) {
			setTitle(getString(R.string.st_story));
			drawerMenu.setSelectedItemId(99038);
			if(url.equals("book")){
				tabController.openTab(getResources().getString(R.string.story_tab), getResources().getString(R.string.tab_bookshelf));
			}else if(url.equals("magazine")){
				tabController.openTab(getResources().getString(R.string.story_tab), getResources().getString(R.string.tab_magazineshelf));
			}else if(url.equals("audio")){
				tabController.openTab(getResources().getString(R.string.story_tab), getResources().getString(R.string.tab_audioshelf));
			}
		}

		@Override
		public void showCategories(String url) {
			setTitle(getString(R.string.st_poem));
			drawerMenu.setSelectedItemId(99039);
			if(url.equals("book")){
				tabController.openTab(getResources().getString(R.string.poem_tab), getResources().getString(R.string.tab_bookshelf));
			}else if(url.equals("magazine")){
				tabController.openTab(getResources().getString(R.string.poem_tab), getResources().getString(R.string.tab_magazineshelf));
			}else if(url.equals("audio")){
				tabController.openTab(getResources().getString(R.string.poem_tab), getResources().getString(R.string.tab_audioshelf));
			}
		}

		@Override
		public void showBook(String url) {			
			// From here on the url names a browse section (feature, topcharts, newreleases,
			// follow, category) rather than a shelf; each maps to the same-named sub-tab of one
			// top tab, category_tab in this method.
			setTitle(getString(R.string.st_category));
			drawerMenu.setSelectedItemId(99024);
			if(url.equals("feature")){
				tabController.openTab(getResources().getString(R.string.category_tab), getResources().getString(R.string.tab_feature));
			}else if(url.equals("topcharts")){
				tabController.openTab(getResources().getString(R.string.category_tab), getResources().getString(R.string.tab_topchart));
			}else if(url.equals("newreleases")){
				tabController.openTab(getResources().getString(R.string.category_tab), getResources().getString(R.string.tab_newrelease));
			}else if(url.equals("follow")){
				tabController.openTab(getResources().getString(R.string.category_tab), getResources().getString(R.string.tab_follow));
			}else if(url.equals("category")){
				tabController.openTab(getResources().getString(R.string.category_tab), getResources().getString(R.string.tab_category));
			}
		}

		@Override
		public void showAudio(String url) {
			setTitle(getString(R.string.st_price));
			drawerMenu.setSelectedItemId(99027);
			if(url.equals("feature")){
				tabController.openTab(getResources().getString(R.string.price_tab), getResources().getString(R.string.tab_feature));
			}else if(url.equals("topcharts")){
				tabController.openTab(getResources().getString(R.string.price_tab), getResources().getString(R.string.tab_topchart));
			}else if(url.equals("newreleases")){
				tabController.openTab(getResources().getString(R.string.price_tab), getResources().getString(R.string.tab_newrelease));
			}else if(url.equals("follow")){
				tabController.openTab(getResources().getString(R.string.price_tab), getResources().getString(R.string.tab_follow));
			}else if(url.equals("category")){
				tabController.openTab(getResources().getString(R.string.price_tab), getResources().getString(R.string.tab_category));
			}
		}

		@Override
		public void showNews(String url) {
			setTitle(getString(R.string.st_date));
			drawerMenu.setSelectedItemId(99026);
			if(url.equals("feature")){
				tabController.openTab(getResources().getString(R.string.date_tab), getResources().getString(R.string.tab_feature));
			}else if(url.equals("topcharts")){
				tabController.openTab(getResources().getString(R.string.date_tab), getResources().getString(R.string.tab_topchart));
			}else if(url.equals("newreleases")){
				tabController.openTab(getResources().getString(R.string.date_tab), getResources().getString(R.string.tab_newrelease));
			}else if(url.equals("follow")){
				tabController.openTab(getResources().getString(R.string.date_tab), getResources().getString(R.string.tab_follow));
			}else if(url.equals("category")){
				tabController.openTab(getResources().getString(R.string.date_tab), getResources().getString(R.string.tab_category));
			}
		}

		@Override
		public void showMagazine(String url) {
			setTitle(getString(R.string.st_author));
			drawerMenu.setSelectedItemId(99025);
			if(url.equals("feature")){
				tabController.openTab(getResources().getString(R.string.author_tab), getResources().getString(R.string.tab_feature));
			}else if(url.equals("topcharts")){
				tabController.openTab(getResources().getString(R.string.author_tab), getResources().getString(R.string.tab_topchart));
			}else if(url.equals("newreleases")){
				tabController.openTab(getResources().getString(R.string.author_tab), getResources().getString(R.string.tab_newrelease));
			}else if(url.equals("follow")){
				tabController.openTab(getResources().getString(R.string.author_tab), getResources().getString(R.string.tab_follow));
			}else if(url.equals("category")){
				tabController.openTab(getResources().getString(R.string.author_tab), getResources().getString(R.string.tab_category));
			}
		}

		@Override
		public void showSharePromotion(String url, String title) {
			// Only a title equal, ignoring case, to "promotion_share_before_get_book" reaches the
			// share dialog, with multiTab false; the url is passed on as the promotion id, which
			// must parse as an integer there.
			if (title.equalsIgnoreCase("promotion_share_before_get_book")) {
				showPromotionShareDialog(url, false);
			}
		}

	};
	/**
	 * NotificationCallback given to NotificationDialog in showNotificationDialog; it keeps the
	 * first drawer badge and notificationList in step with what the dialog shows.
	 */
	private NotificationCallback orderListener = new NotificationCallback() {
		@Override
		public void setUnreadCount(String unreadCount) {
			// notifySectionsChanged follows each badge change so the drawer list redraws with the
			// new value.
			drawerMenu.setFirstBadge(unreadCount);
			drawerMenu.notifySectionsChanged();

		}

		@Override
		public String getUnreadCount() {
			return drawerMenu.getFirstBadge();
		}

		@Override
		public void updateNotifications(NotificationList notificationList) {
			FragmentTabs.this.notificationList = notificationList;

		}

		@Override
		public void openNotification(int notificationType, String url,
				String title, AudioBookInfo audioBookInfo) {
			// Type 4 opens the audio widget and needs audioBookInfo; a type-4 call with null info
			// does nothing, and every other type goes through openBook.
			if (notificationType != 4) {
				openBook(url, title);
			} else if (audioBookInfo != null) {
				openAudioBook(url, title, audioBookInfo);
			}

		}
	};
	/**
	 * Drawer actions forwarded to this activity; each callback reaches the method written in its
	 * body, e.g. openAds reaches showCart, openTheme reaches showSettingsDialog and
	 * openUserActivity reaches showSearchDialog.
	 */
	private MenuListener menuListener = new MenuListener() {
		@Override
		public void requestLogin() {
			showLoginDialog();
		}

		@Override
		public void openAds() {
			showCart();
		}

		@Override
		public void openTheme() {
			showSettingsDialog();
		}

		@Override
		public void showNotice(String url) {
			openUrl(url);
		}

		@Override
		public void openInfo() {
			showAppInfo();
		}

		@Override
		public void openReview() {
			refreshAccountTabs();
		}

		@Override
		public void openSection(String action) {
			confirmAction(action);
		}

		@Override
		public void openSupport() {
			showQuickSetting();
		}

		@Override
		public void openUserActivity() {
			showSearchDialog();
		}

		@Override
		public void openInbox() {
			showNotificationDialog();
		}

		@Override
		public void openBookmarks() {
			// Helpshift screens are opened only under AppConfig.loginRequired, the same flag that
			// guards Helpshift.install in onCreate; otherwise the tap does nothing.
			if (AppConfig.loginRequired) {
				Helpshift.showFAQs(FragmentTabs.this);
			}

		}

		@Override
		public void openSavedList() {
			if (AppConfig.loginRequired) {
				Helpshift.showConversation(FragmentTabs.this);
			}

		}

		@Override
		public void openVerify() {
			confirmClearData();

		}

		@Override
		public void openCashback() {
			showHowToDialog();

		}

	};
	/**
	 * Click handler shared by the back area, the search icon and the drawer toggle, attached in
	 * loadFeatureFlags; it branches on the clicked view's id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.navigation_back) {
				onBackPressed();
			} else if (v.getId() == R.id.menu_search) {
				// Playback is paused before the search screen is placed over the content.
				MediaPlayerManager.getInstance().pause();

				android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The first tap creates the SearchFragment; later taps put the same instance back
				// into media_frg under the same tag and attach it again.
				if (menuDialog == null) {
					menuDialog = new SearchFragment();
					ft.replace(R.id.media_frg, menuDialog,
							getResources().getString(R.string.tag_search));

				} else {

					ft.replace(R.id.media_frg, menuDialog,
							getResources().getString(R.string.tag_search));
					ft.attach(menuDialog);

				}
				// Adding the transaction to the back stack lets the back key remove the search
				// screen; onBackPressed then sees a non-empty stack and calls super instead of
				// showing the exit dialog.
				ft.addToBackStack((String) null);
				ft.commit();
			} else if (v.getId() == R.id.drawer_toggle) {
				// Clears the checked row before opening so no drawer entry shows as pressed.
				drawerList.setItemChecked(drawerList.getCheckedItemPosition(),
						false);
				drawerLayout.openDrawer(drawerList);
			}
		}
	};
	/**
	 * Passed to LoginDialog and PromoDialogFragment; onDataLoaded runs after a successful sign-in
	 * and onServiceResult after a promotion's share info has been chosen.
	 */
	private ServiceListener loginListener = new ServiceListener() {
		@Override
		public void onDataLoaded(LoginProvider provider) {
			// The profile for the new token is fetched first, then follow info, drawer, tab,
			// analytics id, message counts and push tags are updated; all of these read the
			// signed-in account, so they rely on the login flow having set the session before this
			// callback.
			refreshAccessToken(SessionManager.getInstance().getSession().getAccount().getToken());
			prepareSession();
			Toast.makeText(getApplicationContext(), "You now logged in.",
					Toast.LENGTH_LONG).show();
			FollowManager.getInstance().fetchFollowInfo(spiceService);
			drawerMenu.refreshItemVisibility();
			// With member tabs enabled the user lands on the library book shelf; otherwise the
			// first enabled browse tab is shown through showDefaultTitle.
			if(memberEnabled){
				refreshAccountTabs();
				navigateToTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_bookshelf));
			}else {
				showDefaultTitle();
			}
			Analytics.setUserId(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId());
			refreshMessageCounts();
			updatePushTags();
			// Posts TYPE_LOGIN on the EventBus so subscribed screens can reload for the new user.
			EventBus.getInstance().postEvent(new BrowseEvent(BrowseEvent.TYPE_LOGIN, null));
			getTracker().trackSignedIn(provider);
		}

		@Override
		public void onServiceResult(String rootUrl, ShareInfo shareInfo) {
			showRedeemDialog(shareInfo, rootUrl);
		}
	};

	/**
	 * Periodic token refresh. Each run resets AuthTask.state to Idle, starts a new AuthTask and
	 * queues itself again 15 minutes later; onLoginResult marks sync active, onNoConnection marks
	 * it inactive, and a 401 logs the user out and removes the queued run.
	 */
	public Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			AuthTask.state = AuthTask.AuthState.Idle;
			new AuthTask(FragmentTabs.this, spiceService, new LoginCallback() {
				@Override
				public void onShopAction(ServiceError error) {
					// Only 401 is acted on; other errors leave the session and the refresh cycle
					// running.
					if(error.getCode() == 401){
						logout(false);
						showLoginDialog();
						AppConfig.syncActive = false;
						refreshHandler.removeCallbacks(refreshTask);
					}
				}

				@Override
				public void onLoginResult(TokenResponse tokenResponse) {
					AppConfig.syncActive = true;
				}

				@Override
				public void onNoConnection() {
					AppConfig.syncActive = false;
				}

			}, false);

			// The next run is queued right away, before the AuthTask answers, so a later 401 has
			// to remove this already-queued run.
			refreshHandler.postDelayed(refreshTask, refreshIntervalMillis);
		}
	};

	/**
	 * RoboSpice service wrapper used for the requests of this activity; it is started in onStart
	 * and told to stop in onStop.
	 */
	private ApiSpiceService spiceService = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
	private final Handler drawableHandler = new Handler();
	private Drawable backgroundDrawable = null;
	private int backgroundColor = -10066330;
	/**
	 * Drawable callback that schedules animation frames on drawableHandler at the requested
	 * uptime; invalidation requests are ignored.
	 */
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable drawable) {
		}

		@Override
		public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
			drawableHandler.postAtTime(runnable, when);
		}

		@Override
		public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
			drawableHandler.removeCallbacks(runnable);
		}
	};

	/**
	 * Bridge handed to TabManager, the drawer, ShopManager and dialogs so they can change tabs,
	 * open web pages or books, log in or out, update the second badge and show a result dialog.
	 */
	private FragmentCallback navigationListener = new FragmentCallback() {
		@Override
		public void navigate(String selectedTab, String selectedSubTab) {
			navigateToTab(selectedTab, selectedSubTab);
		}

		@Override
		public String getSelectedTitle() {
			return currentTab();
		}

		@Override
		public void openPage(String title, String url) {
			// Opens OpenWebView with the url and title as the "url" and "title" extras.
			Intent page = new Intent(FragmentTabs.this, OpenWebView.class);
			page.putExtra("url", url);
			page.putExtra("title", title);
			startActivity(page);
		}

		@Override
		public void onLogoutRequested() {
			FragmentTabs.this.logout(true);
		}

		@Override
		public void showLogin() {
			showLoginDialog();
		}

		@Override
		public void openShopWidget(int notificationType, String url,
				String title, AudioBookInfo audioBookInfo) {
			// Same type rule as orderListener.openNotification: type 4 with info opens the audio
			// widget, type 4 without info does nothing, any other type opens a book.
			if (notificationType != 4) {
				openBook(url, title);
			} else if (audioBookInfo != null) {
				openAudioBook(url, title, audioBookInfo);
			}
		}

		@Override
		public void showPage(String count) {
			// Sets the second drawer badge from outside; getUserId below returns that same badge
			// text.
			drawerMenu.setSecondBadge(count);
			drawerMenu.notifySectionsChanged();
		}

		@Override
		public String getUserId() {
			return drawerMenu.getSecondBadge();
		}

		@Override
		public void showResultDialog(String title, String message) {
			FragmentTabs.this.showResultDialog(title, message);
		}
	};

	private void handleSessionState(Session session, SessionState state,
			Exception exception) {
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(receiver, filter);
	}

	/**
	 * Builds the drawer menu and its listener; drawerMenu is created here, so setupTabs,
	 * navigateToTab and the badge code all depend on this running first.
	 */
	private void setupDrawer() {

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerLayout.setDrawerShadow(R.drawable.shadow, GravityCompat.START);
		// Lock mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer opens by swipe as well as
		// by the toggle icon.
		drawerLayout.setDrawerLockMode(0);
		drawerMenu = new DrawerMenu(this, getApplicationContext(), drawerLayout, drawerList, menuListener, navigationListener, this);
		drawerMenu.rebuildMenu();
		// Badges start at "0" only for the enabled message features; disabled ones get no badge
		// value.
		if(appMessageEnabled){
			drawerMenu.setFirstBadge("0");
		}
		if(userMessageEnabled){
			drawerMenu.setSecondBadge("0");
		}
		
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int arg0) {

				// State 1 is DrawerLayout.STATE_DRAGGING: the checked row is cleared as soon as
				// the user starts dragging the drawer.
				if (arg0 == 1) {
					drawerList.setItemChecked(
							drawerList.getCheckedItemPosition(), false);

				}
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {
				// Moves the main container with the drawer: the offset is the drawer width times
				// the slide fraction, e.g. a 300 px drawer half open shifts the content 150 px;
				// setX needs API 11, and the guard uses API 14.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

					LinearLayout mContainer = (LinearLayout) findViewById(R.id.main_container);
					mContainer.setX(drawerList
							.getMeasuredWidth() * arg1);
				}					
			}

			@Override
			public void onDrawerOpened(View arg0) {
				// Each drawer opening starts a fresh round of message and notification count
				// requests.
				refreshMessageCounts();

			}

			@Override
			public void onDrawerClosed(View arg0) {

			}
		});
	}

	/**
	 * Returns true when a screen configuration still has to be applied: if config.txt exists under
	 * the storage root it reports whether FileUtils.loadScreenConfig failed, otherwise whether the
	 * per-model fallback failed. On a model not listed in applyDeviceScreenConfig the fallback
	 * returns false, so this returns true.
	 */
	private boolean needsScreenConfig() {
		File configFile = new File(AppConfig.getStorageRoot(), "config.txt");
		if (configFile.exists()) {
			return !FileUtils.loadScreenConfig(configFile);
		} else {
			return !applyDeviceScreenConfig();
		}

	}

	/**
	 * Parses the JSON string resource, copies four integer fields into AppConfig and persists them
	 * with FileUtils.saveScreenConfig. A missing key or bad JSON returns false; fields read before
	 * the failing key keep their new values, but nothing is saved.
	 */
	private boolean loadScreenConfig(int resourceId) {
		String json = getResources().getString(resourceId);
		try {
			JSONObject obj = new JSONObject(json);
			AppConfig.bookListMode = obj.getInt("verti_screen_width");
			AppConfig.bookListSort = obj.getInt("verti_screen_height");
			AppConfig.zoomLevel = obj.getInt("hori_screen_width");
			AppConfig.fontSizeIndex = obj.getInt("hori_screen_height");
			FileUtils.saveScreenConfig();
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Picks a screen-config string resource by exact match on the lower-cased Build.MODEL; an
	 * unmatched model loads nothing and returns false.
	 */
	private boolean applyDeviceScreenConfig() {
		String deviceModel = Build.MODEL.toLowerCase(Locale.US);
		boolean loadStatus = false;
		if (deviceModel != null) {
			if (deviceModel.equals("gt-n7100")) {
				loadStatus = loadScreenConfig(R.string.note2_landscape);
			} else if (deviceModel.equals("galaxy nexus")) {
				loadStatus = loadScreenConfig(R.string.gnexus_landscape);
			} else if (deviceModel.equals("gt-i9200")) {
				loadStatus = loadScreenConfig(R.string.galaxymega_landscape);
			} else if (deviceModel.equals("gt-n5100")) {
				loadStatus = loadScreenConfig(R.string.galaxynote8);
			} else if (deviceModel.equals("gt-p5100")) {
				loadStatus = loadScreenConfig(R.string.gntab);
			} else if (deviceModel.equals("gt-p5200")) {
				loadStatus = loadScreenConfig(R.string.gntab3);
			} else if (deviceModel.equals("me370t")) {
				loadStatus = loadScreenConfig(R.string.asus_mini7);
			} else if (deviceModel.equals("gt-i9100")) {
				loadStatus = loadScreenConfig(R.string.galaxy_s2);
			} else if (deviceModel.equals("gt-i9100")) {
				loadStatus = loadScreenConfig(R.string.galaxy_s2_pp);
			} else if (deviceModel.equals("gt-i9500")) {
				loadStatus = loadScreenConfig(R.string.galaxys4);
			} else if (deviceModel.equals("gt-n7000")) {
				loadStatus = loadScreenConfig(R.string.galaxy_note);
			} else if (deviceModel.equals("sm-g900f")) {
				loadStatus = loadScreenConfig(R.string.galaxy_s5);
			} else if (deviceModel.equals("sm-n900")) {
				loadStatus = loadScreenConfig(R.string.galaxy_note3);
			} else if (deviceModel.equals("xt910")) {
				loadStatus = loadScreenConfig(R.string.photon);
			} else if (deviceModel.equals("a1-380")) {
				loadStatus = loadScreenConfig(R.string.idea_tab);
			}else if(deviceModel.equals("x9006")){
				loadStatus = loadScreenConfig(R.string.mx4);
			}else if(deviceModel.equals("nexus 5")){
				loadStatus = loadScreenConfig(R.string.nexus5);
			}
		}

		return loadStatus;
	}

	/**
	 * Schedules the next interstitial after one has been shown. The stored dayShow value steps
	 * 0→3→5→7 and then stays at 7, and boostTime becomes now plus that many days: after the first
	 * display the wait is 3 days, after the second 5, after the third and later 7.
	 */
	private void recordBoostStamp(Date now) {
		int boostShowDay = 3;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int showDay = prefs.getInt("dayShow", 0);
		if(showDay == 0){
			prefs.edit().putInt("dayShow", 3).commit();
		}else if(showDay == 3){
			boostShowDay = 5;
			prefs.edit().putInt("dayShow", 5).commit();
		}else if(showDay == 5){
			boostShowDay = 7;
			prefs.edit().putInt("dayShow", 7).commit();
		}else{
			boostShowDay = 7;
		}
		// The stamp is formatted with AppDateUtils.dateTimeFormat, the same format
		// showBoostInterstitial parses it with.
		String boostStamp = AppDateUtils.addDays(AppDateUtils.dateTimeFormat, now, boostShowDay);
		prefs.edit().putString("boostTime", boostStamp).commit();
		Log.d("boost", "stamp success: " + boostStamp + "\nNumber day: "
				+ boostShowDay);
	}

	/**
	 * Shows the Chartboost interstitial at the "Default" location when
	 * AppDateUtils.isAfter(boostDate, now) holds for the stored boostTime, with a fixed default
	 * stamp used while none is stored yet.
	 */
	private void showBoostInterstitial() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		String boostTime = prefs.getString("boostTime", "24/10/2014 03:52:04");
		final Date now = Calendar.getInstance().getTime();
		Date boostDate = AppDateUtils.parseDate(AppDateUtils.dateTimeFormat,
				boostTime);
		if (AppDateUtils.isAfter(boostDate, now)) {
			Log.d("boost", "current date: " + now.toString());
			Chartboost.showInterstitial("Default");
			// recordBoostStamp runs only from didDisplayInterstitial, so a failed load leaves
			// boostTime unchanged and the next onStart checks the same stamp again.
			Chartboost.setDelegate(new ChartboostDelegate() {
				@Override
				public void didFailToLoadInterstitial(String location,
						CBError.CBImpressionError error) {
					super.didFailToLoadInterstitial(location, error);
					Log.d("boost", "Fail to show: " + error.toString());
				}

				@Override
				public void didDisplayInterstitial(String location) {
					super.didDisplayInterstitial(location);
					Log.d("boost", "Display success");
					recordBoostStamp(now);
				}
			});
		}
	}

	/**
	 * Startup order: AppConfig first, then an optional restart to apply the screen configuration,
	 * then SDK and receiver setup, then layout, flags, drawer and tabs, and last the first tab or
	 * the login dialog plus any launch link.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(this);
		// bookListMode 0 means no screen configuration has been loaded yet; if one cannot be
		// applied now the process is restarted through restartApp and nothing below runs.
		if (AppConfig.bookListMode == 0 && needsScreenConfig()) {
			restartApp();
		} else {
			Analytics.init(this);
			OfflineStorageManager.init(this);
			LibraryManager.init(this);
			AppContextHolder.setAppContext(this.getApplicationContext());
			// Chartboost is started only under premiumEnabled, and the other Chartboost calls in
			// this class are guarded by the same flag.
			if (AppConfig.premiumEnabled) {
				Chartboost.startWithAppId(this, AppConfig.currencyCode,
						AppConfig.versionName);
				Chartboost.onCreate(this);
			}
			// UiLifecycleHelper is fed onCreate here and onResume, onPause, onActivityResult and
			// onDestroy in the matching lifecycle methods below.
			fbHelper = new UiLifecycleHelper(this, sessionCallback);
			fbHelper.onCreate(savedInstanceState);
			headsetReceiver = new HeadSetReceiver();
			callReceiver = new CallReceiver();
			// The receivers are registered here, before the brought-to-front check, and
			// unregistered in onDestroy, so their lifetime matches this activity.
			registerHeadsetReceiver();
			registerCallReceiver();
			// FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing instance was brought forward; the
			// base back handling runs at once and no layout, drawer or tabs are built for this
			// instance.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				super.onBackPressed();

			} else {
				prepareSession();
				
				FollowManager.getInstance().setFragment(this);
				ShopManager.getInstance().attach(this, navigationListener);
				
				// New Relic monitoring starts only when AppConfig.userId is non-empty.
				if (!AppConfig.userId.equals("")) {
					NewRelic.withApplicationToken(AppConfig.userId).start(getApplication());
				}
				if (AppConfig.loginRequired) {
					Helpshift.install(this.getApplication(), AppConfig.promoCode,
							AppConfig.pushToken, AppConfig.appKey);
				}

				// Large-screen devices set tablet mode and keep free rotation; others are locked
				// to portrait. tabletMode must be set before loadFeatureFlags, which reads it to
				// decide whether the header is shown.
				if (isLargeScreen(this)) {
					AppConfig.tabletMode = true;
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
					AppConfig.tabletMode = false;
				}
				// The layout must be inflated before loadFeatureFlags binds views with
				// findViewById, and setupDrawer must create drawerMenu before setupTabs toggles
				// its items.
				setContentView(R.layout.ob_main_activity);
				loadFeatureFlags();
				setupDrawer();
				setupTabs();
				showAddButton();
				// needUpdateMenu forces the guest menu, the default tab and the login dialog, and
				// is cleared so this happens once; in this branch the launch intent's link is not
				// handled.
				if(AppConfig.needUpdateMenu) {
					drawerMenu.resetItemVisibility();
					AppConfig.needUpdateMenu = false;
					showDefaultTitle();
					showLoginDialog();
				}else {
					// A valid stored token restores the signed-in menu, opens the library shelf
					// when member tabs exist and loads follow info; without one the guest menu and
					// default tab are shown.
					if (SessionManager.getInstance().getSession().hasValidToken()) {
						drawerMenu.refreshItemVisibility();
						if(memberEnabled){
							navigateToTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_bookshelf));
						}else {
							showDefaultTitle();
						}
						FollowManager.getInstance().fetchFollowInfo(spiceService);
					} else {
						drawerMenu.resetItemVisibility();	
						showDefaultTitle();
					}
					// Launch links are handled after the tabs exist, since the router behind
					// openBook can switch tabs through serviceListener.
					handleDeepLink(getIntent());
				}
			}
		}

	}

	// Determines whether this scheme is one I support.
	private boolean matchesScheme(String knownScheme, Intent intent) {
		// Null-safe scheme test: a null intent, missing data or missing scheme all give false
		// instead of throwing.
		return intent != null && intent.getData() != null
				&& intent.getData().getScheme() != null
				&& intent.getData().getScheme().equals(knownScheme);
	}

	/**
	 * Handles only links whose scheme equals the app_bundle_prefix string. Host "u" with at least
	 * two path segments opens the whole link through openBook with the book_id string as title;
	 * host "u" with fewer segments does nothing; any other host opens the link with an empty
	 * title.
	 */
	private void handleDeepLink(Intent intent) {
		if (matchesScheme(AppContextHolder.getStringRes(this, R.string.app_bundle_prefix), intent)) {
			Uri uri = intent.getData();
			String scheme = uri.getScheme();
			String host = uri.getHost();
			List<String> params = uri.getPathSegments();
			if (host != null && host.equals("u")) {
				if (params != null && params.size() > 1) {
					String bookId = params.get(0);
					openBook(uri.toString(), AppContextHolder.getStringRes(this, R.string.book_id));
				}
			} else {
				openBook(uri.toString(), "");
			}
		}
	}

	/**
	 * Loads share info for a promotion and, on success, shows PromoDialogFragment; a null or empty
	 * id does nothing. A guest session sends user id 0, and the promotion id must be a decimal
	 * integer string because Integer.valueOf throws NumberFormatException otherwise.
	 */
	private void showPromotionShareDialog(final String promotionId, final boolean multiTab) {
		if (promotionId != null && !promotionId.isEmpty()) {
			// If a promotion dialog is already visible, its keyboard is hidden before the next
			// request starts.
			if (promotionDialog != null && promotionDialog.isVisible()) {
				DialogUtils.hideKeyboard(this, promotionDialog.getView());
			}
			
			final LoadingDialogHelper loadingDialogHelper = new LoadingDialogHelper(this);
			int userId = SessionManager.getInstance().getSession().hasValidToken()
					? SessionManager.getInstance().getSession().getAccount().getToken().getNumericId() : 0;

			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ShareInfoResponse> request = SessionManager.getInstance().getService().getDataService().requestShareInfo(AppConfig.appFolderName, userId, SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken(), Integer.valueOf(promotionId).intValue());

			// The loading indicator is hidden in both the error and the success callback.
			loadingDialogHelper.show(false, getResources().getString(R.string.st_search));

			spiceService.execute(request, new RequestListener<ShareInfoResponse>() {
				@Override
				public void onError(ServiceError error) {
					loadingDialogHelper.hide();
					Log.i("NorthwindGCM", error.toString());					
				}

				@Override
				public void onSuccess(ShareInfoResponse shareInfoResponse) {
					loadingDialogHelper.hide();
					// loginListener is handed to the dialog so its onServiceResult can lead to
					// showRedeemDialog with the chosen share info.
					promotionDialog = new PromoDialogFragment(shareInfoResponse.getData(), promotionId, FragmentTabs.this, loginListener, multiTab);
					promotionDialog.show(getSupportFragmentManager(), "PROMOTIONSHAREBOOKDIALOG__DIALOG_FRAGMENT_TAG");
				}
			});
		}
		
	}

	/**
	 * Shares the promotion item on Facebook and redeems the promotion code once the share
	 * completes. promotionDialog must be non-null here because its view is read to hide the
	 * keyboard.
	 */
	private void showRedeemDialog(ShareInfo item, final String promoId) {
		DialogUtils.hideKeyboard(this, promotionDialog.getView());
		 FacebookShareDialogForItem f = new FacebookShareDialogForItem(this,
				 new ItemInfoAdapter(item), AppConfig.appFolderName, ""); 
		 	f.setListener(new FacebookStateListener() { 
		 		@Override
		 		public void onShareCompleted(String accessToken) { 
		 			// An access token of "-1" counts as a cancelled share and only shows the
		 			// cancel message; any other value starts redemption with an empty msisdn, the
		 			// promotion id as code and "Redeem" as source.
		 			if(!accessToken.equals("-1")){
		 				 redeemPromoCode("", promoId, "Redeem");
		 			}else { Toast.makeText(FragmentTabs.this, getResources().getString(R.string.label_connect_facebook_cancel), Toast.LENGTH_LONG).show(); } 
		 		}

		 		@Override public void onSessionOpening() { 
		 		} 
		 
		 @Override 
		 public void onLogout() { 
		 } 
		 
		 @Override
		 public void onLogin() { 
		} 
		 
		@Override 
		public void onTokenLoaded() { 
		} 
		
		@Override 
		public void onLoginFailed() { 
		} 
		
		@Override 
		public void onTokenUpdated() { 
		} 
		
		@Override 
		public void onSessionCreated() { 
		} 
		 
		// Sends a redeem request for the given code and reports the server's message in a toast. A
		// null msisdn becomes empty; a null or empty code shows "Invalid promotionCode" and sends
		// nothing.
		private void redeemPromoCode(String msisdn, String code, String source) {
			final LoadingDialogHelper loadingDialogHelper = new LoadingDialogHelper(FragmentTabs.this);
			if (msisdn == null) {
				msisdn = "";
			}
			if (code != null && !code.equals("")) {

				// Builds the redeem argument as "1.0;" + msisdn + ";" + code, e.g. msisdn "" and
				// code "42" give "1.0;;42".
				String msisdnvalue = "1.0;" + msisdn + ";" + code;
				
				RequestTask<RedeemInfo> request = AppSession.getInstance()
						.getApiClient()
						.redeemProduct(msisdnvalue, "", source);

				request.setListener(new ResultCallback<RedeemInfo>() {
					@Override
					public void onResult(Result<RedeemInfo> result) {
						loadingDialogHelper.hide();
						if (result.isSuccess()) {
							RedeemInfo item = result.getValue();
							if (item.isSuccess()) {
								Toast.makeText(FragmentTabs.this, item.getMessage(), Toast.LENGTH_LONG).show();

								// update shelf
								OfflineStorageManager.getInstance()
										.refreshLibraryFragments();
								// Flags the offline book list for reload so the redeemed item
								// appears the next time it is read.
								AppConfig.needReloadOfflineBooks = true;
							} else {
								Toast.makeText(FragmentTabs.this, item.getMessage(), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(FragmentTabs.this, result.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});

				// The request is started before the "Sending..." toast; its outcome arrives later
				// in onResult.
				request.start2(FragmentTabs.this);
				Toast.makeText(FragmentTabs.this, "Sending...", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FragmentTabs.this, "Invalid promotionCode", Toast.LENGTH_SHORT).show();
			}
		}
	 }); f.show(this.getSupportFragmentManager(),"");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this link, which restartApp copies so a deep link
		// survives a restart.
		setIntent(intent);
		handleDeepLink(intent);
	}

	/**
	 * Tags the Parse installation with device id, app code and user id and saves it in the
	 * background; the save outcome is only logged.
	 */
	private void updatePushTags(){
		// Runs only when both coverImageUrl and languageCode are non-empty; otherwise the
		// installation is left untouched.
		if(!"".equals(AppConfig.coverImageUrl) && !"".equals(AppConfig.languageCode)){
			String deviceId = AppConfig.defaultLanguage;
			ParseInstallation.getCurrentInstallation().put("deviceId", deviceId);
			ParseInstallation.getCurrentInstallation().put("appCode", AppConfig.appFolderName);
			if(SessionManager.getInstance().getSession().hasValidToken()){
				// The user id is the token's numeric id as a string; a signed-out device is tagged
				// "0", so a logout after a login replaces the previous id.
				ParseInstallation.getCurrentInstallation().put("userId", String.valueOf(SessionManager.getInstance().getSession().getAccount().getToken().getNumericId()));
				Log.d("gcm", "user id : " + String.valueOf(SessionManager.getInstance().getSession().getAccount().getToken().getNumericId()));
			}else{
				Log.d("gcm", "signout ueser");
				ParseInstallation.getCurrentInstallation().put("userId", "0");
			}
			
			Log.d("gcm", "device id : " + deviceId);
			ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if(e == null){
						Log.d("gcm", "save parse complete");	
					}else{
						Log.d("gcm", "save parse fail ");
					}

				}
			});
		}
	}
	
	/**
	 * Starts each count refresh, all of it under appMessageEnabled except the notification list:
	 * the app-message count from the first stored app message's id, the automatic message check,
	 * and the user-message count for signed-in users. Answers arrive asynchronously and update the
	 * badges through updateBadge and requestNotifications.
	 */
	private void refreshMessageCounts() {
		if (appMessageEnabled) {
			List<Message2> appMessages = loadMessages(true);
			// With no stored app messages no app-count request is made in this round.
			if (appMessages.size() > 0) {
				fetchAppMessageCount(appMessages.get(0).getId());
			}

			fetchMessages();
			
			if (SessionManager.getInstance().getSession().hasValidToken()) {
				List<Message2> userMessages = loadMessages(false);
				// When no user request is made (no stored user messages, or sync inactive), the
				// user part is settled at once as 0 and marked received, so the app-count answer
				// alone can complete the badge.
				if (userMessages.size() > 0 && AppConfig.syncActive) {
					fetchUserMessageCount(userMessages.get(0).getId());
				} else {
					userMessageCount = 0;
					userCountReceived = true;
				}
			}			
		}
		if (userMessageEnabled && SessionManager.getInstance().getSession().hasValidToken()) {
			
			// Notifications are requested only for signed-in users when userMessageEnabled;
			// requestNotifications itself also requires AppConfig.syncActive.
			requestNotifications(readFilter, startMessageId, 25);
		}
	}
	
	/**
	 * Asks the server for messages after the first stored app and user message ids and lets
	 * showMessageDialogIfNeeded pop up a dialog when any come back; failures are ignored. The user
	 * request needs a valid token, active sync, no dialog shown yet and at least one stored user
	 * message.
	 */
	private void fetchMessages() {
		List<Message2> appMessages = loadMessages(true);
		List<Message2> userMessages = loadMessages(false);

		if (appMessages.size() > 0) {
			String messageId = "" + appMessages.get(0).getId();
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<MessageListResponse> request = ObServiceContext.getInstance().requestMessageInfo(
					AppConfig.appFolderName, messageId, "n", 1, true);
			
			spiceService.execute(request, new com.octo.android.robospice.request.listener.RequestListener<MessageListResponse>() {

				@Override
				public void onRequestSuccess(MessageListResponse responseList) {
					handleMessageResponse(responseList);
				}

				@Override
				public void onRequestFailure(SpiceException spiceException) {

				}

				public void handleMessageResponse(MessageListResponse responseList) {
					showMessageDialogIfNeeded(responseList);
				}
			});
		}
		
		if (SessionManager.getInstance().getSession().hasValidToken() && !messageShown && userMessages.size() > 0) {
			String messageId = "" + userMessages.get(0).getId();
			if (AppConfig.syncActive) {
				String accessToken = SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken();
				com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<MessageListResponse> request = ObServiceContext.getInstance().requestUserMessageInfo(
						AppConfig.appFolderName, accessToken, messageId, "n", 1, true);
				
				spiceService.execute(request, new com.octo.android.robospice.request.listener.RequestListener<MessageListResponse>() {

					@Override
					public void onRequestSuccess(MessageListResponse responseList) {
						handleMessageResponse(responseList);
					}

					@Override
					public void onRequestFailure(SpiceException spiceException) {

					}

					public void handleMessageResponse(MessageListResponse responseList) {
						showMessageDialogIfNeeded(responseList);
					}
				});	
			}
		}
	}
	
	/**
	 * Shows the automatic MessageDialog only for a non-empty response and only once, since
	 * messageShown is set after the first display; if both app and user answers carry items, the
	 * second one finds the flag set.
	 */
	private void showMessageDialogIfNeeded(MessageListResponse response) {
		if (response.getData().getItems().size() > 0 && !messageShown) {
			MessageDialog dialog = new MessageDialog(true, navigationListener, spiceService, FragmentTabs.this);
			dialog.show(getSupportFragmentManager(), "");
			messageShown = true;
		}
	}

	/**
	 * Loads a page of notifications when sync is active and sets the first drawer badge to their
	 * unread count.
	 */
	private void requestNotifications(final String readFilter, final String startMessageID, final int messageLimit) {
		if (AppConfig.syncActive) {
			String accessToken = SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken();
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<NotificationListResponse> requestNotification = ObServiceContext.getInstance().requestGetUserNotificationInfo(AppConfig.appFolderName, accessToken, readFilter, startMessageID, messageLimit, SessionManager.getInstance().getSession().getAccount().getToken().getNumericId());
			
			spiceService.execute(requestNotification, new com.octo.android.robospice.request.listener.RequestListener<NotificationListResponse>() {

			@Override
			public void onRequestSuccess(NotificationListResponse responseList) {
				handleNotificationResponse(responseList);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// Without a response the badge is counted from the cached list, which keeps the
				// read flags from the last successful merge.
				List<Notification2> list = loadOfflineNotifications();
				int unreadCount = countUnread(list);
				drawerMenu.setFirstBadge(String.valueOf(unreadCount));
				drawerMenu.notifySectionsChanged();
			}

			public void handleNotificationResponse(NotificationListResponse responseList) {
				
				// A response without data shows a short "data is null" toast and leaves the badge
				// and cached list unchanged.
				if (responseList.getData() == null) {
					Toast.makeText(FragmentTabs.this, "data is null", Toast.LENGTH_SHORT).show();
				} else {

					List<Notification2> list = new ArrayList<Notification2>();
					NotificationList notificationlist = new NotificationList();
					list = responseList.getData().getItems();
					notificationlist = responseList.getData();
					SharedPreferences prefs = AppDateUtils.getPreferencesById(FragmentTabs.this, SessionManager.getInstance().getSession().getAccount().getToken().getNumericId());

					List<Notification2> itemList = loadOfflineNotifications();
					
					// Read flags stored offline override the server's flags by matching id: if the
					// server returns ids 1, 2, 3 all unread and the cache has 2 marked read, the
					// saved list has 2 read and the badge becomes 2.
					for (Notification2 notification : list) {
						for (Notification2 item : itemList) {
							if (item.getId() == notification.getId()) {
								notification.setRead(item.isRead());
							}
						}
					}
					notificationlist.setItems(list);
					Gson gson = new Gson();
					String json = gson.toJson(list);
					Log.d("database", "save notification home");
					// The merged list replaces the cache under key_offline_notification in the
					// user's preferences, so later failures and loadOfflineNotifications see these
					// flags.
					prefs.edit().putString("key_offline_notification", json).commit();
					int unreadCount = countUnread(list);
					drawerMenu.setFirstBadge(String.valueOf(unreadCount));
					drawerMenu.notifySectionsChanged();

					notificationList = notificationlist;
				}
			}
		});

		}
	}
		
	
	/**
	 * Counts entries whose isRead is false; a null list counts as 0.
	 */
	private int countUnread(List<Notification2> list) {
		int unreadCount = 0;
		if (list != null) {
			for (Notification2 item : list) {
				if (!item.isRead()) {
					unreadCount++;
				}
			}
		}
		return unreadCount;
	}
	
	/**
	 * Reads the Gson-serialised notification cache from the signed-in user's preferences and
	 * returns an empty list when nothing is stored. The session must have a token, since its
	 * numeric id selects the preferences.
	 */
	private List<Notification2> loadOfflineNotifications() {
		SharedPreferences prefs;
		prefs = AppDateUtils.getPreferencesById(FragmentTabs.this, SessionManager.getInstance().getSession().getAccount().getToken().getNumericId());

		String json = prefs.getString("key_offline_notification", "");

		List<Notification2> list = new ArrayList<Notification2>();
		if (!json.isEmpty()) {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<Notification2>>() {
			}.getType());
			Log.d("database", "get data from SharedPreferences in home");
		}
		return list;
	}
	
	/**
	 * Loads cached messages: app messages from app-wide preferences under key_app_message, or,
	 * when app is false, user messages from the current user's preferences under key_user_message.
	 * Empty storage gives an empty list; the user variant needs a session token for its numeric
	 * id.
	 */
	private List<Message2> loadMessages(boolean app) {
		prefs = AppDateUtils.getAppPreferences(FragmentTabs.this);
		String json = "";
		String key = "key_app_message";
		if(!app){
			prefs = AppDateUtils.getPreferencesById(FragmentTabs.this, SessionManager.getInstance().getSession().getAccount().getToken().getNumericId());
			key = "key_user_message";
		}
		
		json = prefs.getString(key, "");

		List<Message2> list = new ArrayList<Message2>();
		if (!json.isEmpty()) {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<Message2>>() {
			}.getType());
			Log.d("database", "get message from SharedPreferences");
		}
		return list;
	}
		
	/**
	 * Requests how many app messages are newer than messageId and, on success, recomputes the
	 * total for the second badge; a failure leaves the badge unchanged and appCountReceived
	 * untouched.
	 */
	private void fetchAppMessageCount(final int messageId) {
		System.out.println("adsad");
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<UnreadCountResponse> request = 
					ObServiceContext.getInstance().requestCountNewMessage(AppConfig.appFolderName, "" + messageId);

		spiceService.execute(request, new com.octo.android.robospice.request.listener.RequestListener<UnreadCountResponse>() {
			@Override
			public void onRequestSuccess(UnreadCountResponse responseList) {
				handleUnreadCount(responseList);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
			}

			public void handleUnreadCount(UnreadCountResponse response) {
				DebugLog.logDebug("message", "service1");
				// The received flag is set before updateBadge so that call sees this half of the
				// answer.
				appCountReceived = true;
				appMessageCount = 0;
				appMessageCount = response.getData().getValue();
				
				int appUnCount = countAppUnread();
				// Total = server app count + server user count + local app unread, plus local user
				// unread when signed in: e.g. 2 + 1 + 3 + 4 = 10. userMessageCount still holds the
				// previous value if the user answer has not arrived yet.
				int totalCount = appMessageCount + userMessageCount + appUnCount;
				if (SessionManager.getInstance().getSession().hasValidToken()) {
					int userUnCount = countUserUnread();
					totalCount = userUnCount + (appUnCount + (appMessageCount + userMessageCount));
						
				} 
				updateBadge(totalCount);
				drawerMenu.notifySectionsChanged();
			}
		});
	}
	
	/**
	 * User-side counterpart of fetchAppMessageCount; it needs a valid token and active sync, and
	 * sends the access token and numeric id with the first stored user message's id.
	 */
	private void fetchUserMessageCount(final int messageId) {
		if (AppConfig.syncActive) {
			String accessToken = SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken();

			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<UnreadCountResponse> request = 
					ObServiceContext.getInstance().requestUserCountNewMessage(AppConfig.appFolderName, accessToken, "" + messageId, SessionManager.getInstance().getSession().getAccount().getToken().getNumericId());

			spiceService.execute(request, new com.octo.android.robospice.request.listener.RequestListener<UnreadCountResponse>() {
				@Override
				public void onRequestSuccess(UnreadCountResponse responseList) {
					handleUnreadCount(responseList);
				}

				@Override
				public void onRequestFailure(SpiceException spiceException) {
				}

				public void handleUnreadCount(UnreadCountResponse response) {
					DebugLog.logDebug("message", "service2");
					userCountReceived = true;
					userMessageCount = 0;
					userMessageCount = response.getData().getValue();
					int unCount = countUserUnread();
					int appUnCount = countAppUnread();
					// Same total as in the app-count handler; both handlers compute it so
					// whichever answer arrives last writes the complete value.
					int totalCount = unCount + (appMessageCount + userMessageCount) + appUnCount;
					DebugLog.logDebug("message", appMessageCount + "+" + userMessageCount);
					updateBadge(totalCount);
					drawerMenu.notifySectionsChanged();
				}
			});	
		}
	}
	
	/**
	 * Writes the total to the second badge only when the needed answers are in: both received
	 * flags for a signed-in user, the app flag alone for a guest. Both flags are then cleared so
	 * the next refresh starts fresh.
	 */
	private void updateBadge(int totalCount) {
		if (SessionManager.getInstance().getSession().hasValidToken()) {
			if (appCountReceived && userCountReceived) {
				drawerMenu.setSecondBadge("" + totalCount);
				userCountReceived = false;
				appCountReceived = false;
			}
		} else {
			if (appCountReceived) {
				drawerMenu.setSecondBadge("" + totalCount);
				userCountReceived = false;
				appCountReceived = false;
			}
		}
	}
	
	/**
	 * Counts unread user messages among at most the first 25 cached entries, e.g. 30 cached with 3
	 * unread in the first 25 and 2 in the last 5 gives 3.
	 */
	private int countUserUnread() {		
		prefs = AppDateUtils.getAppPreferences(FragmentTabs.this);
		prefs = AppDateUtils.getPreferencesById(FragmentTabs.this, SessionManager.getInstance().getSession().getAccount().getToken().getNumericId());
		String json = prefs.getString("key_user_message", "");
		
		List<Message2> list = new ArrayList<Message2>();
		if (!json.isEmpty()) {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<Message2>>() {
			}.getType());
			Log.d("database", "get user message from SharedPreferences in home");
		}		
		
		if (list.size() > 0) {
			int unreadCount = 0;
			int count = 0;
			for (Message2 item : list) {
				// Entries after the first 25 are not examined.
				if (count < 25) {
					if (!item.isRead()) {
						unreadCount++;	
					}	
				} else {
					break;
				}		
				count++;
			}
			return unreadCount;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same capped count as countUserUnread, over the app-wide messages; it needs no session.
	 */
	private int countAppUnread() {			
		String json = AppDateUtils.getAppPreferences(FragmentTabs.this).getString("key_app_message", "");			
		List<Message2> list = new ArrayList<Message2>();
		if (!json.isEmpty()) {
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<List<Message2>>() {}.getType());
			Log.d("database", "get app message from SharedPreferences in home");
		}
		
		if (list.size() > 0) {
			int unreadCount = 0;
			int count = 0;
			for (Message2 item : list) {
				if (count < 25) {
					if (!item.isRead()) {
						unreadCount++;	
					}	
				} else {
					break;
				}
				count++;
			}
			return unreadCount;
		} else {
			return 0;
		}
	}
	
	/**
	 * Reads every feature flag from boolean resources, then creates DownloadManager and TabManager
	 * and binds the header views and their click listener. It must run after setContentView and
	 * before setupTabs, which uses both the flags and tabController.
	 */
	private void loadFeatureFlags() {
		featureEnabled = getResources().getBoolean(R.bool.tab_browse_feature);
		newReleasesEnabled = getResources().getBoolean(R.bool.tab_browse_new_releases);
		topChartsEnabled = getResources().getBoolean(R.bool.tab_browse_top_charts);					
		categoryEnabled = getResources().getBoolean(R.bool.tab_browse_category);					
		magazineEnabled = getResources().getBoolean(R.bool.tab_shelf_magazine);			
		audioEnabled = getResources().getBoolean(R.bool.tab_shelf_audio);				
		newspaperEnabled = getResources().getBoolean(R.bool.tab_browse_newspaper);	
		memberEnabled = getResources().getBoolean(R.bool.tab_member);	
		notifyEnabled = getResources().getBoolean(R.bool.tab_shelf_notification);	
		shopEnabled = getResources().getBoolean(R.bool.tab_shop);	
		searchEnabled = getResources().getBoolean(R.bool.tab_shelf_search);	
		bookEnabled = getResources().getBoolean(R.bool.tab_upload_book);	
		loyaltyEnabled = getResources().getBoolean(R.bool.loyalty_enabled);
		adsEnabled = getResources().getBoolean(R.bool.drawer_ads_enabled);
		cashbackEnabled = getResources().getBoolean(R.bool.cashback_enabled);
		darkThemeEnabled = getResources().getBoolean(R.bool.drawer_dark);
		tabletEnabled = getResources().getBoolean(R.bool.tablet_enabled);	
		walletEnabled = getResources().getBoolean(R.bool.drawer_wallet_enabled);
		onlineEnabled = getResources().getBoolean(R.bool.drawer_online_enabled);
		appMessageEnabled = getResources().getBoolean(R.bool.drawer_app_message_enabled);
		userMessageEnabled = getResources().getBoolean(R.bool.drawer_user_message_enabled);
		bookmarkEnabled = getResources().getBoolean(R.bool.drawer_bookmark_enabled);
		highlightEnabled = getResources().getBoolean(R.bool.drawer_highlight_enabled);
		reviewEnabled = getResources().getBoolean(R.bool.drawer_review_enabled);
		promoEnabled = getResources().getBoolean(R.bool.drawer_promo_enabled);
		
		DownloadManager.getInstance().init(this, refreshHandler);
		tabController = new TabManager(this, R.id.tab_content, navigationListener);
		navBackLayout = (LinearLayout) findViewById(R.id.navigation_back);
		navBackIcon = (ImageView) findViewById(R.id.back_center);
		menuAddIcon = (ImageView) findViewById(R.id.menu_search);
		drawerToggleIcon = (ImageView) findViewById(R.id.drawer_toggle);
		titleView = (TextView) findViewById(R.id.tv_title);
		subtitleView = (TextView) findViewById(R.id.tv_sub_title);
		headerLayout = (LinearLayout) findViewById(R.id.header_container);
		// The header is made visible only in tablet mode when the tab_upload_book string equals
		// AppConfig.appFolderName; otherwise it keeps its inflated visibility.
		if(getResources().getString(R.string.tab_upload_book).equals(AppConfig.appFolderName) && AppConfig.tabletMode){
			headerLayout.setVisibility(View.VISIBLE);	
		}
		drawerToggleIcon.setOnClickListener(clickListener);
		navBackLayout.setOnClickListener(clickListener);
		menuAddIcon.setOnClickListener(clickListener);
	}

	/**
	 * Registers tab fragments by tag string and shows or hides drawer items by id from the feature
	 * flags. For the items that open a tab, the item and the tab are switched by the same flag.
	 */
	private void setupTabs() {
		if(SessionManager.getInstance().getSession().hasValidToken()) {
			drawerMenu.refreshItemVisibility();
		}else {
			drawerMenu.resetItemVisibility();
		}
		// No setMenuItemVisible call goes with the member tabs; their drawer entries are left to
		// refreshItemVisibility or resetItemVisibility above.
		if(memberEnabled){
			tabController.addTab(getResources().getString(R.string.library_tab), ShelfSyncFragment.class, null);
			tabController.addTab(getResources().getString(R.string.my_books_tab), LibraryBookFragment.class, null);
		}
		if (magazineEnabled) {
			setMenuItemVisible(99023, true);
			tabController.addTab(getResources().getString(R.string.browse_tab), MultiTabFragment.class, null);
		} else {
			setMenuItemVisible(99023, false);
		}
		if (featureEnabled) {
			setMenuItemVisible(99024, true);
			// The integer resource picks the fragment: 0 gives the dedicated tab class, any other
			// value a ShopWidgetFragment; the next three sections follow the same rule.
			if(getResources().getInteger(R.integer.feature_view) == 0){
				tabController.addTab(getResources().getString(R.string.category_tab), FeatureTabFragment.class, null);
			}else{
				tabController.addTab(getResources().getString(R.string.category_tab), ShopWidgetFragment.class, null);
			}
		} else {
			setMenuItemVisible(99024, false);
		}
		if (newReleasesEnabled) {
			setMenuItemVisible(99025, true);
			if(getResources().getInteger(R.integer.new_release_view) == 0){
				tabController.addTab(getResources().getString(R.string.author_tab), HomeTabFragment.class, null);
			}else{
				tabController.addTab(getResources().getString(R.string.author_tab), ShopWidgetFragment.class, null);
			}
		} else {
			setMenuItemVisible(99025, false);
		}
		if (topChartsEnabled) {
			setMenuItemVisible(99026, true);
			if(getResources().getInteger(R.integer.topcharts_view) == 0){
				tabController.addTab(getResources().getString(R.string.date_tab), PagedTabFragment.class, null);
			}else{
				tabController.addTab(getResources().getString(R.string.date_tab), ShopWidgetFragment.class, null);
			}
		} else {
			setMenuItemVisible(99026, false);
		}
		if (categoryEnabled) {
			setMenuItemVisible(99027, true);
			if(getResources().getInteger(R.integer.category_view) == 0){
				tabController.addTab(getResources().getString(R.string.price_tab), MainTabFragment.class, null);
			}else{
				tabController.addTab(getResources().getString(R.string.price_tab), ShopWidgetFragment.class, null);
			}
		} else {
			setMenuItemVisible(99027, false);
		}
		if (shopEnabled) {
			setMenuItemVisible(99022, true);
			tabController.addTab(getResources().getString(R.string.promotion_tab), PromotionFragment.class, null);
		} else {
			setMenuItemVisible(99022, false);
		}
		if (bookEnabled) {
			setMenuItemVisible(99028, true);
			tabController.addTab(getResources().getString(R.string.upload_tab), ProgressTabFragment.class, null);
		}else{
			setMenuItemVisible(99028, false);
		}
		if (searchEnabled) {
			setMenuItemVisible(99029, true);
			tabController.addTab(getResources().getString(R.string.notification_tab), TabPagerFragment.class, null);
		}else{
			setMenuItemVisible(99029, false);
		}
		if (audioEnabled) {
			setMenuItemVisible(99039, true);
			tabController.addTab(getResources().getString(R.string.poem_tab), DialogTabFragment.class, null);												
		}else{
			setMenuItemVisible(99039, false);
		}
		if (newspaperEnabled) {
			setMenuItemVisible(99038, true);
			tabController.addTab(getResources().getString(R.string.story_tab), BrowseTabsFragment.class, null);
		}else{
			setMenuItemVisible(99038, false);
		}		
		if (loyaltyEnabled) {
			setMenuItemVisible(99006, true);	
		}else{
			setMenuItemVisible(99006, false);
		}
		if (cashbackEnabled) {
			setMenuItemVisible(99042, true);	
		}else{
			setMenuItemVisible(99042, false);	
		}
		if (walletEnabled) {
			setMenuItemVisible(99033, true);	
		}else{
			setMenuItemVisible(99033, false);	
		}
		if (adsEnabled) {
			setMenuItemVisible(99013, true);	
		}else{
			setMenuItemVisible(99013, false);	
		}
		if(bookmarkEnabled){
			setMenuItemVisible(99035, true);
		}else{
			setMenuItemVisible(99035, false);
		}
		if(highlightEnabled){
			setMenuItemVisible(99036, true);
		}else{
			setMenuItemVisible(99036, false);
		}
		if(promoEnabled){
			setMenuItemVisible(99021, true);
		}else{
			setMenuItemVisible(99021, false);
		}
		// The shopping tab is registered unconditionally, after all flag-controlled tabs.
		tabController.addTab(getResources().getString(R.string.shopping_tab), ComboTabFragment.class, null);
		
	}

	private void setMenuItemVisible(int menuId, boolean visible) {
		drawerMenu.setItemVisibility(menuId, visible);

	}
	
	@Override
	protected void setupContent() {
	}
	/**
	 * The base state save runs only below API 11; on newer devices the base class writes no state
	 * into outState from here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Build.VERSION.SDK_INT < 11) {
			super.onSaveInstanceState(outState);
		}
	}

	/**
	 * Decided by the large_screen boolean resource, so the threshold comes from resource
	 * qualifiers rather than code.
	 */
	public static boolean isLargeScreen(Context context) {
		return context.getResources().getBoolean(R.bool.large_screen);

	}

	/**
	 * Drops the signed-in user: releases the session provider, then switches AppSession's user,
	 * empties the API connection state, deletes the user and token files and installs a Guest
	 * session.
	 */
	private void clearLoginData() {
		AppSession.getInstance().getCurrentUser().releaseSessionProvider();
		// runOnUiThread runs the block at once when already on the UI thread, as in the UI
		// callbacks that call logout, so the guest session is in place before the later steps of
		// logout read it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppSession.getInstance().switchUser("d", false);
				AppSession.getInstance().getApiClient()
						.setConnectionState(ApiClient.ConnectionState.Empty);
				AppConfig.setDebugMode(false);
				new File(AppConfig.getAppDir(), "user.txt").delete();
				new File(AppConfig.getAppDir(), "token.txt").delete();
				new File(getFilesDir(), "token.ob").delete();
				SessionManager.getInstance().setSession(new UserAccount("Guest"), new AccessToken());
			}
		});
	}

	/**
	 * Opens the first enabled browse tab in feature, new-releases, top-charts, category order,
	 * always at the tab_feature sub-tab; with none enabled nothing changes.
	 */
	private void showDefaultTitle(){
		if(featureEnabled){
			navigateToTab(getResources().getString(R.string.category_tab), getResources().getString(R.string.tab_feature));
		}else if(newReleasesEnabled){
			navigateToTab(getResources().getString(R.string.author_tab), getResources().getString(R.string.tab_feature));
		}else if(topChartsEnabled){
			navigateToTab(getResources().getString(R.string.date_tab), getResources().getString(R.string.tab_feature));
		}else if(categoryEnabled){
			navigateToTab(getResources().getString(R.string.price_tab), getResources().getString(R.string.tab_feature));
		}
	}
	
	/**
	 * Back handling order: close an open drawer; let Chartboost consume the key when premium; let
	 * the library or my-books shelf, or the phone story tab, consume it; then pop one header title
	 * and either go back one fragment or, with an empty back stack, ask before exiting.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawers();
			
		} else if (!AppConfig.premiumEnabled || !Chartboost.onBackPressed()) {
			final android.support.v4.app.FragmentManager fragManager = getSupportFragmentManager();
			if (currentTab().equals(getResources().getString(R.string.library_tab))
					&& SessionManager.getInstance().getSession()
							.hasValidToken()) {
				ShelfSyncFragment fragment = (ShelfSyncFragment) fragManager
						.findFragmentByTag(getResources().getString(R.string.library_tab));
				if (fragment != null && fragment.handleBack()) {
					return;
				}
			}
			if (currentTab().equals(getResources().getString(R.string.my_books_tab))
					&& SessionManager.getInstance().getSession()
							.hasValidToken()) {
				ShelfTabFragment fragment = (ShelfTabFragment) fragManager
						.findFragmentByTag(getResources().getString(R.string.my_books_tab));
				if (fragment != null && fragment.handleBack()) {
					return;
				}
			}

			// On phones the story tab consumes back whenever isCurrentTabLoaded returns true;
			// tablets skip this check.
			if (currentTab().equals(getResources().getString(R.string.story_tab))) {
				if (!AppConfig.tabletMode) {
					BrowseTabsFragment fragment = (BrowseTabsFragment) fragManager
							.findFragmentByTag(getResources().getString(R.string.story_tab));
					if (fragment != null && fragment.isCurrentTabLoaded()) {
						return;
					}
				}
			}

			// The title is popped before the back stack is examined, so the header changes even
			// when the exit dialog then appears.
			popTitle();
			if (fragManager.getBackStackEntryCount() == 0) {
				final Resources resources = getResources();
				DialogHelper.showDialog(this, true,
						resources.getString(R.string.title_exit),
						resources.getString(R.string.are_you_sure_to_exit),
						resources.getString(R.string.exit_ok),
						resources.getString(R.string.exit_cancel), true, true,
						new DialogHelper.PrimaryCallback() {
							@Override
							public void onSelected() {
								// Exit stops the token refresh, finishes the activity, shuts down
								// the music service if one exists and then runs the base back
								// handling.
								refreshHandler
										.removeCallbacks(refreshTask);
								finish();
								if (MusicService.getInstance() != null) {
									MusicService.getInstance().onDestroy();
								}
								
								FragmentTabs.super.onBackPressed();
							}
						}, new DialogHelper.SecondaryCallback() {
							@Override
							public void onSelected() {
							}
						});
			} else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Fetches the profile for the given token and, on success with data, stores it on the account
	 * and rewrites token.ob; errors show a toast except 503, which stays silent.
	 */
	private void refreshAccessToken(AccessToken token) {
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ProfileResponse> request = SessionManager.getInstance().getSession().getValue().getDataService().requestProfile(AppSession.getInstance().getToken(), token.getNumericId(), token.getAccessToken());
		spiceService.execute(request, new RequestListener<ProfileResponse>() {
			@Override
			public void onError(ServiceError error) {
				if (error.getCode() != 503) {
					Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(ProfileResponse response) {
				if (response != null && response.getData() != null) {
					SessionManager.getInstance().getSession().getAccount().setProfileDetail(response.getData());
					saveTokenFile();
				}
			}
		});
	}

	/**
	 * Writes the account JSON to token.ob in the app's files directory through
	 * writeFileAtomically; clearLoginData deletes the same file.
	 */
	private void saveTokenFile() {
		melnevex.lib.v3.util.FileUtils.writeFileAtomically(
				new File(getApplicationContext().getFilesDir(), "token.ob"),
				SessionManager.getInstance().getSession().getAccount().toJson().toString().getBytes()
		);
	}

	/**
	 * Opens the library tab at the shelf of the first enabled flag: feature gives the book shelf,
	 * new releases the magazine shelf, top charts the newspaper, category the audio shelf; nothing
	 * happens when none is enabled.
	 */
	private void showFirstTabTitle(){
		if(featureEnabled){
			navigateToTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_bookshelf));
		}else if(newReleasesEnabled){
			navigateToTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_magazineshelf));
		}else if(topChartsEnabled){
			navigateToTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_newspaper));
		}else if(categoryEnabled){
			navigateToTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_audioshelf));
		}
	}
	
	/**
	 * The login dialog cannot be dismissed by touching outside; success arrives through
	 * loginListener.onDataLoaded.
	 */
	private void showLoginDialog() {
		LoginDialog loginDialog = new LoginDialog(this, loginListener);
		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.show();
	}

	/**
	 * Signs the user out and resets every user-bound part of the screen: playback, downloads,
	 * stored login data, drawer items and badges, shelves, default tab, follows, cart, analytics
	 * id, counts, push tags, the Facebook session and tracking. showMessage controls only the
	 * toast.
	 */
	protected void logout(boolean showMessage) {	
		
		MusicService.shutdown();
		
		prepareSession();
		DownloadManager.getInstance().stopCurrent();
		clearLoginData();
		if (showMessage) {
			Toast.makeText(getApplicationContext(), "You now logged out.",
					Toast.LENGTH_LONG).show();
		}
		drawerMenu.resetItemVisibility();
		android.support.v4.app.FragmentManager fragManager = getSupportFragmentManager();
		ShelfSyncFragment sFragment = (ShelfSyncFragment) fragManager
				.findFragmentByTag(getResources().getString(R.string.library_tab));
		// Shelf fragments are looked up by tab tag and may not exist yet; each is cleared and
		// reloaded only if found.
		if (sFragment != null) {
			sFragment.reloadTabs();
			sFragment.refreshAllTabs();
		}

		if (fragManager.findFragmentByTag(getResources().getString(R.string.my_books_tab)) != null) {
			ShelfTabFragment libFragment = (ShelfTabFragment) fragManager
					.findFragmentByTag(getResources().getString(R.string.my_books_tab));
			if (libFragment != null) {
				libFragment.clearShelf();
				libFragment.refreshShelf();
			}
		}
		
		if (appMessageEnabled) {
			drawerMenu.setFirstBadge("0");
		}
		if (userMessageEnabled) {
			drawerMenu.setSecondBadge("0");
		}
		
		showDefaultTitle();
		
		AppSession.getInstance().getCurrentUser().setAccountInfo((AccountInfo) null);
		
		FollowManager.getInstance().clearFollows();
		
		clearCart();
		
		// Analytics falls back to AppConfig.defaultLanguage as user id, the same value onStart
		// uses for guests.
		Analytics.setUserId(AppConfig.defaultLanguage);
		refreshMessageCounts();
		updatePushTags();
		EventBus.getInstance().postEvent(new BrowseEvent(BrowseEvent.TYPE_LOGOUT, null));
		
		if (Session.getActiveSession().isOpened()) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		getTracker().signOut();
	}

	/**
	 * Asks for confirmation before wiping data; only onConfirmed calls rebuildContent, and the
	 * dialog cannot be dismissed by touching outside.
	 */
	private void confirmClearData() {
		Dialog dialog = new ConfirmResetDialog(this, new ConfirmResetDialog.ResetCallback() {
			@Override
			public void onConfirmed() {
				rebuildContent();
			}
		}, getSupportFragmentManager());
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * After the app's data directory is wiped, the process restarts, so the splash screen starts
	 * with nothing stored.
	 */
	protected void rebuildContent() {
		// clear all book index and configuration data
		FileUtils.deleteRecursively(new File("/data/data/" + getPackageName()));
		// need restart application
		restartApp();
	}

	/**
	 * Schedules the splash screen with AlarmManager.RTC at now + 1000 ms, then finishes and ends
	 * the process. If the current intent carries the app's scheme, it is copied into the new
	 * intent so the deep link survives the restart.
	 */
	private void restartApp() {
		AlarmManager mgr = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
		Intent newIntent = null;
		if (matchesScheme(AppContextHolder.getStringRes(this, R.string.app_bundle_prefix), getIntent())) {
			newIntent = new Intent(getIntent());
			newIntent.setClass(getApplicationContext(), Splashscreen.class);
		} else {
			newIntent = new Intent(getApplicationContext(), Splashscreen.class);
		}		
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
				PendingIntent.getActivity(getApplicationContext(), 0,
						newIntent, 0));
		this.finish();
		// System.exit normally ends the process here; killProcess follows as a second means of
		// ending it.
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Signed-in users get RedeemDialog; guests get a toast and the login dialog.
	 */
	private void showSettingsDialog() {
		if (!SessionManager.getInstance().getSession().hasValidToken()) {
			Toast.makeText(this, "Please login first.", Toast.LENGTH_SHORT)
					.show();
			showLoginDialog();
		} else {
			Dialog dialog = new RedeemDialog(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Signed in with member tabs: switches to the library shelf if another tab is showing, then
	 * puts the library and my-books fragments, where they exist, into edit mode. Guests only get a
	 * toast; without member tabs nothing happens.
	 */
	private void refreshAccountTabs() {
		if (!SessionManager.getInstance().getSession().hasValidToken()) {
			Toast.makeText(this, "Please login first.", Toast.LENGTH_SHORT)
					.show();
		} else {
			if(memberEnabled){
				if (!currentTab().equals(getResources().getString(R.string.library_tab))) {
					setTitle(getString(R.string.st_messages));
					navigateToTab(getResources().getString(R.string.library_tab), getResources().getString(R.string.tab_bookshelf));
				}

				android.support.v4.app.FragmentManager fragManager = getSupportFragmentManager();
				final ShelfSyncFragment fragment = (ShelfSyncFragment) fragManager
						.findFragmentByTag(getResources().getString(R.string.library_tab));
				if (fragment != null) {
					fragment.setEditMode(true);
				}

				final ShelfTabFragment libFragment = (ShelfTabFragment) fragManager
						.findFragmentByTag(getResources().getString(R.string.my_books_tab));
				if (libFragment != null) {
					libFragment.setEditMode(true);
				}
			}
		}
	}

	/**
	 * Shown with the tag FragmentQuickSetting, which handleResult uses to forward activity results
	 * to this dialog.
	 */
	private void showQuickSetting() {
		TabbedDialogFragment dialog = new TabbedDialogFragment(navigationListener);
		dialog.show(getSupportFragmentManager(), "FragmentQuickSetting");
	}

	private void showHowToDialog() {
		OnboardingDialog dialog = new OnboardingDialog();
		dialog.show(getSupportFragmentManager(), "HowToMelnevexDialog");
	}
	
	/**
	 * Builds a multi-line dialog of app code, service URLs, scheme, analytics key and Facebook app
	 * id from AppConfig and resources, each entry followed by a blank line.
	 */
	private void showAppInfo() {
		String appCode = "APPCODE: " + AppConfig.appFolderName + "\n\n";
		String book = "BOOKSERVICE: " + AppConfig.bookServiceUrl + "\n\n";
		String payment = "PAYMENTSERVICE: " + AppConfig.paymentServiceUrl + "\n\n";
		String vendor = "SHOPSERVICE: " + AppConfig.storeServiceUrl + "\n\n";
		String scheme = "SCHEME: " + AppConfig.bundlePrefix + "\n\n";
		String flurryKey = AppConfig.sessionToken;
		String flurry = "FLURRY_API_KEY: " + flurryKey;
		// A label is appended only when the key equals one of five fixed values; any other key is
		// shown without one.
		if (flurryKey.equals("YOUR_FLURRY_KEY_DEV_1")) {
			flurry += " (NORTHWIND DEV)";
		} else if (flurryKey.equals("YOUR_FLURRY_KEY_DEV_2")) {
			flurry += " (BLUEPEAK DEV)";
		} else if (flurryKey.equals("YOUR_FLURRY_KEY_PROD_1")) {
			flurry += " (NORTHWIND PRODUCT)";
		} else if (flurryKey.equals("YOUR_FLURRY_KEY_PROD_2")) {
			flurry += " (BLUEPEAK PRODUCT)";
		} else if (flurryKey.equals("YOUR_FLURRY_KEY_PROD_3")) {
			flurry += " (REDLEAF PRODUCT)";
		}
		flurry += "\n\n";
		String fbappid = "FACEBOOK_APPID: " + getApplicationContext().getResources().getString(R.string.facebook_app_id) + "\n\n";

		String message = appCode + book + payment + vendor + scheme + flurry + fbappid;
		DialogHelper.showDialog(this, false, getResources().getString(R.string.title_app_info), message, getResources().getString(R.string.ok), "", true, true, null, null);
	}

	/**
	 * Confirms a share action by name; after confirmation share_app opens app_share_link and
	 * recommend_book_reader opens book_share_link through LinkLauncher, and any other action does
	 * nothing.
	 */
	private void confirmAction(final String action) {
		Resources resources = getResources();
		DialogHelper.showDialog(this, true, "", 
				resources.getString(R.string.message_confirm_0) +
				action + " ?",
				resources.getString(R.string.confirm),
				resources.getString(R.string.cancel), true, true,
				new DialogHelper.PrimaryCallback() {
					@Override
					public void onSelected() {
						if (action.equals(getApplicationContext().getResources().getString(R.string.share_app))) {
							openShareLink(getApplicationContext().getResources().getString(R.string.app_share_link));
						} else if (action.equals(getApplicationContext().getResources().getString(R.string.recommend_book_reader))) {
							openShareLink(getApplicationContext().getResources().getString(R.string.book_share_link));
						}
					}
				},
				new DialogHelper.SecondaryCallback() {
					@Override
					public void onSelected() {
					}
				});
	}	
	
	private void openShareLink(final String url_link) {
		LinkLauncher launcher = new LinkLauncher(this);
		launcher.open(url_link);		
	}		
	
	/**
	 * An empty cart only shows a toast; otherwise PaymentMethodDialog takes over checkout with
	 * this activity's spice service.
	 */
	private void showCart() {
		if (AppConfig.cartItems.isEmpty()) {
			Toast.makeText(getApplication(), "Your Shopping Cart is empty.",
					Toast.LENGTH_SHORT).show();

		} else {
			PaymentMethodDialog dialog = new PaymentMethodDialog(this, spiceService);
			dialog.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Hands the link to an app that handles ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException when none does.
	 */
	private void openUrl(String link) {

		Intent myIntent = new Intent(Intent.ACTION_VIEW);

		myIntent.setData(Uri.parse(link));
		startActivity(myIntent);
	}

	private void showAddButton() {
		menuAddIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the header to back mode: hides subtitle and drawer toggle, shows the back area with
	 * the title, and in tablet mode hides the centre back icon.
	 */
	public static void showBackTitle(String title) {
		subtitleView.setVisibility(View.GONE);
		if(AppConfig.tabletMode){
			navBackIcon.setVisibility(View.GONE);	
		}
		navBackLayout.setVisibility(View.VISIBLE);
		titleView.setText(title);
		drawerToggleIcon.setVisibility(View.GONE);
	}

	/**
	 * Returns the header to normal mode with pageTitle as subtitle; an empty pageTitle hides the
	 * subtitle, a non-empty one shows it, and in tablet mode the centre back icon follows the same
	 * choice.
	 */
	public static void resetTitle() {
		subtitleView.setText(pageTitle);
		if (subtitleView.getText().toString().equals("")) {
			subtitleView.setVisibility(View.GONE);
			if(AppConfig.tabletMode){
				navBackIcon.setVisibility(View.GONE);	
			}
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			if(AppConfig.tabletMode){
				navBackIcon.setVisibility(View.VISIBLE);	
			}
		}
		navBackLayout.setVisibility(View.GONE);
		drawerToggleIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Only records the title; popTitle later shows the previous entry.
	 */
	public static void pushTitle(String title) {
		titleStack.add(title);
	}

	/**
	 * This static overload takes a String, so calls such as setTitle(getString(...)) in this class
	 * resolve here rather than to Activity.setTitle(CharSequence): they set pageTitle and the
	 * header subtitle, not the window title.
	 */
	public static void setTitle(String title) {
		pageTitle = title;
		subtitleView.setText(pageTitle);
	}

	public static void clearTitleStack() {
		titleStack.clear();
	}
	
	/**
	 * Steps the title stack back one level. With stack [A, B, C] it shows B as back title and
	 * removes C, leaving [A, B]; with one or no entry, or when the previous entry is empty, the
	 * header is reset and the stack cleared.
	 */
	public void popTitle() {
		try {
			int size = titleStack.size();
			if (size <= 1) {
				resetTitle();
				titleStack.clear();
			} else {
				String backTitle = titleStack.get(size - 2).toString();
				if (backTitle.equals("")) {
					resetTitle();
					titleStack.clear();
				} else {
					showBackTitle(backTitle);
					titleStack.remove(size - 1);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			resetTitle();
			titleStack.clear();
		}
	}

	/**
	 * First step of a card payment: exchanges card number and transaction id for an access token,
	 * then passes it to requestSmartClaim2 on success. tokenCache true also keeps the token in
	 * claimToken for 25 minutes.
	 */
	private void requestAccessToken2(final String transactionId, final String cardNumber,
			final boolean tokenCache) {
		showLoadingDialog();
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<SmartPaymentAccessTokenCore> request = 
				ObServicePaymentContext.getInstance().requestAccessToken(cardNumber, transactionId);

		spiceService.execute(request, new com.octo.android.robospice.request.listener.RequestListener<SmartPaymentAccessTokenCore>() {
			@Override
			public void onRequestSuccess(SmartPaymentAccessTokenCore accessTokenCore) {
				handleAccessToken(accessTokenCore);
			}
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				hideLoadingDialog();
				Toast.makeText(getApplicationContext(), "RequestAccessToken Fail.", Toast.LENGTH_LONG).show();
			}

			public void handleAccessToken(final SmartPaymentAccessTokenCore accessTokenCore) {
				hideLoadingDialog();
				msisdn = accessTokenCore.getResult().getMsisdn();
				if (accessTokenCore.getResult().isSuccess()) {
					if(tokenCache){
						claimToken = accessTokenCore.getResult().getToken();
						// Total time and tick interval are both 1,500,000 ms and onTick is empty,
						// so only onFinish matters: claimToken is cleared 25 minutes after
						// success.
						CountDownTimer timer = new CountDownTimer(1500000, 1500000) {
							public void onTick(long millisUntilFinished) {
							}
							public void onFinish() {
								claimToken = null;
							}
						};
						timer.start();
					}
					requestSmartClaim2(accessTokenCore.getResult().getToken(), transactionId);
				} else {
					Toast.makeText(getApplicationContext(), "RequestAccessToken Not Success.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Second step: claims the transaction for the signed-in profile's user id with the access
	 * token; success runs onPaymentSuccess, a failed result shows the server message.
	 */
	private void requestSmartClaim2(String accessToken, String transactionId) {
		showLoadingDialog();
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<SmartClaimCore> request = 
				ObServicePaymentContext.getInstance().requestSmartClaim(String.valueOf(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId()), accessToken, transactionId);

		spiceService.execute(request, new com.octo.android.robospice.request.listener.RequestListener<SmartClaimCore>() {
			@Override
			public void onRequestSuccess(SmartClaimCore claimCore) {
				handleClaimResult(claimCore);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				hideLoadingDialog();
				Toast.makeText(getApplicationContext(), "RequestClaim Fail.", Toast.LENGTH_LONG).show();
			}

			public void handleClaimResult(SmartClaimCore claimCore) {
				hideLoadingDialog();
				if (claimCore.getResult().isSuccess()) {
					onPaymentSuccess();
				} else {
					Toast.makeText(FragmentTabs.this, claimCore.getResult().getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * ProgressDialog.show creates and shows a new dialog on each call; the payment chain hides the
	 * previous one before showing the next, so only one is tracked at a time.
	 */
	private void showLoadingDialog() {
		loadingDialog = ProgressDialog.show(this, "Loading", "Loading, Please wait...");
	}
	
	public void hideLoadingDialog() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}	
	}

	/**
	 * The Facebook helper gets every result first; handleResult then dispatches payment and search
	 * results by request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fbHelper.onActivityResult(requestCode, resultCode, data);
		handleResult(requestCode, resultCode, data);
		Log.i("NorthwindGCM", "requestCode :" + requestCode);
		Log.i("NorthwindGCM", "resultCode :" + resultCode);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * The how-to dialog appears on the first run only, and only when cashback is enabled;
	 * isFirstRun is not called otherwise, so its flag stays unset while cashback is off.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (cashbackEnabled && isFirstRun()) {
			showHowToDialog();
		}
	}
	
	/**
	 * Dispatches results by request code. 0 opens a search hit; 16 and 32, and 64, 48 and 144 with
	 * result codes other than 64 and 144, parse a result string; 128 checks purchase_result; 80,
	 * 96 and 112 start the access-token step. Results that do not return early are then forwarded
	 * to the profile and quick-setting fragments.
	 */
	private void handleResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 0) {
			if (resultCode == RESULT_OK && data != null) {

				String type = data.getStringExtra("key_url_type_link");
				// Audio hits open through openAudioBook with the serialised AudioBookInfo, or an
				// empty one when the extra is missing; everything else goes to openBook with
				// "Search" as title.
				if ("key_audio".equals(type)) {
					AudioBookInfo audioBookInfo = new AudioBookInfo();
					if(data.getSerializableExtra("key_intent_put_extra_obaudiobookinfo") != null){
						audioBookInfo = (AudioBookInfo) data.getSerializableExtra("key_intent_put_extra_obaudiobookinfo");
					}
					openAudioBook(data.getStringExtra("key_urllink"), "Search", audioBookInfo);
				} else {
					openBook(data.getStringExtra("key_urllink"),
							"Search");

				}
			}

		} else if (requestCode == 16 || requestCode == 32) {
			if (data != null) {
				String resultStr = data.getExtras().getString("result");
				// The outcome is read from substrings of the result extra: success completes the
				// payment, pending clears the cart and explains it, failed does nothing, and
				// "noresult" offers to clear the cart.
				if (resultStr.indexOf("Melnevex Paymant Result: ") > -1) {
					if (resultStr.indexOf("Payment Success") > -1) {
						onPaymentSuccess();
					} else if (resultStr.indexOf("Payment Pending") > -1) {
						clearCart();
						showResultDialog("Transaction created successful.", getString(R.string.message_transaction_pending));
					} else if (resultStr.indexOf("Payment Failed") > -1) {
					}
				} else if (resultStr.indexOf("noresult") > -1) {
					showNoResultDialog();
				}
			}
		} else if (requestCode == 128) {
			if (resultCode == RESULT_OK) {
				if(data.getBooleanExtra("purchase_result", false)){
					onPaymentSuccess();
				}
			}
	
		} else if (requestCode == 64 || requestCode == 48 || requestCode == 144) {
			// Result codes 64 and 144 carry a purchase_result flag and a message: true completes
			// the payment, false shows the message; both return before forwarding.
			if (resultCode == 64 || resultCode == 144) {
				boolean result = data.getExtras().getBoolean("purchase_result");
				String resultStr = data.getExtras().getString("message");
				if (result) {
					onPaymentSuccess();
					return;
				}
				Toast.makeText(getApplicationContext(), resultStr,
						Toast.LENGTH_LONG).show();
				return;
			} else {
				if (data != null) {
					String resultStr = data.getExtras().getString("result");
					if (resultStr.indexOf("Dragonpay - Offline Banking Payment") > -1) {
						clearCart();
						showResultDialog("Transaction created successful.", getString(R.string.message_transaction_offline_bank));
					} else if (resultStr.indexOf("noresult") > -1) {
						showNoResultDialog();
					}
				}
			}
		} else if (requestCode == 80 || requestCode == 96 || requestCode == 112) {
			// Result 65 starts the token step without caching and 66 with caching; either returns
			// before forwarding, and a false purchase_result shows the message instead.
			if (resultCode == 65) {
				boolean result = data.getExtras().getBoolean("purchase_result");
				String authorizeValue = data.getExtras().getString("authrize");
				String transactionIdValue = data.getExtras().getString("transactionId");
				String resultStr = data.getExtras().getString("message");
				if (result) {
					requestAccessToken2(transactionIdValue, authorizeValue, false);
					return;
				}
				Toast.makeText(getApplicationContext(), resultStr, Toast.LENGTH_LONG).show();
				return;
			} else if (resultCode == 66) {
				boolean result = data.getExtras().getBoolean("purchase_result");
				String authorizeValue = data.getExtras().getString("authrize");
				String transactionIdValue = data.getExtras().getString("transactionId");
				String resultStr = data.getExtras().getString("message");
				if (result) {
					requestAccessToken2(transactionIdValue, authorizeValue, true);
					return;
				}
				Toast.makeText(getApplicationContext(), resultStr, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Each forward is wrapped in its own try, so an exception from the first fragment does not
		// keep the second from receiving the result.
		try{
			Fragment RF = getSupportFragmentManager().findFragmentByTag("USER_PROFILE_DIALOG_FRAGMENT_TAG");
			if (RF != null) {
				RF.onActivityResult(requestCode, resultCode, data);
			}
		}catch(Exception err){

		}
		try{
			Fragment RF = getSupportFragmentManager().findFragmentByTag("FragmentQuickSetting");
			if (RF != null) {
				RF.onActivityResult(requestCode, resultCode, data);
			}
		}catch(Exception err){

		}
	}

	/**
	 * Refreshes the library fragment if present, marks subscriptions as not loaded so they are
	 * fetched again, empties the cart and thanks the user.
	 */
	private void onPaymentSuccess() {
		ShelfSyncFragment sFragment = (ShelfSyncFragment) getSupportFragmentManager()
				.findFragmentByTag(getResources().getString(R.string.library_tab));
		if (sFragment != null) {
			sFragment.updateRecommended();
			sFragment.pauseFirstTab();
			sFragment.pauseSecondTab();
		}
		AppSession.getInstance().getCurrentUser().setSubscriptionsLoaded(false);
		clearCart();
		showResultDialog("Thank you.", getString(R.string.pay_success_message));				
	}

	/**
	 * Resets the cart held in AppConfig: total back to 0.0 and items, prices, currency texts and
	 * pay items emptied together so they stay aligned.
	 */
	private void clearCart() {
		AppConfig.totalPrice = 0.0;
		AppConfig.cartItems.clear();
		AppConfig.prices.clear();
		AppConfig.currencyTexts.clear();
		AppConfig.payItems.clear();
	}

	/**
	 * Single-button dialog with no callbacks.
	 */
	private void showResultDialog(String title, String message) {
		DialogHelper.showDialog(this, false, 
				title,
				message, 
				getResources().getString(R.string.ok), 
				"", false, true, 
				null, null);				
	}

	private void showSearchDialog() {
		MessageDialog dialog = new MessageDialog(false,
				navigationListener, spiceService, FragmentTabs.this);		
		dialog.show(getSupportFragmentManager(), "");
		
	}

	/**
	 * Guests are sent to login; signed-in users get NotificationDialog seeded with the last
	 * notificationList, which is null before any notification answer has arrived.
	 */
	private void showNotificationDialog() {
		if (!SessionManager.getInstance().getSession().hasValidToken()) {
			Toast.makeText(this, "Please login first.", Toast.LENGTH_SHORT)
					.show();
			showLoginDialog();
		} else {
			
			NotificationDialog dialog = NotificationDialog.newInstance(notificationList,
					orderListener);
			dialog.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Confirming empties the cart and asks the user to try again; cancelling does nothing.
	 */
	private void showNoResultDialog() {
		final Resources resources = getResources();
		DialogHelper.showDialog(this, true, 
				"",
				resources.getString(R.string.message_check_result), 
				resources.getString(R.string.confirm),
    			resources.getString(R.string.cancel), false, true, 
    			new DialogHelper.PrimaryCallback() {
					@Override
					public void onSelected() {
						clearCart();
						Toast.makeText(getApplicationContext(), resources.getString(R.string.message_try_again), Toast.LENGTH_LONG).show();
					}
				},
				new DialogHelper.SecondaryCallback() {
					@Override
					public void onSelected() {
					}
				});
	}

	private void prepareSession() {
	}

	/**
	 * Starts the spice service before the requests issued here, tracks the Home screen, and for a
	 * signed-in user runs an AuthTask whose success refreshes counts and push tags and schedules
	 * refreshTask; guests only refresh counts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		spiceService.start(this);
		getTracker().trackScreen("Home");
		getApplicationContext();
		MediaPlayerManager.getInstance().getPlayer();
		if (AppConfig.premiumEnabled) {
			Chartboost.onStart(this);
			showBoostInterstitial();
		}
		if (SessionManager.getInstance().getSession().hasValidToken()) {
			Analytics.setUserId(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId());
			AuthTask.state = AuthTask.AuthState.Idle;
			new AuthTask(this, spiceService, new LoginCallback() {
				@Override
				public void onShopAction(ServiceError error) {
					if(error.getCode() == 401){
						logout(false);
						showLoginDialog();
						AppConfig.syncActive = false;
						refreshHandler.removeCallbacks(refreshTask);
					}
				}

				@Override
				public void onLoginResult(TokenResponse tokenResponse) {
					refreshMessageCounts();
					updatePushTags();
					AppConfig.syncActive = true;
					// refreshTask is scheduled only after a successful token check; onPause and
					// onStop remove it, so each start schedules it anew.
					refreshHandler.postDelayed(refreshTask, refreshIntervalMillis);
				}

				@Override
				public void onNoConnection() {
					AppConfig.syncActive = false;
				}
			}, false);	
		}else{	
			Analytics.setUserId(AppConfig.defaultLanguage);
			refreshMessageCounts();
		}

		// Cart requests are initialised only when syncEnabled.
		if(AppConfig.syncEnabled){
			CartRequestHolder.getInstance().init(AppConfig.deviceId, "", AppConfig.defaultLanguage);
		}
		// categoryEnabled, the flag behind price_tab, also starts the audio widget package
		// request.
		if (categoryEnabled) {
			startAudioWidgetService();
		}
		updatePushTags();
		refreshUserToken();
	}

	/**
	 * Stops the refresh cycle and the spice service and drops in-memory images before the base
	 * onStop.
	 */
	@Override
	public void onStop() {
		refreshHandler.removeCallbacks(refreshTask);
		spiceService.shouldStop();
		ImageLoader.getInstance().clearMemoryCache();
		if (AppConfig.premiumEnabled) {
			Chartboost.onStop(this);
		}
		super.onStop();
	}
	
	/**
	 * Resumes the Facebook helper, image loading and Chartboost, then opens any link left under
	 * SCHEME_HISTORY in my_prefs and removes the key so it opens only once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		fbHelper.onResume();
		ImageLoader.getInstance().resume();
		if (AppConfig.premiumEnabled) {
			Chartboost.onResume(this);
		}
		
		// custom for GCM
		SharedPreferences prefs = this.getSharedPreferences("my_prefs", MODE_PRIVATE);
		
		String scheme = prefs.getString("SCHEME_HISTORY", null);	
		
		Log.d("gcmactivity", "scheme " + scheme);
		
		if(scheme != null){
			openBook(scheme, "book");
							
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("SCHEME_HISTORY");		
			editor.commit();
			
			shouldOpenHome = false;		
		}
		
	}

	/**
	 * Fetches the profile only when a signed-in account has none yet, and on success stores it and
	 * rewrites token.ob; errors are ignored.
	 */
	private void refreshUserToken() {
		final Session2<ServiceHub> session = SessionManager.getInstance().getSession();
		if(session.hasValidToken()) {
			final UserAccount account = session.getAccount();
			if(account.getProfileDetail() == null) {
				com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ProfileResponse> request = SessionManager.getInstance().getSession().getValue().getDataService().requestProfile(AppSession.getInstance().getToken(), account.getToken().getNumericId(), account.getToken().getAccessToken());
				spiceService.execute(request, new RequestListener<ProfileResponse>() {
					@Override
					public void onError(ServiceError error) {
					}

					@Override
					public void onSuccess(ProfileResponse response) {
						if(response != null && response.getData() != null) {
							account.setProfileDetail(response.getData());
							melnevex.lib.v3.util.FileUtils.writeFileAtomically(
									new File(getFilesDir(), "token.ob"),
									SessionManager.getInstance().getSession().getAccount().toJson().toString().getBytes()
							);
						}
					}
				});
			}
		}
	}

	/**
	 * Registered in onCreate for ACTION_HEADSET_PLUG and unregistered in onDestroy.
	 */
	private void registerHeadsetReceiver() {
        IntentFilter filter= new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    /**
     * Listens for outgoing calls and phone state changes through one filter with both actions.
     */
    private void registerCallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(callReceiver,filter);
    }

	/**
	 * Pauses image loading and the Facebook helper and cancels the queued refresh run before the
	 * base onPause.
	 */
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		fbHelper.onPause();
		refreshHandler.removeCallbacks(refreshTask);

		if (AppConfig.premiumEnabled) {
			Chartboost.onPause(this);
		}
		super.onPause();
	}

	/**
	 * Stops downloads and the player, tears down Chartboost and the Facebook helper, cancels
	 * refresh and unregisters both receivers.
	 */
	@Override
	protected void onDestroy() {
		DownloadManager.getInstance().stopCurrent();
		MediaPlayerManager.getInstance().release();
		if (AppConfig.premiumEnabled) {
			Chartboost.onDestroy(this);
		}
		fbHelper.onDestroy();
		refreshHandler.removeCallbacks(refreshTask);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the empty catch keeps onDestroy going in that case.
		try{
			unregisterReceiver(headsetReceiver);
			unregisterReceiver(callReceiver);
		}catch (Exception e){

		}
		
		super.onDestroy();
	}

	private void startAudioWidgetService() {
		final ApiSpiceService spiceService = this.spiceService;
		ObServiceContext.getInstance().startGetAudioWidgetPackage(spiceService, null);
	}

	/**
	 * Routes a link through DeepLinkRouter with a new BookDetailFragment and serviceListener, so
	 * the router can show a book or switch tabs here.
	 */
	public void openBook(String url, String title) {
		BookDetailFragment f = new BookDetailFragment();
		DeepLinkRouter dRouter = new DeepLinkRouter(this, spiceService, f, serviceListener);
		dRouter.handleUri(url, title);
	}
	
	/**
	 * Opens the audio widget for the link through a router built without a fragment or listener.
	 */
	public void openAudioBook(String url, String title, AudioBookInfo info) {
		final ApiSpiceService spiceService = this.spiceService;
		DeepLinkRouter dRouter = new DeepLinkRouter(this, spiceService);
		dRouter.openAudioWidget(url, title);
	}

    /**
     * Selects a tab and sub-tab: sets the subtitle and drawer selection for known tabs, refreshes
     * the drawer, then asks tabController to select them. Calls made after finish() return at
     * once.
     */
    private void navigateToTab(String selectedTab, String selectedSubTab) {
        
    	if (this == null || this.isFinishing()) {
			return;
		}    	
		
		super.onPostResume();
		
		// For the library tab, a sub-tab whose flag is off is redirected through showFirstTabTitle
		// to the first enabled shelf; that nested call picks a sub-tab whose flag is on, so it
		// does not redirect again.
		if(selectedTab.equals(getResources().getString(R.string.library_tab))){
				setTitle(getString(R.string.st_messages));
				drawerMenu.setSelectedItemId(99020);
			if(selectedSubTab.equals(getResources().getString(R.string.tab_bookshelf)) && !featureEnabled){
				showFirstTabTitle();
			}else if(selectedSubTab.equals(getResources().getString(R.string.tab_magazineshelf)) && !newReleasesEnabled){
				showFirstTabTitle();
			}else if(selectedSubTab.equals(getResources().getString(R.string.tab_newspaper)) && !topChartsEnabled){
				showFirstTabTitle();
			}else if(selectedSubTab.equals(getResources().getString(R.string.tab_audioshelf)) && !categoryEnabled){
				showFirstTabTitle();
			}
		}else if(selectedTab.equals(getResources().getString(R.string.category_tab))){
			setTitle(getString(R.string.st_category));
			drawerMenu.setSelectedItemId(99024);
		}else if(selectedTab.equals(getResources().getString(R.string.author_tab))){
			setTitle(getString(R.string.st_author));
			drawerMenu.setSelectedItemId(99025);
		}else if(selectedTab.equals(getResources().getString(R.string.date_tab))){
			setTitle(getString(R.string.st_date));
			drawerMenu.setSelectedItemId(99026);
		}else if(selectedTab.equals(getResources().getString(R.string.price_tab))){
			setTitle(getString(R.string.st_price));
			drawerMenu.setSelectedItemId(99027);
		}
		// The drawer change is applied before the tab switch so the menu already shows the new
		// selection.
		drawerMenu.notifyMenuChanged();

		tabController.select(selectedTab, selectedSubTab);
	}

	/**
	 * Id of the tab tabController shows now; onBackPressed and refreshAccountTabs compare it with
	 * tab tag strings.
	 */
	private String currentTab(){
		return tabController.getCurrentTabId();
	}
	
	/**
	 * True only on the first call for this activity's preferences: that call writes
	 * RanBefore=true, so every later call returns false.
	 */
	private boolean isFirstRun(){
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);  
		boolean ranBefore = prefs.getBoolean("RanBefore", false);
		if(!ranBefore){
			SharedPreferences.Editor editor = prefs.edit();
               editor.putBoolean("RanBefore", true);
               editor.commit();
        }
		return !ranBefore;
	}
}
