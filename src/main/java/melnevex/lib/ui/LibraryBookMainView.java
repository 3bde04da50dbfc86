/*
 * Shows the user's library of book issues in a grid and keeps four code-keyed maps in step with
 * the loader, the local database and several user caches: visible library issues, locally added
 * issues, issues flagged removed, and completed issues. syncData fills the maps on a background
 * handler and posts a sorted list to the grid. For a cached start, a loader task then reports
 * through both onResult methods, and its final result starts a network library request. That
 * response is written to the database on a new thread before reloadFromDatabase rebuilds the maps.
 * showAll, showDownloaded and showRemoved switch the grid between normal mode and two filter modes
 * by setting the inherited enabled and progressStyle fields, which onPairClicked reads to decide
 * what a tap does.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import melnevex.lib.download.AppSession;
import melnevex.lib.download.BookSampleCache;
import melnevex.lib.download.CallbackTask;
import melnevex.lib.download.ChangeLog;
import melnevex.lib.download.MagazineBookLoader;
import melnevex.lib.download.DataHolder;
import melnevex.lib.download.ProgressListener;
import melnevex.lib.download.RemovedCodesLoader;
import melnevex.lib.download.Result;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.purchase.cache.OfflineListCache;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.MagazineLibraryList;
import melnevex.lib.ookbeeme.service.account.MagazineLibraryResponse;
import melnevex.lib.sort.IssueComparator;
import melnevex.lib.ui.bookmark.IssueGridListener;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.bookmark.ViewPairListener;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.custom.LibraryMagazineIssueGridView;
import melnevex.lib.ui.custom.MagazineIssueItemView;
import melnevex.lib.ui.custom.PullToRefreshHelper;
import melnevex.lib.ui.custom.RefreshListener;

import org.apache.http.impl.cookie.DateUtils;

public class LibraryBookMainView extends SyncProgressLayout implements ProgressListener<List<MagazineIssueInfo>>, ViewPairListener {

    private static List<MagazineIssueInfo> sharedIssues = new ArrayList<MagazineIssueInfo>();

    final private String logTag = "LibraryBookMainView";

    /**
     * Static, so it is shared by every instance. syncData does nothing while it is true. Only
     * onResult(Result), a complete syncData run and cleanup (when a loader exists) set it back to
     * false.
     */
    public static boolean isSyncing = false;

    /**
     * Cache of completed issue codes for library type 1. syncCompletedIssues or
     * saveCompletedIssues fetch it from the current user when it is still null, and syncData
     * replaces it on every run. Its data holder value is cast to a list of code strings.
     */
    private OfflineListCache cacheStore;

    protected LibraryMagazineIssueGridView gridView;

    protected IssueComparator issueComparator;

    /**
     * Issues kept by the setting provider that are not in the library list, keyed by magazine
     * issue code. syncData replaces the whole map with loadIssues(), and pruneAddedIssues drops
     * any code that has become visible. Every rebuilt list appends these after the visible issues.
     */
    private Map<String, MagazineIssueInfo> addedIssues = new HashMap<String, MagazineIssueInfo>();

    /**
     * Issues flagged removed, keyed by code. loadRemovedFromDb fills it from the database, and
     * reloadFromDatabase fills it from each issue's remove flag. showRemoved lists these, and a
     * tap in that mode moves an entry back to visibleIssues.
     */
    private Map<String, MagazineIssueInfo> removedIssues = new HashMap<String, MagazineIssueInfo>();

    /**
     * Issues marked complete, keyed by code. saveCompletedIssues writes only these codes to
     * cacheStore, so this map must hold every completed issue that should survive a save.
     */
    private Map<String, MagazineIssueInfo> completedIssues = new HashMap<String, MagazineIssueInfo>();

    /**
     * Library issues shown in normal mode, keyed by magazine issue code, so a later issue with the
     * same code replaces the earlier one. getVisibleIssues returns this live map.
     */
    private Map<String, MagazineIssueInfo> visibleIssues = new HashMap<String, MagazineIssueInfo>();

    private SwipeRefreshLayout swipeRefresh;

    private PullToRefreshHelper swipeRefreshHelper;

    /**
     * The list last handed to the grid. Rebuilds assign a new list instead of editing this one,
     * and onResult(Result) looks up scroll positions by index in it.
     */
    private List<MagazineIssueInfo> sortedIssues = new ArrayList<MagazineIssueInfo>();

    /**
     * Passed to the grid with the sorted list by both filter modes.
     */
    public int sortOrder = 0;

    /**
     * Set by a non-button tap in onPairClicked and read by removeSelected, which throws a
     * NullPointerException if no issue was tapped first.
     */
    protected MagazineIssueInfo selectedIssue;

    private SpiceManager spiceManager;

    /**
     * Null until the first syncData run assigns it. reloadFromDatabase dereferences it without a
     * check, so it must only run after a sync.
     */
    private MagazineBookLoader issueLoader;

    /**
     * Fixed at construction. When true, an issue is visible only if the reading preferences
     * contain its code, and added issues without such a key are dropped.
     */
    private boolean preferenceFilter;

    protected boolean filterActive;

    /**
     * The scroll position is captured once per filter session. showDownloaded sets positionSaved
     * on its first call, and showAll clears the flag and scrolls back to savedPosition. A tap in a
     * filter mode also overwrites savedPosition.
     */
    protected boolean positionSaved;

    protected int savedPosition;

    /**
     * Created during construction, so it posts to the looper of the thread that builds the view.
     * The background sync and the library-response thread use it to reach that thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * The last list taken from issueLoader. refreshList rebuilds from it without asking the loader
     * again.
     */
    private List<MagazineIssueInfo> allIssues = new ArrayList<MagazineIssueInfo>();

    /**
     * Callback passed to dataSource.bindItem for an issue tapped in normal mode. When an item is
     * reported, it is cast to MagazineIssueInfo and marked complete, and the whole completed cache
     * is rewritten.
     */
    protected IssueItemController downloadListener = new IssueItemController() {
        @Override
        public void setIssue(IssueItem result) {
            MagazineIssueInfo info = (MagazineIssueInfo) result;
            info.setComplete(true);
            completedIssues.put(result.getIssueCode(), info);
            saveCompletedIssues();

            // new Handler() binds to the looper of the thread calling setIssue, so that thread
            // must have one. The grid refresh then runs on it in a later pass.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshGrid();
                }
            });
        }

        @Override
        public void reset() {

        }
    };

    public boolean isFilterActive() {
        return filterActive;
    }

    public boolean isAddedEmpty() {
        return addedIssues.isEmpty();
    }

    public boolean isVisibleEmpty() {
        return visibleIssues.isEmpty();
    }

    public void reloadIssues() {
        refreshList();
    }

    public void refreshGrid() {
        if (gridView != null) {
            gridView.refresh();
        }
    }

    public void setRefreshEnabled(boolean refreshEnable) {
        swipeRefresh.setEnabled(refreshEnable);
    }

    /**
     * Called through uiHandler when a complete syncData run or a loader task finishes.
     */
    public void startRefresh() {
        swipeRefreshHelper.onRefreshFinished(true);
    }

    /**
     * Receives the network library response started by fetchUserLibrary. A failure is only logged,
     * so the grid keeps what the loader produced.
     */
    RequestListener<MagazineLibraryResponse> userLibraryListener = new RequestListener<MagazineLibraryResponse>() {
        @Override
        public void onRequestSuccess(MagazineLibraryResponse magazineLibraryResponse) {
            handleLibraryResponse(magazineLibraryResponse);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            Log.i(logTag, " getUserBookLibrary onRequestFailure");
            Log.i(logTag, e.toString());
        }

        public void handleLibraryResponse(MagazineLibraryResponse magazineLibraryResponse) {
            Log.i(logTag, " getUserBookLibrary onRequestSuccess");
            Log.i(logTag, magazineLibraryResponse.toString());

            MagazineLibraryList magazineLibraryList = magazineLibraryResponse.getData();
            List<GetMagazineLibraryInfo> magazineLibraryInfoList = magazineLibraryList.getItems();

            // Keyed by code, so if the response lists a code twice the later item wins. It is
            // final because the database thread reads it.
            final Map<String, GetMagazineLibraryInfo> infoByCode = new HashMap<String, GetMagazineLibraryInfo>();

            for (GetMagazineLibraryInfo magazineLibraryInfo : magazineLibraryInfoList ) {
                infoByCode.put(magazineLibraryInfo.getCode(), magazineLibraryInfo);
            }

            Context context = getContext();
            String userName = AppSession.getInstance().getCurrentUser().getUserName();
            // This database handle for the current user is created on the calling thread and used
            // only on the new thread below.
            final OrmDatabaseManager dbManager = new OrmDatabaseManager(context, userName);
            //Update database
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    // The database work runs on a new background-priority thread. Only the rebuild
                    // goes back through uiHandler, so reloadFromDatabase runs on the UI thread as
                    // its comment requires.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    //Migrate database of issues in case upgrading
                    migrateDatabase();
                    // migrateDatabase runs first, so its one-time remove flags are written before
                    // the response rows. Once its preference flag is set, it returns at once.
                    dbManager.updateMagazinesFromRequestByIssueCode(infoByCode, 1);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadFromDatabase();
                        }
                    });
                }
            });
            thread.start();
        }
    };

    /**
     * Sort mode 0 is set before initViews, so the first sort uses it. With the preference filter
     * on, the progress panel starts hidden.
     */
    public LibraryBookMainView(Context context, SpiceManager spiceManager, ApiHolder apiHolder, boolean preferenceFiler) {
        super(context, apiHolder, 1);
        this.spiceManager = spiceManager;
        issueComparator = new IssueComparator();
        issueComparator.setSortMode(0);
        this.preferenceFilter = preferenceFiler;
        if (preferenceFilter) {
            setPanelVisible(false);
        }
        initViews();
    }

    /**
     * Pull-to-refresh starts disabled and calls dataSource.refresh(), so setCallback must be
     * called before refresh is enabled. The long-click handler consumes the event even when no
     * data source is set. The first replaceIssues gets an empty list because visibleIssues is
     * still empty at construction.
     */
    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.library_swipe_refresh);
        swipeRefreshHelper = new PullToRefreshHelper(getContext(), swipeRefresh, new RefreshListener() {
            @Override
            public void onRefresh() {
                dataSource.refresh();
            }
        });
        swipeRefresh.setEnabled(false);
        gridView = (LibraryMagazineIssueGridView) findViewById(R.id.library_issue_grid);
        gridView.setColumnSpacing(1);
        gridView.setListeners(this, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (dataSource != null) {
                    dataSource.addView(view);
                }
                return true;
            }
        });
        sortedIssues = new ArrayList<MagazineIssueInfo>(visibleIssues.values());
        Collections.sort(sortedIssues, issueComparator);
        gridView.replaceIssues(sortedIssues, false);
    }

    /**
     * Empties the visible and removed maps, the list and the grid. addedIssues and completedIssues
     * are left as they are, so a later rebuild can show the added issues again.
     */
    public void clearIssues() {
        visibleIssues.clear();
        sortedIssues.clear();
        gridView.clearIssues();
        removedIssues.clear();
        gridView.refresh();
    }

    /**
     * A tap on an item's action button goes to dataSource.setGridItem. Any other tap records
     * selectedIssue and acts by mode. In normal mode (enabled false), it cancels any sync and
     * binds the item with downloadListener. In the showDownloaded mode (progressStyle 2), it
     * passes the issue to dataSource.showIssue. In the showRemoved mode (progressStyle 3), it
     * restores the issue.
     */
    @Override
    public void onPairClicked(View clicked, View paired) {
        MagazineIssueItemView itemView = (MagazineIssueItemView) paired;
        if (clicked.getId() == R.id.issueActionButton) {
            if (dataSource != null) {
                dataSource.setGridItem(itemView);
            }
        } else {
            MagazineIssueInfo info = itemView.getIssueInfo();
            selectedIssue = info;

            if (!enabled) {
                Date issueDate = info.getIssueDate();
                // The date text uses the pattern day, abbreviated month, four-digit year. A null
                // issue date passes null to bindItem.
                String dateStr = issueDate != null ? DateUtils.formatDate(issueDate, "dd MMM yyyy") : null;
                // cleanup cancels a running loader task and clears isSyncing before the item is
                // bound.
                cleanup();
                itemView.showProgress();
                dataSource.bindItem(itemView, dateStr, 1, downloadListener);
            } else {
                // Remember the scroll position so showAll can return to it.
                savedPosition = gridView.getFirstVisibleIndex();
                if (progressStyle == 2) {
                    dataSource.showIssue(info);
                } else if (progressStyle == 3) {
                    // Only an issue still in removedIssues gets a new timestamp, a cleared remove
                    // flag in the database and a place in visibleIssues. The tapped issue leaves
                    // the list and the grid either way.
                    MagazineIssueInfo issueInfo = removedIssues.remove(info.getMagazineIssueCode());
                    if (issueInfo != null) {
                        String current = MiscUtils.getCurrentTimestamp();
                        issueInfo.setTimestamp(current);
                        markRestored(issueInfo, current);
                        dataSource.removeIssue(issueInfo);
                        visibleIssues.put(issueInfo.getMagazineIssueCode(), issueInfo);
                    }
                    sortedIssues.remove(info);
                    gridView.removeIssue(info);
                }
            }
        }
    }

    /**
     * Removes the issue last tapped. A visible issue moves to removedIssues and loses its
     * completed state, which rewrites the completed cache. Otherwise an added issue is dropped
     * from the setting provider, which is then saved. In both cases the issue leaves the list and
     * the grid, and markRemoved writes the remove flag and the given timestamp through the
     * database manager.
     */
    public void removeSelected(String timestamp) {
        MagazineIssueInfo info = visibleIssues.remove(selectedIssue.getMagazineIssueCode());
        if (info != null) {
            removedIssues.put(info.getMagazineIssueCode(), info);
            info.setComplete(false);
            completedIssues.remove(info.getMagazineIssueCode());
            saveCompletedIssues();
        } else {
            info = addedIssues.remove(selectedIssue.getMagazineIssueCode());
            if (info != null) {
                BookSampleCache cacheProvider = AppSession.getInstance().getCurrentUser().getSettingProvider();
                cacheProvider.removeIssue(info);
                cacheProvider.saveIssues();
            }
        }
        sortedIssues.remove(selectedIssue);
        gridView.removeIssue(selectedIssue);
        markRemoved(selectedIssue, timestamp);
    }

    /**
     * Switches to the downloaded filter mode, and the first call in a filter session records the
     * scroll position. If the mode is already active, the list is not rebuilt and only the grid's
     * downloading state is set to false.
     */
    public void showDownloaded() {
        if (!positionSaved) {
            positionSaved = true;
            savedPosition = gridView.getFirstVisibleIndex();
        }
        enabled = true;
        filterActive = true;
        if (progressStyle != 2) {
            progressStyle = 2;
            // Both visible and added issues are listed. MagazineIssues.sortIssues orders them,
            // then issueComparator sorts them again, so the comparator decides the final order.
            List<MagazineIssueInfo> issues = new ArrayList<MagazineIssueInfo>(visibleIssues.values());
            issues.addAll(addedIssues.values());
            sortedIssues = MagazineIssues.sortIssues(issues);
            Collections.sort(sortedIssues, issueComparator);
            gridView.setIssues(sortedIssues, false, sortOrder);
            gridView.setDownloadingProgress(progressStyle);
        } else {
            gridView.setDownloading(false, progressStyle);
        }
    }

    /**
     * Always rebuilds from removedIssues, even when this mode is already active. Unlike
     * showDownloaded, it does not record the scroll position.
     */
    public void showRemoved() {
        enabled = true;
        filterActive = true;
        progressStyle = 3;
        sortedIssues = MagazineIssues.sortIssues(new ArrayList<MagazineIssueInfo>(removedIssues.values()));
        Collections.sort(sortedIssues, issueComparator);
        gridView.setIssues(sortedIssues, false, sortOrder);
        gridView.setDownloadingProgress(progressStyle);
    }

    /**
     * Drops added issues whose code is now in visibleIssues. Codes are collected first and removed
     * in a second loop, because removing from addedIssues while iterating its key set would throw
     * ConcurrentModificationException. The setting provider is saved afterwards even when nothing
     * was dropped.
     */
    private void pruneAddedIssues() {
        Set<String> keys = visibleIssues.keySet();
        List<String> removed = new ArrayList<String>();
        for (String name : addedIssues.keySet()) {
            if (keys.contains(name)) {
                removed.add(name);
            }
        }
        for (String name : removed) {
            addedIssues.remove(name);
        }
        AppSession.getInstance().getCurrentUser().getSettingProvider().saveIssues();
    }

    /**
     * Marks each visible issue whose code is in the completed cache as complete and adds it to
     * completedIssues. Cached codes with no visible issue are skipped, and nothing is removed from
     * completedIssues here.
     */
    private void syncCompletedIssues() {
        if (cacheStore == null) {
            cacheStore = AppSession.getInstance().getCurrentUser().getCompleteCache(1);
        }
        if (cacheStore != null) {
            List<String> cached = (List<String>) cacheStore.getDataHolder().getValue();
            for (String code : cached) {
                MagazineIssueInfo info = visibleIssues.get(code);
                if (info != null) {
                    info.setComplete(true);
                    completedIssues.put(code, info);
                }
            }
        }
    }

    /**
     * Runs on the UI thread. With the preference filter on, an issue is shown only if it has
     * a stored preference and is not flagged removed. Flagged issues are then not put into
     * removedIssues either. Without the filter, issues are split by their remove flag.
     */
    public void reloadFromDatabase() {
        // Both maps are rebuilt from scratch. addedIssues is not cleared, and only the filter
        // branch removes entries from it.
        removedIssues.clear();
        visibleIssues.clear();

        // The filtered view reads the full result and the unfiltered view reads the cached data
        // holder, as syncData does for complete=true and complete=false.
        DataHolder<List<MagazineIssueInfo>> result = this.preferenceFilter ? this.issueLoader.getResult()
                : this.issueLoader.getDataHolder();
        allIssues = result.getValue();

        if (preferenceFilter) {
            SharedPreferences prefs = AppDateUtils.getReadingPreferences(getContext());

            for (MagazineIssueInfo magazineIssueInfo : allIssues) {
                //Keep only issues that have a stored preference
                if (prefs.contains(magazineIssueInfo.getMagazineIssueCode())
                        && !magazineIssueInfo.isRemove()) {
                    visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                }

                // Issues without a preference key are also dropped from addedIssues, even when
                // they are flagged removed.
                if (!prefs.contains(magazineIssueInfo.getMagazineIssueCode())) {
                    addedIssues.remove(magazineIssueInfo.getMagazineIssueCode());
                }

            }
        } else {
            for (MagazineIssueInfo magazineIssueInfo : allIssues) {
                if (!magazineIssueInfo.isRemove()) {
                    visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                } else {
                    removedIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                }
            }
        }

        // Completed state is applied after visibleIssues is filled, so only issues visible now can
        // be marked.
        syncCompletedIssues();

        sortedIssues = new ArrayList<MagazineIssueInfo>(visibleIssues.values());
        sortedIssues.addAll(addedIssues.values());
        Collections.sort(sortedIssues, issueComparator);
        // The grid update is posted even though this code runs on the UI thread, so it happens in
        // a later pass of the message loop, after any work already queued.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                gridView.replaceIssues(sortedIssues, false);
            }
        });
    }

    /**
     * Reads the type 1 library rows flagged removed from the database, replaces removedIssues with
     * them and takes each one out of visibleIssues. Callers run it after filling visibleIssues, so
     * the database remove flags override the loader's list.
     */
    private void loadRemovedFromDb() {
        Context context = getContext();
        String userName = AppSession.getInstance().getCurrentUser().getUserName();
        OrmDatabaseManager dbManager = new OrmDatabaseManager(context, userName);
        List<MagazineIssueInfo> magazineIssueInfoList =  dbManager.getListFromLib(1, true);
        removedIssues.clear();
        for (MagazineIssueInfo magazineIssueInfo : magazineIssueInfoList) {
            removedIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
            visibleIssues.remove(magazineIssueInfo.getMagazineIssueCode());
        }
    }

    public void setCallback(IssueGridListener dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A code that is already visible or added is ignored. In normal mode the issue is put at index
     * 0 of the list and the grid, and the setting provider is saved. In a filter mode only the map
     * changes, and the issue appears when showAll or a sync rebuilds the list.
     */
    public void addIssue(MagazineIssueInfo info) {
        if (!visibleIssues.containsKey(info.getMagazineIssueCode()) && !addedIssues.containsKey(info.getMagazineIssueCode())) {
            addedIssues.put(info.getMagazineIssueCode(), info);
            if (!enabled) {
                sortedIssues.add(0, info);
                gridView.insertIssue(0, info);
                AppSession.getInstance().getCurrentUser().getSettingProvider().saveIssues();
            }
        }
    }

    public boolean isVisible(MagazineIssueInfo info) {
        return visibleIssues.containsKey(info.getMagazineIssueCode());
    }

    public boolean containsCode(String code) {
        return visibleIssues.containsKey(code);
    }

    /**
     * Returns null when the code is not visible.
     */
    public MagazineIssueInfo getIssueByCode(String code) {
        return containsCode(code) ? visibleIssues.get(code) : null;
    }

    /**
     * Returns the live map, so changes made by callers affect what the next rebuild shows.
     */
    public Map<String, MagazineIssueInfo> getVisibleIssues() {
        return visibleIssues;
    }

    /**
     * complete=true loads the full result and finishes inline: it hides the panel, stops the
     * refresh spinner, and clears syncRunning. complete=false shows the cached result first, then
     * starts a task. That task reports through both onResult methods, and isSyncing stays
     * true until onResult(Result).
     */
    public void syncData(final boolean complete, final boolean refresh) {
        // The check and the set both happen on the calling thread before posting, so a second call
        // made before the posted work runs has no effect.
        if (!isSyncing) {
            isSyncing = true;
            DownloadManager.getInstance().getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    isSyncing = true;
                    setPanelVisible(true);
                    setMessageText("Sync data, Please wait....", true);
                    UserDataManager userData = AppSession.getInstance().getCurrentUser();
                    // Each run creates a new loader, which replaces the one that
                    // reloadFromDatabase, onResult and cleanup use.
                    issueLoader = userData.getBookProvider(getContext(), "_Libraries", "", 0, 0);
                    DataHolder<List<MagazineIssueInfo>> result;
                    if (complete) {
                        result = issueLoader.getResult();
                    } else {
                        result = issueLoader.getDataHolder();
                    }
                    allIssues = result.getValue();

                    cacheStore = userData.getCompleteCache(1);
                    BookSampleCache bookSampleCache = AppSession.getInstance().getCurrentUser().getSettingProvider();
                    // addedIssues is replaced with the setting provider's list before filtering,
                    // so locally added issues from the last save come back.
                    addedIssues = bookSampleCache.loadIssues();

                    if (preferenceFilter) {
                        SharedPreferences prefs = AppDateUtils.getReadingPreferences(getContext());

                        for (MagazineIssueInfo magazineIssueInfo : allIssues) {
                            //Keep only issues that have a stored preference
                            if (prefs.contains(magazineIssueInfo.getMagazineIssueCode())) {
                                visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                            }

                            if (!prefs.contains(magazineIssueInfo.getMagazineIssueCode())) {
                                addedIssues.remove(magazineIssueInfo.getMagazineIssueCode());
                            }

                        }
                    } else {
                        // Unlike reloadFromDatabase, neither branch checks the remove flag.
                        // loadRemovedFromDb later moves removed issues out of visibleIssues.
                        for (MagazineIssueInfo magazineIssueInfo : allIssues) {
                            visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                        }
                    }

                    // The order matters. Pruning uses the filled visibleIssues, completed state is
                    // applied before removed issues are taken out, and the sorted list is built
                    // last from the final maps.
                    pruneAddedIssues();
                    syncCompletedIssues();
                    loadRemovedFromDb();

                    sortedIssues = new ArrayList<MagazineIssueInfo>(visibleIssues.values());
                    sortedIssues.addAll(addedIssues.values());
                    Collections.sort(sortedIssues, issueComparator);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gridView.replaceIssues(sortedIssues, false);
                        }
                    });
                    // For a cached start, the loader task is started with this view as its
                    // listener. It later calls onResult(value, type) for updates and
                    // onResult(Result) at the end, which clears isSyncing.
                    if (!complete) {
                        CallbackTask<List<MagazineIssueInfo>> task = issueLoader.createTask(result);
                        task.setListener(LibraryBookMainView.this);
                        task.start2(getContext());
                        isSyncing = true;
                    } else {
                        // The data source is also hidden on the UI thread when no issue is visible
                        // after the sync.
                        setPanelVisible(false);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startRefresh();
                                if (visibleIssues.size() == 0) {
                                    dataSource.hide();
                                }
                            }
                        });
                        syncRunning = false;
                        isSyncing = false;
                    }
                    // With refresh set, refreshList runs on the UI thread after the grid update
                    // posted above, because posts run in order.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (refresh) {
                                reloadIssues();
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Re-applies the filter to allIssues without clearing the maps, so entries are only added or
     * replaced. Completed state is synced before the maps are filled, so newly visible issues are
     * marked only on a later sync. Unlike the sync paths, it does not sort the list or read
     * removed issues from the database.
     */
    public void refreshList() {
        SharedPreferences prefs = AppDateUtils.getReadingPreferences(getContext());

        syncCompletedIssues();

        if (preferenceFilter) {
            for (MagazineIssueInfo magazineIssueInfo : allIssues) {
                //Keep only issues that have a stored preference
                if (prefs.contains(magazineIssueInfo.getMagazineIssueCode())) {
                    visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                }

                if (!prefs.contains(magazineIssueInfo.getMagazineIssueCode())) {
                    addedIssues.remove(magazineIssueInfo.getMagazineIssueCode());
                }

            }
        } else {
            for (MagazineIssueInfo magazineIssueInfo : allIssues) {
                visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
            }
        }

        sortedIssues = new ArrayList<MagazineIssueInfo>(visibleIssues.values());
        sortedIssues.addAll(addedIssues.values());
        gridView.replaceIssues(sortedIssues, false);
    }

    /**
     * A one-time migration per account, with its flag stored in the preferences for the session's
     * user id. The code lists from both RemovedCodesLoader instances (arguments 0 and 1) are
     * combined. Every book row in the library whose code matches one of them gets its remove flag
     * set and written back. Each row is compared against every code, so the work grows as rows
     * times codes. The flag is written only after all rows are processed, and apply() stores it
     * asynchronously.
     */
    private void migrateDatabase() {
        SharedPreferences prefs = AppDateUtils.getPreferencesById(getContext(),
                SessionManager.getInstance().getSession().getAccount().getUserId());
        //Migrate for first time
        if (!prefs.getBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_BOOK", false)) {

            RemovedCodesLoader removedCodesLoaderForMagazine =
                    new RemovedCodesLoader(0);
            RemovedCodesLoader removedCodesLoader =
                    new RemovedCodesLoader(1);
            List<String> magazineCodesRemove =
                    (List<String>)removedCodesLoaderForMagazine.getDataHolder().getValue();
            List<String> bookCodesRemove =
                    (List<String>)removedCodesLoader.getDataHolder().getValue();
            List<String> codeRemoveCombine = new ArrayList<String>();
            codeRemoveCombine.addAll(bookCodesRemove);
            codeRemoveCombine.addAll(magazineCodesRemove);

            Context context = getContext();
            String userName = AppSession.getInstance().getCurrentUser().getUserName();
            OrmDatabaseManager dbManager = new OrmDatabaseManager(context, userName);

            List<MagazineIssueInfo> magazineIssueInfoList = dbManager.getListsOfBookFromLib();
            for (MagazineIssueInfo magazineIssueInfo : magazineIssueInfoList) {
                for (String code : codeRemoveCombine) {
                    if (magazineIssueInfo.getMagazineIssueCode().equals(code)) {
                        magazineIssueInfo.setRemove(true);
                        dbManager.updateMagLib(magazineIssueInfo, magazineIssueInfo.getMagazineType());
                        // Stop at the first match, since one update per row is enough.
                        break;
                    }
                }
            }

            prefs = AppDateUtils.getPreferencesById(getContext(), SessionManager.getInstance().getSession().getAccount().getUserId());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_BOOK", true);
            editor.apply();
        }
    }

    /**
     * Does nothing when no SpiceManager was given. The request carries the user type, the app
     * folder name and the API key of the session's client, and its result goes to
     * userLibraryListener.
     */
    private void fetchUserLibrary() {
        if (spiceManager != null) {
            Log.i(logTag, "do getUserBookLibrary");
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request =
                    SessionManager.getInstance().getService().getDataService()
                    .createMagazineLibraryRequest(String.valueOf(AppSession.getInstance().getCurrentUser().getUserType()),
                            AppConfig.appFolderName,
                            AppSession.getInstance().getApiClient().getAppKey());
            spiceManager.execute(request, userLibraryListener);
        }
    }

    /**
     * The loader task's final result. It first starts the network library request. Then, on the UI
     * thread, it stops the refresh and either hides the data source when nothing is visible or, in
     * normal mode, scrolls to the issue named in syncMessage. It clears the loader's task, hides
     * the panel and releases isSyncing, so a new sync can begin before the network response
     * arrives.
     */
    @Override
    public void onResult(Result<List<MagazineIssueInfo>> result) {
        fetchUserLibrary();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                startRefresh();
                if (visibleIssues.size() == 0) {
                    if (dataSource != null)
                        dataSource.hide();
                } else if (!enabled) {
                    if (syncMessage != null) {
                        // syncMessage is looked up as an issue code in visibleIssues, and a code
                        // with no visible issue causes no scroll.
                        MagazineIssueInfo info = visibleIssues.get(syncMessage);
                        if (info != null) {
                            int position = sortedIssues.indexOf(info);
                            gridView.smoothScrollToPosition(position == 0 ? 0 : position);
                        }
                    }
                    // Cleared in normal mode whether or not an issue matched, so a scroll target
                    // is used at most once.
                    syncMessage = null;
                }

                issueLoader.clearTask();
                setPanelVisible(false);

                isSyncing = false;
                if (dataSource != null)
                    dataSource.clearView();
            }
        });
    }

    /**
     * Handles incremental loader updates, but only the UpDateResult and Delete change types; other
     * types are ignored. The value list is merged into visibleIssues by code without clearing it
     * first. Then the same prune, completed, removed and sort steps as in syncData run, and the
     * grid update is posted to the UI thread.
     */
    @Override
    public void onResult(List<MagazineIssueInfo> value, ChangeLog.ChangeType changeType) {
        if (changeType == ChangeLog.ChangeType.UpDateResult
        || changeType == ChangeLog.ChangeType.Delete) {
            if (preferenceFilter) {
                SharedPreferences prefs = AppDateUtils.getReadingPreferences(getContext());

                for (MagazineIssueInfo magazineIssueInfo : value) {
                    //Keep only issues that have a stored preference
                    if (prefs.contains(magazineIssueInfo.getMagazineIssueCode())) {
                        visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                    }

                    if (!prefs.contains(magazineIssueInfo.getMagazineIssueCode())) {
                        addedIssues.remove(magazineIssueInfo.getMagazineIssueCode());
                    }

                }
            } else {
                for (MagazineIssueInfo magazineIssueInfo : value) {
                    visibleIssues.put(magazineIssueInfo.getMagazineIssueCode(), magazineIssueInfo);
                }
            }

            pruneAddedIssues();
            syncCompletedIssues();
            loadRemovedFromDb();

            sortedIssues = new ArrayList<MagazineIssueInfo>(visibleIssues.values());
            sortedIssues.addAll(addedIssues.values());
            Collections.sort(sortedIssues, issueComparator);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.replaceIssues(sortedIssues, false);
                }
            });
        }
    }

    /**
     * Cancels any sync before the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        cleanup();
        super.onDetachedFromWindow();
    }

    /**
     * The loader's task is cancelled and isSyncing cleared only when a loader exists. The setting
     * provider is saved only when the user's subscriptions are synced, and syncRunning is cleared
     * every time. Called from onDetachedFromWindow and from onPairClicked before an item is bound.
     */
    public void cleanup() {
        if (issueLoader != null) {
            issueLoader.cancelTask();
            setPanelVisible(false);
            isSyncing = false;
        }
        if (AppSession.getInstance().getCurrentUser().isSubscriptionsSynced()) {
            AppSession.getInstance().getCurrentUser().getSettingProvider().saveIssues();
        }
        SyncProgressLayout.syncRunning = false;
    }

    /**
     * Sets the remove flag and timestamp on the object and writes it through a new database
     * manager for the current user, using the issue's own magazine type.
     */
    private void markRemoved(MagazineIssueInfo info, String timestamp) {
        info.setRemove(true);
        info.setTimestamp(timestamp);
        Context context = getContext();
        String userName = AppSession.getInstance().getCurrentUser().getUserName();
        OrmDatabaseManager dbManager = new OrmDatabaseManager(context, userName);
        dbManager.updateMagLib(info, info.getMagazineType());
    }

    /**
     * Works like markRemoved but clears the flag, so the issue is listed as visible after the next
     * database reload.
     */
    private void markRestored(MagazineIssueInfo info, String timestamp) {
        info.setRemove(false);
        info.setTimestamp(timestamp);
        Context context = getContext();
        String userName = AppSession.getInstance().getCurrentUser().getUserName();
        OrmDatabaseManager dbManager = new OrmDatabaseManager(context, userName);
        dbManager.updateMagLib(info, info.getMagazineType());
    }

    /**
     * Replaces the cached list with exactly the codes in completedIssues and saves it, so codes
     * that are in the cache but not in the map are dropped. Skipped when the user has no completed
     * cache.
     */
    private void saveCompletedIssues() {
        if (cacheStore == null) {
            cacheStore = AppSession.getInstance().getCurrentUser().getCompleteCache(1);
        }
        if (cacheStore != null) {
            List<String> cached = (List<String>) cacheStore.getDataHolder().getValue();
            cached.clear();
            for (MagazineIssueInfo info : completedIssues.values()) {
                cached.add(info.getMagazineIssueCode());
            }
            cacheStore.save();
        }
    }

    /**
     * Clamps only the upper end, so 150 shows as 100.0% and 42.5 as 42.5%, while values below zero
     * pass through. The double is joined as text, so whole values keep a trailing .0.
     */
    @Override
    public void onPercent(double percent) {
        if (percent > 100) {
            percent = 100;
        }
        String value = percent + "%";
        showMessage(value);
    }

    /**
     * Returns to normal mode. Visible and added issues are listed and sorted, the downloading
     * display stops, and the grid scrolls back to the position saved when a filter mode was
     * entered.
     */
    public void showAll() {
        enabled = false;
        filterActive = false;
        // Added issues are appended after MagazineIssues.sortIssues, and the comparator sort then
        // orders the whole list.
        sortedIssues = MagazineIssues.sortIssues(new ArrayList<MagazineIssueInfo>(visibleIssues.values()));
        sortedIssues.addAll(addedIssues.values());
        Collections.sort(sortedIssues, issueComparator);
        gridView.replaceIssues(sortedIssues, false);
        gridView.stopDownloading();
        positionSaved = false;
        gridView.setSelection(savedPosition);
    }

    @Override
    public void onProgress(int progress, int max) {
        updateProgress(progress, max);
    }

    /**
     * Null is ignored. The cache is rewritten even if the code was not present.
     */
    public void removeCompleted(MagazineIssueInfo info) {
        if (info != null) {
            completedIssues.remove(info.getMagazineIssueCode());
            saveCompletedIssues();
        }
    }

    /**
     * Only the map changes, so the issue stays in the grid and the list until the next rebuild.
     * The parameter hides the selectedIssue field.
     */
    public void removeVisible(MagazineIssueInfo selectedIssue) {
        visibleIssues.remove(selectedIssue.getMagazineIssueCode());
    }
}
