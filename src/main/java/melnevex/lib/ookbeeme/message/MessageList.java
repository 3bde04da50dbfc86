package melnevex.lib.ookbeeme.message;

import java.util.ArrayList;
import java.util.List;

import org.a.a.a.m;

/**
 * items starts as an empty list rather than null.
 */
public class MessageList {
	
	@m("items")
	private List<Message2> items = new ArrayList<Message2>();
	
	public List<Message2> getItems() {
		return items;
	}

}
