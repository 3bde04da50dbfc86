/*
 * Holds one message as Jackson maps it from JSON, with each field bound by @JsonProperty and
 * unknown keys ignored so extra server fields do not fail parsing. The public no-argument
 * constructor lets Jackson create instances, and Serializable lets an instance be stored or passed
 * whole.
 */
package melnevex.lib.ookbeeme.message;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message2 implements Serializable {
	
	@JsonProperty("id")
	private int id;
	
	@JsonProperty("title")
	private String title;
	
	@JsonProperty("subTitle")
	private String subTitle;
	
	@JsonProperty("body")
	private String body;
	
	@JsonProperty("date")
	private String date;
	
	@JsonProperty("imageUrl")
	private String imageUrl;
	
	@JsonProperty("linkUrl")
	private String linkUrl;
	
	@JsonProperty("isRead")
	private boolean read;
	
	public Message2() {
	}

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * The only setter, so the read flag (JSON "isRead") can change after parsing while every other
     * field keeps its parsed value.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
