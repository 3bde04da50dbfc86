/*
 * Stand-in for the app's Google Play in-app billing layer (util package; Play billing is a store
 * service that cannot run here). Result of a billing call: a Play response code and a message.
 */
package melnevex.libv3.service.play.billing.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
