package melnevex.lib.v3.util;

import java.io.File;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.custom.MagazineIssueItemView;
import melnevex.libv3.R;

/**
 * App-wide library state: the application context and the device storage figures that the
 * download checks use, and the prompt for issues whose content changed on the server.
 */
public class LibraryManager {

    public static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The file behind a picked image: the media store's DATA column, else the uri's own path. */
    public static String getFilePath(android.app.Activity activity, android.net.Uri uri) {
        android.database.Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) return uri.getPath();
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    /** Reads the storage figures afresh. */
    public static StorageInfo rebuildContent() {
        return new StorageInfo();
    }

    /**
     * For a downloaded issue whose content revision moved on since it was downloaded, asks
     * whether to download it again and hands the answer to the callback. Returns whether it
     * asked; false leaves the caller to go on with the download.
     */
    public static boolean handleRevision(final MagazineIssueItemView rowView, final MagazineIssueInfo itemInfo,
                                         final IssueItemController listener, final Dialog alert,
                                         final Context activity, final RevisionCallback callback) {
        if (!itemInfo.isCompleteInfo() || itemInfo.getOldContentRevision() == itemInfo.getContentRevision()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.content_revision_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemInfo.setOldContentRevision(itemInfo.getContentRevision());
                        callback.onRedownload(rowView, itemInfo, listener, alert, activity, callback);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSkipDownload(rowView, itemInfo, listener, alert);
                    }
                })
                .show();
        return true;
    }

    public interface RevisionCallback {
        void onRedownload(MagazineIssueItemView rowView, MagazineIssueInfo itemInfo, IssueItemController listener,
                          Dialog alert, Context activity, RevisionCallback callback);

        void onSkipDownload(MagazineIssueItemView rowView, MagazineIssueInfo itemInfo, IssueItemController listener,
                            Dialog alert);
    }

    public static class StorageInfo {

        public long getAvailableBytes(String path) {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes();
        }

        /** A tenth of the external storage, in MB. */
        public long getRecommendedCacheMb() {
            File root = Environment.getExternalStorageDirectory();
            return new StatFs(root.getPath()).getTotalBytes() / 10 / (1024 * 1024);
        }
    }
}
