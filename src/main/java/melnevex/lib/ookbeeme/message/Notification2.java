/*
 * Holds one notification as Jackson maps it from JSON, ignoring unknown keys and using the public
 * no-argument constructor to create instances. Unlike the other fields, read carries no
 * @JsonProperty annotation and is changed through setRead.
 */
package melnevex.lib.ookbeeme.message;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification2 implements Serializable {
	
	@JsonProperty("id")
	private int id;
	
	@JsonProperty("linkUrl")
	private String linkUrl;
	
	@JsonProperty("detail")
	private String detail;
	
	@JsonProperty("title")
	private String title;
	
	@JsonProperty("sendDate")
	private String sendDate;

	/**
	 * A plain boolean, so it is false until something sets it.
	 */
	private boolean read;

	public Notification2() {
	}

    public String getSendDate() {
        return sendDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }


    public int getId() {
        return id;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }
}
