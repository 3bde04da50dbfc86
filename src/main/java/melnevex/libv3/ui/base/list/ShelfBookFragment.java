/*
 * Fragment that shows the current user's shelf as a flat, sortable list of MagazineInfoAdapter
 * rows and hands a tapped title to the download manager. loadData calls popLevel, which gets a
 * magazine-library request from the session service and runs it on the fragment's SpiceManager.
 * userLibraryListener wraps each returned entry in a MagazineInfoAdapter and passes the list to
 * setItems4 from a background thread. The SpiceManager is started in onStart and told to stop in
 * onStop, tying requests to the fragment's started state. A click builds an EPUB or magazine
 * reader source for the item and registers it with DownloadManager.
 */
package melnevex.libv3.ui.base.list;

import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.DownloadManager;
import melnevex.lib.EpubBookLoader;
import melnevex.lib.MagazineLoader;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.GetMagazineLibraryInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.MagazineLibraryList;
import melnevex.lib.ookbeeme.service.account.MagazineLibraryResponse;
import melnevex.lib.ui.bookmark.ReaderDataSource;
import melnevex.lib.v3.download.adapter.magazine.MagazineInfoAdapter;

public class ShelfBookFragment extends SortableListFragment<MagazineInfoAdapter> {

    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Log tag that the request listener uses for its success and failure messages.
     */
    String tag = "MyShelfBookFragment";

    @Override
    public List<ItemComparator<MagazineInfoAdapter>> createSortOptions() {
        List<ItemComparator<MagazineInfoAdapter>> list = new ArrayList<>();
        // Alphabetical option on getName: pick returns the item whose name sorts first by
        // case-sensitive compareTo, and returns a on a tie.
        list.add(new ItemComparator<MagazineInfoAdapter>() {
            @Override
            public String getName() {
                return "A to Z";
            }

            @Override
            public MagazineInfoAdapter pick(MagazineInfoAdapter a, MagazineInfoAdapter b) {
                return a.getName().compareTo(b.getName()) <= 0 ? a : b;
            }
        });

        // Reverse option: pick returns the later-sorting name, or a when the names are equal.
        list.add(new ItemComparator<MagazineInfoAdapter>() {
            @Override
            public String getName() {
                return "Z to A";
            }

            @Override
            public MagazineInfoAdapter pick(MagazineInfoAdapter a, MagazineInfoAdapter b) {
                return a.getName().compareTo(b.getName()) >= 0 ? a : b;
            }
        });

        return list;
    }


    @Override
    public void onStart() {
        // Started here and stopped in onStop, so the requests that popLevel executes run while the
        // fragment is started.
        spiceManager.start(getActivity());
        super.onStart();
    }

    @Override
    public void onStop() {
        // Pairs with start in onStart; after this, the manager must be started again before it
        // executes further requests.
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void loadData() {
        // There is no once-only guard, so each loadData call sends a new library request.
        popLevel();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public String getTitle(MagazineInfoAdapter data) {
        return data.getName();
    }

    @Override
    public String getSubtitle(MagazineInfoAdapter data) {
        // Subtitle is the name with "GG" appended, so "Tech" becomes "TechGG".
        return data.getName() + "GG";
    }

    @Override
    public String getImageUrl(MagazineInfoAdapter data) {
        return data.getCoverUrl();
    }

    @Override
    public boolean isSelectable(MagazineInfoAdapter data) {
        // Rows cannot be selected, and getActions offers no actions for them anyway.
        return false;
    }

    @Override
    public boolean hasSubItems(MagazineInfoAdapter data) {
        return false;
    }

    @Override
    public List<MagazineInfoAdapter> getSubItems(MagazineInfoAdapter button) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, final ListItem<MagazineInfoAdapter> item) {
        Toast.makeText(getActivity(), "click " + item.getItem().getName() , Toast.LENGTH_SHORT).show();
        // EPUB items get an EpubBookLoader. Every other item gets a MagazineLoader, which also
        // reads the current user's name from AppSession, so that branch requires a current user.
        ReaderDataSource source = item.getItem().isEpubFormat() ? new EpubBookLoader(getActivity(), item.getItem(), null)
                : new MagazineLoader(AppSession.getInstance().getCurrentUser().getUserName(), getActivity(), item.getItem(), null, true);
        // The chosen source goes to the shared DownloadManager singleton, and this fragment keeps
        // no reference to it.
        DownloadManager.getInstance().setTask(source);
    }

    @Override
    public boolean onAction(String actionTag, List<ListItem<MagazineInfoAdapter>> selected) {
        return false;
    }

    @Override
    public List<String> getActions() {
        return new ArrayList<>();
    }

    private void popLevel() {
        if (spiceManager != null) {
            // The request is built from the current user's name, the configured app folder name
            // and the API client's session token, all read from singletons at call time.
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request =
                    SessionManager.getInstance().getService().getSession().requestMagazineLibrary(String.valueOf(AppSession.getInstance().
                                    getCurrentUser().getUserName()), AppConfig.appFolderName,
                            AppSession.getInstance().getApiClient().getSessionToken());
            Toast.makeText(getActivity(), "Start Load", Toast.LENGTH_SHORT).show();
            // Runs the request with cache key "cache_GGGGGG" and a cache expiry of 20000 ms. A
            // repeat within 20 seconds may be served from the RoboSpice cache, and the result goes
            // to userLibraryListener.
            spiceManager.execute(request, "cache_GGGGGG", 20000L, userLibraryListener);
        }
    }

    /**
     * This is a raw RequestListener, so onRequestSuccess receives an Object and casts it, and a
     * result of another type would throw ClassCastException.
     */
    RequestListener<MagazineLibraryResponse> userLibraryListener = new RequestListener() {
        @Override
        public void onRequestSuccess(Object result) {
            handleLibraryResponse((MagazineLibraryResponse) result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failures are only logged, and the list keeps whatever items it already had.
            Log.i(tag, " getUserBookLibrary onRequestFailure");
            Log.i(tag, spiceException.toString());
        }

        // Converts the response into adapters on the calling thread and moves only the setItems4
        // call onto a new thread.
        public void handleLibraryResponse(MagazineLibraryResponse result) {
            Log.i(tag, " getUserBookLibrary onRequestSuccess");
            Log.i(tag, result.toString());
            final List<MagazineInfoAdapter> items = new ArrayList<>();
            // Expects getData() to hold a MagazineLibraryList. Each entry becomes one adapter in
            // server order, and an empty list gives an empty shelf.
            for (GetMagazineLibraryInfo o : ((MagazineLibraryList) result.getData()).getItems())
                items.add(new MagazineInfoAdapter(o));
            // Hand the items over on a low-priority background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The priority is lowered inside the new thread, so it affects only this
                    // worker and not the thread that started it.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    setItems4(items);
                }
            }).start();
        }

    };
}
