/*
 * Posts the token context and one item code, sent under the magazineIssueCode key, and reads the
 * reply as a BookPagesRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObBookPagesRequest extends AuthorizedRequest<BookPagesRequestResult>
{

	private String _itemCode;

	public ObBookPagesRequest(String url, String className, String itemcode)
	{
		super(BookPagesRequestResult.class, url, className);
		_itemCode=itemcode;
	}

	@Override
	public BookPagesRequestResult loadDataFromNetwork() throws Exception
	{
		// Fetched when the request runs, so it reflects what ObServiceContext holds at that
		// moment, not at construction.
		Map<String, Object> _TokenPrameter = ObServiceContext.getInstance().getDataTokenContext();
		Map<String, Object> _MapVariable = new HashMap<String, Object>();

		_MapVariable.put("tokenContext", _TokenPrameter);
		// A null code goes into the map as it is; nothing here checks it.
		_MapVariable.put("magazineIssueCode", _itemCode);
		
		return getRestTemplate().postForObject(this.getUrl(), _MapVariable, BookPagesRequestResult.class);
	}
}
