/*
 * Shows the user's library of magazine issues in a grid, merging issues from a library loader with
 * locally stored issues, completion markers and removal flags kept in the database. syncIssues
 * does the heavy work on a background handler. It fills activeIssues and storedIssues, prunes
 * duplicates, marks completed issues, drops removed ones, and posts a sorted merged list to the
 * grid through uiHandler. When not syncing in the background, it starts a loader task whose final
 * onResult requests the server library. libraryCallback writes that response into the database on
 * a new thread, after a one-time migration, and then posts reloadIssues. All paths share the four
 * code-keyed maps, displayedIssues and the static syncing flag.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import melnevex.lib.AppDateUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.MiscUtils;
import melnevex.lib.R;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.GetMagazineLibraryInfo;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.ApiHolder;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.BookSampleCache;
import melnevex.lib.download.ChangeLog;
import melnevex.lib.download.DataHolder;
import melnevex.lib.download.CallbackTask;
import melnevex.lib.download.MagazineBookLoader;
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

/**
 * Acts as the listener for loader task progress and results through ProgressListener, and for grid
 * taps through ViewPairListener; the superclass supplies dataSource, enabled, progressStyle,
 * syncMessage and syncRunning, which are used here.
 */
public class LibraryBookMainView2 extends SyncProgressLayout implements ProgressListener<List<MagazineIssueInfo>>, ViewPairListener {
    private static List<MagazineIssueInfo> sharedIssueList = new ArrayList<>();
    /**
     * Static, so the flag is shared by every instance; it is set true when a sync starts and reset
     * to false in onResult(Result) and stopSync.
     */
    public static boolean syncing;
    /**
     * Set to the grid's first visible index when an issue is tapped while enabled is true.
     */
    protected int selectedPosition;
    protected MagazineIssueInfo selectedIssue;

    protected LibraryMagazineIssueGridView issueGridView;
    protected IssueComparator issueComparator;

    private final String logTag = "LibraryBookMainViewMock";
    /**
     * When true, only issues whose code is a key in the reading preferences are shown, and the
     * sync panel starts hidden.
     */
    private boolean ownLibrary;

    private PullToRefreshHelper refreshHelper;

    private SwipeRefreshLayout swipeRefresh;

    public int viewMode = 0;

    private MagazineBookLoader libraryLoader;

    private OfflineListCache issueCache;
    /**
     * All four maps are keyed by magazine issue code, so two issues with the same code collapse
     * into one entry and the later one wins.
     */
    private Map<String, MagazineIssueInfo> storedIssues;
    private Map<String, MagazineIssueInfo> removedIssues;
    private Map<String, MagazineIssueInfo> completedIssues;
    private Map<String, MagazineIssueInfo> activeIssues;

    /**
     * Always rebuilt as activeIssues values plus storedIssues values sorted by issueComparator,
     * and handed to the grid as a fresh list.
     */
    private List<MagazineIssueInfo> displayedIssues;

    /**
     * A no-argument Handler binds to the looper of the thread running the constructor, so every
     * runnable posted through it from the background paths runs on that thread.
     */
    private Handler uiHandler;
    private List<MagazineIssueInfo> loadedIssues;
    protected IssueItemController issueActionListener;

    private SpiceManager spiceManager;

