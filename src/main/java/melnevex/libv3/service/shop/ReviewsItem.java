/*
 * Holds one review read from server JSON: rating, date, reviewer, text, subject, user id and a
 * verified-purchase flag. Unknown properties are ignored. Only Jackson sets the fields; the
 * getters just read them.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReviewsItem implements Serializable {
    private static final long serialVersionUID = 7848380314913605699L;
    @JsonProperty("MelnevexVeriflyPurchase")   private boolean _ookbeeveriflypurchase;
    /**
     * Rating is read as a float, whereas ObSubmitReview sends an int rating.
     */
    @JsonProperty("Rating")                             private float _rating;
    /**
     * The date stays the raw JSON string; nothing here parses it.
     */
    @JsonProperty("ReviewDate")                     private String _reviewdate;
    @JsonProperty("Reviewer")                          private String _reviewer;
    @JsonProperty("ReviewText")                      private  String _reviewtext;
    @JsonProperty("Subject")                              private String  _subject;
    @JsonProperty("UserId")                               private String  _userid;

    public boolean getMelnevexVeriflyPurchase() {
        return _ookbeeveriflypurchase;
    }

    public float getRating() {
        return _rating;
    }

    public String getReviewDate() {
        return _reviewdate;
    }

    public String getReviewText() {
        return _reviewtext;
    }

    public String getReviewer() {
        return _reviewer;
    }


    public String getSubject() {
        return _subject;
    }


    public String getUserId() {
        // A missing user id comes back as "", so callers can compare it without a null check.
        return _userid ==null?"": _userid;
    }

}
