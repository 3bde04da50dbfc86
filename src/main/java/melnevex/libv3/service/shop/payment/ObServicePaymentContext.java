/*
 * Builds, without sending, the RoboSpice requests for the payment flows: a cart payment whose
 * endpoint is chosen from the method and a channel number, and a set of calls under one base
 * address that authorize a transaction, exchange an authorize code for an access token and claim
 * the payment. Each method only assembles a URL from its arguments and returns a new request
 * object, which the caller must execute. Callers share the single INSTANCE.
 */
package melnevex.libv3.service.shop.payment;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.data.PayItemInfo;
import melnevex.lib.data.PaysbuyRequestInfo;

public class ObServicePaymentContext {
    public static ObServicePaymentContext INSTANCE = new ObServicePaymentContext();
    private static final String ACTION_CREDIT = "PayWithDragonWayCreditCard";
    private static final String ACTION_DAGONPAY = "paywithdragonpay";
    private static final String ACTION_REQUEST_ACCESSTOKEN = "accessTokenRequest";

    private static String primaryUrlDragonOtherPayment = "https://payments.example/payment/other/request/";
    private static String primaryUrlDragonCreditCardPayment = "https://payments.example/payment/creditcard/request/";
    private static String primaryUrlDragonPaypalPayment = "https://payments.example/payment/paypal/request/";
    private static String primaryUrlMalaysia = "https://shop.example/CheckOutEx.aspx";
    private static String primaryUrlNganLuong = "https://payments-vn.example/vn/payment/nganloung/request";

    /**
     * Captured once when INSTANCE is created; most of the URLs below use this copy.
     */
    private String appcode = AppConfig.appFolderName;
    private String primarySmartUrl = "https://payments-ph.example/payment/";

    public static ObServicePaymentContext getInstance() {
        return INSTANCE;
    }

    public SpringAndroidSpiceRequest<PaymentResultCore> requestPaymentShoppingCart(String accountName, String method, double amount, String callbackUrl, List<PayItemInfo> payItemInfo, int paymentChanel) {
        // Stays "" when no branch matches, and the request is still built with that empty URL.
        String requestUrl = "";
        // Endpoint choice: credit card or counter service with channel 128 both go to the same
        // endpoint, while credit card with 64, counter service with 48 and PayPal with 144 each
        // have their own. Example: PayPal with channel 64 matches nothing. A null method throws
        // NullPointerException.
        if (method.equals(PaysbuyRequestInfo.METHOD_CREDIT_CARD)) {
            if (paymentChanel == 128) {
                requestUrl = primaryUrlNganLuong;
            } else if (paymentChanel == 64)
               requestUrl = primaryUrlDragonCreditCardPayment ;

        } else if (method.equals(PaysbuyRequestInfo.METHOD_COUNTER_SERVICE)) {
            if (paymentChanel == 128) {
                requestUrl = primaryUrlNganLuong;
            } else if (paymentChanel == 48)
               requestUrl = primaryUrlDragonOtherPayment;

        }else if (method.equals(PaysbuyRequestInfo.METHOD_PAYPAL)){
            if (paymentChanel == 144)
                requestUrl = primaryUrlDragonPaypalPayment;
        }

        return new PaymentJsonRequest(requestUrl, appcode, accountName, amount, callbackUrl, payItemInfo);
    }

    public SpringAndroidSpiceRequest<SmartPaymentTransactionCore> requestPaymentRegularShoppingCart(String phoneNumber, String userId, double amount, String localCallBackUrl, List<PayItemInfo> payItemInfo) {
        // Reads AppConfig.appFolderName at call time instead of appcode; the two differ only if
        // that field is reassigned after INSTANCE is created. Segments are joined as given,
        // without URL encoding: base +
        // app/{folder}/user/{userId}/{phoneNumber}/regular/authorizeUriRequest.
        String url = primarySmartUrl + "app/" + AppConfig.appFolderName + "/" + "user/" + userId + "/" + phoneNumber + "/regular" + "/authorizeUriRequest";
        return new SmartPaymentTransactionRequest(url, appcode, amount, localCallBackUrl, payItemInfo);
    }

    public SpringAndroidSpiceRequest<SmartPaymentTransactionCore> requestPaymentOneTimeClickShoppingCart(String phoneNumber, String userId, double amount, String localCallBackUrl, List<PayItemInfo> payItemInfo) {
        String url = primarySmartUrl + "app/" + appcode + "/" + "user/" + userId + "/" + phoneNumber + "/onetime" + "/authorizeUriRequest";
        return new SmartPaymentTransactionRequest(url, appcode, amount, localCallBackUrl, payItemInfo);
    }

    public SpringAndroidSpiceRequest<SmartPaymentAccessTokenCore> requestAccessToken(String authorizeCode, String transactionId) {
        // The token exchange has no per-user path; the authorize code and transaction id travel in
        // the request body.
        String url = primarySmartUrl + ACTION_REQUEST_ACCESSTOKEN;
        return new SmartPaymentAccessTokenRequest(url, appcode, authorizeCode, transactionId);
    }

    public SpringAndroidSpiceRequest<SmartClaimCore> requestSmartClaim(String userId, String token, String transactionId) {
        String url = primarySmartUrl + "app/" + appcode + "/" + "user/" + userId + "/claim";
        return new SmartPaymentClaimRequest(url, appcode, token, transactionId);
    }

    public SpringAndroidSpiceRequest<SmartClaimCore> requestSmartClaimWithAccessToken(String userId, String token, String msisdn, double amount, List<PayItemInfo> payItemInfo) {
        // Token and msisdn go into the path itself, not the body: base +
        // app/{appcode}/user/{userId}/msisdn/{msisdn}/token/{token}/claim.
        String url = primarySmartUrl + "app/" + appcode + "/" + "user/" + userId + "/msisdn/" + msisdn + "/token/" + token + "/claim";
        return new SmartPaymentClaimWithAccessTokenRequest(url, appcode, amount, payItemInfo);
    }

}
