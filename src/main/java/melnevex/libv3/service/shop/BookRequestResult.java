/*
 * Wraps the response whose GetBookInfosResult array is bound to a list of books. The list starts
 * empty, so a response without that key yields an empty result.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown  =true)
public class BookRequestResult extends ResultHolder<List<BookInfo>> {
	@JsonProperty("GetBookInfosResult")
	private List<BookInfo> _result = new ArrayList<BookInfo>();

	@Override
	public List<BookInfo> getResult() {
		return _result;
	}
}
