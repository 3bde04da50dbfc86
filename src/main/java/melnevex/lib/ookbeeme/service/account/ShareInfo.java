/*
 * Holds the share text and links for an item: title, subtitle, detail, cover image URL and share
 * link, filled by Jackson from the annotated private fields. The getters return values as parsed,
 * so an absent key gives null.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class ShareInfo {

    @JsonProperty("title")
    private String title;

    @JsonProperty("subTitle")
    private String subTitle;

    @JsonProperty("detail")
    private String detail;

    @JsonProperty("coverUrl")
    private String coverUrl;

    @JsonProperty("shareLink")
    private String shareLink;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDetail() {
        return detail;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getShareLink() {
        return shareLink;
    }

}
