package melnevex.lib.ookbeeme.message;

import java.io.Serializable;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public class Message2 implements Serializable {
	
	@m("id")
	private int id;
	
	@m("title")
	private String title;
	
	@m("subTitle")
	private String subTitle;
	
	@m("body")
	private String body;
	
	@m("date")
	private String date;
	
	@m("imageUrl")
	private String imageUrl;
	
	@m("linkUrl")
	private String linkUrl;
	
	@m("isRead")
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
