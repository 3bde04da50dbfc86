package melnevex.lib.v3.util;

/**
 * Session and share events of FacebookShareDialog. onShareCompleted gets the post id, or "-1" when
 * the post gave none.
 */
public interface FacebookStateListener {

    void onLogin();

    void onLogout();

    void onTokenLoaded();

    void onSessionCreated();

    void onSessionOpening();

    void onTokenUpdated();

    void onLoginFailed();

    void onShareCompleted(String postId);
}
