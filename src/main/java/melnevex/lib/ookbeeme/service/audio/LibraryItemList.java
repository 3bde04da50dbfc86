package melnevex.lib.ookbeeme.service.audio;

import java.util.ArrayList;
import java.util.List;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public class LibraryItemList {
	
	/**
	 * Starts as an empty list rather than null, so callers get an empty list when nothing fills
	 * it.
	 */
	@m("items")
	private List<AudioFileInfo> items = new ArrayList<AudioFileInfo>();

	public List<AudioFileInfo> getItems() {
		return items;
	}
}
