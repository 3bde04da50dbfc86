/*
 * Wraps the items array of AudioFileInfo entries. The list starts empty, so a missing items key
 * gives an empty list rather than null.
 */
package melnevex.lib.ookbeeme.service.audio;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryItemList {
	
	@JsonProperty("items")
	private List<AudioFileInfo> items = new ArrayList<AudioFileInfo>();

	public List<AudioFileInfo> getItems() {
		return items;
	}
}
