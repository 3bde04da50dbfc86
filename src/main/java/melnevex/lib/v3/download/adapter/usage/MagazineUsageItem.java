/*
 * Represents a magazine or book issue in the usage list, backed by a LibraryIssue or by a
 * MagazineIssueInfo. Where both could supply a value, the library item comes first: the cover URL,
 * storage key and issue code check it and otherwise fall back to the issue info. The issue-info
 * constructor copies the magazine name and type and precomputes the cover path. The no-argument
 * constructor leaves both sources null, so its items rely on the setters for title, type and
 * state.
 */
package melnevex.lib.v3.download.adapter.usage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.account.LibraryIssue;

public class MagazineUsageItem implements UsageItem {

    private File sourceFile;
    private LibraryIssue libraryItem;
    private MagazineIssueInfo issueInfo;
    private String textSize = "";
    private String download = "";
    private String coverPath = "";
    private String title = "";
    private long position = 0;
    /**
     * Both start at 1 until a setter or the issue-info constructor changes them.
     */
    private int downloadState = 1;
    private int type = 1;
    private List<UsageItem> children = new ArrayList<>();

    public MagazineUsageItem() {
    }

    public MagazineUsageItem(MagazineIssueInfo issueInfo) {
        this.issueInfo = issueInfo;
        this.title = issueInfo.getMagazineName();
        this.coverPath = getCoverUrl();
        this.type = issueInfo.getMagazineType();
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    @Override
    public int getDownloadState() {
        return downloadState;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public LibraryIssue getLibraryItem() {
        return this.libraryItem;
    }

    @Override
    public boolean hasLibraryItem() {
        return libraryItem != null;
    }

    @Override
    public MagazineIssueInfo getIssueInfo() {
        return this.issueInfo;
    }

    @Override
    public String getTextSize() {
        return this.textSize;
    }

    @Override
    public String toString() {
        // The printed labels differ from the field names, e.g. title is printed as mTxt and
        // coverPath as pathPic.
        return "UsageItem [_txtSize=" + this.textSize + ", download=" + this.download
                + ", pathPic=" + this.coverPath + ", mTxt=" + this.title + ", _libInfo="
                + this.libraryItem + ", mIssueInfo=" + this.issueInfo + ", sourceFile="
                + this.sourceFile + "]";
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getDownload() {
        return this.download;
    }

    @Override
    public String getCoverUrl() {
        if (libraryItem != null) {
            if (libraryItem.getMagazineIssueInfo().getCoverUrl() != null) {
                return libraryItem.getMagazineIssueInfo().getCoverUrl();
            }
        } else if (issueInfo != null) {
            if (issueInfo.getCoverUrl() != null) {
                return issueInfo.getCoverUrl();
            } else {
                coverPath = "enfile://" + issueInfo.getCoverPath();
            }
        }
        return this.coverPath;
    }

    @Override
    public String getStorageKey() {
        // Throws NullPointerException when neither a library item nor issue info is set, as after
        // the no-argument constructor; getIssueCode below behaves the same way.
        return libraryItem != null ? "key_user_storage_prefix_pin" + libraryItem.getIssueCode() : "key_user_storage_prefix_pin" + issueInfo.getMagazineIssueCode();
    }

    @Override
    public String getIssueCode() {
        return libraryItem != null ? libraryItem.getIssueCode() : issueInfo.getMagazineIssueCode();
    }

    @Override
    public List<UsageItem> getChildren() {
        return children;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public long getPosition() {
        return position;
    }
}
