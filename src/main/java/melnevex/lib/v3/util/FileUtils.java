package melnevex.lib.v3.util;

import java.io.File;

import android.content.Context;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.account.LibraryIssue;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;

/**
 * File helpers of the v3 library: atomic writes and the folders of issues and audiobooks.
 */
public class FileUtils {

    /** Writes through a temporary file that is then renamed, so a crash keeps the old file. */
    public static boolean writeFileAtomically(File file, byte[] data) {
        return melnevex.lib.FileUtils.writeFileSafely(file, data);
    }

    /** <root>/obmagazines/<headCode>/<issueCode> for magazines, obbooks/... for books. */
    public static File issueDirectory(File root, MagazineIssueInfo info) {
        String type = info.getMagazineType() == 0 ? "obmagazines/" : "obbooks/";
        return new File(root, type + info.getHeadCode() + "/" + info.getMagazineIssueCode());
    }

    public static void resetMagazineDirectory(LibraryIssue issue) {
        melnevex.lib.FileUtils.deleteIssueFiles(issue.getMagazineIssueInfo());
    }

    /** Deletes the downloaded chapters of an audiobook (<appDir>/obaudio/<audioId>). */
    public static void resetAudioDirectory(ObAudioUserData userData, Context context) {
        File audioDir = new File(AppConfig.getInstance().getAppDir(), "obaudio/" + userData.getAudiobookId());
        melnevex.lib.FileUtils.deleteRecursively(audioDir);
    }

    public static void deleteAudioChapter(ObAudioChapterData chapter, Context context) {
        if (chapter.getPath() != null) {
            new File(chapter.getPath()).delete();
        }
    }
}
