/*
 * Shows the user's magazine library as a grid and keeps several in-memory issue maps in step with
 * the local database and the server. Issues are kept in activeIssues or removedIssues, keyed by
 * magazine issue code, and finished downloads are tracked in completedIssues, which is persisted
 * as a list of codes. Each view change (top level, one head code, flat list, search or removed
 * view) rebuilds displayedIssues from those maps through MagazineIssues helpers and hands the
 * result to the grid. A sync runs on a background handler: syncFromServer fills the maps and
 * starts a loader task, the task's onResult asks the server for the library, and the server
 * response updates the database and ends in loadIssues. dataRepository and issueCodeStore are only
 * assigned inside syncFromServer, so loadIssues, markCompletedIssues and the callbacks that use
 * them need that method to have run first.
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
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import melnevex.lib.download.CallbackTask;
import melnevex.lib.download.ChangeLog;
import melnevex.lib.download.DataHolder;
import melnevex.lib.download.MagazineLibraryLoader;
import melnevex.lib.download.ProgressListener;
import melnevex.lib.download.RemovedCodesLoader;
import melnevex.lib.download.Result;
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

/**
 * Implements ProgressListener so the loader task started in syncFromServer can report progress and
 * results here, and ViewPairListener so the grid can report taps on an item pair.
 */
public class LibraryMagazineMainView extends SyncProgressLayout implements ProgressListener<List<MagazineIssueInfo>>, ViewPairListener {

    private static List<MagazineIssueInfo> sharedIssuesA = new ArrayList<MagazineIssueInfo>();
    private static List<MagazineIssueInfo> sharedIssuesB = new ArrayList<MagazineIssueInfo>();
    private int pageIndex = 0;
    protected LibraryMagazineIssueGridView gridView;
    /**
     * Static, so every instance of this view shares it; it is set on each pair tap and read by
     * deleteCurrentIssue and by the head-code filters in search, the removed view and
     * exitSearchMode.
     */
    protected static MagazineIssueInfo selectedIssue;
    /**
     * Synchronized because the background sync fills it. deleteCurrentIssue and the restore branch
     * of onPairClicked move an issue between this map and activeIssues.
     */
    private Map<String, MagazineIssueInfo> removedIssues = Collections.synchronizedMap(new HashMap<String, MagazineIssueInfo>());
    /**
     * The list currently handed to the grid. Each view change replaces it, and only deletion and
     * restore remove single entries. In mode 4 the head code of its first element decides which
     * issues a re-filter keeps.
     */
    private List<MagazineIssueInfo> displayedIssues = new ArrayList<MagazineIssueInfo>();
    /**
     * Issues that are not flagged as removed, keyed by magazine issue code; every grid list
     * outside the removed view is built from this map.
     */
    private Map<String, MagazineIssueInfo> activeIssues = Collections.synchronizedMap(new HashMap<String, MagazineIssueInfo>());
    /**
     * Issues whose download finished; saveCompletedIssues writes their codes to the completion
     * cache.
     */
    private Map<String, MagazineIssueInfo> completedIssues = Collections.synchronizedMap(new HashMap<String, MagazineIssueInfo>());
    private Map<String, MagazineIssueInfo> issuesByCode = new HashMap<String, MagazineIssueInfo>();
    /**
     * Selects the list layout: 0 at top level (latest issue per head code), 4 for one head code's
     * issues, and 1 for the flat sorted list of all issues. Every rebuild branches on it.
     */
    public int displayMode = 0;
    public boolean isTopLevel = true;
    private boolean isSearchActive;
    private boolean isFromPreferences;
    private MagazineLibraryLoader dataRepository;
    /**
     * Keeps syncFromServer from queuing another sync. It is cleared by onResult, by cancelSync, or
     * straight away when syncFromServer is called with isSynced true.
     */
    public boolean isSyncing;
    private OfflineListCache localStore;
    /**
     * Completion cache read by markCompletedIssues; it is null until syncFromServer has run.
     */
    private OfflineListCache issueCodeStore;

    /**
     * Passed to dataSource.bindItem when a tap starts an issue. setIssue marks the issue complete,
     * persists the completed set and then refreshes the grid.
     */
    protected IssueItemController issueCallback = new IssueItemController() {

        @Override
        public void setIssue(IssueItem item) {
            MagazineIssueInfo issue = (MagazineIssueInfo) item;
            issue.setComplete(true);
            completedIssues.put(item.getIssueCode(), issue);
            saveCompletedIssues();
            // A Handler made with no arguments binds to the calling thread's Looper, so the redraw
            // runs on that thread after this callback returns.
            new Handler().post(new Runnable() {
                public void run() {
                    redrawGrid();
                }
            });
        }

        @Override
        public void reset() {

        }

    };

