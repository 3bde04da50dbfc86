/*
 * Tracks and manages the offline content stored on the device for the signed-in account:
 * magazines, books and epubs under per-account folders, and audiobooks under the app's audio
 * folder. init must be called with the current activity before getInstance, because most methods
 * read the static activity and the session's per-account preferences. Size scans read each
 * folder's decrypted information file, resolve the matching issue directory and sum its file
 * lengths. The total is stored in preferences and reused only while the static cacheSizeKnown flag
 * is set; init and new downloads of incomplete content clear that flag. A download request goes
 * from startDownloadIfAllowed through promptWifiAndDownload (mobile-data warning, cache size) to
 * downloadWithStorageCheck, which may trim the cache and then hands a loader to DownloadManager,
 * while removal deletes files, resets flags and preference entries and notifies the shelf
 * fragments.
 */
package melnevex.libv3.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melnevex.lib.AppDateUtils;
import melnevex.lib.DateUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.EpubBookLoader;
import melnevex.lib.FileUtils;
import melnevex.lib.MagazineLoader;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.LibraryIssue;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.bookmark.ProgressListener;
import melnevex.lib.ui.bookmark.ReaderDataSource;
import melnevex.lib.ui.custom.MagazineIssueItemView;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.download.adapter.usage.AudioBookUsageItem;
import melnevex.lib.v3.download.adapter.usage.AudioChapterUsageItem;
import melnevex.lib.v3.download.adapter.usage.MagazineUsageItem;
import melnevex.lib.v3.download.adapter.usage.UsageItem;
import melnevex.lib.v3.download.adapter.usage.UsageItemCallback;
import melnevex.lib.v3.util.AsyncTaskRunner;
import melnevex.lib.v3.util.LibraryManager;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.base.tabs.ShelfTabFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose instance fields hold only size constants, the task runner, the revision callback
 * and a handler; the activity and the cache flag are static, so every caller shares them.
 */
public class OfflineStorageManager {
    /**
     * Created once by init and kept afterwards; getInstance returns null until init has run.
     */
    private static OfflineStorageManager instance = null;
    /**
     * Replaced on every init call, so dialogs, resources, preferences and fragment lookups always
     * use the most recently initialized activity.
     */
    private static FragmentActivity activity;
    /**
     * True only after a full scan has written a total to preferences. It is cleared by init and
     * before each new download of incomplete content, which forces the next size query to rescan
     * the disk.
     */
    private static boolean cacheSizeKnown = false;

    private OfflineStorageManager() {
    }

    /**
     * Lazily creates the singleton. Later calls keep the same instance but swap in the new
     * activity.
     */
    public static void init(FragmentActivity activity) {
        if (instance == null) {
            instance = new OfflineStorageManager();
        }
        OfflineStorageManager.activity = activity;

        // Resetting here means a new activity never trusts a total that was stored during an
        // earlier run.
        cacheSizeKnown = false;
    }

    /**
     * Returns null if init has not been called yet, so callers must initialize first.
     */
    public static OfflineStorageManager getInstance() {
        return instance;
    }

    /**
     * Static and public. downloadWithStorageCheck overwrites it with LibraryManager's recommended
     * cache size before using it as a threshold, so 500 only holds until that first check.
     */
    public static long maxSizeMb = 500;
    public final long bytesPerMb = 1024L * 1024L;
    /**
     * 500 MiB, i.e. 500 × 1,048,576 = 524,288,000 bytes; maxCacheMb divides this back to 500.
     */
    public long maxCacheBytes = 500L * bytesPerMb;
    public long maxCacheMb = this.maxCacheBytes / (1024L * 1024L);
    public final long defaultMaxCacheBytes = 500L * bytesPerMb;
    public final long defaultMaxCacheMb = 500;
    /**
     * Name of the encrypted metadata file inside each content folder. Its decrypted bytes are JSON
     * that builds a MagazineIssueInfo.
     */
    private final String issueInfoFileName = "information_issue.ob";

    /**
     * Sentinel passed as the preference default. A stored value equal to -1 is treated the same as
     * no stored total, so a rescan follows.
     */
    private long unknownCacheSize = -1;

    /**
     * One runner shared by computeCacheSize and loadLibraryItems. promptWifiAndDownload cancels it
     * first, and the scan bodies poll its cancelled state between items.
     */
    private final AsyncTaskRunner taskRunner = new AsyncTaskRunner();

    public FragmentActivity getActivity() {
        return activity;

    }

    /**
     * Entry point for a download tap. It decides whether the revision check runs before the normal
     * download prompt.
     */
    public void startDownloadIfAllowed(MagazineIssueItemView rowView, MagazineIssueInfo itemInfo, IssueItemController listener, Dialog alert) {
        boolean connected = AppConfig.isNetworkAvailable(activity, true);
        // When offline, the revision check is skipped and the prompt follows directly. When
        // online, handleRevision receives downloadListener; if it returns true this method stops
        // here, and the revision flow comes back later through onRedownload or onSkipDownload.
        boolean okay = !connected || !LibraryManager.handleRevision(rowView, itemInfo, listener, alert, activity, downloadListener);
        if (okay) {
            promptWifiAndDownload(rowView, itemInfo, listener, alert);
        }
    }

    /**
     * Reads the user's storage settings, warns when the device is on mobile data and the issue is
     * not complete, and then calls downloadWithStorageCheck with cleanup flags that depend on the
     * settings and, when auto delete is on, on the current cache size.
     */
    public void promptWifiAndDownload(final MagazineIssueItemView view, final MagazineIssueInfo info, final IssueItemController listener, final Dialog dialog) {
        // Stops any running scan first, so that a late callback from an earlier scan does not act
        // alongside this request.
        taskRunner.cancelTask();

        SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
        // The limit is in MB and reads 0 when unset. Both cleanup switches default to false, so
        // cleanup stays off unless the user enabled it.
        final int storageLimit = pref.getInt("key_user_storage_limit", 0);
        final boolean askBeforeDelete = pref.getBoolean("key_user_storage_ask_before_delete", false);
        final boolean autoDelete = pref.getBoolean("key_user_storage_auto_delete", false);

        // Shows the caller's progress dialog, if given, before any decision is made.
        if (dialog != null) DialogUtils.show(activity, dialog);

        Boolean is3g = false;
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo may return null on devices without a mobile radio. The resulting
        // exception is swallowed and is3g stays false, so no mobile-data warning appears.
        try {
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            is3g = networkInfo.isConnectedOrConnecting();
        } catch (Exception ignored) {

        }

        // The cache size is needed only when auto delete is on and the issue is still incomplete.
        // In every other case no scan runs and both cleanup flags are passed as false.
        if (!autoDelete || info.isCompleteInfo()) {
            Boolean connectedNow = is3g;
            // The warning is shown only on mobile data for incomplete content. Process continues
            // the download, Set up Wi-Fi opens system settings, and Cancel only hides the row's
            // progress.
            if (connectedNow && !info.isCompleteInfo()) {
                AlertDialog pDialog = new AlertDialog.Builder(activity)
                        .setTitle(Html.fromHtml("<font color='#000000'>Downloading a large content</font>"))
                        .setMessage("This content is very large. To avoid potential delays or extra data usage charge, please  us Wi-Fi connection.")
                        .setPositiveButton("Process", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {

                                if (dialog != null) DialogUtils.show(activity, dialog);
                                // Re-shows the progress dialog because the warning dialog replaced
                                // it on screen.
                                downloadWithStorageCheck(view, info, listener, false, false, dialog);
                            }
                        })
                        .setNeutralButton("Set up Wi-Fi", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                // Opens the system Wi-Fi screen. No download is started, so the
                                // progress indicator is hidden.
                                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                if (view != null) {
                                    view.setProgressVisible(false);
                                }

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (view != null) {
                                    view.setProgressVisible(false);
                                }
                            }
                        })
                        .create();

