/*
 * Jackson target for the "items" array of notifications, ignoring unknown keys; the list starts
 * empty, so an absent key leaves it empty, and getItems returns the stored list itself.
 */
package melnevex.lib.ookbeeme.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationList implements Serializable {
	
	@JsonProperty("items")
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
