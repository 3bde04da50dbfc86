/*
 * Same shape as the follow result, reading a SubmitFollowInfo from key "d", but without the
 * ignore-unknown annotation.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonProperty;

public class SubmitUserWishListRequestResult extends ResultHolder<SubmitFollowInfo> {
    @Override
    public SubmitFollowInfo getResult() {
        return _result;
    }

    @JsonProperty("d")
    private SubmitFollowInfo _result;
}