                DialogUtils.show(activity, pDialog);
            } else {
                // On Wi-Fi, or for complete content, the download goes ahead with no storage
                // cleanup.
                downloadWithStorageCheck(view, info, listener, false, false, dialog);
            }
        } else {

            final Boolean connectedNow = is3g;
            // The scan finishes before any dialog appears. The callback may run at once when a
            // stored total is trusted, or later from the task runner.
            computeCacheSize(new ProgressListener() {
                @Override
                public void onUpdate() {

                }

                @Override
                public void onUpdateAt(long sizeBytes) {
                    // The size is truncated to whole megabytes, e.g. 734,003,200 bytes gives 700.
                    // With storageLimit 500, 700 > 500 passes the user's ask and auto delete
                    // switches on; at 500 MB or less both are passed as false.
                    long sizeMb = sizeBytes / bytesPerMb;
                    if (connectedNow && !info.isCompleteInfo()) {
                        android.app.AlertDialog cDialog = new android.app.AlertDialog.Builder(activity)
                                .setTitle(Html.fromHtml("<font color='#000000'>Downloading a large content</font>"))
                                .setMessage("This content is very large. To avoid potential delays or extra data usage charge, please  us Wi-Fi connection.")
                                .setPositiveButton("Process", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int which) {

                                        // Same limit test as the Wi-Fi path below. It runs only
                                        // after the user accepts mobile data.
                                        if (sizeMb > storageLimit) {
                                            if (dialog != null) DialogUtils.show(activity, dialog);
                                            downloadWithStorageCheck(view, info, listener, askBeforeDelete, autoDelete, dialog);
                                        } else {
                                            if (dialog != null) DialogUtils.show(activity, dialog);
                                            downloadWithStorageCheck(view, info, listener, false, false, dialog);
                                        }
                                    }
                                })
                                .setNeutralButton("Set up Wi-Fi", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {

                                        if (view != null) {
                                            view.setProgressVisible(false);
                                        }
                                        // Here the progress is hidden before the settings screen
                                        // opens; either way no download starts.
                                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        if (view != null) {
                                            view.setProgressVisible(false);
                                        }
                                    }
                                })
                                .create();
                        DialogUtils.show(activity, cDialog);
                    } else {
                        // Over the limit, the user's prompt and auto delete choices drive cleanup
                        // inside downloadWithStorageCheck.
                        if (sizeMb > storageLimit) {
                            downloadWithStorageCheck(view, info, listener, askBeforeDelete, autoDelete, dialog);
                        } else {
                            downloadWithStorageCheck(view, info, listener, false, false, dialog);
                        }

                    }

                }
            });

        }

    }

    /**
     * Builds usage rows on the calling thread: magazines first, then books, then epubs, then
     * audiobooks. trimCacheToLimit removes items in this same order.
     */
    public List<UsageItem> getCachedItems() {

        final List<UsageItem> list = new ArrayList<>();
        List<String> magazineIds = listMagazineFolders();
        List<String> bookIds = listBookFolders();
        List<String> epubIds = listEpubFolders();
        // Audiobook records are looked up by the current member id, not by scanning the audio
        // folder.
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getMemberId();
        List<ObAudioUserData> userDatas = ObAudioUserData.findAll(userId, activity);

        JSONObject object;
        MagazineIssueInfo magazineIssueInfo;
        for (String id : magazineIds) {
            // A folder without a readable information file yields null and is skipped entirely.
            byte[] temp = FileUtils.readFileBytesDecrypted(new File(getMagazineDir(), id + "/" + issueInfoFileName), true, false);

            if (temp != null) {
                try {
                    object = new JSONObject(new String(temp));
                    magazineIssueInfo = new MagazineIssueInfo(object);
                    MagazineUsageItem magazineUsageItem = new MagazineUsageItem(magazineIssueInfo);
                    // Type 0 marks a magazine; removeItem handles types 0 and 1 through issue
                    // files.
                    magazineUsageItem.setType(0); //magazine = 0, book = 1

                    // The size comes from the issue directory that the parsed info resolves to
                    // under the storage root, not from the folder that was listed.
                    File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                    if (check.exists()) {
                        long size = calculateFolderSize(check);
                        magazineUsageItem.setTextSize(Formatter.formatFileSize(activity, size));
                        // The position holds the size in whole MB, e.g. 5,767,168 bytes gives 5;
                        // an item under 1 MB counts as 0 when trimming.
                        magazineUsageItem.setPosition(size / bytesPerMb);

                    } else {
                        // A dash stands for content whose issue directory is gone; the item is
                        // still listed.
                        magazineUsageItem.setTextSize("-");
                    }
                    list.add(magazineUsageItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        for (String id : bookIds) {
            byte[] temp = FileUtils.readFileBytesDecrypted(new File(getBooksDir(), id + "/" + issueInfoFileName), true, false);

            if (temp != null) {
                try {
                    object = new JSONObject(new String(temp));
                    magazineIssueInfo = new MagazineIssueInfo(object);
                    MagazineUsageItem magazineUsageItem = new MagazineUsageItem(magazineIssueInfo);
                    magazineUsageItem.setType(1); //magazine = 0, book = 1

                    File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                    if (check.exists()) {
                        long size = calculateFolderSize(check);
                        magazineUsageItem.setTextSize(Formatter.formatFileSize(activity, size));
                        magazineUsageItem.setPosition(size / bytesPerMb);

                    } else {
                        magazineUsageItem.setTextSize("-");
                    }
                    list.add(magazineUsageItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        for (String id : epubIds) {
            byte[] temp = FileUtils.readFileBytesDecrypted(new File(getEpubDir(), id + "/" + issueInfoFileName), true, false);

            if (temp != null) {
                try {
                    object = new JSONObject(new String(temp));
                    magazineIssueInfo = new MagazineIssueInfo(object);
                    MagazineUsageItem magazineUsageItem = new MagazineUsageItem(magazineIssueInfo);
                    // Epubs share type 1 with books, so removal treats both the same way.
                    magazineUsageItem.setType(1); //magazine = 0, book = 1

                    File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                    if (check.exists()) {
                        long size = calculateFolderSize(check);
                        magazineUsageItem.setTextSize(Formatter.formatFileSize(activity, size));
                        magazineUsageItem.setPosition(size / bytesPerMb);

                    } else {
                        magazineUsageItem.setTextSize("-");
                    }
                    list.add(magazineUsageItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        int id;
        for (ObAudioUserData userData : userDatas) {
            AudioBookUsageItem audioBookUsageItem = new AudioBookUsageItem(userData);
            id = userData.getAudiobookId();

            // getAudioDir returns an empty path when the folder is missing, and that measures as 0
            // bytes.
            long audioSize = calculateFolderSize(getAudioDir(id));

            // Chapter rows are built from the chapter records; buildChapterItems also checks
            // chapter file lengths.
            audioBookUsageItem.setChildren(buildChapterItems(userData));
            audioBookUsageItem.setTextSize(Formatter.formatFileSize(activity, audioSize));
            audioBookUsageItem.setPosition(audioSize / bytesPerMb);

            // Only audiobooks with bytes on disk are listed, so records whose files were deleted
            // stay hidden.
            if (audioSize > 0) {
                list.add(audioBookUsageItem);
            }

        }


        return list;
    }

    /**
     * The path is rebuilt on each call from the current session's account name, so it follows
     * whichever account is signed in. The result is <storage root>/App/<app folder>/<account
     * name>/magazine.
     */
    public File getMagazineDir() {
        return new File(AppConfig.getStorageRoot(),
                "/App/" + AppConfig.appFolderName + "/" + SessionManager.getInstance().getSession().getAccount().getName() + "/magazine");
    }

    /**
     * Same layout as getMagazineDir, ending in books.
     */
    public File getBooksDir() {
        return new File(AppConfig.getStorageRoot(),
                "/App/" + AppConfig.appFolderName + "/" + SessionManager.getInstance().getSession().getAccount().getName() + "/books");
    }

    /**
     * Same layout as getMagazineDir, ending in epub.
     */
    public File getEpubDir() {
        return new File(AppConfig.getStorageRoot(),
                "/App/" + AppConfig.appFolderName + "/" + SessionManager.getInstance().getSession().getAccount().getName() + "/epub");

    }

    /**
     * Returns an empty list when the folder does not exist yet, so first-run scans add nothing.
     */
    public List<String> listMagazineFolders() {
        File magazineDir = getMagazineDir();

        ArrayList<String> folders;
        if (!magazineDir.exists()) {
            folders = new ArrayList<>();
            return folders;
        } else {
            // File.list returns the names of all entries, not only subfolders. An entry without an
            // information file is dropped later by the null check.
            folders = new ArrayList<>(Arrays.asList(magazineDir.list()));
        }
        return folders;
    }

    public List<String> listBookFolders() {

        File bookDir = getBooksDir();

        ArrayList<String> folders;
        if (!bookDir.exists()) {
            folders = new ArrayList<>();
            return folders;
        } else {
            folders = new ArrayList<>(Arrays.asList(bookDir.list()));
        }

        return folders;
    }

    public List<String> listEpubFolders() {

        File epubDir = getEpubDir();

        ArrayList<String> folders;
        if (!epubDir.exists()) {
            folders = new ArrayList<>();
            return folders;
        } else {
            folders = new ArrayList<>(Arrays.asList(epubDir.list()));
        }

        return folders;
    }

    /**
     * Audio lives under the app directory in obaudio, not under the per-account storage root, so
     * it is not split by account name.
     */
    public List<String> listAudioFolders() {
        File audioDir = new File(melnevex.lib.v3.app.AppConfig.getInstance().getAppDir(), "obaudio/");

        ArrayList<String> folders;
        if (!audioDir.exists()) {
            folders = new ArrayList<>();
            return folders;
        } else {
            folders = new ArrayList<>(Arrays.asList(audioDir.list()));
        }

        return folders;
    }

    /**
     * Returns the folder for one audiobook id, or an empty path when it is absent.
     */
    public File getAudioDir(int audioIssueId) {
        File audioDir = new File(melnevex.lib.v3.app.AppConfig.getInstance().getAppDir(), "obaudio/" + audioIssueId);
        if (!audioDir.exists()) {
            // An empty abstract path neither exists nor lists children, so calculateFolderSize
            // returns 0 for it without a null check.
            audioDir = new File("");
        }

        return audioDir;
    }

    /**
     * Recursively sums the lengths of regular files under dir. Null, empty or unreadable
     * directories give 0.
     */
    public long calculateFolderSize(File dir) {
        long result = 0;
        if (dir != null) {
            // listFiles returns null for a regular file, so passing a file rather than a directory
            // gives 0, not its length.
            if (dir.listFiles() == null || dir.listFiles().length == 0) {
                return result;
            } else {
                for (int i = 0; i < dir.listFiles().length; i++) {
                    if (dir.listFiles()[i] != null) {
                        if (dir.listFiles()[i].isFile()) {
                            result += dir.listFiles()[i].length();
                        } else {
                            // Subdirectories are summed by recursion, so depth is limited only by
                            // the stack.
                            result += calculateFolderSize(dir.listFiles()[i]);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reports the total cached bytes through the listener. It reuses the stored total when
     * trusted; otherwise it scans in the task runner and stores the new total.
     */
    public void computeCacheSize(final ProgressListener listener) {
        if (cacheSizeKnown) {
            long result;
            SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
            result = pref.getLong("key_user_storage_cache_space_used", unknownCacheSize);

            // Fast path: onUpdate and then onUpdateAt run synchronously on the caller's thread
            // before the method returns.
            if (result != unknownCacheSize) {
                listener.onUpdate();
                listener.onUpdateAt(result);
                return;
            }
        }
        //update cacheSizeKnown lastly
        taskRunner.execute(new AsyncTaskRunner.TaskListener() {
            // These fields are set when the listener object is built inside computeCacheSize, so
            // the folder lists and audio records reflect the moment of the call, not the moment
            // onWork runs.
            long totalSize = 0;
            List<String> magazineIds = listMagazineFolders();
            List<String> bookIds = listBookFolders();
            List<String> epubIds = listEpubFolders();
            int userId = SessionManager.getInstance().getSession().getAccount().getUser().getMemberId();
            List<ObAudioUserData> userDatas = ObAudioUserData.findAll(userId, activity);

            @Override
            public void onStart() {
                // Lets the caller show progress before the scan begins.
                listener.onUpdate();

            }

            @Override
            public void onComplete() {
                // The listener gets the total before it is stored, so the callback runs even if
                // the preference write is slow.
                listener.onUpdateAt(totalSize);

                SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
                // commit writes synchronously, so a later getUsedCacheSize sees this value once
                // the flag is set.
                pref.edit().putLong("key_user_storage_cache_space_used", totalSize).commit();
                // The flag is set last, after the value is stored, so no reader trusts the flag
                // while the stored total is still old.
                cacheSizeKnown = true;
            }

            public boolean isCancelled() {
                return taskRunner.isTaskCancelled();
            }

            @Override
            public void onWork() {
                // The cancelled state is checked before each item; an early return leaves
                // totalSize holding only the part already summed.
                if (isCancelled()) return;


                JSONObject object;
                MagazineIssueInfo magazineIssueInfo;
                // Same parse and size steps as getCachedItems, but only the byte total is kept.
                for (String id : magazineIds) {
                    if (isCancelled()) return;
                    byte[] temp = FileUtils.readFileBytesDecrypted(new File(getMagazineDir(), id + "/" + issueInfoFileName), true, false);

                    if (temp != null) {
                        try {
                            object = new JSONObject(new String(temp));
                            magazineIssueInfo = new MagazineIssueInfo(object);

                            File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                            if (check.exists()) {
                                long size = calculateFolderSize(check);
                                totalSize += size;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (String id : bookIds) {

                    if (isCancelled()) return;
                    byte[] temp = FileUtils.readFileBytesDecrypted(new File(getBooksDir(), id + "/" + issueInfoFileName), true, false);

                    if (temp != null) {
                        try {
                            object = new JSONObject(new String(temp));
                            magazineIssueInfo = new MagazineIssueInfo(object);

                            File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                            if (check.exists()) {
                                long size = calculateFolderSize(check);
                                totalSize += size;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (String id : epubIds) {
                    if (isCancelled()) return;
                    byte[] temp = FileUtils.readFileBytesDecrypted(new File(getEpubDir(), id + "/" + issueInfoFileName), true, false);

                    if (temp != null) {
                        try {
                            object = new JSONObject(new String(temp));
                            magazineIssueInfo = new MagazineIssueInfo(object);

                            File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                            if (check.exists()) {
                                long size = calculateFolderSize(check);
                                totalSize += size;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                int id;
                for (ObAudioUserData userData : userDatas) {
                    if (isCancelled()) return;

                    AudioBookUsageItem audioBookUsageItem = new AudioBookUsageItem(userData);
                    id = userData.getAudiobookId();

                    // Audio bytes are added even when an audiobook's folder is missing; that case
                    // adds 0.
                    long audioSize = calculateFolderSize(getAudioDir(id));
                    totalSize += audioSize;
                    audioBookUsageItem.setChildren(buildChapterItems(userData));
                    audioBookUsageItem.setTextSize(Formatter.formatFileSize(activity, audioSize));
                    audioBookUsageItem.setPosition(audioSize / bytesPerMb);
                }


            }
        });

    }

    /**
     * Builds the grouped usage list and the total size in one task. Results are delivered through
     * usageItemCallback, and the total is stored like computeCacheSize stores it.
     */
    public void loadLibraryItems(UsageItemCallback usageItemCallback) {
        taskRunner.execute(new AsyncTaskRunner.TaskListener() {
            long totalSize = 0;
            // Final list with a header row before each non-empty group; the per-type lists below
            // are merged into it in order.
            List<UsageItem> list = new ArrayList<>();
            List<String> magazineIds = listMagazineFolders();
            List<String> bookIds = listBookFolders();
            List<String> epubIds = listEpubFolders();
            int userId = SessionManager.getInstance().getSession().getAccount().getUser().getMemberId();
            List<ObAudioUserData> userDatas = ObAudioUserData.findAll(userId, activity);
            List<UsageItem> magazineList = new ArrayList<>();
            List<UsageItem> bookList = new ArrayList<>();
            List<UsageItem> epubList = new ArrayList<>();
            List<UsageItem> audioList = new ArrayList<>();

            @Override
            public void onStart() {

                // Clears the callback's previous items before the new scan so stale rows are not
                // shown alongside new ones.
                usageItemCallback.clear();
            }

            @Override
            public void onComplete() {

                // The total is set before the items, then stored, and the cache flag is marked as
                // known.
                usageItemCallback.setTotalSize(totalSize);
                usageItemCallback.setItems(list);

                SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
                pref.edit().putLong("key_user_storage_cache_space_used", totalSize).commit();
                cacheSizeKnown = true;

            }

            public boolean isCancelled() {
                return taskRunner.isTaskCancelled();
            }

            @Override
            public void onWork() {
                if (isCancelled()) return;

                JSONObject object;
                MagazineIssueInfo magazineIssueInfo;
                for (String id : magazineIds) {
                    if (isCancelled()) return;
                    byte[] temp = FileUtils.readFileBytesDecrypted(new File(getMagazineDir(), id + "/" + issueInfoFileName), true, false);

                    if (temp != null) {
                        try {
                            object = new JSONObject(new String(temp));
                            magazineIssueInfo = new MagazineIssueInfo(object);
                            MagazineUsageItem magazineUsageItem = new MagazineUsageItem(magazineIssueInfo);
                            magazineUsageItem.setType(0); //magazine = 0, book = 1

                            File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                            if (check.exists()) {
                                long size = calculateFolderSize(check);
                                magazineUsageItem.setTextSize(Formatter.formatFileSize(activity, size));
                                magazineUsageItem.setPosition(size / bytesPerMb);
                                // Only content whose issue directory exists adds to the total;
                                // missing directories show a dash and add nothing.
                                totalSize += size;
                            } else {
                                magazineUsageItem.setTextSize("-");
                            }
                            magazineList.add(magazineUsageItem);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A MagazineUsageItem with download state 3 and a section title is placed before
                // each non-empty group. Groups appear as magazines, books, epubs, then audiobooks.
                if (magazineList.size() != 0) {
                    MagazineUsageItem magazineBreak = new MagazineUsageItem();
                    magazineBreak.setDownloadState(3);
                    magazineBreak.setTitle(activity.getResources().getString(R.string.label_downloaded_menu_magazine));
                    list.add(magazineBreak);
                    list.addAll(magazineList);
                }

                for (String id : bookIds) {
                    if (isCancelled()) return;
                    byte[] temp = FileUtils.readFileBytesDecrypted(new File(getBooksDir(), id + "/" + issueInfoFileName), true, false);

                    if (temp != null) {
                        try {
                            object = new JSONObject(new String(temp));
                            magazineIssueInfo = new MagazineIssueInfo(object);
                            MagazineUsageItem magazineUsageItem = new MagazineUsageItem(magazineIssueInfo);
                            magazineUsageItem.setType(1); //magazine = 0, book = 1

                            File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                            if (check.exists()) {
                                long size = calculateFolderSize(check);
                                magazineUsageItem.setTextSize(Formatter.formatFileSize(activity, size));
                                magazineUsageItem.setPosition(size / bytesPerMb);
                                totalSize += size;

                            }
                            // Books whose directory is missing are still listed but get no size
                            // text, unlike magazines, which show a dash.
                            bookList.add(magazineUsageItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (bookList.size() != 0) {
                    MagazineUsageItem magazineBreak = new MagazineUsageItem();
                    magazineBreak.setDownloadState(3);
                    magazineBreak.setTitle(activity.getResources().getString(R.string.label_downloaded_menu_book));
                    list.add(magazineBreak);
                    list.addAll(bookList);
                }

                for (String id : epubIds) {
                    if (isCancelled()) return;
                    byte[] temp = FileUtils.readFileBytesDecrypted(new File(getEpubDir(), id + "/" + issueInfoFileName), true, false);

                    if (temp != null) {
                        try {
                            object = new JSONObject(new String(temp));
                            magazineIssueInfo = new MagazineIssueInfo(object);
                            MagazineUsageItem magazineUsageItem = new MagazineUsageItem(magazineIssueInfo);
                            magazineUsageItem.setType(1); //magazine = 0, book = 1

                            File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                            if (check.exists()) {
                                long size = calculateFolderSize(check);
                                magazineUsageItem.setTextSize(Formatter.formatFileSize(activity, size));
                                magazineUsageItem.setPosition(size / bytesPerMb);
                                totalSize += size;

                            }
                            // Epubs follow the same rules as books, including type 1.
                            epubList.add(magazineUsageItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (epubList.size() != 0) {
                    MagazineUsageItem magazineBreak = new MagazineUsageItem();
                    magazineBreak.setDownloadState(3);
                    magazineBreak.setTitle(activity.getResources().getString(R.string.label_downloaded_menu_epub));
                    list.add(magazineBreak);
                    list.addAll(epubList);
                }

                int id;
                for (ObAudioUserData userData : userDatas) {
                    if (isCancelled()) return;

                    AudioBookUsageItem audioBookUsageItem = new AudioBookUsageItem(userData);
                    id = userData.getAudiobookId();

                    long audioSize = calculateFolderSize(getAudioDir(id));
                    // The audio size goes into the total before the zero check, so a zero-byte
                    // audiobook adds nothing and is not listed.
                    totalSize += audioSize;
                    audioBookUsageItem.setChildren(buildChapterItems(userData));
                    audioBookUsageItem.setTextSize(Formatter.formatFileSize(activity, audioSize));
                    audioBookUsageItem.setPosition(audioSize / bytesPerMb);

                    if (audioSize > 0) {
                        audioList.add(audioBookUsageItem);
                    }

                }

                // The audiobook header is added only if at least one audiobook has bytes on disk.
                if (audioList.size() != 0) {
                    MagazineUsageItem magazineBreak = new MagazineUsageItem();
                    magazineBreak.setDownloadState(3);
                    magazineBreak.setTitle(activity.getResources().getString(R.string.label_downloaded_menu_audiobook));
                    list.add(magazineBreak);
                    list.addAll(audioList);
                }
            }
        });
    }

    /**
     * Turns an audiobook's chapter records into rows for the chapters that have a file on disk.
     * Chapters that fail the check are marked not downloaded in memory only, because nothing is
     * saved here.
     */
    public List<UsageItem> buildChapterItems(ObAudioUserData userData) {
        List<ObAudioChapterData> rawItems = new ArrayList<>();
        List<UsageItem> children = new ArrayList<>();

        long audioChapterSize;
        String previousPath = "";
        // Chapters are copied into a new list so that iterating does not depend on the list that
        // getChapters returned.
        rawItems.addAll(userData.getChapters(activity));
        for (ObAudioChapterData audioChapterData : rawItems) {
            AudioChapterUsageItem audioChapterUsageItem = new AudioChapterUsageItem(audioChapterData);
            // File.length returns 0 for a missing file, so missing and empty chapters look the
            // same.
            audioChapterSize = new File(audioChapterData.getPath()).length();
            // Example: paths A (3 MB), A, B (0 bytes) give one row for the first A; the second A
            // repeats the previous path and B is empty.
            if (audioChapterSize == 0 || previousPath.equalsIgnoreCase(audioChapterData.getPath())) {
                //for chapter that length equals 0 or when path equals previous path
                //chapter is marked as not downloaded
                audioChapterData.setDownloaded(false);
            } else {
                audioChapterUsageItem.setTextSize(Formatter.formatFileSize(activity, audioChapterSize));
                audioChapterUsageItem.setPosition(audioChapterSize / bytesPerMb);
                // The title comes from the chapter number, e.g. chapter 4 becomes "Chapter 4".
                audioChapterUsageItem.setTitle("Chapter " + audioChapterData.getChapter());
                children.add(audioChapterUsageItem);
            }
            // The previous path is updated for every chapter, so a run of three identical paths
            // still yields only one row.
            previousPath = audioChapterData.getPath();
            // Logs all audio data for the user on each chapter; the cost grows with the number of
            // chapters.
            ObAudioUserData.LogAll(activity, userData.getUserId());
        }
        return children;
    }

    /**
     * Synchronous version of computeCacheSize: it returns the stored total when trusted, or else
     * scans on the calling thread and stores the result.
     */
    public long getUsedCacheSize() {
        long result;
        if (cacheSizeKnown) {
            SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
            result = pref.getLong("key_user_storage_cache_space_used", unknownCacheSize);
            if (result != unknownCacheSize) {
                return result;
            }
        }

        // Full rescan starting from 0. It reads every information file and walks every issue
        // directory, so it can be slow on large libraries.
        result = 0;
        List<String> magazineIds = listMagazineFolders();
        List<String> bookIds = listBookFolders();
        List<String> epubIds = listEpubFolders();
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getMemberId();
        List<ObAudioUserData> userDatas = ObAudioUserData.findAll(userId, activity);


        JSONObject object;
        MagazineIssueInfo magazineIssueInfo;
        for (String id : magazineIds) {
            byte[] temp = FileUtils.readFileBytesDecrypted(new File(getMagazineDir(), id + "/" + issueInfoFileName), true, false);

            if (temp != null) {
                try {
                    object = new JSONObject(new String(temp));
                    magazineIssueInfo = new MagazineIssueInfo(object);
                    File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                    if (check.exists()) {
                        long size = calculateFolderSize(check);
                        result += size;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        for (String id : bookIds) {
            byte[] temp = FileUtils.readFileBytesDecrypted(new File(getBooksDir(), id + "/" + issueInfoFileName), true, false);

            if (temp != null) {
                try {
                    object = new JSONObject(new String(temp));
                    magazineIssueInfo = new MagazineIssueInfo(object);
                    File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                    if (check.exists()) {
                        long size = calculateFolderSize(check);
                        result += size;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        for (String id : epubIds) {
            byte[] temp = FileUtils.readFileBytesDecrypted(new File(getEpubDir(), id + "/" + issueInfoFileName), true, false);

            if (temp != null) {
                try {
                    object = new JSONObject(new String(temp));
                    magazineIssueInfo = new MagazineIssueInfo(object);
                    File check = melnevex.lib.v3.util.FileUtils.issueDirectory(AppConfig.getStorageRoot(), magazineIssueInfo);
                    if (check.exists()) {
                        long size = calculateFolderSize(check);
                        result += size;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        int id;
        for (ObAudioUserData userData : userDatas) {
            AudioBookUsageItem audioBookUsageItem = new AudioBookUsageItem(userData);
            id = userData.getAudiobookId();

            long audioSize = calculateFolderSize(getAudioDir(id));
            result += audioSize;
            // Chapter rows are built here as in the other scans; the stored total uses only
            // audioSize.
            audioBookUsageItem.setChildren(buildChapterItems(userData));
            audioBookUsageItem.setTextSize(Formatter.formatFileSize(activity, audioSize));
            audioBookUsageItem.setPosition(audioSize / bytesPerMb);
        }

        SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
        // Stores the scan result and marks it trusted, the same way the asynchronous scans do.
        pref.edit().putLong("key_user_storage_cache_space_used", result).commit();
        cacheSizeKnown = true;

        return result;
    }

    /**
     * Turns off edit mode on the sync and shelf tabs, looked up by their tab-title tags, after
     * items are removed.
     */
    public void refreshLibraryFragments() {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(activity.getResources().getString(R.string.label_tab_sync));

        if (fragment != null) {
            // The fragment under the sync tag must be a ShelfSyncFragment; any other type there
            // would throw ClassCastException.
            ShelfSyncFragment myShelfFragment = (ShelfSyncFragment) fragment;
            myShelfFragment.setEditMode(false);
        }
        Fragment fragment2 = manager.findFragmentByTag(activity.getResources().getString(R.string.label_tab_shelf));

        if (fragment2 != null) {
            ShelfTabFragment shelfFragment = (ShelfTabFragment) fragment2;
            if (shelfFragment != null) {
                shelfFragment.setEditMode(false);
            }
        }
    }

    //callback for when item deleted
    private void notifyIssueChanged(MagazineIssueInfo mag) {

        // Updates both shelf tabs about one issue whose files were removed: the sync tab drops it
        // and the shelf tab adds it. The updates are posted through the handler rather than run
        // directly.
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(activity.getResources().getString(R.string.label_tab_sync));
        if (fragment != null) {
            final ShelfSyncFragment syncFragment = (ShelfSyncFragment) fragment;
            if (syncFragment != null) {
                // Posting defers the tab update to the looper the handler was bound to when the
                // singleton was created, so callers on other threads do not touch fragments
                // directly.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncFragment.removeFromTabs(mag);

                    }
                });

            }
        }
        Fragment fragment2 = manager.findFragmentByTag(activity.getResources().getString(R.string.label_tab_shelf));
        if (fragment2 != null) {
            final ShelfTabFragment shelfFragment = (ShelfTabFragment) fragment2;
            if (shelfFragment != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shelfFragment.addIssue(mag);

                    }
                });

            }
        }

    }

    /**
     * Synchronously frees space when used MB exceeds the user's limit. Items are removed in the
     * order getCachedItems returns them, skipping any that are kept.
     */
    public void trimCacheToLimit() {

        // Both values are whole MB. With a limit of 0 (unset), any used size of at least 1 MB is
        // over the limit.
        long usedSize = this.getUsedCacheSize() / bytesPerMb;
        int limitSize = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId()).getInt("key_user_storage_limit", 0);
        if (usedSize <= limitSize) {
            return;
        }
        List<UsageItem> cachedItems = this.getCachedItems();
        List<UsageItem> items = new ArrayList<>();
        long removed = 0;
        for (UsageItem item : cachedItems) {
            // An item whose storage key has a true boolean setting is kept and never selected.
            if (!getBooleanSetting(item.getStorageKey())) {
                items.add(item);
                removed += item.getPosition();
            }
            // Example: used 700 and limit 500 give a target of 200; items of 120 and 90 MB reach
            // 210, which is at least 200, so the loop stops after two.
            if (removed >= Math.abs(usedSize - limitSize)) {
                break;
            }
        }

        // Selection finishes before deletion starts, so removal does not change the list being
        // walked.
        for (UsageItem item : items) {
            removeItem(item);
        }
        // Edit mode is turned off after the deletions.
        refreshLibraryFragments();
    }

    /**
     * Trims using the cache size from computeCacheSize. The item list and limit are taken when
     * this method runs.
     */
    public void trimCacheToLimitAsync() {

        computeCacheSize(new ProgressListener() {
            long usedSize = 0;
            long removed = 0;

            // Read when the listener is constructed, which happens before computeCacheSize is
            // called.
            int limitSize = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId()).getInt("key_user_storage_limit", 0);

            // getCachedItems runs synchronously here, on the caller's thread, before the size
            // query starts.
            List<UsageItem> cachedItems = OfflineStorageManager.this.getCachedItems();
            List<UsageItem> items = new ArrayList<>();


            @Override
            public void onUpdate() {

            }

            @Override
            public void onUpdateAt(long position) {
                // The reported bytes are converted to whole MB before comparing with the limit, as
                // in trimCacheToLimit.
                usedSize = position / bytesPerMb;
                for (UsageItem item : cachedItems) {
                    if (!OfflineStorageManager.this.getBooleanSetting(item.getStorageKey())) {
                        items.add(item);
                        removed += item.getPosition();
                    }
                    if (removed >= Math.abs(usedSize - limitSize)) {
                        break;
                    }
                }

                for (UsageItem item : items) {
                    OfflineStorageManager.this.removeItem(item);
                }
                OfflineStorageManager.this.refreshLibraryFragments();
            }
        });
    }

    /**
     * Deletes one item's local content and clears its preference entries. It returns false when
     * the item's type or state has no handler or no issue data is attached.
     */
    public boolean removeItem(UsageItem item) {
        boolean result = true;
        String id = item.getStorageKey();

        SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
        SharedPreferences prefDownload = AppDateUtils.getDownloadPreferences(activity);
        // Types 0 and 1 (magazines, books and epubs) clear both downloaded flags on the attached
        // issue info before deleting files.
        if ((item.getType() == 0) || (item.getType() == 1)) {
            item.getIssueInfo().setIsDownloadedCover(false);
            item.getIssueInfo().setIsDownloadedContent(false);


            LibraryIssue issueData = item.getLibraryItem();
            MagazineIssueInfo magazine = item.getIssueInfo();

            // The library issue is preferred when present; its directory is reset through the v3
            // FileUtils and its info is marked incomplete.
            if (issueData != null) {
                melnevex.lib.v3.util.FileUtils.resetMagazineDirectory(issueData);

                issueData.getMagazineIssueInfo().setComplete(false);
                notifyIssueChanged(issueData.getMagazineIssueInfo());
            } else if (magazine != null) {
                FileUtils.deleteIssueFiles(magazine);

                magazine.setComplete(false);
                notifyIssueChanged(magazine);
            } else {
                result = false;
            }

        } else if (item.getType() == 3) {

            // Type 3 is audio: download state 2 means a whole audiobook and 0 means one chapter.
            int type = item.getDownloadState();
            if (type == 2) { //delete audiobook
                ObAudioUserData userData = ((AudioBookUsageItem) item).getAudioUserData();
                List<ObAudioChapterData> chapters = userData.getChapters(activity);
                // Chapter flags change in memory only; removeItemAndSave is the variant that also
                // saves them.
                for (ObAudioChapterData chapter : chapters) {
                    if (chapter.isDownloaded()) {
                        chapter.setDownloaded(false);
                    }
                }

                melnevex.lib.v3.util.FileUtils.resetAudioDirectory(userData, activity);

                Log.i("LibraryUtils", "deleteAudioBook");

            } else if (type == 0) { //delete audio chapter
                // The cast requires that audio items with state 0 be AudioChapterUsageItem
                // instances.
                ObAudioChapterData audioChapterData = ((AudioChapterUsageItem) item).getChapterData();
                audioChapterData.getPath();

                audioChapterData.setDownloaded(false);

                melnevex.lib.v3.util.FileUtils.deleteAudioChapter(audioChapterData, activity);
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        // Preference entries under the storage key and issue code are removed even when result is
        // false, so the item is forgotten either way.
        pref.edit().remove(id).commit();
        pref.edit().remove(item.getIssueCode()).commit();

        // The download preferences entry is keyed by issue code as well.
        prefDownload.edit().remove(item.getIssueCode()).commit();

        return result;
    }

    /**
     * Like removeItem, but it saves chapter changes through the given context and returns nothing.
     * It does not clear the issue's cover and content flags.
     */
    public void removeItemAndSave(UsageItem item, Context db) {
        String id = item.getStorageKey();

        SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());
        SharedPreferences prefDownload = AppDateUtils.getDownloadPreferences(activity);
        if ((item.getType() == 0) || (item.getType() == 1)) {


            LibraryIssue issueData = item.getLibraryItem();
            MagazineIssueInfo magazine = item.getIssueInfo();

            // Unlike removeItem, the library and issue-info paths are not exclusive; when both are
            // present, both deletions and both notifications run.
            if (issueData != null) {
                melnevex.lib.v3.util.FileUtils.resetMagazineDirectory(issueData);

                issueData.getMagazineIssueInfo().setComplete(false);
                notifyIssueChanged(issueData.getMagazineIssueInfo());
            }
            if (magazine != null) {
                FileUtils.deleteIssueFiles(magazine);

                magazine.setComplete(false);
                notifyIssueChanged(magazine);
            }

        } else if (item.getType() == 3) {

            int type = item.getDownloadState();
            if (type == 2) { //delete audiobook
                ObAudioUserData userData = ((AudioBookUsageItem) item).getAudioUserData();
                List<ObAudioChapterData> chapters = userData.getChapters(activity);
                for (ObAudioChapterData chapter : chapters) {
                    if (chapter.isDownloaded()) {
                        chapter.setDownloaded(false);
                        // Each chapter is saved right after its flag changes, so the stored state
                        // matches the deleted files.
                        chapter.save(db);
                    }
                }

                melnevex.lib.v3.util.FileUtils.resetAudioDirectory(userData, activity);

                Log.i("LibraryUtils", "deleteAudioBook");

            } else if (type == 0) { //delete audio chapter
                ObAudioChapterData audioChapterData = ((AudioChapterUsageItem) item).getChapterData();
                audioChapterData.getPath();

                audioChapterData.setDownloaded(false);

                // The flag is saved before the chapter file is deleted.
                audioChapterData.save(db);
                melnevex.lib.v3.util.FileUtils.deleteAudioChapter(audioChapterData, activity);
            }
        }

        pref.edit().remove(id).commit();
        pref.edit().remove(item.getIssueCode()).commit();

        prefDownload.edit().remove(item.getIssueCode()).commit();

    }

    /**
     * Decides how to start a download. askUser and clean request cleanup, both are ignored for
     * complete content, and once cleanup is settled the method checks free space against the
     * recommended cache size.
     */
    public void downloadWithStorageCheck(MagazineIssueItemView view, final MagazineIssueInfo info, final IssueItemController listener, boolean askUser, boolean clean, Dialog alert) {
        boolean promptUser = askUser;
        boolean autoClean = clean;
        boolean allowed;
        DateUtils.formatDate(info.getIssueDate(), "dd MMM yyyy");

        // Complete content never triggers cleanup or a reminder.
        if (info.isCompleteInfo()) {
            autoClean = false;
            promptUser = false;
        }
        // The int limit is promoted to long before multiplying, e.g. 500 × 1,048,576 = 524,288,000
        // bytes, so large limits do not overflow.
        long storageLimitBytes = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId()).getInt("key_user_storage_limit", 0) * bytesPerMb;

        // Cleanup path: ask first if requested, otherwise trim and continue.
        if (autoClean) {
            if (promptUser) {
                if (activity != null) {
                    // Reminder telling the user only the limit's worth of space is set aside for
                    // cached content; the formatted limit is inserted into the message.
                    DialogHelper.showDialog(activity, true,
                                activity.getResources().getString(R.string.label_dialog_title_download_reminder) + "!",
                                activity.getResources().getString(R.string.label_only) + " " + Formatter.formatFileSize(activity, storageLimitBytes) + " " + activity.getResources().getString(R.string.label_space_for_cached_content),
                                activity.getResources().getString(R.string.label_about_to),
                                activity.getResources().getString(R.string.cancel),
                                true,
                                true,
                                new DialogHelper.PrimaryCallback() {
                                    @Override
                                    public void onSelected() {

                                        if (alert != null) DialogUtils.show(activity, alert);
                                        // Primary choice: run again with clean true and no prompt,
                                        // which falls through to trim and continue.
                                        downloadWithStorageCheck(view, info, listener, false, true, alert);
                                    }
                                },
                                new DialogHelper.SecondaryCallback() {
                                    @Override
                                    public void onSelected() {

                                        if (alert != null) DialogUtils.show(activity, alert);
                                        // Secondary choice: download without cleanup.
                                        downloadWithStorageCheck(view, info, listener, false, false, alert);
                                    }
                                });
                }
            } else {
                // Trimming is started first; the recursive call with both flags false goes to the
                // free-space branch, so it cannot loop back here.
                trimCacheToLimitAsync();
                downloadWithStorageCheck(view, info, listener, false, false, alert);
            }
        } else {

            // Free bytes on external storage converted to whole MB, e.g. 2,147,483,648 bytes gives
            // 2048.
            long sizeOnDevice = (((LibraryManager.rebuildContent().getAvailableBytes(Environment.getExternalStorageDirectory().getPath())) / (1024 * 1024)));
            // Overwrites the static threshold on every call, so maxSizeMb always reflects the
            // latest recommendation after this line.
            maxSizeMb = LibraryManager.rebuildContent().getRecommendedCacheMb();

            // The size check applies only when free space is at or below the recommended cache
            // size and the content is incomplete; with more free space, or for complete content,
            // the download starts without a dialog.
            if (sizeOnDevice <= maxSizeMb && !info.isCompleteInfo()) {
                allowed = true;
            } else {
                allowed = false;
            }

            if (allowed) {
                // The estimate doubles the file size plus the interactive size, e.g. (100 MB + 20
                // MB) × 2 = 240 MB.
                long ssss = ((info.getFilesize() + info.getInteractiveSize()) * 2) / (1024 * 1024);
                // The estimate must be positive and below both the recommended size and the free
                // space; otherwise a blocking dialog is shown instead.
                if ((ssss < maxSizeMb && ssss < sizeOnDevice) && (ssss > 0)) {
                    if (activity != null) {
                        DialogHelper.showDialog(activity, true,
                                    activity.getResources().getString(R.string.label_dialog_title_download_reminder) + "!",
                                    activity.getResources().getString(R.string.app_limit_size) + " " + maxSizeMb + "MB",
                                    activity.getResources().getString(R.string.title_dialog_download_now),
                                    activity.getResources().getString(R.string.cancel),
                                    true,
                                    true,
                                    new DialogHelper.PrimaryCallback() {
                                        @Override
                                        public void onSelected() {
                                            if (view != null) {

                                                // Epub content gets EpubBookLoader; everything else
                                                // gets MagazineLoader for the current user, whose
                                                // last argument is false here when a row view exists
                                                // and true when there is none.
                                                ReaderDataSource magazineLoader = info.isEpubFormat() ? new EpubBookLoader(activity, info, listener)
                                                        : new MagazineLoader(AppSession.getInstance().getCurrentUser().getUserName(), activity, info, listener, false);


                                                if (!info.isCompleteInfo()) {
                                                    // Clearing the flag makes the next size query
                                                    // rescan, because new files are about to be written.
                                                    if (!info.isCompleteInfo()) cacheSizeKnown = false;

                                                }
                                                // DownloadManager takes over the loader from here;
                                                // this method does not track it further.
                                                DownloadManager.getInstance().setTask(magazineLoader);

                                            } else {

                                                if (!info.isCompleteInfo()) {
                                                    cacheSizeKnown = false;
                                                }
                                                ReaderDataSource magazineLoader = info.isEpubFormat() ? new EpubBookLoader(activity, info, listener)
                                                        : new MagazineLoader(AppSession.getInstance().getCurrentUser().getUserName(), activity, info, listener, true);


                                                DownloadManager.getInstance().setTask(magazineLoader);

                                            }
                                        }
                                    },
                                    new DialogHelper.SecondaryCallback() {
                                        @Override
                                        public void onSelected() {
                                            if (view != null) {
                                                view.setProgressVisible(false);
                                            }
                                        }
                                    });
                    }
                } else {
                    // One-button dialog with no callbacks; it tells the user the download is not
                    // allowed, and the row's progress is hidden right after.
                    DialogHelper.showDialog(activity, false,
                            activity.getResources().getString(R.string.label_dialog_title_download_reminder) + "!",
                            activity.getResources().getString(R.string.app_limit_size) + " " + maxSizeMb + "MB\n" + activity.getResources().getString(R.string.message_download_not_allow),
                            activity.getResources().getString(R.string.action_ok),
                            "",
                            true,
                            true,
                            null,
                            null);
                    if (view != null) {
                        view.setProgressVisible(false);
                    }
                }

            } else {
                // Free-space check not required: the loader starts at once, following the same
                // view and no-view rules as the dialog path.
                if (view != null) {
                    if (!info.isCompleteInfo()) {
                        cacheSizeKnown = false;
                    }
                    ReaderDataSource magazineLoader = info.isEpubFormat() ? new EpubBookLoader(activity, info, listener)
                            : new MagazineLoader(AppSession.getInstance().getCurrentUser().getUserName(), activity, info, listener, false);


                    DownloadManager.getInstance().setTask(magazineLoader);

                } else {

                    if (!info.isCompleteInfo()) {
                        cacheSizeKnown = false;
                    }
                    ReaderDataSource magazineLoader = info.isEpubFormat() ? new EpubBookLoader(activity, info, listener)
                            : new MagazineLoader(AppSession.getInstance().getCurrentUser().getUserName(), activity, info, listener, true);

                    DownloadManager.getInstance().setTask(magazineLoader);

                }
            }
        }
    }

    /**
     * Reads a per-account boolean that defaults to false; trimming keeps items whose storage key
     * reads true.
     */
    public boolean getBooleanSetting(String key) {
        boolean defaultSetting = false;
        SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());

        return pref.getBoolean(key, defaultSetting);

    }

    /**
     * Stores true values but removes the key for false, so an absent key and false read the same
     * and the preferences hold only true entries.
     */
    public void setBooleanSetting(String key, boolean setting) {
        SharedPreferences pref = AppDateUtils.getPreferencesById(activity, SessionManager.getInstance().getSession().getAccount().getPreferencesId());

        if (setting) {
            pref.edit().putBoolean(key, setting).commit();
        } else {
            pref.edit().remove(key).commit();
        }
    }

    /**
     * Callback handed to LibraryManager.handleRevision. Both outcomes return to
     * promptWifiAndDownload, so the wifi and storage checks still apply.
     */
    private LibraryManager.RevisionCallback downloadListener = new LibraryManager.RevisionCallback() {
        @Override
        public void onRedownload(MagazineIssueItemView rowView, MagazineIssueInfo itemInfo, IssueItemController listener, Dialog alert, Context activity, LibraryManager.RevisionCallback callback) {
            // Marks the issue incomplete first, so later checks treat it as needing a full
            // download.
            if (itemInfo.isCompleteInfo()) {
                itemInfo.setComplete(false);
            }
            // Deletes the existing local copy through the singleton before downloading again.
            OfflineStorageManager.getInstance().removeItem(new MagazineUsageItem(itemInfo));
            // Stops the active download so the restart does not run alongside it.
            DownloadManager.getInstance().stopCurrent();
            promptWifiAndDownload(rowView, itemInfo, listener, alert);
        }


        @Override
        public void onSkipDownload(MagazineIssueItemView rowView, MagazineIssueInfo itemInfo, IssueItemController listener, Dialog alert) {
            //proceed downloading
            promptWifiAndDownload(rowView, itemInfo, listener, alert);
        }

    };

    /**
     * Created with the singleton, so it is bound to the looper of the thread that first called
     * init.
     */
    Handler handler = new Handler();


    /**
     * Checks whether an item is on the user's shelves. An audioId of 0 always gives false; types 2
     * and 3 check the sync tab's second tab, type 1 its first tab, and type 4 the stored audiobook
     * records.
     */
    public boolean isInLibrary(Context context, int type, String id, int audioId) {
        AppSession.getInstance().getCurrentUser();
        if (context == null) context = activity;
        boolean flag = false;
        if (audioId == 0) {
            flag = false;
        } else {
            // The tab fragment may be absent; every tab check below then gives false.
            ShelfSyncFragment fragment = (ShelfSyncFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getResources().getString(R.string.label_tab_sync));
            if (type == 2 || type == 3) {
                if (fragment != null) {
                    if (fragment.isInSecondTab(id)) {
                        flag = true;
                    }
                }
            } else if (type == 1) {
                if (fragment != null) {
                    if (fragment.isInFirstTab(id)) {
                        flag = true;
                    }
                }
            } else if (type == 4) { // audio book
                ObAudioUserData.getAudioRetrieveLibraryInfos(audioId, activity);
                // The id string is parsed as an integer for the audiobook lookup, so a non-numeric
                // id throws NumberFormatException.
                ObAudioUserData userData = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getMemberId(), Integer.valueOf(id), activity, false);


                if (userData != null) flag = true;
            }
        }
        return flag;
    }

    /**
     * Returns the issue held by the sync tab for the given type and id. It returns null for an
     * audioId of 0, for type 4 and other types, or when the sync fragment is absent.
     */
    public MagazineIssueInfo findLibraryIssue(Context context, int type, String id, int audioId) {
        if (context == null) context = activity;
        MagazineIssueInfo magazineIssueInfo = null;
        if (audioId == 0) {
            magazineIssueInfo = null;
        } else {
            ShelfSyncFragment fragment = (ShelfSyncFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getResources().getString(R.string.label_tab_sync));
            if (type == 2 || type == 3) {
                if (fragment != null) {
                    // Types 2 and 3 use the second tab and type 1 the first, matching isInLibrary.
                    return fragment.getFromSecondTab(id);
                }
            } else if (type == 1) {
                if (fragment != null) {
                    return fragment.getFromFirstTab(id);
                }
            }
        }
        return magazineIssueInfo;
    }

}
