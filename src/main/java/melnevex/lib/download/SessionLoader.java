/*
 * Obtains a session token for the ApiClient in sessionStore and shares it with other requests.
 * onStart checks the client's connection state. When it is Empty, the state moves to Starting and
 * the loader either restores a saved token or requests a new one on a background thread. When it
 * is Starting, the loader registers to wait. When it is Active, it posts the current token. A new
 * or restored token is written to token.txt, stored on the client and marks it Active, followed by
 * cancelRequests(true). Failure sets Empty and calls cancelRequests(false).
 */
package melnevex.lib.download;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;

/**
 * SessionLoader manages a session key request, it will caches the result in local storage
 * after success. If the session is requested after success it returns the existing session key
 */
public class SessionLoader extends RequestTask<String> {

    /**
     * The ApiClient whose token, connection state, cookie store and request list this loader
     * updates.
     */
    private ApiClient sessionStore;
    private URL serviceUrl;
    private String body;
    private String methodName;

    /**
     * url and method are joined to form the POST target; body is the JSON text posted for a new
     * token.
     */
    public SessionLoader(URL url, String method, String body, ApiClient apiClient) {
        serviceUrl = url;
        methodName = method;
        this.body = body;
        sessionStore = apiClient;
    }

    /**
     * Posts the client's current token with the caller's success flag, without any network call.
     */
    public void postSession(boolean success) {
        postResult(new Result<String>(sessionStore.getToken(), "session", success));
    }

