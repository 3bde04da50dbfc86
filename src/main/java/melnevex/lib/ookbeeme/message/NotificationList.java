package melnevex.lib.ookbeeme.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public class NotificationList implements Serializable {
	
	@m("items")
	private List<Notification2> items = new ArrayList<Notification2>();

	public NotificationList() {
	}

	public void setItems(List<Notification2> items) {
		this.items = items;
	}

	public List<Notification2> getItems() {
		return items;
	}

}
