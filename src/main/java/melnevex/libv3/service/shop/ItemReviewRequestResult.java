/*
 * Carries the review page found under the reply's GetItemReviewResult key.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ItemReviewRequestResult extends ResultHolder<ItemReviewInfo>
{
    @JsonProperty("GetItemReviewResult")
    private ItemReviewInfo _result;

    /**
     * Nothing is preset here, so getResult returns null when the key is absent.
     */
    public ItemReviewRequestResult()
    {
       
    }

    @Override
    public ItemReviewInfo getResult()
    {
        return _result;
    }
    
}
