/*
 * Error value with a message and a numeric code, built from a server JSON reply or given directly;
 * three shared instances stand for connection, cancelled and invocation errors.
 */
package melnevex.lib.ookbeeme.service;

import org.json.JSONObject;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceError {

    public static ServiceError getCancelled() {
        return cancelledError;
    }

    /**
     * Codes -1, -2 and 503 identify these shared errors.
     */
    private static ServiceError connectionError = new ServiceError("Connection error has occured", -1);
    private static ServiceError cancelledError = new ServiceError("connection has cancelled", -2);

    private static ServiceError invocationError =
            new ServiceError("Exception occurred during invocation of web service.", 503);

    public static ServiceError getInvocation() {
        return invocationError;
    }



    /**
     * Any error with code -2 counts as cancelled, including one parsed from a server reply.
     */
    public boolean isCancelled() {
        return code == -2;
    }

    /**
     * Expects an "error" object inside json; a null json or a missing "error" throws
     * NullPointerException. Missing fields inside it default to "error connection" and -1.
     */
    public ServiceError(JSONObject json) {
        JSONObject jsonError = json.optJSONObject("error");
        this.message = jsonError.optString("message", "error connection");
        this.code = jsonError.optInt("code", -1);

    }

    public ServiceError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    private String message;

    private int code;

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }


}
