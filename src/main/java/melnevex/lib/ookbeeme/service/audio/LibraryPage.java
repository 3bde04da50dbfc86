/*
 * Wraps the items array of AudioLibraryInfo entries. The list starts empty, so a missing items key
 * gives an empty list rather than null.
 */
package melnevex.lib.ookbeeme.service.audio;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryPage {
	
	@JsonProperty("items")
	private List<AudioLibraryInfo> items = new ArrayList<AudioLibraryInfo>();

	public List<AudioLibraryInfo> getItems() {
		return items;
	}
}
