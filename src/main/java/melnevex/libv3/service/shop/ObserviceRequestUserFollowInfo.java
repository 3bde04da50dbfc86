/*
 * Submits a follow for one code on behalf of the signed-in account. It posts the account id and
 * code through the custom-header RestTemplate, using the session's access token and token version
 * 2.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.AuthorizedRequest;

public class ObserviceRequestUserFollowInfo extends AuthorizedRequest<SubmitFollowRequestResult> {

    private  String _code ;

    public ObserviceRequestUserFollowInfo (String url , String AppCode  , String code) {
        super(SubmitFollowRequestResult.class, url, AppCode);
        _code = code ;

        // The token is read from the session at construction, so the value stored here is the one
        // used even if the session's token changes before sending.
        setTokenVersion(2);
        setAuthorzieToken(SessionManager.getInstance().getSession().getAccount().getCredential().getAccessToken());
        setAppCode(AppCode);

    }

    @Override
    public SubmitFollowRequestResult loadDataFromNetwork() throws Exception {

        // The account id, unlike the token, is read at send time; both reads need an active
        // session with an account and credential.
        int _accountId =  SessionManager.getInstance().getSession().getAccount().getCredential().getAccountId();

        Map<String ,Object> data = new HashMap<String , Object>();
        data.put("accountId",_accountId);
        data.put("code", _code);


        return  getCustomHeaderRest().postForObject(getUrl(),data, SubmitFollowRequestResult.class);
    }
}
