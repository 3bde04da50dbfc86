/*
 * Represents one library issue. Jackson fills it from JSON, ORMLite stores it in the
 * LibraryIssueInfo table, and it acts as an IssueItem for the download UI. Only the annotated
 * identity and title fields are persisted. The cover and content sizes, the downloaded flags and
 * the listener list exist in memory only and reset when a row is reloaded. Progress setters update
 * that state and notify every registered DownloadListener. getMagazineIssueInfo builds a
 * MagazineIssueInfo from the stored fields once and caches it.
 */
package melnevex.lib.ookbeeme.service.account;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ui.bookmark.DownloadListener;
import melnevex.lib.ui.callback.issue.IssueItem;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

@DatabaseTable(tableName = "LibraryIssueInfo")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryIssue
		implements Serializable, IssueItem
{
	/**
	 * The issue code is both the primary key of the table and the JSON "code" value. Saving an
	 * issue whose code matches an existing row targets that row.
	 */
	@DatabaseField(id = true)
	@JsonProperty(value = "code")
	private String issueCode;

	@DatabaseField
	@JsonProperty(value = "title")
	private String title;

	@DatabaseField
	@JsonProperty(value = "smallTitle")
	private String smallTitle;

	@DatabaseField
	@JsonProperty(value = "coverImageUrl")
	private String coverImageUrl;

	@DatabaseField
	@JsonProperty(value = "magazineCode")
	private String magazineCode;

	@DatabaseField
	@JsonProperty(value = "magazineName")
	private String magazineName;

	@DatabaseField
	@JsonProperty(value = "permissionLevel")
	private int permissionLevel;

    /**
     * This is built on the first call to getMagazineIssueInfo and reused afterwards. Later changes
     * to the fields are not reflected in it.
     */
    private MagazineIssueInfo magazineIssueInfo;
    /**
     * The cover and content byte counts below come from the setters. They feed the percent
     * getters.
     */
    private int maxCoverSize;

    private int currentCoverSize;
    private int maxContentSize;
    private int currentContentSize;

    private boolean isCoverDownloaded;
	private boolean isContentDownloaded;

    /**
     * A listener is added only if the list does not already contain an equal one. Every listener
     * is dropped by clearProgressDownloadListener.
     */
    private List<DownloadListener> progressListeners = new ArrayList<>();

	/**
	 * Any exception is swallowed, so a partly filled object can be returned.
	 */
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("code", issueCode);
			obj.put("title", title);
			obj.put("smallTitle", smallTitle);
			obj.put("magazineCode", magazineCode);
			obj.put("magazineName", magazineName);
			obj.put("permissionLevel", permissionLevel);
			// The cover URL goes out under the key coverImageUri. The JSON mapping above reads it
			// from coverImageUrl.
			obj.put("coverImageUri", coverImageUrl);
		}catch (Exception ignored){}

		return obj;
	}

	public String getTitle() {
		return title;
	}

    @Override
    public int getCurrentContentPercent() {
        // The stored currentContentSize is returned unchanged. Unlike the cover, no ratio to
        // maxContentSize is taken.
        return currentContentSize;
    }

    @Override
    public int getCurrentCoverPercent() {
        // The percent is computed in double, truncated, then clamped to 0..100. A maxCoverSize of
        // 0 gives 0. For example, 512 of 2048 gives 25, while 3000 of 2048 gives 146 and is
        // clamped to 100.
        int percent = 0;

        if (maxCoverSize != 0)
            percent = (int) (currentCoverSize * 100.0 / maxCoverSize);
        if (percent < 0)
            percent = 0;
        if (percent > 100)
            percent = 100;

        return percent;
    }

    @Override
    public int getMagazineIssueType() {
        return 0;
    }

    @Override
    public boolean isSample() {
        return false;
    }

    @Override
    public boolean isEpubFormat() {
        return false;
    }

    @Override
    public JSONObject parseToJson() {
        return toJson();
    }

    @Override
    public boolean isDownloadedCover() {
        return isCoverDownloaded;
    }

    @Override
    public boolean isDownloadedContent() {
        return isContentDownloaded;
    }

    @Override
    public void setCurrentCoverSize(int currentCoverSize) {
        // This notifies every listener through onDownloadStarted. setCurrentContentSize,
        // setMaxCoverSize and setIsDownloadedContent do the same. setMaxContentSize and
        // setIsDownloadedCover notify no listener.
        this.currentCoverSize = currentCoverSize;
        for (DownloadListener item : progressListeners) {
            item.onDownloadStarted();
        }
    }

    @Override
    public void setMaxCoverSize(int maxCoverSize) {
        this.maxCoverSize = maxCoverSize;

        for (DownloadListener item : progressListeners) {
            item.onDownloadStarted();
        }
    }

    @Override
    public void setCurrentContentSize(int currentContentSize) {
        this.currentContentSize = currentContentSize;

        for (DownloadListener item : progressListeners) {
            item.onDownloadStarted();
        }
    }

    @Override
    public void setMaxContentSize(int maxContentSize) {
        this.maxContentSize = maxContentSize;
    }

    @Override
    public void setIsDownloadedCover(boolean isDownload) {
        this.isCoverDownloaded = isDownload;
    }

    @Override
    public void setIsDownloadedContent(boolean isDownload) {
        this.isContentDownloaded = isDownload;

        for (DownloadListener item : progressListeners) {
            item.onDownloadStarted();
        }
    }

    @Override
    public boolean isInvert() {
        return false;
    }

	public String getIssueId()
	{
		return issueCode;
	}

    @Override
    public void setProgressDownloadCoverListener(DownloadListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    @Override
    public void clearProgressDownloadListener() {
        progressListeners.clear();
    }

    public String getSmallTitle()
	{
		return smallTitle;
	}

	public String getCoverImageUrl()
	{
		return coverImageUrl;
	}

	@Override
	public String getMagazineCode()
	{
		return magazineCode;
	}

	@Override
	public String getDisplayTitleReader()
	{
		// A null title or smallTitle appears as the text "null" in the result.
		return title + " | " + smallTitle;
	}

	@Override
	public String getName(){
		return smallTitle;
	}

	@Override
	public String getMagazineName()
	{
		return magazineName;
	}

	@Override
	public String getIssueCode()
	{
		return issueCode;
	}

    public MagazineIssueInfo getMagazineIssueInfo() {
        if (magazineIssueInfo == null) {
            magazineIssueInfo = new MagazineIssueInfo(issueCode);
            magazineIssueInfo.setMagazineName(magazineName);
            magazineIssueInfo.setHeadCode(magazineCode);
            magazineIssueInfo.setIssueName(smallTitle);
            magazineIssueInfo.setCoverUrl(coverImageUrl);
        }

        return magazineIssueInfo;
    }
}
