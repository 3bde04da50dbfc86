/*
 * Wraps an audiobook's user data as a UsageItem of type 3 that has no library item and no magazine
 * issue. Title, cover URL, storage key and issue code are read from the wrapped data on each call.
 * Text size, position and the child list are kept locally and replaced through setters. The
 * download state stays at its initial 2 because nothing here changes it.
 */
package melnevex.lib.v3.download.adapter.usage;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.account.LibraryIssue;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public class AudioBookUsageItem implements UsageItem {

    private ObAudioUserData audioUserData;
    /**
     * Only textSize, children and position have setters, so getDownload always returns the empty
     * string set here.
     */
    private String textSize = "";
    private String download = "";
    private String coverPath = "";
    private String title = "";
    private int downloadState = 2;
    private long position = 0;
    /**
     * Package-private and mutable; setChildren stores the given list reference, so the caller and
     * this item share one list.
     */
    List<UsageItem> children = new ArrayList<>();

    public AudioBookUsageItem(ObAudioUserData audioUserData) {
        this.audioUserData = audioUserData;
    }

    public ObAudioUserData getAudioUserData() {
        return audioUserData;
    }

    @Override
    public int getDownloadState() {
        return downloadState;
    }

    @Override
    public int getType() {
        // Type 3 is shared with AudioChapterUsageItem, so the type alone does not tell a book from
        // a chapter.
        return 3;
    }

    @Override
    public LibraryIssue getLibraryItem() {
        return null;
    }

    @Override
    public boolean hasLibraryItem() {
        return false;
    }

    @Override
    public String getTitle() {
        return audioUserData.getTitle();
    }

    @Override
    public String getDownload() {
        return download;
    }

    @Override
    public String getCoverUrl() {
        return audioUserData.getImageUrl();
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    @Override
    public String getTextSize() {
        return textSize;
    }

    @Override
    public String getStorageKey() {
        // Appends the user-data id to the fixed prefix, e.g. id 17 gives
        // key_user_storage_prefix_pin17.
        return "key_user_storage_prefix_pin" + audioUserData.getId();
    }

    @Override
    public String getIssueCode() {
        // The issue code uses the audiobook id, while the storage key above uses the user-data id.
        return String.valueOf(audioUserData.getAudiobookId());
    }

    @Override
    public MagazineIssueInfo getIssueInfo() {
        return null;
    }

    public void setChildren(List<UsageItem> children) {
        this.children = children;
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
