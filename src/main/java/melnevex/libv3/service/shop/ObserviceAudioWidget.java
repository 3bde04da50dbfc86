/*
 * Fetches audio widget data with a GET through the custom-header RestTemplate and maps it to
 * ObAudioWidgetCoreRequestResult. It uses an authorization token and token version supplied by the
 * caller.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.AuthorizedRequest;

public class ObserviceAudioWidget extends AuthorizedRequest<ObAudioWidgetCoreRequestResult> {

    public ObserviceAudioWidget(String url, String AppCode , String _authorizeToken ,int token_version) {
        super(ObAudioWidgetCoreRequestResult.class, url, AppCode);
        // These setters store the app code, token and version on the request before
        // getCustomHeaderRest() is used in loadDataFromNetwork.
        setAppCode(AppCode);
        setAuthorzieToken(_authorizeToken);
        setTokenVersion(token_version);
    }

    @Override
    public ObAudioWidgetCoreRequestResult loadDataFromNetwork() throws Exception {

        return getCustomHeaderRest().getForObject(getUrl(), ObAudioWidgetCoreRequestResult.class);
    }
}
