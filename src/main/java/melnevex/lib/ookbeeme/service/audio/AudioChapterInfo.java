/*
 * Holds one chapter's number, title, duration and file size as bound from JSON; unknown JSON keys
 * are ignored, and keys missing from the input leave the fields at 0 or null.
 */
package melnevex.lib.ookbeeme.service.audio;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioChapterInfo {

	@JsonProperty("no")
	private int mNo;

	/**
	 * Bound from the JSON key title, returned by getTitle, and printed by toString under the label
	 * mName.
	 */
	@JsonProperty("title")
	private String mName;

	@JsonProperty("duration")
	private long mDuration;

	@JsonProperty("fileSize")
	private long mFileSize;

	/**
	 * @return the mNo
	 */
	public int getNumber() {
		return mNo;
	}

	/**
	 * @return the mName
	 */
	public String getTitle() {
		return mName;
	}

	/**
	 * @return the mDuration
	 */
	public long getDuration() {
		return mDuration;
	}

	/**
	 * @return the mFileSize
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AudioChapterInfo [mNo=" + mNo + ", mName=" + mName + ", mDuration=" + mDuration + ", mFileSize="
				+ mFileSize + "]";
	}

}
