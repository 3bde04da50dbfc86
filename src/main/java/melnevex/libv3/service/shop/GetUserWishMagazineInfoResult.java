/*
 * Carries the WidgetInfo list found under the GetUserWishMagazineInfoResult key; keys the class
 * does not map are skipped.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GetUserWishMagazineInfoResult extends ResultHolder<List<WidgetInfo>>
{
    @JsonProperty("GetUserWishMagazineInfoResult")
    private List<WidgetInfo> _result;

    public GetUserWishMagazineInfoResult()
    {
        // The empty default keeps getResult from returning null when the reply has no such key.
        _result = new ArrayList<WidgetInfo>();
    }

    @Override
    public List<WidgetInfo> getResult()
    {
        return _result;
    }
    
}
