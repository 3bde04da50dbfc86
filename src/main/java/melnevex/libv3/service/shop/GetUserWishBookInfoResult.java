/*
 * Carries the WidgetInfo list found under the GetUserWishBookInfoResult key; any other key in the
 * reply is ignored.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GetUserWishBookInfoResult extends ResultHolder<List<WidgetInfo>>
{
    @JsonProperty("GetUserWishBookInfoResult")
    private List<WidgetInfo> _result;

    public GetUserWishBookInfoResult()
    {
        // Preset to an empty list, so a reply that lacks the key still gives a non-null result.
        _result = new ArrayList<WidgetInfo>();
    }

    @Override
    public List<WidgetInfo> getResult()
    {
        return _result;
    }
    
}
