/*
 * Builds and drives a shelf grid of the current user's magazine issues. syncWithServer runs on the
 * DownloadManager background handler: it fills libraryIssues from the session loader, marks
 * completed issues, moves removed ones into removedIssues, and picks the displayed subset; unless
 * cachedOnly is set, it also starts a loader task that reports back through the ProgressListener
 * methods. When that task finishes, onResult asks the server for the library. The response is
 * written to the database on a worker thread after a one-time migration, and then loadIssues
 * rebuilds the maps. Clicks arrive through onPairClicked: the first click narrows the grid to one
 * head code, and later clicks open, download or restore an issue.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import melnevex.lib.AppDateUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.MagazineIssues;
import melnevex.lib.MiscUtils;
import melnevex.lib.R;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.GetMagazineLibraryInfo;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.ApiHolder;
import melnevex.lib.download.CallbackTask;
import melnevex.lib.download.ChangeLog;
import melnevex.lib.download.DataHolder;
import melnevex.lib.download.MagazineLibraryLoader;
import melnevex.lib.download.ProgressListener;
import melnevex.lib.download.RemovedCodesLoader;
import melnevex.lib.download.Result;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.purchase.cache.OfflineListCache;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.MagazineLibraryList;
import melnevex.lib.ookbeeme.service.account.MagazineLibraryResponse;
import melnevex.lib.ui.bookmark.IssueGridListener;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.bookmark.ViewPairListener;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.custom.LibraryMagazineIssueGridView;
import melnevex.lib.ui.custom.MagazineIssueItemView;
import melnevex.lib.ui.custom.PullToRefreshHelper;
import melnevex.lib.ui.custom.RefreshListener;

public class LibraryMagazineMainView2 extends SyncProgressLayout implements ProgressListener<List<MagazineIssueInfo>>, ViewPairListener {
    private static List<MagazineIssueInfo> issueCache = new ArrayList<MagazineIssueInfo>();
    private static List<MagazineIssueInfo> pendingIssues = new ArrayList<MagazineIssueInfo>();
    /**
     * Static, so the last clicked issue is shared by every instance of this view and its
     * subclasses.
     */
    protected static MagazineIssueInfo selectedIssue;
    private final String tag = "LibraryMagazineMainViewMock ";
    private Handler handler = new Handler();
    private MagazineLibraryLoader libraryManager;
    private List<MagazineIssueInfo> issues = new ArrayList<MagazineIssueInfo>();
    private OfflineListCache shelfStore;
    private OfflineListCache completedStore;
    /**
     * Handed to dataSource.bindItem when a download starts. On setIssue it marks the issue
     * complete, records it by code and persists the whole completed set.
     */
    protected IssueItemController downloadListener = new IssueItemController() {
        @Override
        public void reset() {
        }

        @Override
        public void setIssue(IssueItem issue) {
            MagazineIssueInfo issueInfo = (MagazineIssueInfo) issue;
            issueInfo.setComplete(true);
            completedIssues.put(issue.getIssueCode(), issueInfo);

            saveCompletedIssues();
        }
    };
    private int index2 = 0;
    private PullToRefreshHelper pullRefresher;
    private SwipeRefreshLayout swipeRefresh;
    private boolean localOnly;
    private SpiceManager spiceManager;

    /**
     * Set true when a sync starts. It is set false again when a cached-only sync finishes, when
     * the task's final onResult arrives, or when cancelSync runs.
     */
    public boolean syncing;
    /**
     * Issues flagged as removed, keyed by magazine issue code, like the other issue maps here.
     */
    private Map<String, MagazineIssueInfo> removedIssues = new HashMap<String, MagazineIssueInfo>();
    /**
     * The subset the grid shows, which depends on firstLoad and viewMode.
     */
    private List<MagazineIssueInfo> displayedIssues = new ArrayList<MagazineIssueInfo>();
    protected LibraryMagazineIssueGridView gridView;
    private Map<String, MagazineIssueInfo> libraryIssues = new HashMap<String, MagazineIssueInfo>();
    private Map<String, MagazineIssueInfo> completedIssues = new HashMap<String, MagazineIssueInfo>();
    private Map<String, MagazineIssueInfo> staleIssues = new HashMap<String, MagazineIssueInfo>();
    private int selectedPosition;
    /**
     * 0 at start. It becomes 4 once the grid is narrowed to one head code, and clicks in mode 4 or
     * 1 start downloads.
     */
    public int viewMode = 0;
    /**
     * While true, the grid shows only the latest issue of each head code; the first click or a
     * focused onResult clears it.
     */
    public boolean firstLoad = true;
    RequestListener<MagazineLibraryResponse> requestListener = new RequestListener<MagazineLibraryResponse>() {
        @Override
        public void onRequestSuccess(final MagazineLibraryResponse result) {
            handleLibraryResponse(result);
        }

        @Override
        public void onRequestFailure(SpiceException pie) {
            Log.i(tag, " getUserBookLibrary onRequestFailure");
            Log.i(tag, pie.toString());
        }

        // Indexes the server items by code, so for duplicate codes the last item wins, then hands
        // the map to the database on a background thread.
        public void handleLibraryResponse(MagazineLibraryResponse result) {

            Log.i(tag, " getUserBookLibrary onRequestSuccess");
            Log.i(tag, result.toString());
            List<GetMagazineLibraryInfo> ormList = ((MagazineLibraryList) result.getData()).getItems();

            Map<String, GetMagazineLibraryInfo> map = new HashMap<String, GetMagazineLibraryInfo>();
            for (GetMagazineLibraryInfo iss : ormList) {
                map.put(iss.getCode(), iss);
            }

            final Map<String, GetMagazineLibraryInfo> issueByCode = map;
            // Built on the calling thread for the current user's name and then used from the
            // worker thread below.
            final OrmDatabaseManager databaseManager = new OrmDatabaseManager(getContext(), AppSession.getInstance().getCurrentUser().getUserName());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Lowers the worker's priority so the database writes compete less with
                    // foreground work.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // The one-time migration runs before the server data is written. loadIssues
                    // then reads the result on the handler's thread.
                    migrateDatabase();

                    databaseManager.updateMagazinesFromRequestByIssueCode(issueByCode, 0);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadIssues();
                        }
                    });
                }
            }).start();
        }

    };

    /**
     * When localOnly is set, the panel is hidden and every later rebuild keeps only issues present
     * in the reading preferences.
     */
    public LibraryMagazineMainView2(Context context, SpiceManager mSpiceManager, ApiHolder loadingView, boolean localOnly) {
        super(context, loadingView, 0);
        Log.d("PDoe.instance", "new LibraryMagazineMainViewMock");
        spiceManager = mSpiceManager;
        this.localOnly = localOnly;
        if (this.localOnly)
            setPanelVisible(false);
        // Looks up the swipe layout and grid by id within this view, so they must exist once the
        // superclass constructor returns.
        initViews();

        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long-click unconsumed.
                return false;
            }
        });
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public List<MagazineIssueInfo> getLibraryIssues() {
        return new ArrayList<MagazineIssueInfo>(libraryIssues.values());
    }

    /**
     * Needs libraryManager and completedStore, which only syncWithServer assigns. Both maps are
     * cleared first, so this is a full rebuild from the loader's current value.
     */
    public void loadIssues() {

        removedIssues.clear();
        libraryIssues.clear();
        // localOnly reads the loader's result, and otherwise its data holder.
        issues = (List<MagazineIssueInfo>) (localOnly ? libraryManager.getResult() : libraryManager.getDataHolder()).getValue();

        // In local mode, removed issues are dropped and never reach removedIssues. For example, a
        // removed issue that the preferences contain is left out of both maps.
        if (localOnly) {
            SharedPreferences prefs = AppDateUtils.getReadingPreferences(getContext());
            for (MagazineIssueInfo issue : issues) {
                if (prefs.contains(issue.getMagazineIssueCode()))
                    if (issue.isRemove() == false)
                        libraryIssues.put(issue.getMagazineIssueCode(), issue);
            }
        } else {
            for (MagazineIssueInfo issue : issues) {
                if (!issue.isRemove())
                    libraryIssues.put(issue.getMagazineIssueCode(), issue);
                else
                    removedIssues.put(issue.getMagazineIssueCode(), issue);
            }
        }

        markCompleteIssues();

        // Whatever the viewMode, this rebuild shows the latest issue per head code.
        displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(libraryIssues.values()));

        handler.post(new Runnable() {
            @Override
            public void run() {
                gridView.replaceIssues(displayedIssues, false);
            }
        });

    }

    public void stopRefreshing() {

        pullRefresher.onRefreshFinished(true);

    }

    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.library_swipe_refresh);

        // A pull gesture calls dataSource.refresh without a null check, so setEventListener must
        // have run before the user can pull.
        pullRefresher = new PullToRefreshHelper(getContext(), swipeRefresh, new RefreshListener() {
            @Override
            public void onRefresh() {
                dataSource.refresh();
            }
        });

        gridView = (LibraryMagazineIssueGridView) findViewById(R.id.library_issue_grid);

        gridView.setColumnSpacing(0);
        gridView.setListeners(this, new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // A long-click is always consumed and is passed to dataSource only when a listener
                // is set.
                if (dataSource != null)
                    dataSource.addView(arg0);
                return true;
            }
        });

        // Pull-to-refresh starts disabled.
        swipeRefresh.setEnabled(false);

        // Both pause flags are false, so image loading continues during scrolls and flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false);

        gridView.setOnScrollListener(listener);

        // At construction libraryIssues is still empty, so the grid starts with an empty list.
        displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(libraryIssues.values()));
        gridView.setIssues(displayedIssues, firstLoad, viewMode);
    }

    /**
     * v2 is expected to be the issue item view. The clicked issue becomes selectedIssue for every
     * branch below.
     */
    @Override
    public void onPairClicked(View v1, View v2) {

        MagazineIssueItemView itemView = (MagazineIssueItemView) v2;

        selectedPosition = gridView.getFirstVisibleIndex();
        MagazineIssueInfo info = itemView.getIssueInfo();
        selectedIssue = info;

        // The first click narrows the grid to the clicked title's head code and switches viewMode
        // to 4. When enabled is set, progressStyle picks the source: 2 uses library issues and 3
        // uses removed issues.
        if (firstLoad) {
            firstLoad = false;
            viewMode = 4;

            dataSource.showError(info.getMagazineName());
            if (!enabled) {

                viewMode = 4;
                displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(libraryIssues.values()), info.getHeadCode());
                gridView.setIssues(displayedIssues, firstLoad, viewMode);
                gridView.sortByDate();
                gridView.invalidateIssues();
            } else {
                if (progressStyle == 2) {
                    displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(libraryIssues.values()), info.getHeadCode());

                    gridView.setIssues(displayedIssues, firstLoad, viewMode);
                    gridView.sortByDate();

                } else if (progressStyle == 3) {
                    displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(removedIssues.values()), info.getHeadCode());

                    gridView.setIssues(displayedIssues, firstLoad, viewMode);
                    gridView.sortByDate();

                }
            }

        } else {
            // On later clicks with enabled false, a download starts only in view modes 4 and 1. It
            // cancels any running sync first and reports completion through downloadListener.
            if (!enabled) {
                if (viewMode == 4 || viewMode == 1) {
                    cancelSync();
                    itemView.showProgress();
                    dataSource.bindItem(itemView, info.getIssueName(), 0, downloadListener);
                }

            } else if (progressStyle == 2) {

                MiscUtils.getCurrentTimestamp();
                dataSource.showIssue(selectedIssue);

            } else if (progressStyle == 3) {

                // restore the issue to library
                MagazineIssueInfo issueInfo = removedIssues.remove(info.getMagazineIssueCode());

                // When the code is not in removedIssues, nothing is restored. The issue is still
                // dropped from the displayed list and the grid below.
                if (issueInfo != null) {
                    // The same timestamp is set on the object and passed to restoreIssue, which
                    // clears the removed flag and writes the row to the database.
                    String timestamp = MiscUtils.getCurrentTimestamp();
                    issueInfo.setTimestamp(timestamp);
                    restoreIssue(issueInfo, timestamp);
                    dataSource.removeIssue(issueInfo);
                    // return to library
                    libraryIssues.put(issueInfo.getMagazineIssueCode(), issueInfo);
                }
                displayedIssues.remove(info);
                gridView.removeIssue(info);
            }

        }

    }

    /**
     * Sets the inherited dataSource, which the click, sync and result callbacks call into.
     */
    public void setEventListener(IssueGridListener listener) {
        dataSource = listener;
    }

    /**
     * Rebuilds removedIssues from the database rows marked removed and drops those codes from
     * libraryIssues. After this call, no code sits in both maps: if the library holds A and B and
     * the database marks B removed, the library keeps A and removedIssues holds B.
     */
    private void loadRemovedIssues() {
        OrmDatabaseManager databaseManager = new OrmDatabaseManager(getContext(), AppSession.getInstance().getCurrentUser().getUserName());

        List<MagazineIssueInfo> listInfos = databaseManager.getListFromLib(0, true); // true: removed issues

        removedIssues.clear();

        for (MagazineIssueInfo info : listInfos) {
            removedIssues.put(info.getMagazineIssueCode(), info);
            libraryIssues.remove(info.getMagazineIssueCode());
        }
    }

    /**
     * Only codes that are already in libraryIssues are marked. completedIssues is only added to
     * here, so entries from earlier passes stay.
     */
    private void markCompleteIssues() {

        List<String> list = (List<String>) completedStore.getDataHolder().getValue();

        for (String code : list) {
            MagazineIssueInfo info = libraryIssues.get(code);
            if (info != null) {
                info.setComplete(true);
                completedIssues.put(code, info);
            }

        }
    }

    /**
     * Runs on the background handler and reassigns the loader and both caches there. libraryIssues
     * is not cleared first, so entries from earlier syncs remain until replaced by code.
     */
    public void syncWithServer(final boolean cachedOnly) {

        if (syncing) {
        }

        DownloadManager.getInstance().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {

                syncing = true;
                setPanelVisible(true);
                setMessageText("Sync data, Please wait....", true);

                UserDataManager user = AppSession.getInstance().getCurrentUser();
                libraryManager = user.getSessionProvider(getContext());

                DataHolder<List<MagazineIssueInfo>> working = libraryManager.getDataHolder();
                // issues refers to the holder's own list, the same list the task is created from
                // below.
                issues = working.getValue();

                shelfStore = user.getRemoveCache(0);
                completedStore = user.getCompleteCache(0);

                if (localOnly) {
                    SharedPreferences prefs = AppDateUtils.getReadingPreferences(getContext());

                    for (MagazineIssueInfo issue : issues) {
                        if (prefs.contains(issue.getMagazineIssueCode()))
                            libraryIssues.put(issue.getMagazineIssueCode(), issue);
                    }
                } else {
                    for (MagazineIssueInfo issue : issues) {
                        libraryIssues.put(issue.getMagazineIssueCode(), issue);
                    }

                }

                // Marking runs before removed issues are pulled out, so a removed issue can still
                // be recorded in completedIssues.
                markCompleteIssues();

                loadRemovedIssues();

                if (firstLoad) {
                    displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(libraryIssues.values()));
                } else if (viewMode == 4) {
                    if (displayedIssues.size() > 0) {
                        displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(libraryIssues.values()), displayedIssues.get(0).getHeadCode());
                    }
                } else {
                    displayedIssues = MagazineIssues.sortIssues(new ArrayList<MagazineIssueInfo>(libraryIssues.values()));
                }

                dataSource.showIssues(displayedIssues);


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setIssues(displayedIssues, firstLoad, viewMode);
                    }
                });

                // A full sync hands the holder to a loader task with this view as listener;
                // progress and results come back through onPercent, onProgress and both onResult
                // methods.
                if (!cachedOnly) {

                    CallbackTask<List<MagazineIssueInfo>> tasks = libraryManager.createTask(working);
                    tasks.setListener(LibraryMagazineMainView2.this);
                    tasks.start2(getContext());

                    syncing = true;
                } else {
                    // A cached-only sync ends here: refreshing stops on the handler, an empty
                    // library hides the data source, and syncing is cleared.
                    setPanelVisible(false);

                    handler.post(new Runnable() {
                        public void run() {

                            stopRefreshing();

                            if (libraryIssues.size() == 0)
                                dataSource.hide();

                        }
                    });

                    syncing = false;
                }

            }
        });
    }

    /**
     * Runs once per account; the flag lives in the preferences keyed by the user key. Removed
     * codes from loaders 0 and 1 are merged, and each library row whose code matches is flagged
     * removed and written back.
     */
    private void migrateDatabase() {
        SharedPreferences pref = AppDateUtils.getPreferencesById(getContext(), SessionManager.getInstance().getSession().getAccount().getUserKey());
        boolean isMigrate = pref.getBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_MAGAZINE", false);
        if (!isMigrate) {// not migrated yet
            RemovedCodesLoader removedMagazineCodesLoader = new RemovedCodesLoader(0);
            RemovedCodesLoader removedComicCodesLoader = new RemovedCodesLoader(1);

            List<String> removedMagazineCodes = (List<String>) removedMagazineCodesLoader.getDataHolder().getValue();
            List<String> removedComicCodes = (List<String>) removedComicCodesLoader.getDataHolder().getValue();
            List<String> removedAllCodes = new ArrayList<String>();
            removedAllCodes.addAll(removedComicCodes);
            removedAllCodes.addAll(removedMagazineCodes);

            OrmDatabaseManager databaseManager = new OrmDatabaseManager(getContext(), AppSession.getInstance().getCurrentUser().getUserName());
            List<MagazineIssueInfo> issueInfos = databaseManager.getListsOfMagazineFromLib();

            for (MagazineIssueInfo magazineIssueInfo : issueInfos) {
                // Compares every row with every removed code and stops at the first match, so each
                // row is written at most once.
                for (String removedCode : removedAllCodes) {
                    if (magazineIssueInfo.getMagazineIssueCode().equals(removedCode)) {
                        magazineIssueInfo.setRemove(true);
                        databaseManager.updateMagLib(magazineIssueInfo, magazineIssueInfo.getMagazineType());
                        break;
                    }
                }
            }
            //save success
            SharedPreferences.Editor editor = AppDateUtils.getPreferencesById(getContext(), SessionManager.getInstance().getSession().getAccount().getUserKey()).edit();
            editor.putBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_MAGAZINE", true);
            editor.apply();
        }
    }

    /**
     * Does nothing without a SpiceManager. The request carries the user type, app folder and
     * access token, and its response goes to requestListener.
     */
    private void requestUserLibrary() {
        if (spiceManager != null) {
            Log.i(tag, "do getUserBookLibrary");
            final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest magazineLibRequest = SessionManager.getInstance().getServiceFactory().getAccountService()
                    .createMagazineLibraryRequest(String.valueOf(AppSession.getInstance().getCurrentUser().getUserType()), AppConfig.appFolderName, AppSession.getInstance().getApiClient().getAccessToken());
            spiceManager.execute(magazineLibRequest, requestListener);
        }
    }

    /**
     * Called when the loader task finishes. The server library request is sent first, and the UI
     * work is then posted to the handler.
     */
    @Override
    public void onResult(Result<List<MagazineIssueInfo>> result) {//Get Magazine list

        requestUserLibrary();

        syncing = false;

        handler.post(new Runnable() {
            public void run() {

                stopRefreshing();

                if (dataSource != null) {

                    // If syncMessage is set and matches a library issue, the grid is narrowed to
                    // that issue's head code and scrolled to it. The message is then cleared,
                    // whether or not it matched.
                    if (libraryIssues.size() == 0)
                        dataSource.hide();
                    else if (syncMessage != null) {
                        firstLoad = false;
                        viewMode = 4;

                        MagazineIssueInfo issue = libraryIssues.get(syncMessage);

                        if (issue != null) {
                            dataSource.showError(issue.getMagazineName());

                            displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(libraryIssues.values()), issue.getHeadCode());
                            gridView.setIssues(displayedIssues, firstLoad, viewMode);
                            gridView.sortByDate();
                            gridView.refresh();
                            gridView.invalidateIssues();
                            gridView.smoothScrollToPosition(displayedIssues.indexOf(issue));
                        }

                        dataSource.showIssues(displayedIssues);

                        syncMessage = null;
                    }

                }

                // The task is cleared and the panel hidden even when dataSource is null.
                libraryManager.clearTask();

                setPanelVisible(false);
                if (dataSource != null) {
                    dataSource.clearView();
                }

            }

        });

    }

    /**
     * Handles incremental changes and ignores empty lists and any change type other than
     * UpDateResult and Delete. Entries are merged by code and never dropped here, and removed ones
     * are pulled out again by loadRemovedIssues.
     */
    @Override
    public void onResult(List<MagazineIssueInfo> result, ChangeLog.ChangeType m) {
        if (result.size() == 0) return;

        if (m == ChangeLog.ChangeType.UpDateResult || m == ChangeLog.ChangeType.Delete) {

            if (localOnly) {
                SharedPreferences prefs = AppDateUtils.getReadingPreferences(getContext());
                for (MagazineIssueInfo issue : result) {
                    if (prefs.contains(issue.getMagazineIssueCode()))
                        libraryIssues.put(issue.getMagazineIssueCode(), issue);
                }
            } else {
                for (MagazineIssueInfo issue : result) {
                    libraryIssues.put(issue.getMagazineIssueCode(), issue);
                }
            }
            markCompleteIssues();

            loadRemovedIssues();

            if (firstLoad) {
                displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(libraryIssues.values()));

                handler.post(new Runnable() {
                    public void run() {
                        gridView.setIssues(displayedIssues, firstLoad, viewMode);
                    }
                });
            } else {
                if (viewMode == 4) {
                    // With nothing displayed, an empty head code is passed to the filter.
                    String headCode = displayedIssues.size() > 0 ? displayedIssues.get(0).getHeadCode() : "";

                    displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(libraryIssues.values()), headCode);
                } else {
                    displayedIssues = MagazineIssues.sortIssues(new ArrayList(libraryIssues.values()));
                }

                handler.post(new Runnable() {
                    public void run() {
                        gridView.setIssues(displayedIssues, firstLoad, viewMode);
                        gridView.sortByDate();
                    }
                });

            }
        }
    }

    /**
     * Only the upper bound is clamped: 104.2 is shown as "100.0%" and 37.5 as "37.5%".
     */
    @Override
    public void onPercent(double percent) {
        if (percent > 100)
            percent = 100;
        showMessage(percent + "%");
    }

    @Override
    protected void onDetachedFromWindow() {

        // cancelSync does nothing unless a sync has already assigned libraryManager.
        cancelSync();

        super.onDetachedFromWindow();
    }

    /**
     * Runs on the caller's thread and writes the restored row, with the removed flag cleared,
     * straight to the database.
     */
    private void restoreIssue(MagazineIssueInfo issueInfo, String timestamp) {
        Log.d("LibraryBookMainView.Delete", "RESTORE");
        issueInfo.setRemove(false);
        issueInfo.setTimestamp(timestamp);

        OrmDatabaseManager manager = new OrmDatabaseManager(getContext(), AppSession.getInstance().getCurrentUser().getUserName());
        manager.updateMagLib(issueInfo, issueInfo.getMagazineType());
    }

    /**
     * Fetches the completed cache afresh rather than using completedStore. It replaces the stored
     * list's contents in place with every completed code and saves; a null cache is skipped.
     */
    private void saveCompletedIssues() {
        UserDataManager manager = AppSession.getInstance().getCurrentUser();
        OfflineListCache store = manager.getCompleteCache(0);

        if (store != null) {

            List<String> data = (List<String>) store.getDataHolder().getValue();
            data.clear();

            for (MagazineIssueInfo info : completedIssues.values())
                data.add(info.getMagazineIssueCode());

            store.save();
        }
    }

    /**
     * Acts only when a sync has assigned libraryManager: it cancels the task, hides the panel and
     * clears syncing.
     */
    public void cancelSync() {
        if (libraryManager != null) {
            libraryManager.cancelTask();
            setPanelVisible(false);
            syncing = false;
        }
    }

    /**
     * Forwards the task's progress counts unchanged to the inherited progress display.
     */
    @Override
    public void onProgress(int progress, int max) {
        updateProgress(progress, max);
    }


}
