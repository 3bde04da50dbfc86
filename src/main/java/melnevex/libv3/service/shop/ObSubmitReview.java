/*
 * Posts a rating and review text for a book or magazine and returns the raw reply as an Object.
 * Unlike the chat request it sends no token context. The user id comes from the current
 * SessionManager session when the request runs.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.AuthorizedRequest;

public class ObSubmitReview extends AuthorizedRequest<Object> {

    private int _type ;
    private String _itemCode ;
    private String _reviewer ;
    private String _reviewtext ;
    private int _rating   ;
    private String _subject ;


    public ObSubmitReview(String url, String appCode,int type ,String itemCode ,String reviewer ,String reviewText,int rating,String subject ) {
        super(Object.class, url, appCode);
        _type = type ;
        _itemCode = itemCode ;
        _reviewer = reviewer ;
        _reviewtext =  reviewText ;
        _rating     = rating  ;
        _subject    = subject  ;

    }
    @Override
    public Object loadDataFromNetwork() throws Exception {

        // Concatenating with "" turns the user id into a String whatever its type. The call chain
        // needs a session with an account and profile, or it throws before anything is sent.
        String userId =  "" + SessionManager.getInstance().getSession().getAccount().getProfile().getUserId() ;
        Map<String, Object> review = new HashMap<String, Object>();
        review.put("Reviewer",_reviewer);
        review.put("ReviewText",_reviewtext);
        review.put("Rating",_rating);
        review.put("UserId",userId);
        review.put("Subject",_subject);


        Map<String, Object> data = new HashMap<String, Object>();
        data.put("review",  review);
        // Type 1 gives "bookcode_" + itemCode; every other type gives "magazinecode_" + itemCode,
        // e.g. type 2 with "77" becomes "magazinecode_77".
        if (_type== 1 ){
            data.put("itemId",  "bookcode_"+_itemCode);
        }else{
            data.put("itemId",  "magazinecode_"+_itemCode);
        }

        return getRestTemplate().postForObject(getUrl(), data, Object.class);
    }
}
