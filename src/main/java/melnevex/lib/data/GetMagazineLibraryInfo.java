package melnevex.lib.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry of the user's library list (book or magazine issue). Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetMagazineLibraryInfo {

	@JsonProperty("code")
	private String code;

	@JsonProperty("headCode")
	private String headCode;

	@JsonProperty("name")
	private String name;

	@JsonProperty("displayName")
	private String displayName;

	/** "Book" or "Magazine". */
	@JsonProperty("itemType")
	private String itemType;

	/** "epub" for EPUB items. */
	@JsonProperty("defaultFormat")
	private String defaultFormat;

	@JsonProperty("coverUrl")
	private String coverUrl;

	public String getCode() {
		return code;
	}

	public String getHeadCode() {
		return headCode;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getItemType() {
		return itemType;
	}

	public String getDefaultFormat() {
		return defaultFormat;
	}

	public String getCoverUrl() {
		return coverUrl;
	}
}
