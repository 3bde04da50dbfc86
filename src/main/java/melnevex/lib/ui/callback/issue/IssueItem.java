/*
 * Declares an issue's contract: display and identity strings, JSON export and an integer type
 * code. Content and cover each have their own size setters, percent getters and downloaded flags.
 * There is a single DownloadListener slot for cover progress, a call to clear it, and format,
 * invert and sample flags.
 */
package melnevex.lib.ui.callback.issue;

import melnevex.lib.ui.bookmark.DownloadListener;

import org.json.JSONObject;

public interface IssueItem {
    String getDisplayTitleReader();
    String getMagazineName();
    String getName();
    JSONObject parseToJson();

    int getMagazineIssueType();

    void setMaxContentSize(int size);

    void setMaxCoverSize(int size);

    void setCurrentContentSize(int size);

    void setCurrentCoverSize(int downloadTotal);

    void setIsDownloadedContent(boolean isDownloadedContent);

    void setIsDownloadedCover(boolean isDownloadedCover);

    void setProgressDownloadCoverListener(DownloadListener listener);

    boolean isDownloadedContent();

    boolean isDownloadedCover();

    void clearProgressDownloadListener();

    boolean isEpubFormat();

    boolean isInvert();

    String getIssueCode();

    String getMagazineCode();

    int getCurrentCoverPercent();

    int getCurrentContentPercent();

    boolean isSample();
}
