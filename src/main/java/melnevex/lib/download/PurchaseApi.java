/*
 * Builds the JSON bodies for a phone-number purchase flow and wraps each one, with an operation
 * name, in a JsonRequest bound to the single URL given at construction. Each method converts the
 * caller's number to the same prefixed form and adds AppConfig.appFolderName as the app code, then
 * returns the task with a new ResultParser for the reply. The class keeps no state between calls,
 * so the order of steps is left to the caller.
 */
package melnevex.lib.download;

import java.net.URL;

import melnevex.lib.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseApi {

    private URL url;

    public PurchaseApi(URL url) {
        this.url = url;
    }

    public RequestTask<StringTaskResult> checkNumber(String number) {
        // Drops the first character and prefixes "66", so "0812345678" becomes "66812345678"; as
        // in the other methods, an empty number makes substring(1) throw
        // StringIndexOutOfBoundsException and a null one throws NullPointerException.
        number = "66" + number.substring(1);
        JSONObject json = new JSONObject();
        try {
            json.put("msisdn", number);
            json.put("appCode", AppConfig.appFolderName);
        } catch (JSONException e) {
        }
        // The JSONException from put is swallowed, so the request is still built with whichever
        // fields were put before it.
        return new JsonRequest<StringTaskResult>(url, "CheckNumber", json, new ResultParser(), null);
    }

    public RequestTask<StringTaskResult> purchaseItem(String number, String passkey, String transactionId) {
        JSONObject json = new JSONObject();
        try {
            json.put("msisdn", "66" + number.substring(1));
            json.put("passkey", passkey);
            json.put("transactionId", transactionId);
            json.put("appCode", AppConfig.appFolderName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JsonRequest<StringTaskResult>(url, "PurchaseItem", json, new ResultParser(), null);
    }

    public RequestTask<StringTaskResult> getPasskey(String number, String transactionId, String oneTimePass) {
        JSONObject json = new JSONObject();
        try {
            json.put("msisdn", "66" + number.substring(1));
            json.put("transactionId", transactionId);
            json.put("oneTimePass", oneTimePass);
            json.put("appcode", AppConfig.appFolderName);
        } catch (JSONException e) {
        }
        return new JsonRequest<StringTaskResult>(url, "GetPasskey", json, new ResultParser(), null);
    }

    public RequestTask<StringTaskResult> sendOtp(String number) {
        JSONObject json = new JSONObject();
        try {
            json.put("msisdn", "66" + number.substring(1));
            json.put("method", "sms");
            json.put("appCode", AppConfig.appFolderName);
        } catch (JSONException e) {
        }
        return new JsonRequest<StringTaskResult>(url, "SendOTP", json, new ResultParser(), null);
    }

    public RequestTask<StringTaskResult> reservePurchase(String number, String passkey, String contentId) {
        JSONObject json = new JSONObject();
        try {
            json.put("msisdn", "66" + number.substring(1));
            json.put("passkey", passkey);
            json.put("contentId", contentId);
            json.put("appCode", AppConfig.appFolderName);
        } catch (JSONException e) {
        }
        return new JsonRequest<StringTaskResult>(url, "ReservePurchase", json, new ResultParser(), null);
    }
}
