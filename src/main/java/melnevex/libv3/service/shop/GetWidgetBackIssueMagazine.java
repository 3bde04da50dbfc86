/*
 * Posts a request for one magazine's widget list, keyed by the magazine code given at
 * construction. It reads the reply as a WidgetListRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class GetWidgetBackIssueMagazine extends AuthorizedRequest<WidgetListRequestResult>
{
    private String _code;
    
    public GetWidgetBackIssueMagazine(String url, String className, String code)
    {
        super(WidgetListRequestResult.class, url, className);
        _code = code;
    }
    
    @Override
    public WidgetListRequestResult loadDataFromNetwork() throws Exception
    {
        // Read when the request runs rather than in the constructor, so it carries whatever
        // ObServiceContext holds at that moment.
        Map<String, Object> _TokenPrameter = ObServiceContext.getInstance().getDataTokenContext();
        Map<String, Object> _MapVariable = new HashMap<String, Object>();
        
        _MapVariable.put("tokenContext", _TokenPrameter);
        _MapVariable.put("magazineCode", _code);
        _MapVariable.put("optionalParams", null);
        // Together with start 0, this asks for the window beginning at index 0 with length 50;
        // nothing here asks for a later window.
        _MapVariable.put("length", 50);
        _MapVariable.put("start", 0);

        // postForObject sends the map as the request body and converts the reply; any failure
        // leaves loadDataFromNetwork as an exception.
        return getRestTemplate().postForObject(this.getUrl(), _MapVariable, WidgetListRequestResult.class);
    }

}
