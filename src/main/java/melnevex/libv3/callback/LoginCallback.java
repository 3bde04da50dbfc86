package melnevex.libv3.callback;

import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.account.TokenResponse;

/**
 * Outcome of AuthTask's token re-authorization.
 */
public interface LoginCallback {
    /** The server refused the request (for example 401). */
    void onShopAction(ServiceError error);

    /** A new token was received and saved. */
    void onLoginResult(TokenResponse tokenResponse);

    /** No network: nothing was sent. */
    void onNoConnection();
}