    private final String logTag = "LibraryMagazineMainView ";
    private PullToRefreshHelper refreshHelper;
    private SwipeRefreshLayout refreshLayout;
    private SpiceManager spiceManager;

    /**
     * Bound to the Looper of the thread that constructs the view. Background work posts its grid
     * updates through it.
     */
    private Handler mainHandler = new Handler();
    /**
     * The last full issue list taken from the repository. reloadDisplayedIssues re-adds its
     * entries to activeIssues without going back to the database.
     */
    private List<MagazineIssueInfo> cachedIssues = new ArrayList<MagazineIssueInfo>();
    /**
     * Scroll position recorded on a pair tap or when search begins, and restored by exitSearchMode
     * and resetDisplay.
     */
    private int savedScrollPosition;
    /**
     * Stops repeated enterSearchMode calls from overwriting savedScrollPosition until
     * exitSearchMode or resetDisplay clears it.
     */
    private boolean positionSaved;

    /**
     * When the view is built from preferences the progress panel starts hidden. initViews looks up
     * child views by id, so it runs after the superclass constructor.
     */
    public LibraryMagazineMainView(Context context, SpiceManager manager, ApiHolder dataSource, boolean isFromPreferences) {
        super(context, dataSource, 0);
        Log.d("JDoe.instance", "new LibraryMagazineMainView");
        this.spiceManager = manager;
        this.isFromPreferences = isFromPreferences;
        if (this.isFromPreferences) {
            setPanelVisible(false);
        }
        initViews();
        // The listener returns false, so a long press on the container is not consumed and goes on
        // to default handling.
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return false;
            }

        });
    }

    public boolean isSearchMode() {
        return isSearchActive;
    }

    public boolean hasNoIssues() {
        return activeIssues.isEmpty();
    }

    public void refreshIssues() {
        reloadDisplayedIssues();
    }

    public Map<String, MagazineIssueInfo> getActiveIssues() {
        return activeIssues;
    }

    /**
     * Empties the active, displayed and removed sets and the grid, but leaves completedIssues and
     * cachedIssues alone, so a later reloadDisplayedIssues refills activeIssues from cachedIssues.
     */
    public void clearIssues() {
        activeIssues.clear();
        displayedIssues.clear();
        removedIssues.clear();
        gridView.clearIssues();
        gridView.refresh();
    }

    /**
     * Rebuilds activeIssues and removedIssues after the server library update. From preferences it
     * reads the repository result and keeps only non-removed issues whose code is a key in the
     * reading preferences, leaving removedIssues empty. Otherwise it reads the data holder and
     * sorts every issue by its remove flag. It needs dataRepository from syncFromServer.
     */
    public void loadIssues() {
        removedIssues.clear();
        activeIssues.clear();

        if(isFromPreferences){
            cachedIssues = (List<MagazineIssueInfo>) dataRepository.getResult().getValue();
            SharedPreferences pref = AppDateUtils.getReadingPreferences(getContext());
            for(MagazineIssueInfo info : cachedIssues){
                if (pref.contains(info.getMagazineIssueCode()) && !info.isRemove()) {
                    activeIssues.put(info.getMagazineIssueCode(), info);
                }
            }
        }else {
            cachedIssues = (List<MagazineIssueInfo>) dataRepository.getDataHolder().getValue();
            for (MagazineIssueInfo issue : cachedIssues) {
                if (!issue.isRemove()) {
                    activeIssues.put(issue.getMagazineIssueCode(), issue);
                } else {
                    removedIssues.put(issue.getMagazineIssueCode(), issue);
                }
            }
        }

        // Runs after the maps are rebuilt, because markCompletedIssues only flags issues that are
        // already in activeIssues.
        markCompletedIssues();
        // onRequestSuccess posts this to the main thread. The list is built here and the grid call
        // is posted to the main thread too.
        displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(activeIssues.values()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                gridView.replaceIssues(displayedIssues, false);
            }
        });
    }

    /**
     * Does nothing if the grid view was not found.
     */
    public void redrawGrid() {
        if (gridView != null) {
            gridView.refresh();
        }
    }

    public void setRefreshEnabled(boolean enable) {
        refreshLayout.setEnabled(enable);
    }

    /**
     * Tells the pull-to-refresh helper that refreshing is over. Both sync endings call this.
     */
    public void showRefreshing() {
        refreshHelper.onRefreshFinished(true);
    }

    /**
     * Wires the pull gesture to dataSource.refresh, registers this view for pair taps and forwards
     * long-pressed item views to dataSource. activeIssues is still empty at this point, so the
     * grid starts with an empty list.
     */
    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.library_swipe_refresh);
        refreshHelper = new PullToRefreshHelper(getContext(), refreshLayout, new RefreshListener() {

            @Override
            public void onRefresh() {
                dataSource.refresh();
            }

        });
        gridView = (LibraryMagazineIssueGridView) findViewById(R.id.library_issue_grid);
        gridView.setColumnSpacing(0);
        gridView.setListeners(this, new View.OnLongClickListener() {

            public boolean onLongClick(View view) {
                // Returns true, so the long press is consumed whether or not dataSource is set.
                if(dataSource != null) dataSource.addView(view);
                return true;
            }
        });
        // Pull-to-refresh stays off until setRefreshEnabled turns it on.
        refreshLayout.setEnabled(false);
        // Both pause flags are false, so images keep loading while the grid scrolls and while it
        // flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false);
        gridView.setOnScrollListener(listener);

        displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(activeIssues.values()));
        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
    }

    /**
     * Only the right view is used, and it must be a MagazineIssueItemView. At top level a tap
     * drills into the tapped issue's head code: the mode becomes 4, the magazine name goes to
     * dataSource.showError, and the list is built from activeIssues outside search or in progress
     * style 2, or from removedIssues in style 3. Below top level the tap acts on the issue itself.
     */
    @Override
    public void onPairClicked(View left, View right) {
        MagazineIssueItemView mView = (MagazineIssueItemView) right;
        // Saved so that exitSearchMode and resetDisplay can scroll back to where the tap happened.
        savedScrollPosition = gridView.getFirstVisibleIndex();
        MagazineIssueInfo issue = mView.getIssueInfo();
        selectedIssue = issue;
        if (isTopLevel) {
            isTopLevel = false;
            displayMode = 4;
            dataSource.showError(issue.getMagazineName());
            // enabled is inherited. enterSearchMode and showRemovedIssues set it, and
            // exitSearchMode clears it, so false here means the view is not in search.
            if (enabled == false) {
                displayMode = 4;
                displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(activeIssues.values()), issue.getHeadCode());
                gridView.setIssues(displayedIssues, isTopLevel, displayMode);
                gridView.sortByDate();
                gridView.invalidateIssues();
            } else if (progressStyle == 2) {
                displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList<MagazineIssueInfo>(activeIssues.values()), issue.getHeadCode());
                gridView.setIssues(displayedIssues, isTopLevel, displayMode);
                gridView.sortByDate();
            } else if (progressStyle == 3) {
                displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList<MagazineIssueInfo>(removedIssues.values()), issue.getHeadCode());
                gridView.setIssues(displayedIssues, isTopLevel, displayMode);
                gridView.sortByDate();
            }
        } else {
            // Outside search, a tap in mode 4 or 1 cancels any running sync and hides its panel.
            // It then shows item progress and asks dataSource to bind the issue by name with
            // issueCallback, which marks the issue complete.
            if (enabled == false) {
                if (displayMode == 4 || displayMode == 1) {
                    cancelSync();
                    mView.showProgress();
                    dataSource.bindItem(mView, issue.getIssueName(), 0, issueCallback);
                }
            } else {
                if (progressStyle == 2) {
                    MiscUtils.getCurrentTimestamp();
                    dataSource.showIssue(selectedIssue);
                } else if (progressStyle == 3) {
                    MagazineIssueInfo issue1 = removedIssues.remove(issue.getMagazineIssueCode());
                    if (issue1 != null) {
                        String timestamp = MiscUtils.getCurrentTimestamp();
                        issue1.setTimestamp(timestamp);
                        markIssueRestored(issue1, timestamp);
                        dataSource.removeIssue(issue1);
                        activeIssues.put(issue1.getMagazineIssueCode(), issue1);
                    }
                    displayedIssues.remove(issue);
                    gridView.removeIssue(issue);
                }
            }
        }
    }

    /**
     * Same as resetDisplay, but it leaves the scroll position and positionSaved unchanged.
     */
    public void resetToTopLevel() {
        displayMode = 0;
        isTopLevel = true;
        displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(activeIssues.values()));
        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
    }

    /**
     * Acts on the static selectedIssue, so a pair must have been tapped first. The issue moves
     * from activeIssues to removedIssues and loses its completion, and the completed list is saved
     * again. The grid removal and the database write of the remove flag and timestamp run even
     * when the issue was no longer active.
     */
    public void deleteCurrentIssue(String timestamp) {
        MagazineIssueInfo deleted = activeIssues.remove(selectedIssue.getMagazineIssueCode());
        if (deleted != null) {
            removedIssues.put(deleted.getMagazineIssueCode(), deleted);
            deleted.setComplete(false);
            completedIssues.remove(deleted.getMagazineIssueCode());
            saveCompletedIssues();
        }
        displayedIssues.remove(selectedIssue);
        gridView.removeIssue(selectedIssue);
        markIssueDeleted(selectedIssue, timestamp);
    }

    /**
     * The flat list covers every active issue, in the order MagazineIssues.sortIssues returns.
     */
    public void showFlatList() {
        displayMode = 1;
        isTopLevel = false;
        displayedIssues = MagazineIssues.sortIssues(new ArrayList(activeIssues.values()));
        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
    }

    /**
     * Rebuilds the non-search view from activeIssues for the current level and mode, using
     * replaceIssues rather than setIssues. It sorts by name at top level and by date below it. A
     * lower-level mode other than 4 or 1 keeps the current list. Clearing positionSaved lets the
     * next enterSearchMode record a fresh position before the saved one is restored.
     */
    public void exitSearchMode() {
        enabled = false;
        isSearchActive = false;
        if (isTopLevel) {
            displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(activeIssues.values()));
            gridView.replaceIssues(displayedIssues, isTopLevel);
            gridView.sortByName();
        } else {
            if (displayMode == 4) {
                displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(activeIssues.values()),
                        selectedIssue.getHeadCode());
            } else if (displayMode == 1) {
                displayedIssues = MagazineIssues.sortIssues(new ArrayList(activeIssues.values()));
            }
            gridView.replaceIssues(displayedIssues, isTopLevel);
            gridView.sortByDate();
        }
        gridView.stopDownloading();
        positionSaved = false;
        gridView.setSelection(savedScrollPosition);
    }

    /**
     * Records the scroll position only on the first call after search ends. The list is rebuilt
     * only when progressStyle is not already 2. Below top level, mode 1 gets the flat list and any
     * other mode gets the selected head code's issues. At top level only mode 0 rebuilds. Both
     * branches pass false as the grid's top-level flag. A repeated call leaves the list alone and
     * only calls setDownloading(false, 2).
     */
    public void enterSearchMode() {
        if (positionSaved == false) {
            positionSaved = true;
            savedScrollPosition = gridView.getFirstVisibleIndex();
        }
        enabled = true;
        isSearchActive = true;
        if (progressStyle != 2) {
            progressStyle = 2;
            if (!isTopLevel) {
                if (displayMode == 1) {
                    displayedIssues = MagazineIssues.sortIssues(new ArrayList(activeIssues.values()));
                } else {
                    displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(activeIssues.values()),
                            selectedIssue.getHeadCode());
                }
                gridView.setIssues(displayedIssues, false, displayMode);
                gridView.sortByDate();
            } else {
                if (displayMode == 0) {
                    displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(activeIssues.values()));
                    gridView.setIssues(displayedIssues, false, displayMode);
                    gridView.sortByName();
                }
            }

            gridView.setDownloadingProgress(progressStyle);
        } else {
            gridView.setDownloading(false, progressStyle);
        }
    }

    /**
     * Branches on level and mode like enterSearchMode, but builds the list from removedIssues with
     * progress style 3. A level and mode pair that matches no branch shows the current
     * displayedIssues again. Unlike enterSearchMode, it does not save the scroll position.
     */
    public void showRemovedIssues() {
        enabled = true;
        isSearchActive = true;
        progressStyle = 3;
        if (!isTopLevel) {
            if (displayMode == 1) {
                displayedIssues = MagazineIssues.sortIssues(new ArrayList<MagazineIssueInfo>(removedIssues.values()));
            } else {
                if (displayMode == 4) {
                    displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList<MagazineIssueInfo>(removedIssues.values()), selectedIssue.getHeadCode());
                }
            }
        } else {
            if (displayMode == 0) {
                displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(removedIssues.values()));
            }
        }

        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
        gridView.setDownloadingProgress(progressStyle);
    }

    /**
     * Replaces the inherited dataSource, which receives the tap, long-press and end-of-sync calls.
     */
    public void setActionListener(IssueGridListener listener) {
        this.dataSource = listener;
    }

    /**
     * Reloads removedIssues from the user's database rows returned by getListFromLib(0, true) and
     * drops those codes from activeIssues. Callers can therefore put every issue into activeIssues
     * first and let this step take the removed ones out.
     */
    private void syncRemovedIssues() {
        OrmDatabaseManager dbManager = new OrmDatabaseManager(getContext(), AppSession.getInstance().getCurrentUser().getUserName());
            List<MagazineIssueInfo> codes = dbManager.getListFromLib(0, true);
            removedIssues.clear();
            for (MagazineIssueInfo issue : codes) {
                removedIssues.put(issue.getMagazineIssueCode(), issue);
                activeIssues.remove(issue.getMagazineIssueCode());
            }

    }

    /**
     * Reads the stored completed codes and flags matching active issues complete. It only adds:
     * codes missing from activeIssues are skipped, and entries already in completedIssues stay.
     * Example: with stored codes A and B and only A active, A joins completedIssues, and the next
     * saveCompletedIssues writes just A unless B was already in the map.
     */
    private void markCompletedIssues() {
        List<String> codes = (List<String>) issueCodeStore.getDataHolder().getValue();
        for (String code : codes) {
            MagazineIssueInfo issue = activeIssues.get(code);
            if (issue != null) {
                issue.setComplete(true);
                completedIssues.put(code, issue);
            }
        }
    }

    public boolean containsIssue(MagazineIssueInfo issueInfo) {
        return activeIssues.containsKey(issueInfo.getMagazineIssueCode());
    }

    public boolean containsIssueCode(String code) {
        return activeIssues.containsKey(code);
    }

    public MagazineIssueInfo getIssue(String code) {
        return containsIssueCode(code) ? activeIssues.get(code) : null;
    }

    /**
     * Re-adds non-removed issues from cachedIssues, filtered by reading preferences when built
     * from preferences, without clearing first, so active issues that are missing from
     * cachedIssues stay. Completion marks are applied before the re-add, so an issue brought back
     * only here is flagged on the next call. The grid is updated directly, not posted, so this
     * must be called from the thread that owns the view.
     */
    public void reloadDisplayedIssues() {
        markCompletedIssues();
        if(isFromPreferences){
            SharedPreferences pref = AppDateUtils.getReadingPreferences(getContext());
            for(MagazineIssueInfo info : cachedIssues){
                if(pref.contains(info.getMagazineIssueCode()) && !info.isRemove()){
                    activeIssues.put(info.getMagazineIssueCode(), info);
                }
            }
        }else {
            for(MagazineIssueInfo info : cachedIssues){
                if (!info.isRemove()) {
                    activeIssues.put(info.getMagazineIssueCode(), info);
                }
            }
        }

        if (isTopLevel) {
            displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<>(activeIssues.values()));
        } else if (displayMode == 4) {
            // With nothing displayed there is no head code to filter by, so the empty list is
            // kept.
            if (displayedIssues.size() > 0) {
                displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(activeIssues.values()),
                        displayedIssues.get(0).getHeadCode());
            }
        } else {
            displayedIssues = MagazineIssues.sortIssues(new ArrayList(activeIssues.values()));
        }
        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
    }

    /**
     * Does nothing while isSyncing is set. On the download manager's background handler it takes
     * the session's repository and caches and puts every cached issue into activeIssues, filtered
     * by reading preferences when built from preferences. syncRemovedIssues then takes the removed
     * ones out. With isSynced false a loader task starts with this view as listener. With isSynced
     * true the sync ends here.
     */
    public void syncFromServer(final boolean isSynced) {
        if(!isSyncing)
        DownloadManager.getInstance().getBackgroundHandler().post(new Runnable() {

            public void run() {
                isSyncing = true;
                setPanelVisible(true);
                setMessageText("Sync data, Please wait....", true);

                UserDataManager userManager = AppSession.getInstance().getCurrentUser();
                dataRepository = userManager.getSessionProvider(getContext());

                DataHolder<List<MagazineIssueInfo>> holder = dataRepository.getDataHolder();
                cachedIssues = holder.getValue();
                localStore = userManager.getRemoveCache(0);
                issueCodeStore = userManager.getCompleteCache(0);

                if(isFromPreferences){
                    SharedPreferences pref = AppDateUtils.getReadingPreferences(getContext());
                    for(MagazineIssueInfo info : cachedIssues){
                        if(pref.contains(info.getMagazineIssueCode())){
                            activeIssues.put(info.getMagazineIssueCode(), info);
                        }
                    }
                }else {
                    for(MagazineIssueInfo info : cachedIssues){
                        activeIssues.put(info.getMagazineIssueCode(), info);
                    }
                }

                // Runs before syncRemovedIssues, so an issue that is both completed and removed
                // stays in completedIssues.
                markCompletedIssues();

                syncRemovedIssues();

                 if (isTopLevel) {
                    displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<>(activeIssues.values()));
                } else {
                    if (displayMode == 4) {
                        if (displayedIssues.size() > 0) {
                            displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(activeIssues.values()),
                                    displayedIssues.get(0).getHeadCode());
                        }
                    } else {
                        displayedIssues = MagazineIssues.sortIssues(new ArrayList(activeIssues.values()));
                    }
                }

                // This code runs on the background handler, so the grid update is posted to the
                // view's own thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
                    }
                });

                if (!isSynced) {
                    CallbackTask<List<MagazineIssueInfo>> task = dataRepository.createTask(holder);
                    task.setListener(LibraryMagazineMainView.this);
                    task.start2(getContext());
                    isSyncing = true;
                } else {
                    setPanelVisible(false);
                    // No task runs in this branch, so the end-of-sync steps that onResult would do
                    // happen here: the refresh finishes, and dataSource hides the view when no
                    // issue is active.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRefreshing();
                            if(activeIssues.size() == 0) dataSource.hide();
                        }
                    });
                    isSyncing = false;
                }
            }

        });
    }

    // One-time migration: flags issues listed in the legacy removed-code lists as removed.
    private void migrateLegacyRemoveFlags() {
        // The flag is stored per account in the library preferences, so each account runs the
        // migration once.
        SharedPreferences preference = AppDateUtils.getLibraryPreferences(getContext(), SessionManager.getInstance().getSession().getAccount().getAccountId());
        boolean migrationComplete = preference.getBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_MAGAZINE", false);
        if (!migrationComplete) {
            // Codes from both legacy lists are merged. A code present in both does no harm,
            // because each issue stops at its first match.
            List<String> codesA = (List<String>) new RemovedCodesLoader(0).getDataHolder().getValue();
            List<String> codesB = (List<String>) new RemovedCodesLoader(1).getDataHolder().getValue();
            List<String> codes = new ArrayList<>();
            codes.addAll(codesB);
            codes.addAll(codesA);
            List<MagazineIssueInfo> cachedIssues = new OrmDatabaseManager(getContext(),
                    AppSession.getInstance().getCurrentUser().getUserName()).getListsOfMagazineFromLib();
            for (MagazineIssueInfo issue : cachedIssues) {
                // Compares every cached issue against every code, so 200 issues and 50 codes take
                // up to 10,000 string comparisons.
                for (String code : codes) {
                    if (issue.getMagazineIssueCode().equals(code)) {
                        issue.setRemove(true);
                        new OrmDatabaseManager(getContext(),
                                AppSession.getInstance().getCurrentUser().getUserName()).updateMagLib(issue, issue.getMagazineType());
                        break;
                    }
                }
            }

            // The flag is written only after every matching issue has been updated. apply() saves
            // the preference asynchronously.
            SharedPreferences.Editor editor = AppDateUtils.getLibraryPreferences(getContext(),
                    SessionManager.getInstance().getSession().getAccount().getAccountId()).edit();
            editor.putBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_MAGAZINE", true);
            editor.apply();
        }
    }

    /**
     * Does nothing without a SpiceManager. It builds the magazine library request from the user
     * type, the app folder name and the access token, and userLibraryCallback receives the result.
     */
    private void requestUserLibrary() {
        if (spiceManager != null) {
            Log.i(logTag, "do getUserBookLibrary");
            SpringAndroidSpiceRequest<MagazineLibraryResponse> request = SessionManager
                    .getInstance()
                    .getService()
                    .getLibraryApi()
                    .createMagazineLibraryRequest(String.valueOf(AppSession.getInstance().getCurrentUser().getUserType()),
                            AppConfig.appFolderName,
                            AppSession.getInstance().getApiClient().getAccessToken());
            spiceManager.execute(request, userLibraryCallback);
        }
    }

    /**
     * Failures are only logged, so the grid keeps whatever the sync produced. On success the
     * response items are indexed by code, with a later duplicate code replacing an earlier one. A
     * background-priority thread then runs the one-time migration, updates the database from that
     * map and, after both, posts loadIssues to mainHandler.
     */
    RequestListener<MagazineLibraryResponse> userLibraryCallback =
            new RequestListener<MagazineLibraryResponse>() {

                @Override
                public void onRequestFailure(SpiceException exception) {
                    Log.i(logTag, " getUserBookLibrary onRequestFailure");
                    Log.i(logTag, exception.toString());
                }

                @Override
                public void onRequestSuccess(MagazineLibraryResponse response) {
                    Log.i(logTag, " getUserBookLibrary onRequestSuccess");
                    Log.i(logTag, response.toString());
                    MagazineLibraryList list = (MagazineLibraryList) response.getData();
                    List<GetMagazineLibraryInfo> items = list.getItems();
                    final Map<String, GetMagazineLibraryInfo> itemMap = new HashMap<String, GetMagazineLibraryInfo>();
                    for(GetMagazineLibraryInfo item : items){
                        itemMap.put(item.getCode(), item);
                    }
                    final OrmDatabaseManager dbManager = new OrmDatabaseManager(getContext(),AppSession.getInstance().getCurrentUser().getUserName());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            migrateLegacyRemoveFlags();
                            dbManager.updateMagazinesFromRequestByIssueCode(itemMap, 0);
                            mainHandler.post(new Runnable() {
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
     * Called when the loader task ends. It requests the server library, which leads to loadIssues,
     * and clears isSyncing. On mainHandler it finishes the refresh, hides through dataSource when
     * no issue is active, and otherwise opens the head-code view of the issue whose code is in the
     * inherited syncMessage and scrolls to that issue.
     */
    @Override
    public void onResult(Result<List<MagazineIssueInfo>> result) {
        requestUserLibrary();
        isSyncing = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showRefreshing();
                if(dataSource != null){
                    if (activeIssues.size() == 0) {
                        dataSource.hide();
                    } else {
                        if (syncMessage != null) {
                            isTopLevel = false;
                            displayMode = 4;
                            MagazineIssueInfo current = activeIssues.get(syncMessage);
                            if(current != null){
                                dataSource.showError(current.getMagazineName());
                                displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(activeIssues.values()), current.getHeadCode());
                                gridView.setIssues(displayedIssues, isTopLevel, displayMode);
                                gridView.sortByDate();
                                gridView.refresh();
                                gridView.invalidateIssues();
                                gridView.smoothScrollToPosition(displayedIssues.indexOf(current));
                            }
                            // Cleared whether or not the code matched an active issue, so it is
                            // used at most once.
                            syncMessage = null;
                        }
                    }
                }
                // Clears the finished task and hides the panel even when dataSource is null.
                dataRepository.clearTask();
                setPanelVisible(false);
                if(dataSource != null) dataSource.clearView();
            }
        });
    }

    /**
     * Applies incremental change batches, but only non-empty UpDateResult or Delete batches.
     * Entries are merged into activeIssues without dropping existing ones, then completion marks
     * and removed issues are refreshed in the same order as in syncFromServer. Both grid updates
     * are posted to mainHandler.
     */
    @Override
    public void onResult(List<MagazineIssueInfo> result, ChangeLog.ChangeType action) {
        if(result.size() != 0 && (action == ChangeLog.ChangeType.UpDateResult || action == ChangeLog.ChangeType.Delete)){
            if(isFromPreferences){
                SharedPreferences pref = AppDateUtils.getReadingPreferences(getContext());
                for(MagazineIssueInfo info : result){
                    if(pref.contains(info.getMagazineIssueCode())){
                        activeIssues.put(info.getMagazineIssueCode(), info);
                    }
                }
            }else {
                for(MagazineIssueInfo info : result){
                    activeIssues.put(info.getMagazineIssueCode(), info);
                }
            }

            markCompletedIssues();

            syncRemovedIssues();

            if(isTopLevel){
                displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<>(activeIssues.values()));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
                    }
                });
            } else {
                // Stays empty when mode 4 shows nothing, so the filter runs with an empty head
                // code.
                String headCode = "";
                if (displayMode == 4) {
                    if (displayedIssues.size() > 0) {
                        headCode = displayedIssues.get(0).getHeadCode();
                    }
                    displayedIssues = MagazineIssues.filterByHeadCode(new ArrayList(activeIssues.values()), headCode);
                } else {
                    displayedIssues = MagazineIssues.sortIssues(new ArrayList(activeIssues.values()));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
                        gridView.sortByDate();
                    }
                });
            }
        }
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Returns to the top-level list and scrolls back to the saved position. Clearing positionSaved
     * lets the next search record a new one.
     */
    public void resetDisplay() {
        isTopLevel = true;
        displayMode = 0;
        displayedIssues = MagazineIssues.latestIssuesPerHeadCode(new ArrayList<MagazineIssueInfo>(activeIssues.values()));
        gridView.setIssues(displayedIssues, isTopLevel, displayMode);
        positionSaved = false;
        gridView.setSelection(savedScrollPosition);
    }

    /**
     * Cancels a running loader task when the view leaves its window, before the superclass detach
     * handling.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelSync();
        super.onDetachedFromWindow();
    }

    /**
     * Sets the flag and timestamp on the in-memory object as well, so the maps and the database
     * row written by updateMagLib agree.
     */
    private void markIssueDeleted(MagazineIssueInfo issue, String timestamp) {
        Log.d("LibraryBookMainView.Delete", "DELETE");
        issue.setRemove(true);
        issue.setTimestamp(timestamp);
        new OrmDatabaseManager(getContext(),AppSession.getInstance().getCurrentUser().getUserName()).updateMagLib(issue,issue.getMagazineType());
    }

    /**
     * Mirror of markIssueDeleted: clears the remove flag, stamps the issue and writes the row.
     */
    private void markIssueRestored(MagazineIssueInfo issue, String timestamp) {
        Log.d("LibraryBookMainView.Delete", "RESTORE");
        issue.setRemove(false);
        issue.setTimestamp(timestamp);
        new OrmDatabaseManager(getContext(),AppSession.getInstance().getCurrentUser().getUserName()).updateMagLib(issue,issue.getMagazineType());
    }

    /**
     * Clears the stored completion list in place, refills it with the codes in completedIssues and
     * saves it. The codes follow HashMap iteration order, so their stored order is not defined. It
     * fetches the cache again instead of using issueCodeStore. When the user has no completion
     * cache, nothing is written.
     */
    private void saveCompletedIssues() {
        OfflineListCache store = AppSession.getInstance().getCurrentUser().getCompleteCache(0);
        if(store != null){
            List<String> codes = (List<String>) store.getDataHolder().getValue();
            codes.clear();
            for (MagazineIssueInfo issue : completedIssues.values()) {
                codes.add(issue.getMagazineIssueCode());
            }
            store.save();
        }
    }

    /**
     * Does nothing before syncFromServer has set dataRepository, so the panel and isSyncing are
     * left as they are.
     */
    public void cancelSync() {
        if(dataRepository != null){
            dataRepository.cancelTask();
            setPanelVisible(false);
            isSyncing = false;
        }
    }

    /**
     * Values over 100 are capped before display. For example, 120.0 shows as "100.0%" and 37.5
     * shows as "37.5%", following String.valueOf for doubles.
     */
    @Override
    public void onPercent(double percent) {
        if (percent > 100) percent = 100;
        showMessage(String.valueOf(percent) + "%");
    }

    @Override
    public void onProgress(int current, int total) {
        updateProgress(current, total);
    }

    /**
     * Unlike deleteCurrentIssue, this leaves the issue's own complete flag set and does not touch
     * activeIssues.
     */
    public void removeCompleted(MagazineIssueInfo issueInfo) {
        if(issueInfo != null){
            completedIssues.remove(issueInfo.getMagazineIssueCode());
            saveCompletedIssues();
        }
    }

    /**
     * Takes the code out of activeIssues only. removedIssues, the grid and the database are left
     * unchanged.
     */
    public void removeActive(MagazineIssueInfo issueInfo) {
        activeIssues.remove(issueInfo.getMagazineIssueCode());
    }
}
