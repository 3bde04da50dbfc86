/*
 * Hosts one library shelf inside a fragment: the issue shelf when mode is 1, the magazine shelf
 * when mode is 2, with a four-button toolbar and a grouped/flat spinner above it. The view is
 * inflated once and kept; bindViews builds the shelf for the mode, and onStart syncs and attaches
 * it the first time a logged-in user is present. The shelf reports events through one of two
 * IssueGridListener objects, which switch buttons, swap the shelf for a ButtonBar sync panel, and
 * start delete or restore. A delete runs on a worker thread that removes the offline copy, posts
 * the shelf change back through the handler, then sends a server request whose result is written
 * to the local database. The issueSynced and magazineSynced flags record whether the sync panel
 * stands in place of the shelf, and attach, refresh and reload read them.
 */
package melnevex.libv3.ui.library;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import melnevex.lib.tracking.Analytics;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.List;

import melnevex.lib.AppDateUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.MiscUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.FlagResponse;
import melnevex.lib.ui.LibraryMagazineMainView;
import melnevex.lib.ui.SyncProgressLayout;
import melnevex.lib.ui.bookmark.IssueGridListener;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.custom.MagazineIssueItemView;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.download.adapter.usage.MagazineUsageItem;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.utilities.OfflineStorageManager;

/**
 * The mode passed to the constructor is fixed for the fragment's life, and nearly every method
 * below branches on it.
 */
public class LibraryBookMainView extends Fragment
{
    private FragmentCallback tabListener;
    private FragmentActivity activity;

    /**
     * Built only in mode 1 and null otherwise, which is why every public accessor below checks it
     * before use.
     */
    private melnevex.lib.ui.LibraryBookMainView issueView;
    /**
     * Built only in mode 2; null in mode 1.
     */
    private LibraryMagazineMainView magazineView;
    private TextView infoText;
    private Spinner modeSpinner;
    private View rootView;
    /**
     * Set once loadContentOnce has started the first sync, so later onStart calls do not sync
     * again and reloadContent stays inert until then.
     */
    private boolean contentLoaded;
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private Button fourthButton;
    private LinearLayout toolbar;
    private RelativeLayout container;
    /**
     * Sync panels are created lazily on first need and reused afterwards.
     */
    private ButtonBar issueSyncPanel;
    private ButtonBar magazineSyncPanel;
    /**
     * True while the sync panel occupies the container instead of the shelf; attach then shows the
     * panel, and refresh or reload does a full reset rather than an in-place re-sync.
     */
    private boolean issueSynced;
    private boolean magazineSynced;
    /**
     * Bound to the looper of the thread that constructs the fragment; storeIssue posts shelf
     * changes through it from the delete worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Created on the first delete and reused; the delete request listener dismisses it on success
     * and on failure.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by both shelves and by the delete and restore requests; started in onStart and
     * stopped in onStop, so requests run only while the fragment is started.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private int mode;

    /**
     * Shared by all four toolbar buttons and dispatched on view id: first returns to the default
     * view, second lists removed items, third lists downloaded items or enters search, and fourth
     * resets the magazine display.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.firstButton)
            {
                refreshView();
            }
            else if (v.getId() == R.id.secondButton)
            {
                showMagazineButtons();
            }
            else if (v.getId() == R.id.thirdButton)
            {
                showIssueButtons();
            }
            else if (v.getId() == R.id.fourthButton)
            {
                showMagazineReadyState();
            }
        }
    };

    /**
     * Receives events from the issue shelf; items bound here are tagged with magazine type 1.
     */
    private IssueGridListener issueListener = new IssueGridListener()
    {
        @Override
        public void showIssues(List<MagazineIssueInfo> items)
        {

        }

        @Override
        public void bindItem(MagazineIssueItemView item, String imageLocation, int defaultResId, IssueItemController listener)
        {
            // Clears any pending task on the current user's session provider before the new
            // download request is made.
            AppSession.getInstance().getCurrentUser().getSessionProvider(activity).clearTask();

            MagazineIssueInfo issueInfo = item.getIssueInfo();
            // Type 1 marks an issue-shelf item; the magazine listener uses 0, and deleteLocally
            // and storeIssue rely on the type to pick the database table and usage record.
            issueInfo.setMagazineType(1);
            OfflineStorageManager.getInstance().startDownloadIfAllowed(item, issueInfo, listener, null);
            // The analytics value joins magazine and issue names with " | ".
            Analytics.setValue("Read_Magazine", issueInfo.getMagazineName() + " | " + issueInfo.getIssueName());
        }

        @Override
        public void setGridItem(MagazineIssueItemView item)
        {
            // Stored in the static field, so the last item set by either shelf of any instance is
            // what remains.
            currentItem = item;
            bindCurrentItem(item);
        }

        @Override
        public void addView(View v)
        {
            // Acts only when no sync progress layout is showing and the user is logged in; the
            // toolbar then offers only the first and second buttons while the shelf lists
            // downloaded items.
            if (!SyncProgressLayout.enabled && SessionManager.getInstance().getSession().isLoggedIn())
            {
                hideActionButtons();
                toolbar.setVisibility(View.VISIBLE);
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.VISIBLE);
                issueView.showDownloaded();
            }
        }

