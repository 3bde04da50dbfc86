/*
 * Posts the token context with a fixed id and reads the reply as a WidgetRequestResult; it takes
 * no input beyond the URL and class name.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObBrowseBookAuthorRequest extends AuthorizedRequest<WidgetRequestResult>
{
	public ObBrowseBookAuthorRequest(String url, String className)
	{
		super(WidgetRequestResult.class,url,className);
	}

	@Override
	public WidgetRequestResult loadDataFromNetwork() throws Exception
	{
		Map<String, Object> _TokenPrameter = ObServiceContext.getInstance().getDataTokenContext();
		Map<String, Object> _MapVariable = new HashMap<String, Object>();

		_MapVariable.put("tokenContext",_TokenPrameter);
		// Because the id is fixed, every instance asks for the same listing, and this value is all
		// that sets the request apart from the two publisher browse requests.
		_MapVariable.put("id", "0.browse.author");
		return getRestTemplate().postForObject(this.getUrl(), 
				_MapVariable,
				WidgetRequestResult.class);
		
	}
}
