/*
 * Posts the token context and a list of book codes, and reads the reply as a BookRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObBookInfoRequest extends AuthorizedRequest<BookRequestResult>
{

	private List<String> _itemCode;

	public ObBookInfoRequest(String url, String className, List<String> itemcode)
	{
		super(BookRequestResult.class, url, className);
		// The list reference is kept, not copied, so changes made to it before the request runs
		// are what gets sent.
		_itemCode=itemcode;
	}

	@Override
	public BookRequestResult loadDataFromNetwork() throws Exception
	{
		Map<String, Object> _TokenPrameter = ObServiceContext.getInstance().getDataTokenContext();
		Map<String, Object> _MapVariable = new HashMap<String, Object>();

		_MapVariable.put("tokenContext", _TokenPrameter);
		// A null list throws here when the request runs, while an empty list sends an empty array.
		_MapVariable.put("bookCodes", _itemCode.toArray());

		return getRestTemplate().postForObject(this.getUrl(), _MapVariable, BookRequestResult.class);
	}
}
