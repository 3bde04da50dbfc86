/*
 * Holds one item's rating summary from a JSON reply. It has the item id, the review count, the
 * overall rating and five separate counters read from the keys Rate1 to Rate5. Nothing is computed
 * or cross-checked here; each getter returns what was read.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ItemRatingInfo implements Serializable
{
    
    private static final long serialVersionUID = -3485005947839406498L;
    
    /**
     * The item id is kept as a string, not a number.
     */
    @JsonProperty("ItemId")
    private String _itemid;
    
    @JsonProperty("NumberOfReview")
    private int _numberofreview;
    
    /**
     * As a float, the overall rating keeps its fraction; it reads 0 when the key is absent.
     */
    @JsonProperty("OverallRating")
    private float _overallrating;
    
    /**
     * Each RateN counter is read separately, and nothing checks that their sum matches
     * NumberOfReview.
     */
    @JsonProperty("Rate1")
    private int _rate1;
    
    @JsonProperty("Rate2")
    private int _rate2;
    
    @JsonProperty("Rate3")
    private int _rate3;
    
    @JsonProperty("Rate4")
    private int _rate4;
    
    @JsonProperty("Rate5")
    private int _rate5;
    
    public ItemRatingInfo()
    {
    }
    
    public String getItemId()
    {
        return _itemid;
    }
    
    public int getNumberOfReview()
    {
        return _numberofreview;
    }
    
    public float getOverallRating()
    {
        return _overallrating;
    }
    
    public int getRate1()
    {
        return _rate1;
    }
    
    public int getRate2()
    {
        return _rate2;
    }
    
    public int getRate3()
    {
        return _rate3;
    }
    
    public int getRate4()
    {
        return _rate4;
    }
    
    public int getRate5()
    {
        return _rate5;
    }
    
}
