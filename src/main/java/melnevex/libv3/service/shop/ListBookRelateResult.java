/*
 * Carries the related-book WidgetInfo list found under the GetBookRelateResult key.
 */
package melnevex.libv3.service.shop;

import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ListBookRelateResult extends ResultHolder<List<WidgetInfo>>
{
    @JsonProperty("GetBookRelateResult")
    private List<WidgetInfo> _result;

    /**
     * The list is not created here, so getResult returns null, not an empty list, when the key is
     * absent.
     */
    public ListBookRelateResult()
    {
        
    }

    @Override
    public List<WidgetInfo> getResult()
    {
        return _result;
    }
    
}
