/*
 * Holds the image URL, link URL, title and description that the share endpoint returns, read by
 * Jackson from keys of the same names, with unknown keys skipped. The setters let callers build or
 * overwrite a share record themselves.
 */
package melnevex.lib.ookbeeme.service.audio;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * share info of audio that get from api.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioShare {

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	@JsonProperty("imageUrl")
	private String imageUrl;

	@JsonProperty("linkUrl")
	private String linkUrl;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private String description;

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public void setLinkUrl(String url) {
		this.linkUrl = url;
	}

	public void setTitle(String name) {
		this.title = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
