/*
 * One library change for LibrarySyncRequest: whether the audio was removed, a timestamp string and
 * the audio id. They are written to JSON as IsRemove, TimeStamp and AudioId.
 */
package melnevex.lib.ookbeeme.service.audio;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncItem {
	@JsonProperty("IsRemove")
	private boolean removed;
	@JsonProperty("TimeStamp")
	private String timeStamp;
	@JsonProperty("AudioId")
	private int audioId;

	public SyncItem(boolean removed, String timeStamp, int audioId) {
		this.removed = removed;
		this.timeStamp = timeStamp;
		this.audioId = audioId;
	}
}
