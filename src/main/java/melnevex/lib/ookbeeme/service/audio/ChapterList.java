package melnevex.lib.ookbeeme.service.audio;

import java.util.ArrayList;
import java.util.List;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public class ChapterList {
	
	/**
	 * Starts as an empty list rather than null, so callers get an empty list when nothing fills
	 * it.
	 */
	@m("items")
	private List<AudioChapterInfo> items = new ArrayList<AudioChapterInfo>();

	public List<AudioChapterInfo> getItems() {
		return items;
	}
}