    /**
     * Reads token.txt. If it is present, the ApiClient runs a restore task and this loader handles
     * its result. If it is absent, a new token is requested straight away with firstLevel true.
     */
    private void restoreSession() {

        final String sessionId = readFile("token");
        System.out.println("old sessionID found: " + (sessionId != null));

        if (sessionId != null) {
            // The restore result is JSON whose "d" field holds the session ID, or the text "null"
            // when the restore is refused.
            RequestTask<String> task = AppSession.getInstance().getApiClient().restoreSession(sessionId);
            task.setListener(new ResultCallback<String>() {
                @Override
                public void onResult(Result<String> result) {
                    if (result.isSuccess()) {
                        String json = result.getValue();
                        try {
                            JSONObject obj = new JSONObject(json);
                            String sessionId = obj.getString("d");

                            // The literal "null" counts as a failed restore: the saved token is
                            // deleted and a new one is requested with firstLevel true.
                            if (sessionId.equals("null")) {
                                // restore fail :p
                                clearToken();
                                requestTokenAsync(true);
                            } else {
                                //get success
                                AppConfig.setDebugMode(true);
                                // The restored ID is written back to token.txt before being set on
                                // the client, so the file and the client hold the same token.
                                writeToken(sessionId.getBytes("UTF-8"));
                                sessionStore.setToken(sessionId);
                                sessionStore.setConnectionState(ApiClient.ConnectionState.Active);
                                System.out.println("Restore Success");
                                postResult(Result.success(sessionStore.getToken(), "session"));

                                // Called only after the success result is posted, in the same
                                // order as in requestToken.
                                sessionStore.cancelRequests(true);
                            }

                        } catch (JSONException e) {
                            // A parse error is treated like a failed restore.
                            e.printStackTrace();
                            clearToken();
                            requestTokenAsync(true);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //fail case
                        clearToken();
                        requestTokenAsync(true);
                    }
                }
            });
            // Starts the restore task; its callback above decides between keeping the token and
            // requesting a new one.
            task.start2(context);
        } else {
            requestTokenAsync(true);
        }
    }

    /**
     * Blocking POST of body for a new token. On HTTP 200 with a "d" field, it saves the cookie
     * store, writes token.txt, sets the client Active, posts success and returns. Every other
     * outcome falls to the failure block at the end: a non-200 status, a missing "d", a JSON error
     * or any exception. firstLevel is true on the restore fallback; it adds a toast on success and
     * selects error code 301 instead of 302.
     */
    private void requestToken(boolean firstLevel) {
        try {
            // The client is built on the ApiClient's connection manager and HTTP params.
            DefaultHttpClient client = new DefaultHttpClient(sessionStore.getConnManager(),
                    sessionStore.getHttpParams());
            HttpPost request = buildHttpPost(body);
            HttpResponse response = client.execute(request);

            HttpEntity entity = response.getEntity();

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream stream = entity.getContent();
                byte[] cache = FileUtils.readBytes(stream);
                stream.close();
                String json = new String(cache, "UTF-8");

                try {
                    JSONObject obj = new JSONObject(json);
                    if (obj.has("d")) {
                        // The cookie store of the client that obtained this token is handed to the
                        // ApiClient along with the token.
                        sessionStore.setCookieStore(client.getCookieStore());
                        String sessionId = obj.getString("d");
                        writeToken(sessionId.getBytes("UTF-8"));
                        sessionStore.setConnectionState(ApiClient.ConnectionState.Active);
                        sessionStore.setToken(sessionId);

                        // On the restore fallback, the new token is saved and a toast is
                        // also shown on the main thread.
                        if(firstLevel){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Please signout and signin again",Toast.LENGTH_SHORT).show();
                            }
                        });
                        postResult(Result.success(sessionId, "session"));
                        sessionStore.cancelRequests(true);
                        return;
                         }else{
                        postResult(Result.success(sessionId, "session"));
                        sessionStore.cancelRequests(true);
                        return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // For a non-200 status, consumeContent releases the response so its connection
                // returns to the shared manager.
                if (entity != null) {
                    entity.consumeContent();
                }
                client.clearResponseInterceptors();
                client.clearRequestInterceptors();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on every path that did not return a token.
        sessionStore.setConnectionState(ApiClient.ConnectionState.Empty);
        // Example: a failed fallback after a refused restore posts "error code : 301", while a
        // failed direct request posts "error code : 302".
        if (firstLevel) {
            postResult(new Result<String>(null, "error code : 301", false));
        } else {
            postResult(new Result<String>(null, "error code : 302", false));
        }

        sessionStore.cancelRequests(false);
    }

    @Override
    protected void onStart(Handler handler) {
        if (sessionStore.getConnectionState() == ApiClient.ConnectionState.Empty) {
            sessionStore.setConnectionState(ApiClient.ConnectionState.Starting);

            // user.txt in the app directory decides whether a saved token may be restored.
            if (hasUserFile()) {
                // The first start that finds user.txt sets AppConfig.vibrateEnabled and tries a
                // restore. Once the flag is true, later Empty starts request a new token directly
                // with firstLevel false.
                if (!AppConfig.vibrateEnabled) {
                    AppConfig.vibrateEnabled = true;
                    restoreSession();
                } else {
                    requestTokenAsync(false);
                }
            } else {
                // Without user.txt, a new token is requested on a new thread with firstLevel
                // false, the same as requestTokenAsync(false).
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        requestToken(false);
                    }
                });
                thread.start();
            }

        } else if (sessionStore.getConnectionState() == ApiClient.ConnectionState.Starting) {
            // Another loader's request is in flight, so this one is added to the client's requests
            // instead of starting a second one.
            registerWaiter();
        } else if (sessionStore.getConnectionState() == ApiClient.ConnectionState.Active) {
            // A token is already held, so it is posted at once with no request.
            postResult(Result.success(sessionStore.getToken(), "session"));
        }
    }

    /**
     * Runs requestToken on a new thread so the blocking HTTP call stays off the caller's thread.
     */
    private void requestTokenAsync(final boolean firstLevel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestToken(firstLevel);
            }
        }).start();
    }

    private void registerWaiter() {
        sessionStore.addRequest(this);
    }

    @Override
    protected void onCancel() {

    }

    private HttpPost buildHttpPost(String param) {

        // The method name is appended directly to the service URL text; no separator is added.
        HttpPost request = new HttpPost(serviceUrl.toString() + methodName);

        StringEntity params = null;
        try {
            // Built with StringEntity's default charset and labelled application/json; if creation
            // fails, the request has a null entity.
            params = new StringEntity(param);
            params.setContentEncoding("UTF-8");
            params.setContentType("application/json");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setEntity(params);
        return request;
    }

    /**
     * Overwrites token.txt in the app directory; errors are only logged, and the client's
     * in-memory token is set regardless.
     */
    private void writeToken(byte[] data) {
        File sessionFile = new File(AppConfig.getAppDir(), "token.txt");
        try {
            FileOutputStream stream = new FileOutputStream(sessionFile);
            try {
                stream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private boolean hasUserFile() {
        return new File(AppConfig.getAppDir(), "user.txt").exists();
    }

    /**
     * Reads <fileName>.txt from the app directory as UTF-8. A missing file or IO error returns
     * null, which restoreSession treats as no saved token.
     */
    private String readFile(String fileName) {
        File sessionFile = new File(AppConfig.getAppDir(), fileName + ".txt");
        try {
            FileInputStream stream = new FileInputStream(sessionFile);
            byte[] buffer = FileUtils.readBytes(stream);
            stream.close();
            return new String(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result of delete is not checked, so a missing file is not an error.
     */
    private void clearToken() {
        File sessionFile = new File(AppConfig.getAppDir(), "token.txt");
        sessionFile.delete();
    }


}