        @Override
        public void refresh()
        {
            LibraryBookMainView.this.refresh(true);
        }

        @Override
        public void hide()
        {
            // Swaps in the sync panel only when the shelf's added list is empty; otherwise the
            // shelf stays in place.
            if (issueView.isAddedEmpty())
            {
                issueSynced = true;
                showIssueSyncPanel();
            }
        }

        @Override
        public void clearView()
        {
            if (issueView != null)
            {
                issueView.refreshGrid();
            }
        }

        @Override
        public void showError(String msg)
        {

        }

        @Override
        public void showIssue(MagazineIssueInfo item)
        {
            // Kept in the static field before the dialog opens because the dialog message and
            // storeIssue read currentIssue, not their argument.
            currentIssue = item;
            showReadConfirmDialog(item);
        }

        @Override
        public void removeIssue(MagazineIssueInfo issue)
        {
            // The issue already carries the restore timestamp, set by the shelf view just before this call.
            restoreRemotely(issue, issue.getTimestamp());
        }
    };

    /**
     * Receives events from the magazine shelf; it differs from the issue listener in tagging items
     * as type 0, entering search mode on addView, always swapping in the panel on hide, and
     * showing the empty layout on errors.
     */
    private IssueGridListener magazineListener = new IssueGridListener()
    {
        @Override
        public void showIssues(List<MagazineIssueInfo> items)
        {

        }

        @Override
        public void bindItem(MagazineIssueItemView item, String imageLocation, int defaultResId, IssueItemController listener)
        {
            AppSession.getInstance().getCurrentUser().getSessionProvider(activity).clearTask();
            MagazineIssueInfo issueInfo = item.getIssueInfo();
            issueInfo.setMagazineType(0);
            OfflineStorageManager.getInstance().startDownloadIfAllowed(item, issueInfo, listener, null);
            Analytics.setValue("Read_Magazine", issueInfo.getMagazineName() + " | " + issueInfo.getIssueName());
        }

        @Override
        public void setGridItem(MagazineIssueItemView item)
        {
            currentItem = item;
            bindCurrentItem(item);
        }

        @Override
        public void addView(View v)
        {
            // On a logged-in user with no sync progress layout showing, shows the empty layout
            // with the second and fourth buttons and puts the shelf into search mode.
            if (!SyncProgressLayout.enabled && SessionManager.getInstance().getSession().isLoggedIn())
            {
                hideActionButtons();
                showEmptyLayout();
                secondButton.setVisibility(View.VISIBLE);
                magazineView.enterSearchMode();
            }
        }

        @Override
        public void refresh()
        {
            LibraryBookMainView.this.refresh(true);
        }

        @Override
        public void hide()
        {
            // Unlike the issue listener, no emptiness check is made before the panel replaces the
            // shelf.
            magazineSynced = true;
            showMagazineSyncPanel();
        }

        @Override
        public void clearView()
        {
            if (magazineView != null)
            {
                magazineView.redrawGrid();
            }
        }

        @Override
        public void showError(String msg)
        {
            // While no sync progress layout is showing, an error leaves only the toolbar's fourth
            // button visible.
            if (!SyncProgressLayout.enabled)
            {
                hideActionButtons();
                showEmptyLayout();
            }
        }

        @Override
        public void showIssue(MagazineIssueInfo item)
        {
            currentIssue = item;
            showReadConfirmDialog(item);
        }

        @Override
        public void removeIssue(MagazineIssueInfo issue)
        {
            // Uses the timestamp already on the issue, so the local record and saved preference
            // match what the shelf set.
            restoreRemotely(issue, issue.getTimestamp());
        }
    };

    /**
     * The given activity is kept and used in place of getActivity for building shelves, dialogs,
     * adapters and database managers.
     */
    public LibraryBookMainView(FragmentActivity activity, int mode, FragmentCallback callback)
    {
        super();
        this.mode = mode;
        tabListener = callback;
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * The root view survives view recreation; a cached view still attached to its old parent is
     * detached first, because a View can have only one parent and returning it attached would fail
     * when the container adds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.library_main, container, false);
            bindViews();
        }
        else
        {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    /**
     * The SpiceManager must start before loadContentOnce, since the first sync sends requests
     * through it; when nobody is logged in, contentLoaded stays false and a later onStart loads
     * instead.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        spiceManager.start(getActivity());

        if (SessionManager.getInstance().getSession().isLoggedIn())
        {
            loadContentOnce();
        }
    }

    @Override
    public void onStop()
    {
        // shouldStop lets RoboSpice stop the manager once it is safe, so requests issued before
        // onStop are not started afterwards.
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Does nothing before the first load. For the mode's shelf, a showing sync panel triggers a
     * full reset and re-sync, otherwise only the grid is redrawn.
     */
    public void reloadContent()
    {
        if (contentLoaded)
        {
            if (mode == 1 && issueView != null)
            {
                if (issueSynced)
                {
                    resetIssueView();
                }
                else
                {
                    issueView.refreshGrid();
                }
            }
            if (mode == 2 && magazineView != null)
            {
                if (magazineSynced)
                {
                    resetMagazineView();
                }
                else
                {
                    magazineView.redrawGrid();
                }
            }
        }
    }

    /**
     * The shelf shares this fragment's SpiceManager, so its requests follow the onStart/onStop
     * lifecycle.
     */
    private void setupIssueView()
    {
        issueView = new melnevex.lib.ui.LibraryBookMainView(activity, spiceManager, null, false);
        issueView.setRefreshEnabled(true);
        issueView.setCallback(issueListener);
    }

    /**
     * Fills the spinner with the grouped and flat options. Position 0 returns the magazine shelf
     * to its top level, and any other position shows the flat list. The spinner starts invisible;
     * showMagazineLayout later reveals it.
     */
    private void setupMagazineView()
    {
        String[] items = new String[]{activity.getResources().getString(R.string.groupedOption), activity.getResources().getString(R.string.flatOption)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);

        modeSpinner.setVisibility(View.INVISIBLE);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                if (position == 0)
                {
                    if (mode == 2)
                    {
                        magazineView.resetToTopLevel();
                    }
                }
                else
                {
                    if (mode == 2)
                    {
                        magazineView.showFlatList();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Created after the listener is installed; the listener only reads magazineView when a
        // selection event arrives, by which time it is set.
        magazineView = new LibraryMagazineMainView(activity, spiceManager, null, false);

        magazineView.setRefreshEnabled(true);
        magazineView.setActionListener(magazineListener);
    }

    /**
     * The spinner, info text, container and toolbar must be looked up before the shelf setup,
     * because setupMagazineView fills the spinner and updateModeLayout toggles these views.
     */
    private void bindViews()
    {
        modeSpinner = (Spinner) rootView.findViewById(R.id.modeSpinner);
        infoText = (TextView) rootView.findViewById(R.id.infoText);
        infoText.setVisibility(View.INVISIBLE);
        container = (RelativeLayout) rootView.findViewById(R.id.container);
        toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);

        if (mode == 1)
        {
            setupIssueView();
        }

        if (mode == 2)
        {
            setupMagazineView();
        }

        firstButton = (Button) rootView.findViewById(R.id.firstButton);
        secondButton = (Button) rootView.findViewById(R.id.secondButton);
        thirdButton = (Button) rootView.findViewById(R.id.thirdButton);
        fourthButton = (Button) rootView.findViewById(R.id.fourthButton);

        firstButton.setOnClickListener(buttonClickListener);
        secondButton.setOnClickListener(buttonClickListener);
        thirdButton.setOnClickListener(buttonClickListener);
        fourthButton.setOnClickListener(buttonClickListener);

        // Runs last, after all views are bound, so the mode's layout applies to the found views.
        updateModeLayout();
    }

    /**
     * Any mode other than 1 or 2 leaves the views as inflated.
     */
    private void updateModeLayout()
    {
        if (mode == 1)
        {
            showIssueLayout();
        }
        if (mode == 2)
        {
            showMagazineLayout();
        }
    }

    /**
     * GONE removes the toolbar from layout entirely, while INVISIBLE keeps the spinner's and
     * text's space.
     */
    private void showIssueLayout()
    {
        toolbar.setVisibility(View.GONE);
        modeSpinner.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the toolbar with the fourth button but leaves other buttons as they are; callers hide
     * them first through hideActionButtons.
     */
    private void showEmptyLayout()
    {
        toolbar.setVisibility(View.VISIBLE);
        modeSpinner.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.INVISIBLE);
        fourthButton.setVisibility(View.VISIBLE);
    }

    private void showMagazineLayout()
    {
        toolbar.setVisibility(View.VISIBLE);
        modeSpinner.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);
    }

    /**
     * Sync starts before attaching, so the shelf is in the container while its data loads; if a
     * panel flag is already set, attach shows the panel instead.
     */
    private void loadContentOnce()
    {
        if (!contentLoaded)
        {
            if (mode == 1)
            {
                issueView.syncData(false, false);
                attachIssueView();
            }

            if (mode == 2)
            {
                magazineView.syncFromServer(false);
                attachMagazineView();
            }

            contentLoaded = true;
        }
    }

    /**
     * Adds the shelf to the container without clearing it; callers that may hold the panel clear
     * the container first.
     */
    private void attachIssueView()
    {
        if (issueSynced)
        {
            showIssueSyncPanel();
        }
        else
        {
            container.addView(issueView);
        }
    }

    private void attachMagazineView()
    {
        if (magazineSynced)
        {
            showMagazineSyncPanel();
        }
        else
        {
            container.addView(magazineView);
        }
    }

    /**
     * Public helpers that forward to the shelf; each returns false, null or does nothing when the
     * shelf for that call was not built in this mode.
     */
    public void addIssue(MagazineIssueInfo issueInfo)
    {
        if (issueView != null)
        {
            issueView.addIssue(issueInfo);
        }
    }

    public boolean isIssueVisible(MagazineIssueInfo issueInfo)
    {
        if (issueView == null)
        {
            return false;
        }

        return issueView.isVisible(issueInfo);
    }

    public boolean issueViewContainsCode(String issueCode)
    {
        if (issueView == null)
        {
            return false;
        }

        return issueView.containsCode(issueCode);
    }

    public boolean magazineViewContains(MagazineIssueInfo issueInfo)
    {
        if (magazineView == null)
        {
            return false;
        }

        return magazineView.containsIssue(issueInfo);
    }

    public boolean magazineViewContainsCode(String issueCode)
    {
        if (magazineView == null)
        {
            return false;
        }

        return magazineView.containsIssueCode(issueCode);
    }

    public MagazineIssueInfo getMagazineIssueByCode(String issueCode)
    {
        if (magazineView == null)
        {
            return null;
        }

        return magazineView.getIssue(issueCode);
    }

    public MagazineIssueInfo getIssueByCode(String issueCode)
    {
        if (issueView == null)
        {
            return null;
        }

        return issueView.getIssueByCode(issueCode);
    }

    /**
     * Every button is set GONE so callers can reveal only the subset they need.
     */
    private void hideActionButtons()
    {
        firstButton.setVisibility(View.GONE);
        secondButton.setVisibility(View.GONE);
        thirdButton.setVisibility(View.GONE);
        fourthButton.setVisibility(View.GONE);
    }

    /**
     * The issue panel's confirm resets and re-syncs the shelf; cancel navigates to the issue shop
     * only when the feature flag is on. Neutral puts the shelf back and, through
     * showMagazineButtons, ends on its removed items with the first and third buttons showing.
     */
    private void showIssueSyncPanel()
    {
        if (issueSyncPanel == null)
        {
            issueSyncPanel = new ButtonBar(activity, 1, new ButtonBar.ButtonBarListener()
            {
                @Override
                public void onConfirm()
                {
                    resetIssueView();
                }

                @Override
                public void onCancel()
                {
                    if (FragmentTabs.featureEnabled)
                    {
                        ShopManager.getInstance().getNavigator().navigate(getResources().getString(R.string.issueShopTitle), getResources().getString(R.string.shopTab));
                    }
                }

                @Override
                public void onNeutral()
                {
                    toolbar.setVisibility(View.VISIBLE);
                    container.removeAllViews();
                    issueView.showDownloaded();
                    container.addView(issueView);
                    showMagazineButtons();
                }
            });
        }

        // The container holds one child at a time, so the shelf is removed before the panel is
        // added.
        container.removeAllViews();
        container.addView(issueSyncPanel);
    }

    /**
     * Confirm resets the magazine shelf; cancel navigates to top charts when enabled, otherwise to
     * new releases when enabled, otherwise nothing. Neutral puts the shelf back listing removed
     * issues with the first and third buttons.
     */
    private void showMagazineSyncPanel()
    {
        if (magazineSyncPanel == null)
        {
            magazineSyncPanel = new ButtonBar(activity, 2, new ButtonBar.ButtonBarListener()
            {
                @Override
                public void onConfirm()
                {
                    resetMagazineView();
                }

                @Override
                public void onCancel()
                {
                    if (FragmentTabs.topChartsEnabled)
                    {
                        ShopManager.getInstance().getNavigator().navigate(getResources().getString(R.string.topChartsTitle), getResources().getString(R.string.shopTab));
                    }
                    else if (FragmentTabs.newReleasesEnabled)
                    {
                        ShopManager.getInstance().getNavigator().navigate(getResources().getString(R.string.newReleasesTitle), getResources().getString(R.string.shopTab));
                    }
                }

                @Override
                public void onNeutral()
                {
                    container.removeAllViews();
                    hideActionButtons();
                    firstButton.setVisibility(View.VISIBLE);
                    thirdButton.setVisibility(View.VISIBLE);
                    magazineView.showRemovedIssues();
                    container.addView(magazineView);
                }
            });
        }

        container.removeAllViews();
        container.addView(magazineSyncPanel);
    }

    /**
     * Builds a delete prompt from currentIssue, including the magazine name only in mode 2.
     * Confirm shows the progress dialog on the calling thread and then does the blocking work on a
     * new thread; cancel does nothing.
     */
    private void showReadConfirmDialog(final MagazineIssueInfo info)
    {
        String message;
        if (mode == 2)
        {
            message = getString(R.string.deleteMessagePrefix) + " " + currentIssue.getMagazineName() + " " + currentIssue.getIssueName();
        }
        else
        {
            message = getString(R.string.deleteMessagePrefix) + " " + currentIssue.getIssueName();
        }

        DialogHelper.showDialog(activity,
                true,
                getString(R.string.deleteTitle),
                message,
                getString(R.string.confirmLabel),
                getString(R.string.cancelLabel),
                true, true,
                new DialogHelper.PrimaryCallback()
                {
                    @Override
                    public void onSelected()
                    {
                        showProgress();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Halts the download in progress before the offline copy is
                                // removed.
                                DownloadManager.getInstance().stopCurrent();

                                // One timestamp is shared by the shelf update, the local record
                                // and the saved preference, so all three agree.
                                String timestamp = MiscUtils.getCurrentTimestamp();
                                storeIssue(timestamp);
                                // Called from the worker thread; the request runs through the
                                // SpiceManager, whose listener callbacks RoboSpice delivers on the
                                // main thread, where the progress dialog is dismissed.
                                deleteRemotely(info, timestamp);
                            }
                        }).start();
                    }
                }, new DialogHelper.SecondaryCallback()
                {
                    @Override
                    public void onSelected()
                    {

                    }
                });
    }

    /**
     * Marks the issue removed with the given timestamp; mustUpdate true flags a change the server
     * has not confirmed. A new database manager for the current user's database writes it, keyed
     * by the magazine type set earlier (0 or 1).
     */
    private void deleteLocally(MagazineIssueInfo info, String timestamp, boolean mustUpdate)
    {
        Log.d("LibraryBookMainView.Delete", "DELETE");

        info.setRemove(true);
        info.setTimestamp(timestamp);
        info.setMustUpdateToServer(mustUpdate);
        OrmDatabaseManager databaseManager = new OrmDatabaseManager(activity, AppSession.getInstance().getCurrentUser().getDatabaseName());
        databaseManager.updateMagLib(info, info.getMagazineType());
    }

    /**
     * Mirror of deleteLocally that clears the removed flag.
     */
    private void restoreLocally(MagazineIssueInfo info, String timestamp, boolean mustUpdate)
    {
        Log.d("LibraryBookMainView.Delete", "RESTORE");

        info.setRemove(false);
        info.setTimestamp(timestamp);
        info.setMustUpdateToServer(mustUpdate);
        OrmDatabaseManager databaseManager = new OrmDatabaseManager(activity, AppSession.getInstance().getCurrentUser().getDatabaseName());
        databaseManager.updateMagLib(info, info.getMagazineType());
    }

    /**
     * Sends the delete with the issue code, user id as text, client key and user key. Only a
     * response whose data reports success is stored with mustUpdate false and saves the timestamp
     * in the account's preferences; a null response, null data, a false flag or a failed request
     * all store the delete with mustUpdate true.
     */
    private void deleteRemotely(final MagazineIssueInfo info, final String timestamp)
    {
        SpringAndroidSpiceRequest deleteItemRequest = SessionManager.getInstance().getService().getDataService().deleteItem(info.getMagazineIssueCode(), "" + SessionManager.getInstance().getSession().getAccount().getUser().getUserId(), AppConfig.getInstance().getClientKey(), SessionManager.getInstance().getSession().getAccount().getUser().getUserKey());

        spiceManager.execute(deleteItemRequest, new RequestListener<FlagResponse>()
        {
            @Override
            public void onRequestSuccess(FlagResponse response)
            {
                handleResponse(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                Log.d("LibraryBookMainView.Delete", "DELETE");
                deleteLocally(info, timestamp, true);
                progressDialog.dismiss();
                Log.d("deleteItem", "Fail");
            }

            public void handleResponse(final FlagResponse response)
            {
                progressDialog.dismiss();
                if (response != null && response.getData() != null && response.getData().isSuccess())
                {
                    Log.d("deleteItem", "Success");
                    deleteLocally(info, timestamp, false);
                    // commit writes the preference synchronously before returning.
                    AppDateUtils.getPreferencesById(getActivity(), SessionManager.getInstance().getSession().getAccount().getAccountId()).edit().putString("key_userlibrary_was_initsync", timestamp).commit();
                }
                else
                {
                    deleteLocally(info, timestamp, true);
                }
            }
        });
    }

    /**
     * Same flow as deleteRemotely for a restore, but without a progress dialog. A confirmed
     * success records the restore with mustUpdate false and saves the timestamp; every other
     * outcome records it with mustUpdate true.
     */
    private void restoreRemotely(final MagazineIssueInfo info, final String timestamp)
    {
        SpringAndroidSpiceRequest deleteItemRequest = SessionManager.getInstance().getService().getDataService().restoreItem(info.getMagazineIssueCode(), "" + SessionManager.getInstance().getSession().getAccount().getUser().getUserId(), AppConfig.getInstance().getClientKey(), SessionManager.getInstance().getSession().getAccount().getUser().getUserKey());

        spiceManager.execute(deleteItemRequest, new RequestListener<FlagResponse>()
        {
            @Override
            public void onRequestSuccess(FlagResponse response)
            {
                handleResponse(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                restoreLocally(info, timestamp, true);
                Log.d("RestoreItem", "Fail");
            }

            public void handleResponse(final FlagResponse response)
            {
                if (response != null && response.getData() != null && response.getData().isSuccess())
                {
                    if (response.getData().isSuccess())
                    {
                        Log.d("RestoreItem", "Success");
                        restoreLocally(info, timestamp, false);
                        AppDateUtils.getPreferencesById(getActivity(), SessionManager.getInstance().getSession().getAccount().getAccountId()).edit().putString("key_userlibrary_was_initsync", timestamp).commit();
                    }
                }
                else
                {
                    restoreLocally(info, timestamp, true);
                }
            }
        });
    }

    /**
     * Static, so it is shared by every instance of this fragment and holds the last grid item
     * either shelf reported.
     */
    private static MagazineIssueItemView currentItem;

    /**
     * Static; set by showIssue and read by the delete dialog and storeIssue.
     */
    private static MagazineIssueInfo currentIssue;

    /**
     * Runs on the delete worker thread. It tags currentIssue with its type, removes its offline
     * usage record, then posts the shelf change to the handler so the view is touched on the
     * handler's thread; mode 2 deletes from the magazine shelf, any other mode from the issue
     * shelf.
     */
    private void storeIssue(final String timestamp)
    {
        if (mode == 2)
        {
            currentIssue.setMagazineType(0);
            OfflineStorageManager.getInstance().removeItem(new MagazineUsageItem(currentIssue));

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    magazineView.deleteCurrentIssue(timestamp);
                }
            });
        }
        else
        {
            currentIssue.setMagazineType(1);
            OfflineStorageManager.getInstance().removeItem(new MagazineUsageItem(currentIssue));

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    issueView.removeSelected(timestamp);
                }
            });
        }
    }

    private void bindCurrentItem(MagazineIssueItemView item)
    {
        try
        {
            MagazineIssueItemView previous = currentItem;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same checks as handleBackPressed without reporting whether the press was handled: an active
     * issue filter or magazine search mode makes refreshView restore the default view.
     */
    public void handleBack()
    {
        if (mode == 1)
        {
            if (issueView != null && issueView.isFilterActive())
            {
                refreshView();
            }
        }
        else if (magazineView != null && magazineView.isSearchMode())
        {
            refreshView();
        }
    }

    /**
     * Returns the shelf to its default view. In mode 2, display mode 4 shows only the fourth
     * button, otherwise the magazine layout; search mode ends, and an empty shelf resets its
     * display and swaps in the sync panel. Any other mode hides the toolbar, shows all issues, and
     * swaps in the panel only when both visible and added lists are empty.
     */
    public void refreshView()
    {
        hideActionButtons();

        if (mode == 2)
        {
            if (magazineView.getDisplayMode() == 4)
            {
                fourthButton.setVisibility(View.VISIBLE);
            }
            else
            {
                showMagazineLayout();
            }

            magazineView.exitSearchMode();
            if (!magazineView.hasNoIssues())
            {
                magazineSynced = false;
            }
            else
            {
                showMagazineReadyState();
                magazineSynced = true;
                showMagazineSyncPanel();
            }
        }
        else
        {
            toolbar.setVisibility(View.GONE);
            issueView.showAll();
            if (issueView.isVisibleEmpty() && issueView.isAddedEmpty())
            {
                showMagazineReadyState();
                issueSynced = true;
                showIssueSyncPanel();
            }
            else
            {
                issueSynced = false;
            }
        }
    }

    /**
     * Outside mode 2 this only hides the buttons.
     */
    public void showMagazineReadyState()
    {
        hideActionButtons();
        if (mode == 2)
        {
            magazineView.resetDisplay();
            magazineView.exitSearchMode();
            showMagazineLayout();
        }
    }

    /**
     * Shows the first and second buttons; mode 2 puts the magazine shelf into search mode, other
     * modes list downloaded issues.
     */
    private void showIssueButtons()
    {
        hideActionButtons();
        firstButton.setVisibility(View.VISIBLE);
        secondButton.setVisibility(View.VISIBLE);

        if (mode == 2)
        {
            magazineView.enterSearchMode();
        }
        else
        {
            issueView.showDownloaded();
        }
    }

    /**
     * Shows the first and third buttons and switches the shelf to its removed items.
     */
    private void showMagazineButtons()
    {
        hideActionButtons();
        firstButton.setVisibility(View.VISIBLE);
        thirdButton.setVisibility(View.VISIBLE);

        if (mode == 2)
        {
            magazineView.showRemovedIssues();
        }
        else
        {
            issueView.showRemoved();
        }
    }

    /**
     * Returns true when the back press was used here. In mode 2 search mode is left first, then
     * display mode 4 is reset; in other modes an active filter is cleared. Otherwise false lets
     * the caller handle it.
     */
    public boolean handleBackPressed()
    {
        if (mode == 2)
        {
            if (magazineView != null && magazineView.isSearchMode())
            {
                refreshView();
                return true;
            }
            else if (magazineView != null && magazineView.getDisplayMode() == 4)
            {
                showMagazineReadyState();
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // issue mode
            if (issueView != null && issueView.isFilterActive())
            {
                refreshView();
                return true;
            }
            else
            {
                return false;
            }

        }
    }

    /**
     * The dialog is reused across deletes; it is indeterminate and ignores touches outside it.
     */
    private void showProgress()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(activity);
        }

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading");
        progressDialog.show();
    }

    /**
     * Stops whichever shelf was built; the null checks cover the one not built in this mode.
     */
    public void stopSync()
    {
        if (magazineView != null)
        {
            magazineView.cancelSync();
        }
        if (issueView != null)
        {
            issueView.cleanup();
        }
    }

    /**
     * showMessage shows an "Update Library" message first. Mode 1 resets when its panel is
     * showing, otherwise re-syncs the shelf in place; any other mode does the same for the
     * magazine shelf.
     */
    public void refresh(boolean showMessage)
    {
        if (showMessage)
        {
            DialogUtils.show(activity, "Update Library", 0);
        }

        if (mode == 1)
        {
            if (issueSynced)
            {
                resetIssueView();
            }
            else
            {
                detachIssueView();
            }
        }
        else
        {
            if (magazineSynced)
            {
                resetMagazineView();
            }
            else
            {
                detachMagazineView();
            }
        }
    }

    /**
     * The flag is cleared before attachIssueView so the shelf, not the panel, is added; clearing
     * the container removes the panel that was there.
     */
    public void resetIssueView()
    {
        detachIssueView();
        issueSynced = false;
        container.removeAllViews();
        attachIssueView();
    }

    public void resetMagazineView()
    {
        detachMagazineView();
        magazineSynced = false;
        container.removeAllViews();
        attachMagazineView();
    }

    /**
     * Leaves the shelf in the container; its pending work is cleaned up and then a fresh sync
     * starts with both arguments false.
     */
    public void detachIssueView()
    {
        if (issueView != null)
        {
            issueView.cleanup();
            issueView.syncData(false, false);
        }
    }

    /**
     * Cancels any running sync before starting a new one from the server, so two syncs do not run
     * at once.
     */
    public void detachMagazineView()
    {
        if (magazineView != null)
        {
            magazineView.cancelSync();
            magazineView.syncFromServer(false);
        }
    }

    /**
     * Clears only the shelf for the current mode; mode 1 uses the issue shelf and any other mode
     * the magazine shelf.
     */
    public void refreshData()
    {
        if (mode == 1)
        {
            if (issueView != null)
            {
                issueView.clearIssues();
            }
        }
        else
        {
            if (magazineView != null)
            {
                magazineView.clearIssues();
            }
        }
    }

    /**
     * Passes the issue to both shelves that exist, whatever the mode.
     */
    public void updateIssue(MagazineIssueInfo info)
    {
        if (magazineView != null)
        {
            magazineView.removeCompleted(info);
        }
        if (issueView != null)
        {
            issueView.removeCompleted(info);
        }
    }
}
