/*
 * Authorizes the current session's account as soon as an instance is constructed. With no network
 * it only calls onNoConnection. Otherwise it sends the account id, pin and refresh token to the
 * account API through the given service. A static state shared by every instance decides whether
 * the request goes out. A successful response replaces and persists the session account before the
 * callback is told; an error payload is shown in a dialog instead.
 */
package melnevex.libv3.utilities;

import android.app.Activity;

import java.io.File;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.Session2;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.TokenResponse;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.util.DeviceUtils;
import melnevex.lib.v3.util.FileUtils;
import melnevex.libv3.callback.LoginCallback;

public class AuthTask {
    /**
     * Static, so every AuthTask shares it. After a success sets Authorize, later tasks built with
     * isNewService false send no request and call no callback method.
     */
    public static AuthState state = AuthState.Idle;
    private LoginCallback listener;
    private ApiSpiceService authService;
    private Activity activity;

    public AuthTask(Activity mContext, ApiSpiceService service, final LoginCallback callback, boolean isNewService) {
        authService = service;
        listener = callback;
        activity = mContext;

        if(!DeviceUtils.isNetworkAvailable(activity)){
            if(listener != null)
                listener.onNoConnection();
        } else {
            Session2<ServiceHub> session = SessionManager.getInstance().getSession();

            if(isNewService){
                // Forcing Idle lets a caller run a new authorization even after an earlier one
                // succeeded.
                state = AuthState.Idle;
            }

            if (state == AuthState.Idle) {

                // Reads the account id, pin and refresh token from the current session, so an
                // account value must already be present.
                authService.execute(SessionManager.getInstance().getRestClient().getAccountApi().authorize(SessionManager.getInstance().getSession().getAccount().getValue().getAccountId(), session.getAccount().getValue().getPin(),
                        session.getAccount().getValue().getRefreshToken(), null), new RequestListener<TokenResponse>() {
                    @Override
                    public void onError(ServiceError error) {
                        // Back to Idle so a later task may try again; the error goes to
                        // onShopAction, not onLoginResult.
                        state = AuthState.Idle;

                        if (listener != null){
                            listener.onShopAction(error);
                        }
                    }

                    @Override
                    public void onSuccess(TokenResponse response) {

                        if (response != null && response.getData() != null) {
                            state = AuthState.Authorize;

                            // The returned account replaces the session's account before
                            // updateExpiry, so the expiry is set on the new value.
                            SessionManager.getInstance().getSession().getAccount().setValue(response.getData());
                            SessionManager.getInstance().getSession().getAccount().getValue().updateExpiry();

                            // The file is built from the account after setValue and updateExpiry,
                            // and is written to the app's private files directory.
                            File file = new File(activity.getFilesDir(), "token.ob");
                            String authToken = SessionManager.getInstance().getSession().getAccount().toJson().toString();


                            FileUtils.writeFileAtomically(file, authToken.getBytes());

                            if (listener != null){
                                listener.onLoginResult(response);
                            }

                        } else if (response != null && response.getError() != null) {

                            // This branch changes neither state nor listener; the user only sees
                            // the message, or the error's toString when it has no message. A null
                            // response ends with no effect at all.
                            if(response.getError().getMessage() != null)
                                DialogUtils.show(activity, response.getError().getMessage(), 1);
                            else
                                DialogUtils.show(activity, response.getError().toString(), 1);
                        }
                    }
                });


            }
        }

    }

    public enum AuthState {
        Authorize,
        Refresh,
        Idle
    }
}
