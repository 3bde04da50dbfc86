package melnevex.lib.ookbeeme.message;

import java.io.Serializable;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public class Notification2 implements Serializable {
	
	@m("id")
	private int id;
	
	@m("linkUrl")
	private String linkUrl;
	
	@m("detail")
	private String detail;
	
	@m("title")
	private String title;
	
	@m("sendDate")
	private String sendDate;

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
