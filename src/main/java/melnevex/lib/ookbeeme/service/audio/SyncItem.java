package melnevex.lib.ookbeeme.service.audio;

import org.a.a.a.i;
import org.a.a.a.m;

@i(ignoreUnknown = true)
public class SyncItem {
	@m("IsRemove")
	private boolean removed;
	@m("TimeStamp")
	private String timeStamp;
	@m("AudioId")
	private int audioId;

	/**
	 * There are no setters or getters, so the constructor is the only place these values are set.
	 */
	public SyncItem(boolean removed, String timeStamp, int audioId) {
		this.removed = removed;
		this.timeStamp = timeStamp;
		this.audioId = audioId;
	}
}
