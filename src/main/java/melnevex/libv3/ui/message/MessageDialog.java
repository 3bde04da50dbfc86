/*
 * A tabbed message dialog that lists app-wide messages and, for a logged-in user, inbox messages,
 * and reports each one to the server as read once it scrolls into view or is tapped. onCreateView
 * builds two adapters that read straight from appMessages and userMessages, and attaches scroll
 * listeners that mark visible rows read and request the next page of 25 once the last row shows.
 * Read ids go to the server at once when the network is up; otherwise they are queued, written to
 * SharedPreferences on dismiss and resubmitted from onStart. In auto-display mode the app list
 * shows app and user messages merged and sorted by date, fetched by two chained requests. Gson
 * caches in preferences back the lists when a request fails.
 */
package melnevex.libv3.ui.message;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import melnevex.lib.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import melnevex.lib.AppDateUtils;
import melnevex.lib.ookbeeme.message.MarkReadResponse;
import melnevex.lib.ookbeeme.message.Message2;
import melnevex.lib.ookbeeme.message.MessageListResponse;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.util.DeviceUtils;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.service.shop.ObServiceContext;

import org.codehaus.jackson.map.util.ISO8601DateFormat;

/**
 * The Class MessageDialog
 * Lists app messages and user inbox messages and marks them read as they scroll into view.
 */
public class MessageDialog extends DialogFragment {

    /**
     * Shared image loader singleton; bindItemView uses it with imageOptions and
     * imageLoadingListener for rows that carry an image URL.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions imageOptions = MainApplication.getDisplayOptions();

    /**
     * Both adapters ignore ArrayAdapter's own storage and read the message list fields on every
     * call, so reassigning a list field is seen on the next notify.
     */
    private ArrayAdapter<Message2> appAdapter;

    private ArrayAdapter<Message2> userAdapter;

    /**
     * Backing list of the first tab; in auto-display mode refreshMergedList rebuilds it from both
     * server lists.
     */
    private List<Message2> appMessages = new ArrayList<Message2>();

    private List<Message2> userMessages = new ArrayList<Message2>();

    /**
     * Used to read and set the badge value (getUserId/showPage) and to open a message link.
     */
    private FragmentCallback callback;

    /**
     * True while the ViewSwitcher shows its first child; itemClickListener uses it to pick the app
     * or user read endpoint.
     */
    private boolean isAppTab = true;

    /**
     * Unread counters rise by one for each unread item in a loaded page and fall by one per row
     * marked read; they drive the tab count labels.
     */
    private int unreadAppCount = 0;

    private int unreadUserCount = 0;

    /**
     * Scroll positions: first and last visible rows are stored at the end of every onScroll, and
     * the previous first row only when scrolling goes idle; together they bound the rows marked
     * read.
     */
    private int lastVisibleAppPos = 0;

    private int prevFirstAppPos = 0;

    private int firstAppPos = 0;

    private int lastVisibleUserPos = 0;

    private int prevFirstUserPos = 0;

    private int firstUserPos = 0;

    private Comparator<Message2> dateComparator;

    /**
     * Cleared by handleResponse once a non-empty page arrives; chooses which onScroll branch runs
     * and whether paging starts from "n".
     */
    private boolean isAppFirstLoad = true;

    private boolean isUserFirstLoad = true;

    /**
     * Ids marked read while offline; written to preferences on dismiss and read back by
     * loadOfflineMessages on the next start.
     */
    private List<Integer> offlineAppIds = new ArrayList<Integer>();

    private List<Integer> offlineUserIds = new ArrayList<Integer>();

    /**
     * Passed as the before-id argument of every paged request; nothing in this class changes it.
     */
    private String beforeId = "0";

    /**
     * When set through setFromId, scrolling loads one message at a time from this id instead of
     * pages, and onStart skips the offline replay.
     */
    private String fromId;

    private boolean fromIdEnded;

    /**
     * Set once a one-item request has been sent; while true it blocks further one-item requests
     * and keeps the load spinner hidden.
     */
    private boolean fromIdLoading;

    /**
     * Comes from the constructor or the "auto_display" argument; hides the tab bar and switches
     * the app tab to the merged list.
     */
    private boolean autoDisplay;

    private ListView appListView;

    private RelativeLayout appProgress;

    private ListView userListView;

    private RelativeLayout userProgress;

    /**
     * Set when a request is sent and cleared only when a page with items returns; an empty page or
     * a failure leaves it true, which stops later load-more triggers.
     */
    private boolean appLoading;

    private boolean userLoading;

    private TextView appUnreadCount;

    private TextView userUnreadCount;

    private ViewSwitcher tabSwitcher;

    private Button appTabButton;

    private Button userTabButton;

    private Context context;

    private SpiceManager requestManager;

