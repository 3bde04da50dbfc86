/*
 * Jackson target holding the single integer "value" field, which stays 0 when the key is absent.
 */
package melnevex.lib.ookbeeme.message;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnreadCount {
	
	@JsonProperty("value")
	private int value;
	
	public int getValue() {
		return value;
	}

}
