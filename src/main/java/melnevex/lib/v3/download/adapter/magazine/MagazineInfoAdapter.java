/*
 * Wraps a GetMagazineLibraryInfo so it can be handled as an IssueItem, mapping its name, codes,
 * display name, item type and default format, and serializing it to a JSON object. Both the
 * magazine name and the magazine code come from the head code. It keeps no download state of its
 * own: the flag and size setters discard their arguments, the flag getters return false, the
 * percentages return 0, and listener registration and clearing do nothing.
 */
package melnevex.lib.v3.download.adapter.magazine;

import java.text.SimpleDateFormat;

import melnevex.lib.data.GetMagazineLibraryInfo;
import melnevex.lib.ui.bookmark.DownloadListener;
import melnevex.lib.ui.callback.issue.IssueItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagazineInfoAdapter implements IssueItem {

    private GetMagazineLibraryInfo info;

    public MagazineInfoAdapter(GetMagazineLibraryInfo info) {
        this.info = info;
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public String getMagazineName() {
        // Same value as getMagazineCode; no separate magazine name is read from the wrapped info.
        return info.getHeadCode();
    }

    @Override
    public String getIssueCode() {
        return info.getCode();
    }

    @Override
    public String getMagazineCode() {
        return info.getHeadCode();
    }

    @Override
    public String getDisplayTitleReader() {
        return info.getDisplayName();
    }

    // Only magazines are type 0; everything else counts as a book (1).
    @Override
    public int getMagazineIssueType() {
        // The comparison ignores case, e.g. "MAGAZINE" yields 0 while "Book" or "Audio" yields 1;
        // a null item type throws NullPointerException.
        if (info.getItemType().equalsIgnoreCase("Book")) {
            return 1;
        } else if (info.getItemType().equalsIgnoreCase("Magazine")) {
            return 0;
        }
        return 1;
    }

    @Override
    public boolean isSample() {
        // No wrapped item is treated as a sample, and isInvert below is likewise fixed at false.
        return false;
    }

    @Override
    public boolean isEpubFormat() {
        // Matching ignores case, so "EPUB" and "epub" both count; any other value, including an
        // empty string, gives false, and a null default format throws.
        return info.getDefaultFormat().equalsIgnoreCase("epub");
    }

    @Override
    public boolean isInvert() {
        return false;
    }

    @Override
    public JSONObject parseToJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DueDate", "");
            jsonObject.put("Code", info.getCode());
            jsonObject.put("MagazineName", info.getHeadCode());
            // Reuses getMagazineIssueType, so the value is 0 for magazines and 1 for everything
            // else.
            jsonObject.put("MagazineType", getMagazineIssueType());
            jsonObject.put("IssueName", info.getName());
            jsonObject.put("HeadCode", info.getHeadCode());
            jsonObject.put("CoverUrl", info.getCoverUrl());
            jsonObject.put("CoverPath", "");
            // Filled with the issue name, since no separate author value is read here.
            jsonObject.put("Author", info.getName());
            jsonObject.put("PageCount", 150);
            jsonObject.put("ParentCode", "");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            jsonObject.put("Volume", "");
            jsonObject.put("Number", "");
            jsonObject.put("IsPurchased", "");
            jsonObject.put("Revision", "");
            jsonObject.put("PrintListPrice", "");
            jsonObject.put("Summary", "");
            jsonObject.put("Publisher", "");
            jsonObject.put("PrintLength", "");
            jsonObject.put("Category", "");
            jsonObject.put("SortIndex", "");
            jsonObject.put("Platform", "");
            jsonObject.put("Hash", "");
            jsonObject.put("IsSample", "");
            jsonObject.put("HasSingleCoverPage", "");
            jsonObject.put("ItemCode", "");
            JSONArray jsonArray = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Download progress is not tracked here, so this setter and the ones below leave nothing
     * behind for the getters to report.
     */
    @Override
    public void setIsDownloadedCover(boolean isDownloadedCover) {
    }

    @Override
    public void setIsDownloadedContent(boolean isDownloadedContent) {
    }

    @Override
    public boolean isDownloadedCover() {
        return false;
    }

    @Override
    public boolean isDownloadedContent() {
        return false;
    }

    @Override
    public void setCurrentCoverSize(int currentCover) {
    }

    @Override
    public void setMaxCoverSize(int max) {
    }

    @Override
    public void setCurrentContentSize(int currentContent) {
    }

    @Override
    public void setMaxContentSize(int currentContent) {
    }

    @Override
    public int getCurrentCoverPercent() {
        return 0;
    }

    @Override
    public int getCurrentContentPercent() {
        return 0;
    }

    @Override
    public void setProgressDownloadCoverListener(DownloadListener progressDownloadListener) {
    }

    @Override
    public void clearProgressDownloadListener() {

    }

    public String getCoverUrl() {
        return info.getCoverUrl();
    }
}
