/*
 * Loads a page of books related to one book code. Unlike the widget requests, the constructor
 * switches to token version 2 and sets the authorize token from the current session's user key, so
 * the header settings are fixed when the object is built, and loadDataFromNetwork sends through
 * getCustomHeaderRest().
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.AuthorizedRequest;

public class ObDetailBookRelatedRequest extends AuthorizedRequest<ListBookRelateResult> {

    private int mStart,mLength;
    private String mBookCode;

    public ObDetailBookRelatedRequest(String baseUrl, String appCode,String bookCode, int start , int length) {
        super(ListBookRelateResult.class, baseUrl, appCode );
        setTokenVersion(2);
        mStart = start;
        mLength = length;
        mBookCode = bookCode;
        // Needs a session with an account and user at construction; a null anywhere in this chain
        // throws NullPointerException.
        setAuthorzieToken(SessionManager.getInstance().getSession().getAccount().getUser().getUserKey());
        setAppCode(appCode);
    }

    @Override
    public ListBookRelateResult loadDataFromNetwork() throws Exception {
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext",  ObServiceContext.getInstance().getDataTokenContext());
        postData.put("start",mStart);
        postData.put("length",mLength);
        postData.put("bookCode",mBookCode);
        return getCustomHeaderRest().postForObject(getUrl(), postData,ListBookRelateResult.class);
    }
}
