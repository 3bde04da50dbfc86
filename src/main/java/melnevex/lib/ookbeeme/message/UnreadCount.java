package melnevex.lib.ookbeeme.message;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public class UnreadCount {
	
	@m("value")
	private int value;
	
	public int getValue() {
		return value;
	}

}
