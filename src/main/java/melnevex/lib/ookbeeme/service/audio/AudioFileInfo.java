/*
 * Carries one audio file's number, file URL, content revision and the value of the JSON key k1,
 * bound from JSON with unknown keys ignored.
 */
package melnevex.lib.ookbeeme.service.audio;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioFileInfo  {

	@JsonProperty("no")
	int mNo;
	@JsonProperty("fileUrl")
	private String mfileUrl;

	/**
	 * Stays 0 when the JSON omits contentRevision.
	 */
	@JsonProperty("contentRevision")
	private int mContentRevision = 0;

	@JsonProperty("k1")
	private String k1;

	/**
	 * @return the mNo
	 */
	public int getNumber() {
		return mNo;
	}

	/**
	 * @return the mfileUrl
	 */
	public String getFileUrl() {
		return mfileUrl;
	}

	/**
	 * @return the k1
	 */
	public String getKey() {
		return k1;
	}

	/**
	 * @return the mContentRevision
	 */
	public int getContentRevision() {
		return mContentRevision;
	}

	

}