    /**
     * Static formatters shared by all instances; formatDate resets their time zone before each
     * use.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy");

    private static SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss" );

    private static ISO8601DateFormat dateParser = new ISO8601DateFormat();

    private String[] promoImageUrls = new String[] {
            "http://media.example/uploads/promo-banner-790x433.jpg",
            "http://italmatic-asia.com/wp-content/uploads/2013/07/Special_Promotions.png",
            "http://www.theadvisoracademy.com/wp-content/uploads/2014/04/header_promotion.jpg",
            "http://www.pandabed.com/images/promotion.png"
    };
    /**
     * No-argument constructor that the fragment framework uses when it re-creates the dialog;
     * fields then hold only their defaults and any arguments.
     */
    public MessageDialog() {

    }

    /**
     * Every request and preference access relies on context and requestManager, so this
     * constructor must be used for a dialog that loads messages.
     */
    public MessageDialog(boolean autoDisplay, FragmentCallback callback, SpiceManager requestManager, Context context) {
        this.callback = callback;
        this.autoDisplay = autoDisplay;
        this.requestManager = requestManager;
        this.context = context;
    }

    /**
     * Must be called before the dialog starts, since onStart, onCreateView and the scroll
     * listeners read both values.
     */
    public void setFromId(boolean ended, String fromId) {
        this.fromId = fromId;
        this.fromIdEnded = ended;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog opened for a specific message skips the replay of queued read ids.
        if (fromId == null) {
            loadOfflineMessages();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The "auto_display" argument, when present, overrides the value given to the constructor.
        if (getArguments() != null) {
            autoDisplay = getArguments().getBoolean("auto_display");
        }
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Resubmits every queued app id; user ids are read and sent only when logged in, because they
     * sit in the profile's preferences and need the access token.
     */
    private void loadOfflineMessages() {
        List<Integer> appOfflines = loadOfflineAppIds();
        if (appOfflines.size() > 0) {
            for (int id : appOfflines) {
                submitAppRead(id);
            }
        }
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            List<Integer> userOfflines = loadOfflineUserIds();
            if (userOfflines.size() > 0) {
                for (int id : userOfflines) {
                    submitUserRead(id);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.dialog_messages, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        tabSwitcher = (ViewSwitcher) view.findViewById(R.id.message_switcher);
        appProgress = (RelativeLayout) view.findViewById(R.id.app_message_progress);
        userProgress = (RelativeLayout) view.findViewById(R.id.user_message_progress);

        appUnreadCount = (TextView) view.findViewById(R.id.app_unread_count);
        userUnreadCount = (TextView) view.findViewById(R.id.user_unread_count);

        // Adapters must exist before the list views are bound to them below.
        createAppAdapter();
        createUserAdapter();


        appListView = (ListView) view.findViewById(R.id.app_message_list);
        userListView = (ListView) view.findViewById(R.id.user_message_list);
        appListView.setAdapter(appAdapter);
        userListView.setAdapter(userAdapter);

        appListView.setOnItemClickListener(itemClickListener);
        userListView.setOnItemClickListener(itemClickListener);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.message_tab_bar);
        // With the tab bar gone the user cannot switch tabs by hand; only showUserTab can change
        // the tab.
        if (autoDisplay) {
            linearLayout.setVisibility(View.GONE);
        }

        // Outside auto-display mode the user adapter is built a second time and rebound with the
        // same click listener.
        if (!autoDisplay) {
            createUserAdapter();
            userListView.setAdapter(userAdapter);
            userListView.setOnItemClickListener(itemClickListener);
        }

        // On the app list, onScroll marks newly visible rows and triggers paging, while the idle
        // callback marks the rows passed since the last idle and saves the list.
        appListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Only a downward move is handled: with previous first row 0, current first
                    // row 5 and last visible row 9, rows 0 to 4 and then 5 to 9 are marked;
                    // already read rows are left alone by markAppRead.
                    if (prevFirstAppPos < firstAppPos) {
                        for (int j = prevFirstAppPos; j < firstAppPos; j++) { //get msg that scroll out from bottom
                            markAppRead(j);
                        }
                        for (int j = firstAppPos; j <= lastVisibleAppPos; j++) { //get msg that scroll out from bottom
                            markAppRead(j);
                        }
                    }

                    // Becomes the start of the range marked at the next idle.
                    prevFirstAppPos = firstAppPos;
                    Log.d("scroll", "mPreviousFirstVisiblePosition :" + prevFirstAppPos);
                    Log.d("scroll", "idle");
                    // Saving here keeps the read flags in the cache even if the dialog is not
                    // dismissed normally.
                    saveMessages(appMessages, true); //save messages in data cache.
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                // "n" is sent as the from-id while nothing has loaded yet; later it becomes the id
                // of the last loaded message.
                String fromId = "n";

                if (!(isAppFirstLoad)) { //for not first load
                    if (appMessages.size() < 1) {
                        return;
                    }

                    fromId = String.valueOf(appAdapter.getItem(appMessages.size() - 1).getId());
                    Log.d("scroll", "FromID : " + fromId);
                    if (appMessages.size() > 0) {
                        // Runs from the first row stored by the previous call up to first plus
                        // visible count, one past the last visible row; that index is skipped only
                        // when it equals the list size, e.g. 5 rows on screen of a 5-item list
                        // marks 0 to 4.
                        for (int j = firstAppPos; j <= (i + i2); j++) {
                            if (j != appMessages.size()) {
                                // A logged-in auto-display list is merged, so markAppReadAuto
                                // picks the endpoint per item; otherwise every row is an app
                                // message.
                                if (autoDisplay) {
                                    if (SessionManager.getInstance().getSession().isLoggedIn()) {
                                        markAppReadAuto(j);
                                    } else {
                                        markAppRead(j);
                                    }
                                } else {
                                    markAppRead(j);
                                }
                            }
                        }
                    }
                } else {
                    if (appMessages.size() > 0) {
                        for (int j = firstAppPos; j <= (i + i2); j++) {
                            if (j != appMessages.size()) {
                                if (autoDisplay) {
                                    if (SessionManager.getInstance().getSession().isLoggedIn()) {
                                        markAppReadAuto(j);
                                    } else {
                                        markAppRead(j);
                                    }
                                } else {
                                    markAppRead(j);
                                }
                            }
                        }
                    }
                }

                // Load more when the last visible row is the last item, e.g. first 20 plus 5
                // visible equals 25 total, and no load is pending; with an empty list all three
                // counts are 0, so the first callback starts the first load.
                if ((i + i2) == i3 && !appLoading) { //load more
                    if (!fromIdLoading) {
                        appProgress.setVisibility(View.VISIBLE);
                    }
                    if (MessageDialog.this.fromId == null) {
                        if (autoDisplay) {
                            // Logged in, the merged loader fetches app and user pages; logged out,
                            // only app messages are paged.
                            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                                loadAppMessagesFromServer();
                            } else {
                                loadAppMessages(fromId, beforeId, 25);
                            }
                        } else {
                            loadAppMessages(fromId, beforeId, 25);
                        }
                    } else { //scroll load for view detail
                        // Detail mode fetches one message at a time from the given id; an id of
                        // "0" or a pending one-item load stops it, and an ended state just hides
                        // the spinner.
                        if (!MessageDialog.this.fromIdEnded) {
                            if (MessageDialog.this.fromId.equals("0") || fromIdLoading) {
                                return;
                            }
                            loadAppMessages(MessageDialog.this.fromId, "0", 1);
                            fromIdLoading = true;
                        } else {
                            appProgress.setVisibility(View.GONE);
                        }
                    }
                    Log.d("scroll", "load");
                }
                // Stored after marking, so the next call's loop starts from the row that is first
                // on screen now.
                firstAppPos = i;
                lastVisibleAppPos = (i + i2) - 1;
                Log.d("scroll", "mCurrentFirstVisiblePosition :" + firstAppPos);
                Log.d("scroll", "mLastInScreenPosition :" + lastVisibleAppPos);
            }
        });

