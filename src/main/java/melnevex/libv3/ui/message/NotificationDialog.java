/*
 * Shows the user's notifications in a dialog list, fetching further pages from the shop service as
 * the list is scrolled to its end and marking rows read as they pass on screen. The list starts
 * from the NotificationList argument or, without one, from a JSON copy in per-user preferences;
 * each fetched page is appended and the copy rewritten. Read marks lower the host's unread count
 * through NotificationCallback, each fetched unread item raises it, and the whole list goes back
 * to the host whenever scrolling stops and when the fragment is destroyed. The SpiceManager is
 * started in onStart and asked to stop in onStop.
 */
package melnevex.libv3.ui.message;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import melnevex.lib.AppDateUtils;
import melnevex.lib.ookbeeme.message.Notification2;
import melnevex.lib.ookbeeme.message.NotificationList;
import melnevex.lib.ookbeeme.message.NotificationListResponse;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.ObServiceContext;

public class NotificationDialog extends DialogFragment {

    private List<Notification2> notifications = new ArrayList<Notification2>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = AppConfig.getInstance().getImageOptions()
            .build();
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private ArrayAdapter<Notification2> adapter;
    private ListView listView;
    /**
     * First and last visible rows as of the previous onScroll call; onScroll marks that range read
     * before it overwrites them.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition = 0;
    /**
     * First visible row when the list last came to rest; rows from here down are marked read at
     * the next rest if the list moved down.
     */
    private int previousFirstVisiblePosition = 0;
    /**
     * Page cursor: "n" while the list is empty, then the id of the last loaded item.
     */
    private String lastItemId = "n";
    private String startId = "0";
    private NotificationCallback listener;
    private RelativeLayout progressLayout;
    /**
     * Set when a page is requested and cleared only when a page comes back with items, so an empty
     * page or a failed request ends further paging.
     */
    private boolean loading;
    /**
     * Set in onStart, and in onCreate before the saved copy is read; the saved copy is stored in
     * preferences keyed by this id.
     */
    private long userId = 0;


    public NotificationDialog() {

    }

    /**
     * The listener is only set here; the no-argument constructor leaves it null, and markRead,
     * clicks and publishing all call it.
     */
    public NotificationDialog(NotificationCallback listener) {
        this.listener = listener;
    }


