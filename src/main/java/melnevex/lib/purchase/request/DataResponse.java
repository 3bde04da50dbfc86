/*
 * Generic Jackson base that maps the response's "data" key into a typed field and ignores all
 * other keys.
 */
package melnevex.lib.purchase.request;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DataResponse<T> {

	@JsonProperty("data")
	private T data;
	
	public T getData() {
		return data;
	}
	
}
