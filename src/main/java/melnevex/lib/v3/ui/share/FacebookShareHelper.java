/*
 * Posts a Bundle of parameters to a Facebook Graph path through the Session-based SDK, after
 * making sure there is an open session that holds the permission chosen by permissionIndex. share
 * builds a LoginButton and passes it to shareWithLogin. That method goes on when a session is
 * already open; otherwise it reports onSessionClosed and, if forceLogin is set, clicks the button
 * to start login and goes on once the session opens. checkPublishPermission then either posts
 * through postFeed or asks for the permission and reports onPublishRequested. The ShareCallback is
 * also the Request callback, so onCompleted receives the Graph response.
 */
package melnevex.lib.v3.ui.share;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

public class FacebookShareHelper {

    /**
     * Parallel to permissions, and permissionIndex picks from both: 0 is "me/feed" with
     * "publish_actions", 1 is "me/photos" with "publish_actions". Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] getUserMatchesPath = {
            "me/feed",
            "me/photos"
    };

    /**
     * Public and static, and indexed by the same permissionIndex as the path array.
     */
    public static String[] permissions = {
            "publish_actions",
            "publish_actions"
    };
    /**
     * Null when the fragment constructor is used, until setCallback or ensureCallback sets it.
     */
    private ShareCallback callback = null;
    private int permissionIndex = 0;

    private Activity activity;
    private Fragment fragment;
    private Bundle params;
    /**
     * Taken when the helper is built, then refreshed in shareWithLogin and in the login callback.
     */
    private Session session;
    private boolean pendingPublish = false;

    public FacebookShareHelper(Activity activity, Bundle params, ShareCallback callback, int permissionIndex) {
        this.activity = activity;
        this.params = params;
        this.callback = callback;
        this.permissionIndex = permissionIndex;
        this.session = Session.getActiveSession();
    }

    /**
     * Takes no callback, so one must come from setCallback or from the no-op in ensureCallback.
     */
    public FacebookShareHelper(Activity activity, Fragment fragment, Bundle params, int permissionIndex) {
        this.activity = activity;
        this.fragment = fragment;
        this.params = params;
        this.permissionIndex = permissionIndex;
        this.session = Session.getActiveSession();
    }

    public void shareWithLogin(final boolean forceLogin, final LoginButton button) {
        // Runs first, so the callback calls below and in later steps do not meet null.
        ensureCallback();

        session = Session.getActiveSession();

        Log.d("Facebook.share", "Prepared----------------------");

        if (session != null && session.isOpened()) {
            checkPublishPermission();
        } else {
            Log.d("Facebook.share", "not login!");
            callback.onSessionClosed();
            if (forceLogin) {
                Log.d("Facebook.share", "Force Login");
                // button must be non-null whenever forceLogin is true.
                button.setSessionStatusCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState sessionState, Exception e) {
                        // Only an opened session goes on to the permission check; other states are
                        // ignored.
                        if (session.isOpened()) {
                            FacebookShareHelper.this.session = session;
                            checkPublishPermission();
                        }
                    }
                });

                button.performClick();
            }
        }
    }

    /**
     * Expects a non-null session and a set callback; a session that is not open does nothing.
     */
    public void checkPublishPermission() {

        if (session.isOpened()) {
            if (session.getPermissions().contains(permissions[permissionIndex])) {
                Log.d("Facebook.share", "Have publish permission");
                postFeed();
            } else {
                Log.d("Facebook.share", "Don't have publish actions");
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList(permissions[permissionIndex]));
                // No post is sent in this branch; the caller only gets onPublishRequested.
                session.requestNewPublishPermissions(newPermissionsRequest);
                callback.onPublishRequested();
            }
        }
    }

    public void share(final boolean forceLogin) {

        // A new button on each call; it is never added to a layout and only drives the login flow.
        LoginButton loginButton = new LoginButton(activity);

        if (fragment != null) {
            loginButton.setFragment(fragment);
        }

        loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser graphUser) {
                // This fires after shareWithLogin has run ensureCallback.
                callback.onUserInfoFetched();
            }
        });
        shareWithLogin(forceLogin, loginButton);
    }

    /**
     * Reports closed or failed sessions as onSessionClosed. On a token update it posts if the
     * permission is present and pendingPublish is set, and reports onPublishRequested otherwise.
     * Each of these three cases removes this callback from the session.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {

            Log.d("Facebook.State", "" + sessionState.toString());


            if (sessionState == SessionState.OPENED) {
            } else if (sessionState == SessionState.CLOSED) {
                if (callback != null) {
                    callback.onSessionClosed();
                }
                session.removeCallback(statusCallback);
            } else if (sessionState == SessionState.CLOSED_LOGIN_FAILED) {
                if (callback != null) {
                    callback.onSessionClosed();
                }
                session.removeCallback(statusCallback);
            } else if (sessionState == SessionState.OPENED_TOKEN_UPDATED) {
                if (session.getPermissions().contains(permissions[permissionIndex]) && pendingPublish) {
                    postFeed();
                } else {
                    if (callback != null) {
                        callback.onPublishRequested();
                    }
                }
                session.removeCallback(statusCallback);
            } else if (sessionState == SessionState.OPENING) {
            } else if (sessionState == SessionState.CREATED) {
            } else if (sessionState == SessionState.CREATED_TOKEN_LOADED) {
            }
        }

    };

    private void ensureCallback() {
        if (callback == null) {
            // Every method does nothing, so the Graph response from onCompleted is dropped.
            callback = new ShareCallback() {
                @Override
                public void onUserInfoFetched() {

                }

                @Override
                public void onSessionClosed() {

                }

                @Override
                public void onCompleted(Response response) {

                }

                @Override
                public void onPublishRequested() {

                }
            };
        }
    }

    private void postFeed() {

        // Checks the permission again, so nothing is sent without it.
        if (session != null && session.getPermissions().contains(permissions[permissionIndex])) {
            // The path and permission share permissionIndex; for example 1 posts params to
            // "me/photos". The response goes to callback.onCompleted.
            Request request = new Request(session, getUserMatchesPath[permissionIndex], params,
                    HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }

    }

    /**
     * Null is allowed here; the next shareWithLogin puts a no-op callback in its place.
     */
    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }


}