    public LibraryBookMainView2(Context context, SpiceManager spiceManager, ApiHolder apiHolder, boolean ownLibrary) {
        super(context, apiHolder, 1);
        this.storedIssues = new HashMap();
        this.removedIssues = new HashMap();
        this.completedIssues = new HashMap();
        this.activeIssues = new HashMap();
        this.displayedIssues = new ArrayList();
        this.issueComparator = new IssueComparator();
        this.viewMode = 0;
        this.uiHandler = new Handler();
        this.loadedIssues = new ArrayList();
        // setIssue casts the item to MagazineIssueInfo, marks it complete, records it by code and
        // then rewrites the persisted completion list from the whole completedIssues map.
        this.issueActionListener = new IssueItemController() {
            @Override
            public void setIssue(IssueItem issue) {
                MagazineIssueInfo completedIssue = (MagazineIssueInfo) issue;
                completedIssue.setComplete(true);
                completedIssues.put(issue.getIssueCode(), completedIssue);
                saveCompletedIssues();
            }

            @Override
            public void reset() {
            }
        };
        // Receives the server library response; failures are only logged and leave the maps and
        // grid untouched.
        this.libraryCallback = new RequestListener<MagazineLibraryResponse>() {
            @Override
            public void onRequestSuccess(MagazineLibraryResponse libraryResponse) {
                handleLibraryResponse(libraryResponse);
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                Log.i("LibraryBookMainViewMock", " getUserBookLibrary onRequestFailure");
                Log.i("LibraryBookMainViewMock", exception.toString());
            }

            public void handleLibraryResponse(MagazineLibraryResponse libraryResponse) {
                Log.i("LibraryBookMainViewMock", " getUserBookLibrary onRequestSuccess");
                Log.i("LibraryBookMainViewMock", libraryResponse.toString());
                // Indexes the response items by code; if two items share a code, the last one
                // overwrites the earlier entries.
                List<GetMagazineLibraryInfo> libList = ((MagazineLibraryList) libraryResponse.getData()).getItems();
                final Map<String, GetMagazineLibraryInfo> libItems = new HashMap();
                Iterator iterator = libList.iterator();

                while (iterator.hasNext()) {
                    GetMagazineLibraryInfo lib = (GetMagazineLibraryInfo) iterator.next();
                    libItems.put(lib.getCode(), lib);
                }
                // Created on the calling thread for the current user's database and captured by
                // the worker runnable below.
                final OrmDatabaseManager databaseManager = new OrmDatabaseManager(LibraryBookMainView2.this.getContext(), AppSession.getInstance().getCurrentUser().getUserName());

                    // The migration runs first so that removal flags are already in the database
                    // before the response update. The reload is posted back through uiHandler only
                    // after both database writes finish.
                    Runnable ru = new Runnable() {
                        @Override
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                            LibraryBookMainView2.this.migrateRemovedFiles();

                            // Uses the same type value 1 that getCompleteCache and
                            // loadRemovedFromLibrary use elsewhere in this class.
                            databaseManager.updateMagazinesFromRequestByIssueCode(libItems, 1);

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LibraryBookMainView2.this.reloadIssues();
                                }
                            });
                        }
                    };

                new Thread(ru).start();

            }
        };

        this.spiceManager = spiceManager;
        // The sort mode is set before initViews, which sorts the first grid list with this
        // comparator.
        this.issueComparator.setSortMode(0);
        this.ownLibrary = ownLibrary;

        if (this.ownLibrary) {
            this.setPanelVisible(false);
        }
        this.initViews();
    }

    public void refresh() {
        // Passes true to the pull-to-refresh helper to end the refresh; every sync completion path
        // calls this on the UI thread.
        this.refreshHelper.onRefreshFinished(true);
    }

    private void initViews() {
        // Pull-to-refresh gestures are forwarded to dataSource.refresh, but swiping starts
        // disabled. A long click forwards the view to dataSource.addView only when a data source
        // is set, and it always consumes the event by returning true.
        this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.library_swipe_refresh);
        this.refreshHelper = new PullToRefreshHelper(this.getContext(), this.swipeRefresh, new RefreshListener() {
            @Override
            public void onRefresh() {
                dataSource.refresh();
            }
        });
        this.swipeRefresh.setEnabled(false);
        this.issueGridView = (LibraryMagazineIssueGridView) this.findViewById(R.id.library_issue_grid);
        this.issueGridView.setColumnSpacing(1);
        this.issueGridView.setListeners(this, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (LibraryBookMainView2.this.dataSource != null) {
                    dataSource.addView(view);
                }

                return true;
            }
        });
        // activeIssues is still empty during construction, so the grid starts with an empty list
        // until a sync fills it.
        this.displayedIssues = new ArrayList(this.activeIssues.values());
        Collections.sort(this.displayedIssues, this.issueComparator);
        this.issueGridView.replaceIssues(this.displayedIssues, false);
    }

    @Override
    public void onPairClicked(View srcView, View pairedView) {
        MagazineIssueItemView itemView = (MagazineIssueItemView) pairedView;
        if (srcView.getId() == R.id.issue_menu_button) {
            if (this.dataSource != null) {
                dataSource.setGridItem(itemView);
            }
        } else {
            MagazineIssueInfo issue = itemView.getIssueInfo();
            this.selectedIssue = issue;
            String showDate;
            // When enabled is false, the issue date is formatted as "dd MMM yyyy" (null if the
            // issue has no date). The running sync is stopped before the item is bound with
            // progress shown.
            if (!enabled) {
                showDate = null;
                Date date = issue.getIssueDate();
                if (date != null) {
                    showDate = DateUtils.formatDate(date, "dd MMM yyyy");
                }

                this.stopSync();
                itemView.showProgress();
                this.dataSource.bindItem(itemView, showDate, 1, this.issueActionListener);
            } else {
                this.selectedPosition = this.issueGridView.getFirstVisibleIndex();
                MagazineIssueInfo user;
                String timestamp;
                // progressStyle 2 opens the issue. Style 3 restores a removed issue: it moves the
                // issue from removedIssues to activeIssues and writes remove=false with a new
                // timestamp to the database.
                if (this.progressStyle == 2) {
                    this.dataSource.showIssue(issue);
                } else if (this.progressStyle == 3) {
                    user = (MagazineIssueInfo) this.removedIssues.remove(issue.getMagazineIssueCode());
                    if (user != null) {
                        timestamp = MiscUtils.getCurrentTimestamp();
                        user.setTimestamp(timestamp);
                        this.updateLibraryEntry(user, timestamp);
                        this.dataSource.removeIssue(user);
                        this.activeIssues.put(user.getMagazineIssueCode(), user);
                    }

                    // The tapped issue leaves the displayed list and the grid even when it was not
                    // found in removedIssues.
                    this.displayedIssues.remove(issue);
                    this.issueGridView.removeIssue(issue);
                }
            }
        }

    }

    /**
     * Drops from storedIssues every code that is already in activeIssues, so the merged display
     * list never holds a code twice. For example, stored {A,B} and active {B,C} leave stored {A}.
     * Codes are collected first and removed afterwards because the map cannot be changed while its
     * key set is being iterated. The setting provider is then asked to save.
     */
    private void removeStaleIssues() {
        Set<String> activeIssueSet = this.activeIssues.keySet();
        List<String> removeList = new ArrayList();
        Iterator iterator = this.storedIssues.keySet().iterator();

        String entry;
        while (iterator.hasNext()) {
            entry = (String) iterator.next();
            if (activeIssueSet.contains(entry)) {
                removeList.add(entry);
            }
        }

        iterator = removeList.iterator();

        while (iterator.hasNext()) {
            entry = (String) iterator.next();
            this.storedIssues.remove(entry);
        }
        AppSession.getInstance().getCurrentUser().getSettingProvider().saveIssues();
    }

    /**
     * Lazily fetches the type-1 completion cache. For each cached code that is present in
     * activeIssues, it marks that issue complete and records it. Codes without an active issue are
     * skipped, and completedIssues is never cleared here.
     */
    private void loadCompletedIssues() {
        if (this.issueCache == null) {
            this.issueCache = AppSession.getInstance().getCurrentUser().getCompleteCache(1);
        }

        if (this.issueCache != null) {
            List<String> completedIssueList = (List) this.issueCache.getDataHolder().getValue();
            Iterator iterator = completedIssueList.iterator();

            while (iterator.hasNext()) {
                String code = (String) iterator.next();
                MagazineIssueInfo item = (MagazineIssueInfo) this.activeIssues.get(code);
                if (item != null) {
                    item.setComplete(true);
                    this.completedIssues.put(code, item);
                }
            }
        }

    }

    /**
     * Rebuilds activeIssues and removedIssues from the library loader; storedIssues and
     * completedIssues are not cleared. Expects syncIssues to have created libraryLoader first. It
     * is posted to the UI thread, and the grid swap is also posted through uiHandler.
     */
    public void reloadIssues() {

        this.removedIssues.clear();
        this.activeIssues.clear();
        DataHolder<List<MagazineIssueInfo>> result;

        // The ownLibrary path reads the loader's result and the other path reads its data holder,
        // the same split syncIssues makes on syncBackground.
        if (this.ownLibrary) {
            result = this.libraryLoader.getResult();
        } else {
            result = this.libraryLoader.getDataHolder();
        }

        this.loadedIssues = (List) result.getValue();

        if (this.ownLibrary) {
            SharedPreferences pre = AppDateUtils.getReadingPreferences(this.getContext());
            Iterator iterator = this.loadedIssues.iterator();

            while (iterator.hasNext()) {
                MagazineIssueInfo newIssue = (MagazineIssueInfo) iterator.next();
                // In ownLibrary mode an issue is kept only if the reading preferences hold its
                // code and it is not flagged removed. Codes missing from the preferences are also
                // dropped from storedIssues.
                if (pre.contains(newIssue.getMagazineIssueCode())) {
                    if (!newIssue.isRemove()) {
                        this.activeIssues.put(newIssue.getMagazineIssueCode(), newIssue);
                    }
                }
                if (!pre.contains(newIssue.getMagazineIssueCode())) {
                    this.storedIssues.remove(newIssue.getMagazineIssueCode());
                }
            }
        } else {
            Iterator iterator = this.loadedIssues.iterator();

            while (iterator.hasNext()) {
                MagazineIssueInfo user = (MagazineIssueInfo) iterator.next();
                // Outside ownLibrary mode, the isRemove flag alone splits loaded issues between
                // activeIssues and removedIssues.
                if (!user.isRemove()) {
                    this.activeIssues.put(user.getMagazineIssueCode(), user);
                } else {
                    this.removedIssues.put(user.getMagazineIssueCode(), user);
                }
            }
        }

        this.loadCompletedIssues();

        this.displayedIssues = new ArrayList(this.activeIssues.values());
        this.displayedIssues.addAll(this.storedIssues.values());
        Collections.sort(this.displayedIssues, this.issueComparator);

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                issueGridView.replaceIssues(displayedIssues, false);
            }
        });
    }

    /**
     * Replaces removedIssues with the type-1 rows the database flags as removed and deletes each
     * of them from activeIssues. It must run after activeIssues is filled so that a database
     * removal overrides the loader list.
     */
    private void loadRemovedFromLibrary() {
        OrmDatabaseManager ormDatabaseManager = new OrmDatabaseManager(this.getContext(), AppSession.getInstance().getCurrentUser().getUserName());
        List<MagazineIssueInfo> removedList = ormDatabaseManager.getListFromLib(1, true);
        this.removedIssues.clear();
        Iterator iterator = removedList.iterator();

        while (iterator.hasNext()) {
            MagazineIssueInfo removedIssue = (MagazineIssueInfo) iterator.next();
            this.removedIssues.put(removedIssue.getMagazineIssueCode(), removedIssue);
            this.activeIssues.remove(removedIssue.getMagazineIssueCode());
        }

    }

    /**
     * The data source set here is dereferenced without a null check in parts of onPairClicked and
     * onResult, so it should be set before a sync completes or an item is tapped.
     */
    public void setListener(IssueGridListener listener) {
        this.dataSource = listener;
    }

    /**
     * All work is posted to the DownloadManager background handler, so the map updates happen
     * there and only the grid swap and UI callbacks are posted to uiHandler.
     */
    public void syncIssues(final boolean syncBackground) {
        if (syncing) {
            ;
        }

        DownloadManager.getInstance().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                syncing = true;
                setPanelVisible(true);
                setMessageText("Sync data, Please wait....", true);
                UserDataManager currentUser = AppSession.getInstance().getCurrentUser();
                libraryLoader = currentUser.getBookProvider(LibraryBookMainView2.this.getContext(), "_Libraries", "", 0, 0);
                DataHolder<List<MagazineIssueInfo>> result;
                // A background sync reads the loader's cached result. A foreground sync reads its
                // data holder and later starts a task that refreshes it.
                if (syncBackground) {
                    result = libraryLoader.getResult();
                } else {
                    result = libraryLoader.getDataHolder();
                }

                loadedIssues = (List) result.getValue();

                issueCache = currentUser.getCompleteCache(1);
                final BookSampleCache sampleCache = AppSession.getInstance().getCurrentUser().getSettingProvider();
                // storedIssues is replaced by the map the setting provider loads, discarding any
                // entries the previous map held.
                storedIssues = sampleCache.loadIssues();
                Iterator iterator;
                if (ownLibrary) {
                    SharedPreferences pre = AppDateUtils.getReadingPreferences(LibraryBookMainView2.this.getContext());
                    iterator = loadedIssues.iterator();

                    while (iterator.hasNext()) {
                        // Unlike reloadIssues, this path does not check isRemove here; removals
                        // are applied afterwards by loadRemovedFromLibrary.
                        MagazineIssueInfo newIssue = (MagazineIssueInfo) iterator.next();
                        if (pre.contains(newIssue.getMagazineIssueCode())) {
                            activeIssues.put(newIssue.getMagazineIssueCode(), newIssue);
                        }
                        if (!pre.contains(newIssue.getMagazineIssueCode())) {
                            storedIssues.remove(newIssue.getMagazineIssueCode());
                        }
                    }
                } else {
                    iterator = loadedIssues.iterator();

                    while (iterator.hasNext()) {
                        MagazineIssueInfo user = (MagazineIssueInfo) iterator.next();
                        activeIssues.put(user.getMagazineIssueCode(), user);
                    }
                }

                // The order matters: duplicates are pruned against the full active set, completion
                // is marked next, and database removals are taken out of activeIssues last.
                removeStaleIssues();
                loadCompletedIssues();
                loadRemovedFromLibrary();

                List<MagazineIssueInfo> list;
                List<MagazineIssueInfo> storeList;

                // A new list is built so the grid receives a list that later syncs do not change
                // in place.
                list = new ArrayList(activeIssues.values());
                storeList = new ArrayList(storedIssues.values());
                displayedIssues = list;
                displayedIssues.addAll(storeList);

                Collections.sort(displayedIssues, issueComparator);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        issueGridView.replaceIssues(displayedIssues, false);
                    }
                });

                if (!syncBackground) {

                    // The task is built from the same holder that was just read, and its progress
                    // and completion come back through onPercent, onProgress and onResult.
                    CallbackTask<List<MagazineIssueInfo>> taskf = libraryLoader.createTask(result);
                    taskf.setListener(LibraryBookMainView2.this);
                    taskf.start2(LibraryBookMainView2.this.getContext());

                    syncing = true;
                } else {
                    // A background sync finishes here without a task: it hides the panel, ends the
                    // refresh, and hides the data source when no issues are active.
                    setPanelVisible(false);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LibraryBookMainView2.this.refresh();
                            if (LibraryBookMainView2.this.activeIssues.size() == 0) {
                                dataSource.hide();
                            }
                        }
                    });
                    syncRunning = false;
                }
            }
        });

    }

    // One-time migration: marks issues listed by the old removed-code loaders as removed.
    private void migrateRemovedFiles() {
            // Runs at most once per account user key. It reads the removed-code lists of both
            // loaders (0 and 1) and flags every matching database book as removed. For example,
            // codes [X,Y] and books X and Z flag only X. The cost is books times codes, and the
            // flag is written only after all updates, so a failure part-way repeats the migration
            // next time.
            SharedPreferences sharedPreferences = AppDateUtils.getLibraryPreferences(this.getContext(), SessionManager.getInstance().getSession().getAccount().getUserKey());
            if (!sharedPreferences.getBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_BOOK", false)) {
                RemovedCodesLoader removedCodesLoaderBook = new RemovedCodesLoader(0);
                RemovedCodesLoader removedCodesLoaderComic = new RemovedCodesLoader(1);
                DataHolder<List<String>> result1 = removedCodesLoaderBook.getDataHolder();
                DataHolder<List<String>> result2 = removedCodesLoaderComic.getDataHolder();
                List<String> removedIssueListBook = (List)result1.getValue();
                List<String> removedIssueListComic = (List)result2.getValue();
                List<String> mBookSet = new ArrayList();
                mBookSet.addAll(removedIssueListComic);
                mBookSet.addAll(removedIssueListBook);


                OrmDatabaseManager ormDatabaseManager = new OrmDatabaseManager(this.getContext(), AppSession.getInstance().getCurrentUser().getUserName());
                List<MagazineIssueInfo> magazineIssueInfoList = ormDatabaseManager.getListsOfBookFromLib();
                Iterator it = magazineIssueInfoList.iterator();
                while (it.hasNext()) {
                    MagazineIssueInfo magazineIssueInfo = (MagazineIssueInfo)it.next();
                    Iterator iterator = mBookSet.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        String bookkey = (String)iterator.next();
                        if (magazineIssueInfo.getMagazineIssueCode().equals(bookkey)) {
                            magazineIssueInfo.setRemove(true);
                            ormDatabaseManager.updateMagLib(magazineIssueInfo, magazineIssueInfo.getMagazineType());
                            break;
                        }
                    }
                }

                // apply writes the flag asynchronously, so the in-memory preferences change at
                // once while the disk write finishes later.
                AppDateUtils.getLibraryPreferences(this.getContext(), SessionManager.getInstance().getSession().getAccount().getUserKey()).edit().putBoolean("KEY_1_TIME_UPGRADE_DATABASE_MIGRATE_REMOVEFILE_TO_DATABASE_BOOK", true).apply();
        }
    }

    /**
     * Assigned in the constructor and passed to the spice manager by requestUserLibrary.
     */
    RequestListener<MagazineLibraryResponse> libraryCallback;

    /**
     * Only sends the request when a spice manager was supplied. It passes the current user's type,
     * the configured app folder name and the API client key, and the response goes to
     * libraryCallback.
     */
    private void requestUserLibrary() {
        if (this.spiceManager != null) {
            Log.i("LibraryBookMainViewMock", "do getUserBookLibrary");
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getDataService().createMagazineLibraryRequest(String.valueOf(AppSession.getInstance().getCurrentUser().getUserType()), AppConfig.appFolderName, AppSession.getInstance().getApiClient().getClientKey());
            spiceManager.execute(request, this.libraryCallback);
        }

    }

    @Override
    public void onResult(Result<List<MagazineIssueInfo>> result) {
        this.requestUserLibrary();
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                LibraryBookMainView2.this.refresh();
                if (LibraryBookMainView2.this.activeIssues.size() == 0) {
                    if (LibraryBookMainView2.this.dataSource != null) {
                        LibraryBookMainView2.this.dataSource.hide();
                    }
                } else {
                    MagazineIssueInfo item;
                    LibraryBookMainView2.this.dataSource.showIssues(LibraryBookMainView2.this.displayedIssues);
                    // When enabled is false, syncMessage is treated as an issue code. The grid
                    // scrolls to that issue if it is active, and syncMessage is then cleared.
                    if (!enabled) {
                        if (syncMessage != null) {
                            item = (MagazineIssueInfo) activeIssues.get(syncMessage);
                            if (item != null) {
                                int indexOf = displayedIssues.indexOf(item);
                                issueGridView.smoothScrollToPosition(indexOf);
                            }
                        }

                        syncMessage = null;
                    }
                }

                // Cleanup runs whether or not any issues were shown: the task is cleared, the
                // panel is hidden and the shared syncing flag is reset.
                libraryLoader.clearTask();
                setPanelVisible(false);
                LibraryBookMainView2.syncing = false;
                if (LibraryBookMainView2.this.dataSource != null) {
                    LibraryBookMainView2.this.dataSource.clearView();
                }
            }
        });


    }

    @Override
    public void onResult(List<MagazineIssueInfo> result, ChangeLog.ChangeType action) {
        if (action == ChangeLog.ChangeType.UpDateResult || action == ChangeLog.ChangeType.Delete) {
            Iterator iterator;
            MagazineIssueInfo newIssue;
            if (this.ownLibrary) {
                SharedPreferences sp = AppDateUtils.getReadingPreferences(this.getContext());
                iterator = result.iterator();

                while (iterator.hasNext()) {
                    newIssue = (MagazineIssueInfo) iterator.next();
                    if (sp.contains(newIssue.getMagazineIssueCode())) {
                        this.activeIssues.put(newIssue.getMagazineIssueCode(), newIssue);
                    }
                    if (!sp.contains(newIssue.getMagazineIssueCode())) {
                        this.storedIssues.remove(newIssue.getMagazineIssueCode());
                    }
                }
            } else {
                iterator = result.iterator();

                while (iterator.hasNext()) {
                    newIssue = (MagazineIssueInfo) iterator.next();
                    this.activeIssues.put(newIssue.getMagazineIssueCode(), newIssue);
                }
            }

            this.removeStaleIssues();
            this.loadCompletedIssues();
            this.loadRemovedFromLibrary();
            this.displayedIssues = new ArrayList(this.activeIssues.values());
            this.displayedIssues.addAll(this.storedIssues.values());
            Collections.sort(this.displayedIssues, this.issueComparator);

            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    issueGridView.replaceIssues(displayedIssues, false);
                }
            });
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        this.stopSync();
        super.onDetachedFromWindow();
    }

    /**
     * The loader task is cancelled only if a loader was created. Stored issues are saved only once
     * subscriptions are synced, and syncRunning is cleared in every case.
     */
    public void stopSync() {
        if (this.libraryLoader != null) {
            this.libraryLoader.cancelTask();
            this.setPanelVisible(false);
            syncing = false;
        }

        if (AppSession.getInstance().getCurrentUser().isSubscriptionsSynced()) {
            AppSession.getInstance().getCurrentUser().getSettingProvider().saveIssues();
        }
        syncRunning = false;
    }

    /**
     * Clears the removal flag and stamps the issue before writing its row under its own magazine
     * type.
     */
    private void updateLibraryEntry(MagazineIssueInfo issue, String timestamp) {
        issue.setRemove(false);
        issue.setTimestamp(timestamp);
        OrmDatabaseManager ormDatabaseManager = new OrmDatabaseManager(this.getContext(), AppSession.getInstance().getCurrentUser().getUserName());
        ormDatabaseManager.updateMagLib(issue, issue.getMagazineType());
    }

    /**
     * Rewrites the cached code list wholesale from completedIssues, so an issue missing from that
     * map loses its completion mark on save. The code order follows HashMap iteration.
     */
    private void saveCompletedIssues() {
        if (this.issueCache == null) {
            this.issueCache = AppSession.getInstance().getCurrentUser().getCompleteCache(1);
        }

        if (this.issueCache != null) {
            List<String> codeList = (List) this.issueCache.getDataHolder().getValue();
            codeList.clear();
            Iterator iterator = this.completedIssues.values().iterator();

            while (iterator.hasNext()) {
                MagazineIssueInfo info = (MagazineIssueInfo) iterator.next();
                codeList.add(info.getMagazineIssueCode());
            }

            this.issueCache.save();
        }
    }

    @Override
    public void onPercent(double percent) {
        // Values above 100 are clamped, so 120.5 shows "100.0%" and 42.5 shows "42.5%". Values
        // below zero are not clamped.
        this.showMessage((percent > 100.0D ? 100.0D : percent) + "%");
    }

    @Override
    public void onProgress(int currentStep, int totalStep) {
        this.updateProgress(currentStep, totalStep);
    }
}