        // On the user list, onScroll marks rows only on the first pass, then pages while logged
        // in; the idle callback marks passed rows and caches the inbox.
        userListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    if (prevFirstUserPos < firstUserPos) {
                        for (int j = prevFirstUserPos; j < firstUserPos; j++) { //get msg that scroll out from bottom
                            markUserRead(j);
                        }
                        for (int j = firstUserPos; j <= lastVisibleUserPos; j++) { //get msg that scroll out from bottom
                            markUserRead(j);
                        }
                    }
                    prevFirstUserPos = firstUserPos;
                    Log.d("scroll", "mPreviousFirstVisiblePositionInbox :" + prevFirstUserPos);
                    Log.d("scroll", "idle");
                    saveMessages(userMessages, false); //save messages in data cache.
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                String fromId = "n";

                // After the first pass the from-id is the last loaded message and no rows are
                // marked here; marking then happens only on idle.
                if (!isUserFirstLoad) { //for not first load
                    if (userMessages.size() < 1) {
                        return;
                    }
                    fromId = String.valueOf(userAdapter.getItem(userMessages.size() - 1).getId());
                } else {
                    if (userMessages.size() > 0) {
                        for (int j = firstUserPos; j <= (i2 + i); j++) {
                            if (j != userMessages.size()) {
                                markUserRead(j);
                            }
                        }
                        // The user list clears its own first-load flag after one marking pass,
                        // unlike the app list, which leaves that to handleResponse.
                        isUserFirstLoad = false;
                        fromId = String.valueOf(userAdapter.getItem(userMessages.size() - 1).getId());
                    }
                }

