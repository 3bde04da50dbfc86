package melnevex.libv3.callback;

import melnevex.lib.config.LoginProvider;
import melnevex.lib.ookbeeme.service.account.ShareInfo;

/**
 * Told by the login and register dialogs when a user has signed in.
 */
public interface ServiceListener {
    /** Signed in through the given provider; the session already holds the new account. */
    void onDataLoaded(LoginProvider provider);

    /** A share promotion was pending when login finished: rootUrl is its promotion id. */
    void onServiceResult(String rootUrl, ShareInfo shareInfo);
}
