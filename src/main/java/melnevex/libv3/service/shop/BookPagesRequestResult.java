/*
 * Wraps the response whose GetBookPagesResult array is bound to a list of pages. Because the list
 * starts empty, getResult returns an empty list rather than null when that key is absent.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown  =true)
public class BookPagesRequestResult extends ResultHolder<List<BookPageInfo>> {
	@JsonProperty("GetBookPagesResult")
	private List<BookPageInfo> _result = new ArrayList<BookPageInfo>();
	
	@Override
	public List<BookPageInfo> getResult() {
		return _result;
	}
}
