/*
 * Shows up to three shelf tabs chosen by FragmentTabs flags and keeps the local library in step
 * with the server. Each onStart calls shouldSyncLibrary: with network, an account with no
 * init-sync timestamp in its library preferences gets a download sync, and any other account gets
 * an upload of pending database entries. Both syncs run through the SpiceManager that lives from
 * onStart to onStop, show a loading dialog, set isSyncing so a second sync is refused, and refresh
 * every shelf when done. Public methods forward issue lookups, updates and refreshes to whichever
 * shelves exist.
 */
package melnevex.libv3.ui.base.tabs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.astuetz.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import melnevex.lib.tracking.Analytics;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppDateUtils;
import melnevex.lib.MiscUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.BookRef;
import melnevex.lib.ookbeeme.service.account.CartItem;
import melnevex.lib.ookbeeme.service.account.ValueResponse;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.libv3.R;
import melnevex.libv3.ui.audio.AudioLibraryFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.list.SortableListFragment;
import melnevex.libv3.ui.library.LibraryBookMainView;

public class ShelfSyncFragment extends Fragment {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private View rootView;
    private TabPagerAdapter pagerAdapter;

    /**
     * Each shelf field stays null when its tab's flag is off or before onCreateView, so every
     * method that forwards to one checks it for null first.
     */
    private LibraryBookMainView downloadedShelf;
    private LibraryBookMainView favoriteShelf;
    private AudioLibraryFragment recommendedShelf;
    private SortableListFragment firstSyncShelf;
    private SortableListFragment secondSyncShelf;
    private SortableListFragment thirdSyncShelf;
    private SortableListFragment fourthSyncShelf;
    private FragmentCallback callback;

    private int tabCount;

