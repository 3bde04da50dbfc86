package melnevex.lib.ookbeeme.service.audio;

import org.a.a.a.i;
import org.a.a.a.m;

/**
 * share info of audio that get from api.
 */
@i(ignoreUnknown = true)
public class AudioShare {

	/**
	 * Unlike AudioBookInfo, these getters apply no default, so each may return null when the value
	 * was never set.
	 */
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

	@m("imageUrl")
	private String imageUrl;

	@m("linkUrl")
	private String linkUrl;

	@m("title")
	private String title;

	@m("description")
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
