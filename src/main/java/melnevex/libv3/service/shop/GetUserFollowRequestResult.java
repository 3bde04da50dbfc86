/*
 * Carries the list of follow entries found under the reply's GetUserFollowInfoResult key.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonProperty;

public class GetUserFollowRequestResult extends ResultHolder<List<GetUserFollowInfo>>
{
    @JsonProperty("GetUserFollowInfoResult")
    private List<GetUserFollowInfo> _result;

    public GetUserFollowRequestResult()
    {
        // An empty list is the default, so a reply without the key gives an empty result rather
        // than null.
        _result = new ArrayList<GetUserFollowInfo>();
    }

    @Override
    public List<GetUserFollowInfo> getResult()
    {
        return _result;
    }
}