    /**
     * Set just before a sync request is executed and cleared in either callback or in onStop;
     * while true, both sync starters return without doing anything.
     */
    private boolean isSyncing = false;
    /**
     * Replaced by each sync start; it is non-null whenever isSyncing is true, because both
     * starters assign it before setting the flag.
     */
    private LoadingDialogHelper syncDialog;
    /**
     * Requests may only be executed between start in onStart and shouldStop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private final String logTag = "MyShelfMAinTab ";

    public ShelfSyncFragment(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.setValue("Current_Screen", "My Shelf");

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Titles and fragments grow in step so page i shows fragments.get(i) under titles.get(i);
        // the adapter counts pages by the titles list.
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_pager, container, false);

            // Each flag adds one tab on its own, in this fixed order; with only categoryEnabled
            // set, the audio library is the single page at index 0, and with none set tabCount is
            // 0.
            if (FragmentTabs.featureEnabled) {
                downloadedShelf = new LibraryBookMainView(getActivity(), 1, callback);
                fragments.add(downloadedShelf);
                titles.add(getActivity().getResources().getString(R.string.priceNoteText));
            }
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                favoriteShelf = new LibraryBookMainView(getActivity(), 2, callback);
                fragments.add(favoriteShelf);
                titles.add(getActivity().getResources().getString(R.string.favoritesTitle));
            }
            if (FragmentTabs.categoryEnabled) {
                recommendedShelf = new AudioLibraryFragment(false);
                fragments.add(recommendedShelf);
                titles.add(getActivity().getResources().getString(R.string.audioLibraryTitle));
            }

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabStrip);

            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

            pagerAdapter = new TabPagerAdapter(getFragmentManager(), fragments, titles, getActivity());
            viewPager.setAdapter(pagerAdapter);
            // With the limit equal to the page count, pages once created are never destroyed while
            // swiping, so the shelf fields keep pointing at live pages.
            viewPager.setOffscreenPageLimit(titles.size());
            tabCount = titles.size();

            int indicatorColor = getActivity().getResources().getColor(R.color.tabIndicator);
            tabStrip.setIndicatorColor(indicatorColor);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    onTabSelected(i);
                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        } else {
            // A View can have only one parent, so the cached view is detached from its previous
            // container before being returned again.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        // Started before the sync check below, which may execute a request on this manager.
        spiceManager.start(getActivity());
        super.onStart();

        // The result is ignored here; a sync that starts refreshes the shelves itself when its
        // request completes.
        shouldSyncLibrary();

        if (AppConfig.refreshLibrary) {
            // The flag is cleared first so one request causes one refresh. setEditMode runs
            // shouldSyncLibrary again: if the call above started an upload, isSyncing makes the
            // second attempt return false and the shelves refresh at once, while an initial
            // download still returns true and leaves the refresh to its callbacks.
            AppConfig.refreshLibrary = false;
            setEditMode(false);
        }
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        // Resetting the flag and hiding the dialog here lets the next onStart begin a new sync.
        if (isSyncing) {
            isSyncing = false;
            syncDialog.hide();
        }

        // When the navigator's selected title equals cacheRetainTitle, the image cache and both
        // library views are left as they are; for any other title the cache is cleared and each
        // library view gets handleBack.
        if (!ShopManager.getInstance().getNavigator().getSelectedTitle().equals(getResources().getString(R.string.cacheRetainTitle))) {
            ImageLoader.getInstance().clearMemoryCache();
            if (downloadedShelf != null)
                downloadedShelf.handleBack();
            if (favoriteShelf != null)
                favoriteShelf.handleBack();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Refresh data
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            if (downloadedShelf != null)
                downloadedShelf.reloadContent();
            if (favoriteShelf != null)
                favoriteShelf.reloadContent();
            if (recommendedShelf != null) {
                getActivity().getApplicationContext();
                recommendedShelf.refreshAdapter();
            }
        }
    }

    /**
     * Notifies the shelf that is not shown when the selected page changes.
     */
    private void onTabSelected(int index) {
        // Only the two library tabs are handled; selecting the audio library tab notifies neither
        // shelf.
        if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.priceNoteText))) {
            if (favoriteShelf != null) {
                favoriteShelf.handleBack();
            }
        } else if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.favoritesTitle))) {
            if (downloadedShelf != null) {
                downloadedShelf.handleBack();
            }
        }
    }

    public void selectTab(String title) {
        // No matching title leaves the page unchanged; with equal titles the last match wins.
        for (int i = 0; i < tabCount; i++) {
            if (viewPager.getAdapter().getPageTitle(i).equals(title) && viewPager != null) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    public boolean handleBack() {
        // Returns the answer of the current page's shelf, matched by title, or false when no title
        // matches or the matching shelf is null.
        if (viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem())
                .equals(getActivity().getResources().getString(R.string.priceNoteText))) {
            if (downloadedShelf != null)
                return downloadedShelf.handleBackPressed();
        } else if (viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem())
                .equals(getActivity().getResources().getString(R.string.favoritesTitle))) {
            if (favoriteShelf != null)
                return favoriteShelf.handleBackPressed();
        } else if (viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem())
                .equals(getActivity().getResources().getString(R.string.audioLibraryTitle))) {
            if (recommendedShelf != null)
                return recommendedShelf.handleBackPressed();
        }
        return false;
    }

    /**
     * Add MagazineIssueInfo to first tab only.
     */
    public boolean addToFirstTab(MagazineIssueInfo issue) {
        // Answers with isIssueVisible from the downloaded shelf, and false when that shelf is
        // absent.
        if (downloadedShelf != null) {
            return downloadedShelf.isIssueVisible(issue);
        }
        return false;
    }

    public boolean isInFirstTab(String magazineCode) {
        if (downloadedShelf != null) {
            return downloadedShelf.issueViewContainsCode(magazineCode);
        }
        return false;
    }

    /**
     * Answers with magazineViewContains from the favorite shelf, and false when that shelf is
     * absent.
     */
    public boolean addToSecondTab(MagazineIssueInfo issue) {
        if (favoriteShelf != null) {
            return favoriteShelf.magazineViewContains(issue);
        }
        return false;
    }

    public boolean isInSecondTab(String magazineCode) {
        if (favoriteShelf != null) {
            return favoriteShelf.magazineViewContainsCode(magazineCode);
        }
        return false;
    }

    /**
     * Null when the favorite shelf is absent; otherwise whatever getMagazineIssueByCode returns.
     */
    public MagazineIssueInfo getFromSecondTab(String magazineCode) {
        if (favoriteShelf != null) {
            return favoriteShelf.getMagazineIssueByCode(magazineCode);
        } else return null;
    }

    public MagazineIssueInfo getFromFirstTab(String magazineCode) {
        if (downloadedShelf != null) {
            return downloadedShelf.getIssueByCode(magazineCode);
        } else return null;
    }

    /**
     * Calls stopSync on both library views; the audio shelf is not touched.
     */
    public void reloadTabs() {
        if (downloadedShelf != null) {
            downloadedShelf.stopSync();
        }
        if (favoriteShelf != null) {
            favoriteShelf.stopSync();
        }
    }

    public void removeFromTabs(MagazineIssueInfo issue) {
        if (downloadedShelf != null) {
            downloadedShelf.updateIssue(issue);
        }
        if (favoriteShelf != null) {
            favoriteShelf.updateIssue(issue);
        }
    }

    /**
     * Both library views refresh their data and the audio shelf's library is cleared.
     */
    public void refreshAllTabs() {
        if (downloadedShelf != null) {
            downloadedShelf.refreshData();
        }
        if (favoriteShelf != null) {
            favoriteShelf.refreshData();
        }
        if (recommendedShelf != null) {
            recommendedShelf.clearLibrary();
        }
    }

    public void pauseFirstTab() {
        if (downloadedShelf != null) {
            downloadedShelf.detachIssueView();
        }
    }

    public void pauseSecondTab() {
        if (favoriteShelf != null) {
            favoriteShelf.detachMagazineView();
        }
    }

    public void updateRecommended() {
        if (recommendedShelf != null) {
            recommendedShelf.syncLibrary();
        }
    }

    public void setEditMode(boolean value) {
        // Shelves refresh with the given value only when shouldSyncLibrary starts no sync; when
        // one starts, its callbacks later refresh them with false, so the value is not applied.
        // Offline, for example, the check returns false and refresh(value) runs at once.
        if (!shouldSyncLibrary()) {
            if (downloadedShelf != null) {
                downloadedShelf.refresh(value);
            }
            if (favoriteShelf != null) {
                favoriteShelf.refresh(value);
            }
            if (recommendedShelf != null) {
                recommendedShelf.syncLibrary();
            }
        }
    }

    public void removeFromFirstTab(MagazineIssueInfo issue) {
        if (downloadedShelf != null) {
            downloadedShelf.updateIssue(issue);
        }
    }

    /*
      Start Sync Shelves
     */

    private boolean shouldSyncLibrary() {
        boolean networkAvailable = AppConfig.isNetworkAvailable(getActivity(), true);
        // Preferences are looked up by account id, so each account keeps its own init-sync
        // timestamp.
        SharedPreferences sharedPreferences = AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getAccountId());
        // When the key is absent, getString returns the default text, which is read below as no
        // initial sync having completed for this account.
        String keyInitSync = sharedPreferences.getString("key_userlibrary_was_initsync", "error_getting_userlibrary");

        if (networkAvailable) {
            // True is returned once the download branch is taken, even if startDownloadSync
            // returned early because a sync was already running; without network neither sync
            // starts and the result is false.
            if (keyInitSync.equalsIgnoreCase("error_getting_userlibrary")) {
                // never synced before, run the initial sync
                startDownloadSync();
                return true;
            } else {
                // upload pending local changes
                return startUploadSync();
            }
        }
        return false;
    }

    /**
     * SYNC LIBRARY->SERVER
     * <p/>
     * Return True if it requires syncing library else return False to do nothing.
     */
    private boolean startUploadSync() {
        // Returning false lets setEditMode refresh the shelves directly while another sync is in
        // progress.
        if (isSyncing)
            return false;

        syncDialog = new LoadingDialogHelper(getActivity());

        List<CartItem> items = new ArrayList<CartItem>();

        String keyInitSync = AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getAccountId())
                .getString("key_userlibrary_was_initsync", "error_getting_userlibrary");

        // Get data from database
        OrmDatabaseManager dbManager = new OrmDatabaseManager(getActivity(), AppSession.getInstance().getCurrentUser().getDatabaseName());
        // Pending entries come from the two getUnsyncListFromLib queries, and their union goes out
        // as one request.
        List<MagazineIssueInfo> mustInsert = dbManager.getUnsyncListFromLib(1);
        List<MagazineIssueInfo> mustDelete = dbManager.getUnsyncListFromLib(0);

        final List<MagazineIssueInfo> mustSyncList = new ArrayList<MagazineIssueInfo>();
        mustSyncList.addAll(mustInsert);
        mustSyncList.addAll(mustDelete);

        // Nothing pending means no request, no dialog and a false result, so the caller refreshes
        // the shelves itself.
        if (mustSyncList.size() == 0) {
            return false;
        }

        // Creation of remote API call
        String token = AppSession.getInstance().getToken();
        String userKey = SessionManager.getInstance().getSession().getUser().getProfile().getKey();
        String index = "";

        for (MagazineIssueInfo issue : mustSyncList) {
            // Builds only a debug log listing each code on its own line.
            index += issue.getMagazineIssueCode() + "\n\t";
            // Each CartItem carries the issue code, its remove flag and its timestamp, so one
            // upload can hold both additions and removals.
            items.add(new CartItem(issue.getMagazineIssueCode(), issue.isRemove(), issue.getTimestamp(), 0));
        }

        Log.d("MyShelfTab.Sync", index);

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryApi()
                .uploadLibrary(token, userKey, items);
        // The dialog is shown and the flag set only once the request has been built, just before
        // it is executed.
        syncDialog.show(false, "Sync library...");
        isSyncing = true;

        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                // The cast relies on the request's result being a ValueResponse.
                onSyncSuccess((ValueResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                isSyncing = false;
                if (favoriteShelf != null) {
                    favoriteShelf.refresh(false);
                }
                if (downloadedShelf != null) {
                    downloadedShelf.refresh(false);
                }
                if (recommendedShelf != null) {
                    recommendedShelf.syncLibrary();
                }

                // On failure each entry is saved with its upload flag set, keeping it pending for
                // the next upload.
                for (MagazineIssueInfo issue : mustSyncList) {
                    markIssueRemoved(issue, true);
                }

                syncDialog.hide();
                // A message appears only when the exception has a cause; otherwise the failure
                // ends with just the refresh.
                if (e != null && e.getCause() != null && e.getCause().toString() != null)
                    DialogUtils.showMessage(getActivity(), e.getCause().toString(), Toast.LENGTH_LONG);
            }

            public void onSyncSuccess(ValueResponse valueResponse) {
                isSyncing = false;
                syncDialog.hide();
                if (favoriteShelf != null) {
                    favoriteShelf.refresh(false);
                }
                if (downloadedShelf != null) {
                    downloadedShelf.refresh(false);
                }
                if (recommendedShelf != null) {
                    recommendedShelf.syncLibrary();
                }

                // Only a response whose data reports success marks the entries as uploaded and
                // rewrites the init-sync timestamp; otherwise the database entries are not
                // touched.
                if (valueResponse.getData().isSuccess()) {
                    for (MagazineIssueInfo issue : mustSyncList) {
                        markIssueRemoved(issue, false);
                    }

                    // commit() writes the preference synchronously before returning.
                    AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getAccountId())
                            .edit().putString("key_userlibrary_was_initsync", MiscUtils.getCurrentTimestamp())
                            .commit();
                }
            }
        });
        // True means a request was queued; its outcome arrives later through the listener.
        return true;
    }

    /**
     * Save an issue from the shelf with the given upload flag, keeping its removed state.
     */
    private void markIssueRemoved(MagazineIssueInfo magInfo, boolean mustSync) {
        Log.d("LibraryBookMainView.Delete", "DELETE");
        // True keeps the entry pending for upload and false marks it as sent; its remove state is
        // not changed here, and updateMagLib stores it under its magazine type.
        magInfo.setMustUpdateToServer(mustSync);
        OrmDatabaseManager dbManager = new OrmDatabaseManager(getActivity(), AppSession.getInstance().getCurrentUser().getDatabaseName());
        dbManager.updateMagLib(magInfo, magInfo.getMagazineType());
    }

    /**
     * SYNC SERVER->LIBRARY
     */
    private void startDownloadSync() {
        // Returning early here still lets shouldSyncLibrary report true.
        if (isSyncing)
            return;

        final List<BookRef> mustSyncFavouriteList = new ArrayList<BookRef>();
        List<String> bookCodeList = new ArrayList<String>();
        // Every book code in the local library is collected and sent, each as a BookRef with 0 as
        // its second argument; there is no empty check, so an empty library still sends a request.
        for (MagazineIssueInfo book : new OrmDatabaseManager(getActivity(), AppSession.getInstance().getCurrentUser().getDatabaseName()).getListsOfBookFromLib()) bookCodeList.add(book.getMagazineIssueCode());

        syncDialog = new LoadingDialogHelper(getActivity());
        syncDialog.show(false, "Sync library...");

        for (String bookCode : bookCodeList) {
            mustSyncFavouriteList.add(new BookRef(bookCode, 0));
        }

        String token = AppSession.getInstance().getToken();
        String userKey = SessionManager.getInstance().getSession().getUser().getProfile().getKey();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryApi()
                .downloadLibrary(token, userKey, mustSyncFavouriteList);
        isSyncing = true;

        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onSyncSuccess((ValueResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // On failure the init-sync key stays unset, so the next onStart tries the download
                // again.
                isSyncing = false;
                syncDialog.hide();
                if (favoriteShelf != null) {
                    favoriteShelf.refresh(false);
                }
                if (downloadedShelf != null) {
                    downloadedShelf.refresh(false);
                }
                if (recommendedShelf != null) {
                    recommendedShelf.syncLibrary();
                }
                if (e != null && e.getCause() != null && e.getCause().toString() != null)
                    DialogUtils.showMessage(getActivity(), e.getCause().toString(), Toast.LENGTH_LONG);
            }

            public void onSyncSuccess(ValueResponse valueResponse) {
                isSyncing = false;
                syncDialog.hide();
                if (favoriteShelf != null) {
                    favoriteShelf.refresh(false);
                }
                if (downloadedShelf != null) {
                    downloadedShelf.refresh(false);
                }
                if (recommendedShelf != null) {
                    recommendedShelf.syncLibrary();
                }

                // Storing the timestamp moves this account to the upload branch of
                // shouldSyncLibrary from then on; an unsuccessful response leaves the key unset.
                if (valueResponse.getData().isSuccess()) {
                    AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getAccountId())
                            .edit()
                            .putString("key_userlibrary_was_initsync", MiscUtils.getCurrentTimestamp())
                            .commit();
                }
            }
        });
    }
}
