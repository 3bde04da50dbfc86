/*
 * Posts the token context with a fixed browse id and reads the reply as a WidgetRequestResult; no
 * argument changes what is asked for.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObBrowseMagazinePublisherRequest extends AuthorizedRequest<WidgetRequestResult>
{
	public ObBrowseMagazinePublisherRequest(String url, String className)
	{
		super(WidgetRequestResult.class, url, className);
	}

	@Override
	public WidgetRequestResult loadDataFromNetwork() throws Exception
	{
		// Read at load time, so the token context sent is the one ObServiceContext holds when the
		// request runs.
		Map<String, Object> _TokenPrameter = ObServiceContext.getInstance().getDataTokenContext();
		Map<String, Object> _MapVariable = new HashMap<String, Object>();

		_MapVariable.put("tokenContext", _TokenPrameter);
		// Only this id sets the request apart from the author and book-publisher browse requests,
		// which build the same map otherwise.
		_MapVariable.put("id", "0.browse.publisher_magazine");
		return getRestTemplate().postForObject(this.getUrl(), 
				_MapVariable,
				WidgetRequestResult.class);
		
		
	}
}
