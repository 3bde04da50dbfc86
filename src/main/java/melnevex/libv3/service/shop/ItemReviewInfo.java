/*
 * Holds one page of item reviews from a JSON reply: the start index, the page length, the total
 * number of reviews available and the reviews themselves.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ItemReviewInfo implements Serializable
{
    private static final long serialVersionUID = -4451170163473309248L;

    /**
     * start, length and totalReviewAvailable are taken as sent; none of them is checked against
     * the size of the review list.
     */
    @JsonProperty("length")
    private int _length;

    @JsonProperty("start")
    private int _start;

    @JsonProperty("totalReviewAvailable")
    private int _totalReviewAvailable;
    
    @JsonProperty("Reviews")
    private List<ReviewsItem> _reviewsitem;
    
    public ItemReviewInfo()
    {
        // Preset to an empty list, so a reply without Reviews still gives a non-null list.
        _reviewsitem = new ArrayList<ReviewsItem>();
    }

    public int getlength()
    {
        return _length;
    }

    public int getStart()
    {
        return _start;
    }

    public int getTotalReviewAvailable()
    {
        return _totalReviewAvailable;
    }

    public List<ReviewsItem> getSublistReviewsInfo()
    {
        return _reviewsitem;
    }
    
}
