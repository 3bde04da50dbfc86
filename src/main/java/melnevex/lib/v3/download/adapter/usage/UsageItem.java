package melnevex.lib.v3.download.adapter.usage;

import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.account.LibraryIssue;

/**
 * A row of the storage usage list: a downloaded magazine issue, an audiobook or one of its chapters.
 */
public interface UsageItem {

    int getDownloadState();

    int getType();

    LibraryIssue getLibraryItem();

    boolean hasLibraryItem();

    String getTitle();

    String getDownload();

    String getCoverUrl();

    String getTextSize();

    String getStorageKey();

    String getIssueCode();

    MagazineIssueInfo getIssueInfo();

    List<UsageItem> getChildren();

    long getPosition();
}
