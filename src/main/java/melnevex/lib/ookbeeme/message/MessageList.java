/*
 * Jackson target for the "items" array of messages; the list starts empty, so an absent key leaves
 * it empty.
 */
package melnevex.lib.ookbeeme.message;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class MessageList {
	
	@JsonProperty("items")
	private List<Message2> items = new ArrayList<Message2>();
	
	public List<Message2> getItems() {
		return items;
	}

}
