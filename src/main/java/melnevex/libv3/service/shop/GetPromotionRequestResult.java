/*
 * Carries the list of promotion records found under the reply's GetPromotionInfoResult key.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonProperty;

public class GetPromotionRequestResult extends ResultHolder<List<GetPromotionInfo>>
{
    @JsonProperty("GetPromotionInfoResult")
    private List<GetPromotionInfo> _result;

    public GetPromotionRequestResult()
    {
        // Starting with an empty list means getResult gives an empty list, not null, when the key
        // is missing.
        _result = new ArrayList<GetPromotionInfo>();
    }

    @Override
    public List<GetPromotionInfo> getResult()
    {
        return _result;
    }
}
