/*
 * Wraps one audiobook chapter as a UsageItem of type 3 with download state 0 and no library item,
 * issue info, download link or cover. The title is resolved from the chapter data on each call,
 * falls back to a numbered label, and is cached in a field that setTitle can also fill. The text
 * size starts as the literal txtSize until setTextSize replaces it, and the position is set by the
 * caller.
 */
package melnevex.lib.v3.download.adapter.usage;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.account.LibraryIssue;
import melnevex.lib.v3.audio.model.ObAudioChapterData;

public class AudioChapterUsageItem implements UsageItem {

    private ObAudioChapterData chapterData;
    private long position = 0;
    private String textSize = "txtSize";
    private String title = "";
    /**
     * There is no setter, so this stays an empty list unless code in this package modifies it.
     */
    List<UsageItem> children = new ArrayList<>();

    public AudioChapterUsageItem(ObAudioChapterData chapterData) {
        this.chapterData = chapterData;
    }

    public ObAudioChapterData getChapterData() {
        return chapterData;
    }

    @Override
    public int getDownloadState() {
        return 0;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public LibraryIssue getLibraryItem() {
        return null;
    }

    @Override
    public MagazineIssueInfo getIssueInfo() {
        return null;
    }

    @Override
    public boolean hasLibraryItem() {
        return false;
    }

    /**
     * This value survives only while the chapter title is an empty string, because getTitle
     * overwrites it in both other cases.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        // There are three cases. A non-empty chapter title replaces the cached title. A null title
        // builds the fixed prefix plus the chapter number, e.g. chapter 4 gives the prefix
        // followed by 4. An empty title leaves the cached value, which is whatever setTitle stored
        // or the initial empty string.
        if (chapterData.getTitle() != null) {
            if (!chapterData.getTitle().isEmpty()) {
                title = chapterData.getTitle();
            }
        } else {
            title = "บทที่ " + chapterData.getChapter();
        }
        return title;
    }

    @Override
    public String getDownload() {
        return "";
    }

    @Override
    public String getCoverUrl() {
        return "";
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
        // The storage key and the issue code both come from the chapter id, e.g. id 9 gives
        // key_user_storage_prefix_pin9 and "9".
        return "key_user_storage_prefix_pin" + chapterData.getId();
    }

    @Override
    public String getIssueCode() {
        return String.valueOf(chapterData.getId());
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