    /**
     * Passes the starting list as a serializable argument; a null list makes onCreate fall back to
     * the saved copy.
     */
    public static NotificationDialog newInstance(NotificationList notificationInfo, NotificationCallback listener) {
        NotificationDialog frag = new NotificationDialog(listener);
        Bundle args = new Bundle();
        args.putSerializable("list_notification_info", notificationInfo);
        frag.setArguments(args);

        return frag;
    }

    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        // Refreshed on every start so saves and page requests use the current session's user.
        userId = SessionManager.getInstance().getSession().getUser().getProfile().getUserId();

    }

    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Pauses the shared loader's tasks until onResume.
        imageLoader.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.resume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {


        NotificationList notificationList = (NotificationList) getArguments().getSerializable("list_notification_info");
        if (notificationList != null) {
            notifications = notificationList.getItems();
        } else {
            userId = SessionManager.getInstance().getSession().getUser().getProfile().getUserId();
            notifications = loadSavedNotifications();
        }
        // Keeps this instance, with its list and listener, across activity recreation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    private void saveNotifications(List<Notification2> notifications) {
        SharedPreferences sharedPreferences = AppDateUtils.getPreferencesById(getActivity(), userId);
        Gson gson = new Gson();
        String json = gson.toJson(notifications);
        Log.d("database", "save notification in dialog");
        // The whole list is rewritten under one key each time; commit writes synchronously before
        // returning.
        sharedPreferences.edit().putString("key_offline_notification", json).commit();
    }

    private List<Notification2> loadSavedNotifications() {

        SharedPreferences sharedPreferences = AppDateUtils.getPreferencesById(getActivity(), userId);
        // When nothing is stored the result is an empty list; otherwise Gson needs the TypeToken
        // to rebuild the generic List<Notification2>.
        String json = sharedPreferences.getString("key_offline_notification", "");
        List<Notification2> notifications = new ArrayList<>();
        if (!json.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Notification2>>() {
            }.getType();
            notifications = gson.fromJson(json, type);
            Log.d("database", "get data from SharedPreferences in dialog");
        }
        return notifications;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Must run before the dialog's content is set, which happens after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_notification, container);
        progressLayout = (RelativeLayout) view.findViewById(R.id.layout_progress);
        listView = (ListView) view.findViewById(R.id.list_notification);
        listView.setBackgroundColor(Color.WHITE);
        adapter = createAdapter();
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int i) {

                // State 0 is SCROLL_STATE_IDLE, so this work is done once the list comes to rest.
                if (i == 0) {
                    // Only when the list moved down since the last rest: with previous 0, first 5
                    // and last 12, rows 0 to 11 are marked read; the last visible row is left for
                    // onScroll.
                    if (previousFirstVisiblePosition < firstVisiblePosition) {
                        for (int j = previousFirstVisiblePosition; j < firstVisiblePosition; j++) {
                            markRead(j);
                        }
                        for (int j = firstVisiblePosition; j < lastVisiblePosition; j++) {
                            markRead(j);
                        }

                    }

                    previousFirstVisiblePosition = firstVisiblePosition;
                    Log.d("scroll", "mPreviousFirstVisiblePosition :" + previousFirstVisiblePosition);
                    Log.d("scroll", "idle");
                    // Runs on every rest, so the host and the saved copy see read marks promptly.
                    publishNotifications();
                }


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Uses the range from the previous call, capped at the list size; markRead counts
                // a row only once.
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    if (i < notifications.size()) {
                        markRead(i);

                    }
                }
                // Reached the end of the list: load the next page
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                    // Also fires on an empty list, where 0 + 0 == 0 starts the first load with
                    // cursor "n"; with 25 items and rows 18 to 24 shown, 18 + 7 = 25 loads the
                    // page after item 24.
                    progressLayout.setVisibility(View.VISIBLE);
                    if (notifications.size() != 0)
                        lastItemId = String.valueOf(adapter.getItem(notifications.size() - 1).getId());
                    loadPage(lastItemId, startId, 25);
                    Log.d("scroll", "load");
                }

                // Stored after the checks above so the next call marks the rows visible now.
                firstVisiblePosition = firstVisibleItem;
                lastVisiblePosition = (firstVisibleItem + visibleItemCount - 1);

                Log.d("scroll", "mCurrentFirstVisiblePosition :" + firstVisiblePosition);
                Log.d("scroll", "mLastInScreenPosition :" + lastVisiblePosition);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                // Items without a link URL ignore the tap; otherwise the host opens it as type 1
                // and the dialog closes.
                String linkId = ((Notification2) adapterView.getItemAtPosition(i)).getLinkUrl();
                if (linkId != null) {
                    listener.openNotification(1, linkId, ((Notification2) adapterView
                            .getItemAtPosition(i)).getTitle(), null);
                    dismiss();
                }
            }

        });


        return view;
    }

    private void markRead(int position) {

        // Only an unread row changes, so each row lowers the count at most once; getUnreadCount
        // must return integer text or parseInt throws NumberFormatException.
        if (!adapter.getItem(position).isRead()) {
            adapter.getItem(position).setRead(true);
            Log.d("scroll", "i " + position + " :" + adapter.getItem(position).isRead());
            int unreadCount = Integer.parseInt(listener.getUnreadCount()) - 1;
            listener.setUnreadCount(unreadCount + "");
        }


    }


    private ArrayAdapter<Notification2> createAdapter() {
        // getView, getItem and getCount are overridden, so resource 0 is never inflated for rows
        // and every read goes to the notifications field, which shows a replaced list after
        // notifyDataSetChanged.
        return new ArrayAdapter<Notification2>(getActivity(), 0) {

            @Override
            public Notification2 getItem(int position) {
                return getNotification(position);
            }

            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_notification, null);
                }

                Notification2 notification = getNotification(position);


                ImageView imageView = (ImageView) convertView.findViewById(R.id.image_notification);

                TextView titleView = (TextView) convertView.findViewById(R.id.text_title);
                titleView.setText(notification.getTitle());

                TextView detailView = (TextView) convertView.findViewById(R.id.text_detail);
                detailView.setText(notification.getDetail());

                TextView timeView = (TextView) convertView.findViewById(R.id.text_time);
                if (notification.getSendDate() != null) {
                    timeView.setText(formatTimeAgo(notification.getSendDate()));
                } else {
                    timeView.setText("");
                }


                return convertView;
            }

            @Override
            public int getCount() {
                return notifications.size();
            }

            public Notification2 getNotification(int position) {
                return notifications.get(position);
            }
        };
    }

    /**
     * Computes the age of a send date against the current time, both in dd/MM/yyyy HH:mm:ss, from
     * the parts AppDateUtils returns; part 0 is treated as days, 1 as hours, 2 as minutes.
     */
    private String formatTimeAgo(String currentDate) {
        Calendar now = java.util.Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String nowDate;
        nowDate = dateFormat.format(now.getTime());
        System.out.print("\n" + nowDate + " time ");
        java.util.List<Long> getDiff = AppDateUtils
                .getDurationParts(AppDateUtils.normalizeDate(currentDate), nowDate);
        System.out.print("\n" + getDiff.get(0) / 30 + " month ");

        // Traced: 800 days gives "2 year ago", 400 gives " Last year ", 75 gives "2 month ago",
        // and any other non-zero day count under 60 gives " Last month"; zero days falls through
        // to hours, then to minutes when hours are zero too.
        if ((getDiff.get(0)) >= 365 && (getDiff.get(0) / 365) >= 2) {
            return getDiff.get(0) / 365 + " year ago";
        } else if ((getDiff.get(0)) >= 365 && (getDiff.get(0) / 365) < 2) {
            return " Last year ";
        } else if ((getDiff.get(0) / 30) >= 2) {
            return getDiff.get(0) / 30 + " month ago";
        } else if ((getDiff.get(0) / 30) < 2 && getDiff.get(0) != 0) {
            return " Last month";
        } else if (getDiff.get(0) == 0 && getDiff.get(1) != 0) {
            return getDiff.get(1) + " hour ago";
        } else if (getDiff.get(1) == 0) {
            return getDiff.get(2) + " minute ago";
        }

        return "";
    }

    private void loadPage(String lastId, String startId, int limit) {
        String userkey = SessionManager.getInstance().getSession().getUser().getUserKey();
        // Set before the request so scroll events while it runs do not start a second one.
        loading = true;
        // Requests up to limit items after lastId for this user, keyed by the app folder and the
        // session's user key.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestGetUserNotificationInfo(melnevex.lib.config.AppConfig.appFolderName, userkey, lastId, startId, limit,userId);
        spiceManager.execute(request, new RequestListener<NotificationListResponse>() {
            @Override
            public void onRequestSuccess(NotificationListResponse notificationListResponse) {

                handleResponse(notificationListResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {

                // On failure the list is replaced by the saved copy and loading stays true, so
                // scrolling to the end no longer retries.
                notifications = loadSavedNotifications();
                adapter.notifyDataSetChanged();
                loading = true;
                progressLayout.setVisibility(View.GONE);
            }

            public void handleResponse(NotificationListResponse response) {
                // An empty page leaves loading true, which ends paging for this dialog.
                if (response.getData().getItems().size() > 0) {
                    loading = false;
                }

                // The page's unread items are added to the unread count.
                int unreadCount = Integer.parseInt(listener.getUnreadCount());
                for (Notification2 item : response.getData().getItems()) {
                    if (!item.isRead()) unreadCount++;
                }
                listener.setUnreadCount(unreadCount + "");
                progressLayout.setVisibility(View.GONE);
                // Appended after counting, then saved whole so the offline copy matches the shown
                // list.
                notifications.addAll(response.getData().getItems());
                saveNotifications(notifications);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hands the current list, with its read marks, to the host and saves it for this user.
     */
    private void publishNotifications() {
        NotificationList list = new NotificationList();
        list.setItems(notifications);
        listener.updateNotifications(list);
        saveNotifications(notifications);
    }

    @Override
    public void onDestroy() {

        // Published before the parent's teardown so the host receives the final read state; with
        // the instance retained this runs when the dialog is removed, not on rotation.
        publishNotifications();
        super.onDestroy();

    }
}
