/*
 * Wraps the boolean from the JSON key value; a missing key leaves it false, and extra keys are
 * ignored.
 */
package melnevex.lib.ookbeeme.service.audio;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioStatusValue {
	@JsonProperty("value")
	private boolean value;

	/**
	 * @return the value
	 */
	public boolean isValue() {
		return value;
	}
}
