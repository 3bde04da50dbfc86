package melnevex.jobs.reader;

import java.lang.reflect.Field;

import melnevex.lib.DownloadManager;
import melnevex.lib.ui.LibraryBookMainView;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.SyncProgressLayout;

/**
 * Each test stands for a new start of the app's process. Robolectric gives each test a new application but keeps the
 * app's static state in one class loader, and it quits the loopers a test started: the worker threads of the
 * DownloadManager singleton, and the shelf grids' static edit and sync state and the reader's first-open flag, are made anew as a new process would have them.
 */
final class FreshProcess {

    private FreshProcess() {
    }

    static void reset() throws Exception {
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SyncProgressLayout.enabled = false;
        SyncProgressLayout.progressStyle = 2;
        LibraryBookMainView.isSyncing = false;
        Field firstLoad = ObViewerMainView.class.getDeclaredField("isFirstLoad");
        firstLoad.setAccessible(true);
        firstLoad.set(null, true);
    }
}