                if ((i + i2) == i3 && !userLoading) { //load more
                    if (!fromIdLoading) {
                        userProgress.setVisibility(View.VISIBLE);
                    }
                    if (MessageDialog.this.fromId == null) {
                        // Inbox requests need the session's access token, so nothing loads while
                        // logged out.
                        if (SessionManager.getInstance().getSession().isLoggedIn()) {
                            loadUserMessages(fromId, "0", 25, false);
                        }
                    } else { //scroll load for view detail
                        // In detail mode a one-item inbox request is sent only when fromIdEnded is
                        // true; otherwise the spinner is hidden.
                        if (MessageDialog.this.fromIdEnded) {
                            if (MessageDialog.this.fromId.equals("0") || fromIdLoading) {
                                return;
                            }
                            loadUserMessages(MessageDialog.this.fromId, "0", 1, false);
                            fromIdLoading = true;
                        } else {
                            userProgress.setVisibility(View.GONE);
                        }
                    }
                    Log.d("scroll", "loadInbox");
                }
                firstUserPos = i;
                lastVisibleUserPos = (i + i2) - 1;
                Log.d("scroll", "mCurrentFirstVisiblePositionInbox :" + firstUserPos);
                Log.d("scroll", "mLastInScreenPositionInbox :" + lastVisibleUserPos);
            }
        });

        appTabButton = (Button) view.findViewById(R.id.app_tab_button);
        userTabButton = (Button) view.findViewById(R.id.user_tab_button);

        // The app tab starts highlighted; each tab button swaps the two text colours.
        appTabButton.setTextColor(Color.parseColor("#ffff3b30"));
        appTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appTabButton.setTextColor(Color.parseColor("#ffff3b30"));
                userTabButton.setTextColor(Color.parseColor("#000000"));

                // The switcher moves only when the other tab is showing, so repeated taps never
                // cycle past the two children.
                if (!isAppTab) {
                    tabSwitcher.showPrevious();
                    isAppTab = true;
                }
            }
        });

        userTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appTabButton.setTextColor(Color.parseColor("#000000"));
                userTabButton.setTextColor(Color.parseColor("#ffff3b30"));

                // Switching to the inbox requires a login; otherwise a toast is shown and the app
                // tab stays.
                if (isAppTab) {
                    if (SessionManager.getInstance().getSession().isLoggedIn()) {
                        tabSwitcher.showNext();
                        isAppTab = false;
                    } else {
                        Toast.makeText(context, "Please login for this action.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // This replaces the listener set above on both lists; appItemClickListener calls
        // itemClickListener itself, so the read submit still happens.
        appListView.setOnItemClickListener(appItemClickListener);
        userListView.setOnItemClickListener(appItemClickListener);

        // A dialog opened with fromIdEnded set starts on the inbox tab.
        if (fromIdEnded) {
            showUserTab();
        }

        return view;
    }

    /**
     * Does what the inbox tab button does, for use while the view is built.
     */
    private void showUserTab() {
        if (isAppTab) {
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                appTabButton.setTextColor(Color.parseColor("#000000"));
                userTabButton.setTextColor(Color.parseColor("#ffff3b30"));
                tabSwitcher.showNext();
                isAppTab = false;
            } else {
                Toast.makeText(context, "Please login for this action.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private AdapterView.OnItemClickListener appItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Unread items are marked read on click; with a link the callback also opens it and the
            // dialog closes.
            itemClickListener.onItemClick(adapterView, view, i, l);
            String linkUrl = ((Message2) adapterView.getItemAtPosition(i)).getLinkUrl();
            if (linkUrl != null) {
                callback.openShopWidget(1, linkUrl, ((Message2) adapterView.getItemAtPosition(i)).getTitle(), null);
                MessageDialog.this.dismiss();
            }
        }
    };

    /**
     * Auto-display mode only: app messages accumulated across pages, kept apart from user messages
     * so the merged list can be rebuilt and each item's endpoint found.
     */
    private List<Message2> appMessagesFromServer = new ArrayList<Message2>();

    // Marks a message of the merged list read; it belongs either to the app or to the user messages.
    private void markAppReadAuto(int i) {
        int id = appAdapter.getItem(i).getId();
        boolean check = appAdapter.getItem(i).isRead();
        if (!check) {
            appAdapter.getItem(i).setRead(true);
            decrementBadge();
            Log.d("scroll", "Auto msg read " + i + " :" + check);
            // An item found in appMessagesFromServer by List.contains, which compares with
            // Message2.equals, counts as an app message; any other item is sent to the user
            // endpoint.
            if (appMessagesFromServer.contains(appAdapter.getItem(i))) {
                saveMessages(appMessagesFromServer, true); //save messages in data cache.
                // Offline, the id is queued in memory instead of sent; only the badge changes
                // here, not the tab count labels.
                if (!DeviceUtils.isNetworkAvailable(context)) {
                    offlineAppIds.add(id); // add offline id to store in sharedpref.
                } else {
                    submitAppRead(id);
                }
            } else {
                saveMessages(userMessagesFromServer, false); //save messages in data cache.
                if (!DeviceUtils.isNetworkAvailable(context)) {
                    offlineUserIds.add(id); // add offline id to store in sharedpref.
                } else {
                    submitUserRead(id);
                }
            }
        }
    }

    private List<Message2> userMessagesFromServer = new ArrayList<Message2>();

    /**
     * Two chained requests: an app page, and on its success a user page, after which the lists are
     * merged; a failure of either ends the chain without a merge.
     */
    private void loadAppMessagesFromServer() {
        String fromId = "n";
        // Pages from the last accumulated app message, or from "n" while none is held.
        if (appMessagesFromServer.size() != 0) {
            fromId = String.valueOf(appMessagesFromServer.get(appMessagesFromServer.size() - 1).getId());
        }
        appLoading = true;
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest migrateRequest = ObServiceContext.getInstance().requestMessageInfo(melnevex.lib.v3.app.AppConfig.getInstance().getClientKey(), fromId, beforeId, 25, autoDisplay);

        requestManager.execute(migrateRequest, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((MessageListResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleResponse(MessageListResponse response) {
                MessageDialog.this.handleResponse(response);
                for (Message2 m2 : response.getData().getItems()) {
                    if (!(m2.isRead())) {
                        unreadAppCount++;
                    }
                }

                // App items are stored before the user request goes out, so the merge after the
                // second response sees both.
                appMessagesFromServer.addAll(response.getData().getItems());
                String fromId = "n";
                if (userMessagesFromServer.size() != 0) {
                    fromId = String.valueOf(userMessagesFromServer.get(userMessagesFromServer.size() - 1).getId());
                }

                // Reads the access token from the session, so it relies on the caller's logged-in
                // check.
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest migrateRequest = ObServiceContext.getInstance().requestUserMessageInfo(melnevex.lib.v3.app.AppConfig.getInstance().getClientKey(), SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken(), fromId, beforeId, 25, autoDisplay);
                requestManager.execute(migrateRequest, new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        handleResponse((MessageListResponse) o);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {

                    }

                    public void handleResponse(MessageListResponse response) {
                        MessageDialog.this.handleResponse(response);
                        // In merged mode the user page alone decides whether another load may
                        // start; an empty inbox page leaves appLoading true.
                        if (response.getData().getItems().size() > 0) {
                            appLoading = false;
                        } else {
                            appLoading = true;
                        }
                        for (Message2 m2 : response.getData().getItems()) {
                            if (!(m2.isRead())) {
                                unreadUserCount++;
                            }
                        }
                        userMessagesFromServer.addAll(response.getData().getItems());
                        // Merging runs only after both responses have arrived.
                        refreshMergedList(); //call refresh merged list function
                    }
                });
            }
        });
    }

    /**
     * Clears the app first-load flag on the first response with data and items; a null data object
     * is tolerated here only.
     */
    private void handleResponse(MessageListResponse response) {
        if (isAppFirstLoad) {
            if (response.getData() != null && response.getData().getItems().size() > 0) {
                isAppFirstLoad = false;
            }
        }
    }

    /**
     * Rebuilds the merged list from scratch each time, so items are never duplicated across
     * refreshes, then hides the spinner.
     */
    private void refreshMergedList() {
        appMessages.clear();
        appMessages.addAll(appMessagesFromServer);
        appMessages.addAll(userMessagesFromServer);
        sortMessages(appMessages);
        appProgress.setVisibility(View.GONE);
    }

    /**
     * Creates a comparator that puts later dates first and sorts the list in place, then
     * invalidates the app adapter.
     */
    private void sortMessages(List<Message2> appMessagesSorted) {
        dateComparator = new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return compareMessages((Message2) obj1, (Message2) obj2);
            }

            public int compareMessages(Message2 msg1, Message2 msg2) {
                int sortResult;
                // Dates are compared as strings, so the order follows time only when every message
                // uses the same date format and offset.
                sortResult = (msg2.getDate()).compareTo(msg1.getDate()); //for descending order
                return sortResult;
            }
        };
        Collections.sort(appMessagesSorted, dateComparator);
        appAdapter.notifyDataSetInvalidated();
    }

    /**
     * Does nothing for a row already read, so repeated scroll passes never double-count; otherwise
     * it flips the flag, updates the count label and badge, and sends or queues the id.
     */
    private void markAppRead(int i) {
        boolean isRead = appAdapter.getItem(i).isRead();
        Log.d("scrollpos","Pos : "+i+"\nID : "+appAdapter.getItem(i).getId());
        if (!isRead) {
            appAdapter.getItem(i).setRead(true); //change read state
            Log.d("scroll", "app " + i + " :" + appAdapter.getItem(i).isRead());
            unreadAppCount--;
            appUnreadCount.setText("" + unreadAppCount);
            // The label hides at zero so an empty count is not shown.
            if (unreadAppCount == 0) {
                appUnreadCount.setVisibility(View.INVISIBLE);
            } else {
                appUnreadCount.setVisibility(View.VISIBLE);
            }
            decrementBadge();
            if (!(AppConfig.isNetworkAvailable(context, false))) {
                offlineAppIds.add(appAdapter.getItem(i).getId()); // add offline id to store in sharedpref.
            } else {
                submitAppRead(appAdapter.getItem(i).getId());
            }
        }
    }

    /**
     * Same steps as markAppRead against the inbox adapter, counter and endpoints.
     */
    private void markUserRead(int i) {
        boolean isRead = userAdapter.getItem(i).isRead();
        if (!isRead) {
            userAdapter.getItem(i).setRead(true); //change read state
            Log.d("scroll", "inbox " + i + " :" + userAdapter.getItem(i).isRead());
            unreadUserCount--;
            userUnreadCount.setText("" + unreadUserCount);
            if (unreadUserCount == 0) {
                userUnreadCount.setVisibility(View.INVISIBLE);
            } else {
                userUnreadCount.setVisibility(View.VISIBLE);
            }
            decrementBadge();
            if (!(AppConfig.isNetworkAvailable(context, false))) {
                offlineUserIds.add(userAdapter.getItem(i).getId()); // add offline id to store in sharedpref.
            } else {
                submitUserRead(userAdapter.getItem(i).getId()); //submit read to server.
            }
        }
    }

    /**
     * The badge number is read back through the callback, reduced by one and pushed back, e.g. "5"
     * becomes "4"; a non-numeric value makes parseInt throw NumberFormatException.
     */
    private void decrementBadge() {
        int userId = Integer.parseInt(callback.getUserId());
        userId--;
        callback.showPage("" + userId);
    }

    /**
     * Sends the read call for an unread tapped item using the current tab; the item's flag and the
     * counters are left unchanged here.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Message2 message = (Message2) adapterView.getItemAtPosition(i);
            if (!message.isRead()) {
                if (isAppTab) {
                    submitAppRead(message.getId());
                } else {
                    submitUserRead(message.getId());
                }
            }
        }
    };

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A zero bitmap width is skipped, so there is no division by zero.
            if (loadedImage != null && loadedImage.getWidth() != 0) {
                // Height is view width over bitmap width times bitmap height, keeping the aspect
                // ratio: a 300-pixel-wide view showing a 600 by 400 bitmap gets height 200.
                float ratio = (float) view.getWidth() / loadedImage.getWidth() * loadedImage.getHeight();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = (int) ratio;
                view.invalidate();
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private void createAppAdapter() {
        // Resource id 0 is never used for inflation, since getView inflates item_message itself.
        appAdapter = new ArrayAdapter<Message2>(context, 0) {

            @Override
            public Message2 getItem(int position) {
                return (Message2) getMessage(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates a new row only
                // otherwise.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_message, null);
                }

                Message2 message = getMessage(position);
                bindItemView(convertView, message);

                return convertView;
            }

            public int getCount() {
                return appMessages.size();
            }

            public Message2 getMessage(int position) {
                return appMessages.get(position);
            }
        };
    }

    /**
     * Fills a row from a message: with no image URL the logo shows, otherwise the image view shows
     * and loads the image; text fields are set only when non-null, so a null field leaves what the
     * reused row already shows.
     */
    private void bindItemView(View view, Message2 message2) {
        ImageView iconView = (ImageView) view.findViewById(R.id.message_image);
        ImageView logoView = (ImageView) view.findViewById(R.id.message_logo);

        TextView titleText = (TextView) view.findViewById(R.id.message_title);
        TextView subTitleText = (TextView) view.findViewById(R.id.message_subtitle);
        TextView bodyText = (TextView) view.findViewById(R.id.message_body);
        TextView dateText = (TextView) view.findViewById(R.id.message_date);

        if (message2.getImageUrl() == null) {
            logoView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
            if (message2.getTitle() != null) {
                titleText.setText(message2.getTitle());
            }
        } else {
            iconView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            if (message2.getTitle() != null) {
                titleText.setText(message2.getTitle());
            }
            imageLoader.displayImage(message2.getImageUrl(), iconView, imageOptions, imageLoadingListener);
        }
        if (message2.getSubTitle() != null) {
            subTitleText.setText(message2.getSubTitle());
        }
        if (message2.getBody() != null) {
            bodyText.setText(message2.getBody());
        }
        if (message2.getDate() != null) {
            dateText.setText(formatDate(message2.getDate()));
        }
    }

    /**
     * Parses an ISO-8601 string and returns it as "dd/MM/yyyy HH:mm:ss" in UTC; on a parse error
     * the input string is returned unchanged.
     */
    public static String formatDate(String dateStr) {
        String result = dateStr;
        try {
            Date date = dateParser.parse(dateStr);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // GMT+0 is the same offset as UTC, so both parts of the result agree.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            result = dateFormat.format(date) + " " + timeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same adapter shape as createAppAdapter, backed by userMessages.
     */
    private void createUserAdapter() {
        userAdapter = new ArrayAdapter<Message2>(context, 0) {

            @Override
            public Message2 getItem(int position) {
                return (Message2) getMessage(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_message, null);
                }

                Message2 message = getMessage(position);
                bindItemView(convertView, message);

                return convertView;
            }

            public int getCount() {
                return userMessages.size();
            }

            public Message2 getMessage(int position) {
                return userMessages.get(position);
            }
        };
    }

    /**
     * Reads the inbox cache from the logged-in profile's preferences; a missing key yields an
     * empty string and so an empty list.
     */
    private List<Message2> loadUserMessagesCache() {
        String json = AppDateUtils.getLibraryPreferences(context, SessionManager.getInstance().getSession().getUser().getProfile().getKey()).getString("key_user_message", "");
        List<Message2> userMessages = new ArrayList<Message2>();

        if (!(json.isEmpty())) {
            Gson gson = new Gson();
            userMessages = gson.fromJson(json, new TypeToken<List<Message2>>() {
            }.getType()); //Convert json to List<Message2>
            Log.d("database", "get user message from SharedPreferences in dialog");
        }
        return userMessages;
    }

    /**
     * Reads the app message cache from app-wide preferences; an empty string gives an empty list.
     */
    private List<Message2> loadAppMessagesCache() {
        String json = AppDateUtils.getAppPreferences(context).getString("key_app_message", "");
        List<Message2> appMessages = new ArrayList<Message2>();

        if (!(json.isEmpty())) {
            Gson gson = new Gson();
            appMessages = gson.fromJson(json, new TypeToken<List<Message2>>() {
            }.getType()); //Convert json to List<Message2>
            Log.d("database", "get app message from SharedPreferences in dialog");
        }
        return appMessages;
    }

    /**
     * Queued app ids from app-wide preferences, or an empty list when none were stored.
     */
    private List<Integer> loadOfflineAppIds() {
        String json = AppDateUtils.getAppPreferences(context).getString("key_offline_app_message", "");
        List<Integer> tmpOfflineIds = new ArrayList<Integer>();

        if (!(json.isEmpty())) {
            Gson gson = new Gson();
            tmpOfflineIds = gson.fromJson(json, new TypeToken<List<Integer>>() {
            }.getType()); //Convert json to List<Integer>
            Log.d("database", "get offline app message from SharedPreferences in dialog");
        }
        return tmpOfflineIds;
    }

    /**
     * Queued inbox ids from the profile's preferences; needs a logged-in user to find the profile
     * key.
     */
    private List<Integer> loadOfflineUserIds() {
        String json = AppDateUtils.getLibraryPreferences(context, SessionManager.getInstance().getSession().getUser().getProfile().getKey()).getString("key_offline_user_message", "");
        List<Integer> tmpOfflineIds = new ArrayList<Integer>();

        if (!(json.isEmpty())) {
            Gson gson = new Gson();
            tmpOfflineIds = gson.fromJson(json, new TypeToken<List<Integer>>() {
            }.getType()); //Convert json to List<Integer>
            Log.d("database", "get offline user message from SharedPreferences in dialog");
        }
        return tmpOfflineIds;
    }

    /**
     * Sends a paged app request; on success it appends the page, counts unread items, refreshes
     * the label and badge, and caches the list; on failure it shows the cache instead.
     */
    private void loadAppMessages(final String fromId, String beforeId, int limit) {
        appLoading = true;
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest migrateRequest = ObServiceContext.getInstance().requestMessageInfo(melnevex.lib.config.AppConfig.appFolderName, fromId, beforeId, limit, autoDisplay);

        requestManager.execute(migrateRequest, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((MessageListResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The cache replaces the list, and appLoading stays true so scrolling does not
                // retry the request.
                appMessages = loadAppMessagesCache(); // Server fail and return cache data.
                appAdapter.notifyDataSetChanged();
                appLoading = true;
                appProgress.setVisibility(View.GONE);
            }

            public void handleResponse(MessageListResponse response) {
                MessageDialog.this.handleResponse(response);
                if (response.getData().getItems().size() > 0) {
                    appLoading = false;
                }
                appProgress.setVisibility(View.GONE);

                appMessages.addAll(response.getData().getItems());
                appAdapter.notifyDataSetChanged();
                for (Message2 m2 : response.getData().getItems()) {
                    if (!(m2.isRead())) {
                        unreadAppCount++;
                    }
                }
                appUnreadCount.setText("" + unreadAppCount);
                if (unreadAppCount == 0) {
                    appUnreadCount.setVisibility(View.INVISIBLE);
                } else {
                    appUnreadCount.setVisibility(View.VISIBLE);
                }
                // The badge is reset to the sum of both counters, overriding earlier single-step
                // decrements.
                callback.showPage("" + (unreadAppCount + unreadUserCount));

                saveMessages(appMessages, true); //save messages in data cache.
            }
        });
    }

    /**
     * Paged inbox request with the session's access token; the success path mirrors
     * loadAppMessages but caches before notifying, and a failure shows the cached inbox.
     */
    private void loadUserMessages(final String fromId, String beforeId, int limit, boolean stat) {
        String accessToken = SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken();
        userLoading = true;
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest migrateRequest = ObServiceContext.getInstance().requestUserMessageInfo(melnevex.lib.config.AppConfig.appFolderName, accessToken, fromId, beforeId, limit, stat);

        requestManager.execute(migrateRequest, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((MessageListResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                userMessages = loadUserMessagesCache(); // Server fail and return cache data.
                userAdapter.notifyDataSetChanged();
                userLoading = true;
                userProgress.setVisibility(View.GONE);
            }

            public void handleResponse(MessageListResponse response) {
                if (response.getData().getItems().size() > 0) {
                    userLoading = false;
                } else {
                    userLoading = true;
                }
                userProgress.setVisibility(View.GONE);

                userMessages.addAll(response.getData().getItems());
                saveMessages(userMessages, false); //save messages in data cache.
                userAdapter.notifyDataSetChanged();
                for (Message2 m2 : response.getData().getItems()) {
                    if (!(m2.isRead())) {
                        unreadUserCount++;
                    }
                }
                callback.showPage("" + (unreadAppCount + unreadUserCount));
                userUnreadCount.setText("" + unreadUserCount);
                if (unreadUserCount == 0) {
                    userUnreadCount.setVisibility(View.INVISIBLE);
                } else {
                    userUnreadCount.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Fire-and-forget: a failed submit is ignored and the id is not queued again.
     */
    private void submitAppRead(int id) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest migrateRequest = ObServiceContext.getInstance().requestSubmitAppMessageRead(melnevex.lib.config.AppConfig.appFolderName, id);

        requestManager.execute(migrateRequest, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((MarkReadResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleResponse(MarkReadResponse response) {

            }
        });
    }

    /**
     * Reads the access token from the session, so it needs a logged-in user; failures are ignored
     * like submitAppRead.
     */
    private void submitUserRead(int id) {
        String accessToken = SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest migrateRequest = ObServiceContext.getInstance().requestSubmitUserMessageRead(melnevex.lib.config.AppConfig.appFolderName, accessToken, id);

        requestManager.execute(migrateRequest, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((MarkReadResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleResponse(MarkReadResponse response) {

            }
        });
    }

    /**
     * App messages go to app-wide preferences and inbox messages to the profile's preferences;
     * commit writes synchronously.
     */
    private void saveMessages(List<Message2> messages, boolean isApp) {
        Gson gson = new Gson(); //Convert List<Message2> to json
        String json = gson.toJson(messages);

        if (isApp) {
            AppDateUtils.getAppPreferences(context).edit().putString("key_app_message", json).commit();
        } else {
            AppDateUtils.getLibraryPreferences(context, SessionManager.getInstance().getSession().getUser().getProfile().getKey()).edit().putString("key_user_message", json).commit();
        }
        Log.d("database", "save messageInfo in dialog");
    }

    /**
     * Stores the whole in-memory queue under its key, replacing what was stored before.
     */
    private void saveOfflineIds(List<Integer> ids, boolean isApp) {
        Gson gson = new Gson(); //Convert List<Integer> to json
        String json = gson.toJson(ids);

        if (isApp) {
            AppDateUtils.getAppPreferences(context).edit().putString("key_offline_app_message", json).commit();
        } else {
            AppDateUtils.getLibraryPreferences(context, SessionManager.getInstance().getSession().getUser().getProfile().getKey()).edit().putString("key_offline_user_message", json).commit();
        }
        Log.d("database", "save offline id message in dialog");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        Log.d("msg_dissmiss", "dismiss");

        // Lists are written back only outside auto-display mode; queued ids are always written.
        if (!autoDisplay) {
            saveMessages(appMessages, true); //save messages in data cache.
            saveOfflineIds(offlineAppIds, true); // add offline id to store in sharedpref.

            saveMessages(userMessages, false); //save messages in data cache.
            saveOfflineIds(offlineUserIds, false); // add offline id to store in sharedpref.
        } else {
            saveOfflineIds(offlineAppIds, true); // add offline id to store in sharedpref.
            // Inbox ids are written only when logged in, since their preferences file is found
            // through the session's user profile.
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                saveOfflineIds(offlineUserIds, false); // add offline id to store in sharedpref.
            }
        }

        super.onDismiss(dialog);
    }
}
