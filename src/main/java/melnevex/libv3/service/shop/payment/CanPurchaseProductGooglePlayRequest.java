/*
 * Builds an authorized POST that asks whether a given Google Play product can be bought, and maps
 * the reply into CanPurchaseProductGooglePlayRequestResult.
 */
package melnevex.libv3.service.shop.payment;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.AuthorizedRequest;
import melnevex.libv3.service.shop.CanPurchaseProductGooglePlayRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;

public class CanPurchaseProductGooglePlayRequest extends AuthorizedRequest<CanPurchaseProductGooglePlayRequestResult> {
    private String googlePlayProductId;

    public CanPurchaseProductGooglePlayRequest(String url, String appCode, String googlePlayProductId) {
        super(CanPurchaseProductGooglePlayRequestResult.class, url, appCode);
        this.googlePlayProductId = googlePlayProductId;
        setTokenVersion(2);
        // Reads the user key from the current session at construction, so a session with an
        // account and a user must already exist; a null anywhere in that chain throws
        // NullPointerException here.
        setAuthorzieToken(SessionManager.getInstance().getSession().getAccount().getUser().getUserKey());
        setAppCode(appCode);

    }

    @Override
    public CanPurchaseProductGooglePlayRequestResult loadDataFromNetwork() throws Exception {
        ObServiceContext.getInstance().getDataTokenContext();
        Map<String, Object> params = new HashMap<>();
        params.put("googlePlayProductId", googlePlayProductId);
        // The key is put into the map with a null value rather than being left out.
        params.put("optionalParams", null);
        return getCustomHeaderRest().postForObject(getUrl(), params, CanPurchaseProductGooglePlayRequestResult.class);
    }
}
