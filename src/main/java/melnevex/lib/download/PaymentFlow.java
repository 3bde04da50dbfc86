/*
 * Drives a direct-charge purchase as a chain of asynchronous requests, where each callback starts
 * the next step or ends the flow with a toast and finishFlow. One path is loadMsisdn, then
 * loadUserType in MODE_TOKEN, then requestToken. The other is loadUserType in MODE_PURCHASE, then
 * requestRefCode, onReady, submitPin, checkPurchase, and then purchaseItem or redeemPurchase.
 * msisdn, token, purchaseCode, tokenTime, userType and busy are static, so every instance shares
 * them, while refCode belongs to one instance. A listener must be set before requests start, since
 * most callbacks call it without a null check.
 */
package melnevex.lib.download;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MobileDetectClientInfo;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.data.TransactionStorage;

public class PaymentFlow {
	private Context						context;
	private PaymentFlowListener			listener;
	/**
	 * Static, so a token obtained through one PaymentFlow is visible to all others.
	 */
	private static String				msisdn, token, purchaseCode;
	private static long					tokenTime;
	private String						refCode;
	/**
	 * Stays -1 until a checkNumber reply parses as an integer.
	 */
	private static int					userType	= -1;
	private static boolean				busy;

	/**
	 * Chooses the step that loadUserType starts after a successful number check.
	 */
	public static int					MODE_TOKEN	= 0, MODE_PURCHASE = 1;

	public interface PaymentFlowListener {
		public void onReady ();

		public void onTokenReceived ();

		public void onFinish ();

		public void onRedeemed ();
	}

	public PaymentFlow(Context context) {
		this.context = context;

	}

	public void setListener (PaymentFlowListener listener) {
		this.listener = listener;
	}

	public String getMsisdn () {
		return msisdn;
	}

	public boolean hasValidToken () {

		if (token != null) {

			// a token stays valid for 20 minutes
			int elapse = (int) (((System.currentTimeMillis () - tokenTime) / 1000) / 60);
			if (elapse < 20) {
				return true;
			}
			else {
				// The expired token is cleared, so later calls return false at once.
				token = null;
			}
		}

		return false;

	}

	public int getUserType () {
		return userType;
	}

	public boolean isBusy () {
		return busy;
	}

	/**
	 * Detects the device number and continues in MODE_TOKEN; an empty number ends the flow.
	 */
	public void loadMsisdn () {

		RequestTask<MobileDetectClientInfo> req = AppSession.getInstance ().getApiClient ().getMobileDetectClientInfo ();
		req.setListener (new ResultCallback<MobileDetectClientInfo> () {

			@Override
			public void onResult (Result<MobileDetectClientInfo> result) {

				if (result.isSuccess ()) {
					String num = result.getValue ().getMSISDN ();
					if (num.equals ("")) {
						showToast ("Please use AIS Operation");
						finishFlow ();
					}
					else
						loadUserType (num, MODE_TOKEN);
				}
				else {
					showToast (result.getMessage ());
					finishFlow ();
				}

			}
		});
		// busy is raised before the request starts and is lowered only in finishFlow.
		busy = true;
		req.start2 (context);

	}

	/**
	 * listener is not null-checked here, so it must be set before any path reaches this.
	 */
	private void finishFlow () {
		busy = false;
		listener.onFinish ();
	}

	private void showToast (String msg) {
		Toast.makeText (context, msg, Toast.LENGTH_LONG).show ();
	}

	public void loadUserType (String mobileNumber, final int mode) {

		// Stored statically before the check, because sendOtp, purchase and redeem all read msisdn
		// later.
		PaymentFlow.msisdn = mobileNumber;

		RequestTask<StringTaskResult> type = DirectChargeApi.getInstance ().getService ().checkNumber (mobileNumber);
		type.setListener (new ResultCallback<StringTaskResult> () {

			@Override
			public void onResult (final Result<StringTaskResult> result) {

				if (result.isSuccess ()) {
					StringTaskResult apiResult = result.getValue ();
					String value = apiResult.getValue ();
					if (value == null) {
						showToast (result.getMessage ());
						finishFlow ();
					}
					else {
						try {
							userType = Integer.parseInt (value);
						}
						catch (NumberFormatException ex) {
							showToast ("error detect user type");
						}

						if (apiResult.isSuccess ()) {
							if (mode == MODE_TOKEN)
								requestToken ();
							else if (mode == MODE_PURCHASE)
								requestRefCode ();
						}
						else {
							showToast (apiResult.getValue ());
						}
						finishFlow ();

					}
				}
				else {
					showToast (result.getMessage ());
					finishFlow ();
				}
			}
		});

		type.start2 (context);
	}

	/**
	 * Asks for an OTP for msisdn and keeps the reply as refCode, which submitPin sends back with
	 * the user's pin; onReady tells the listener to ask for that pin.
	 */
	public void requestRefCode () {
		RequestTask<StringTaskResult> getCode = DirectChargeApi.getInstance ().getService ().sendOtp (msisdn);
		getCode.setListener (new ResultCallback<StringTaskResult> () {
			@Override
			public void onResult (final Result<StringTaskResult> result) {
				if (result.isSuccess ()) {
					StringTaskResult apiResult = result.getValue ();
					if (apiResult.isSuccess ()) {
						refCode = apiResult.getValue ();
						if (listener != null)
							listener.onReady ();
					}
					else {
						showToast (apiResult.getValue ());
					}
					finishFlow ();

				}
				else {
					showToast (result.getMessage ());
					finishFlow ();
				}
			}
		});

		getCode.start2 (context);
	}

	private void redeemPurchase (String purchaseCode) {
		File file = new File (AppConfig.getAppDir (), AppSession.getInstance ().getCurrentUser ().getUserName());

		// A record named "msisdn.purchaseCode" is written before redeeming, under a file named
		// after the current user in the app directory.
		final File dataFile = TransactionStorage.getIntant ().save (file, msisdn + "." + purchaseCode);
		String _paymentTransactionId = "1.0";

		// With the fixed id this gives "1.0;" followed by msisdn, ';' and the purchase code.
		String paytransdesc = _paymentTransactionId + ';' + msisdn + ';' + purchaseCode;
		RequestTask<RedeemInfo> redeem = AppSession.getInstance ().getApiClient ().redeem (paytransdesc, "", "AIS_Direct");

		redeem.setListener (new ResultCallback<RedeemInfo> () {

			@Override
			public void onResult (Result<RedeemInfo> result) {

				if (result.isSuccess ()) {

					// The record is deleted whenever the redeem request itself completes, even if
					// RedeemInfo reports failure; it is kept only on a request failure.
					dataFile.delete ();
					final RedeemInfo ri = result.getValue ();

					if (ri.isSuccess ()) {
						Toast.makeText (context, ri.getMessage (), Toast.LENGTH_LONG).show ();
						listener.onRedeemed ();
					}
					else {

						Toast.makeText (context, ri.getMessage (), Toast.LENGTH_LONG).show ();
					}

				}
				else {
					Toast.makeText (context, result.getMessage (), Toast.LENGTH_LONG).show ();
				}

				finishFlow ();
			}
		});

		redeem.start2 (context);

	}

	/**
	 * Charges with the static token; on success it redeems using the static purchaseCode, which
	 * checkPurchase set to the same value as reserveCode.
	 */
	private void purchaseItem (String reserveCode) {

		RequestTask<StringTaskResult> purchase = DirectChargeApi.getInstance ().getService ().purchaseItem (msisdn, token, reserveCode);
		purchase.setListener (new ResultCallback<StringTaskResult> () {
			@Override
			public void onResult (final Result<StringTaskResult> result) {

				if (result.isSuccess ()) {

					StringTaskResult apiResult = result.getValue ();

					if (apiResult.isSuccess ()) {
						redeemPurchase (purchaseCode);

					}
					else {
						showToast (result.getMessage ());
					}
				}
				else {
					showToast (result.getMessage ());
				}

				finishFlow ();

			}
		});

		purchase.start2 (context);
	}

	/**
	 * On success the token and its time are stored for hasValidToken, and finishFlow is not called
	 * here.
	 */
	private void requestToken () {

		PasskeyRequest token = new PasskeyRequest (new PassKeyParser ());
		token.setListener (new ResultCallback<String> () {
			@Override
			public void onResult (final Result<String> result) {
				if (result.isSuccess ()) {
					PaymentFlow.token = result.getValue ();
					tokenTime = System.currentTimeMillis ();
					listener.onTokenReceived ();
				}
				else {
					showToast (result.getMessage ());
					finishFlow ();
				}
			}
		});

		token.start2 (context);

	}

	public void submitPin (String value) {
		// Sends msisdn, the refCode from requestRefCode and the entered pin; a successful reply
		// becomes the new token.
		RequestTask<StringTaskResult> passkey = DirectChargeApi.getInstance ().getService ().getPasskey (msisdn, refCode, value);
		passkey.setListener (new ResultCallback<StringTaskResult> () {
			@Override
			public void onResult (final Result<StringTaskResult> result) {

				if (result.isSuccess ()) {
					StringTaskResult apiResult = result.getValue ();

					if (apiResult.isSuccess ()) {
						token = apiResult.getValue ();
						tokenTime = System.currentTimeMillis ();
						listener.onTokenReceived ();
						finishFlow ();
					}
					else {
						showToast (apiResult.getValue ());
						finishFlow ();
					}
				}
				else {
					showToast (result.getMessage ());
					finishFlow ();
				}
			}
		});

		passkey.start2 (context);
	}

	/**
	 * Needs a token, as checked by hasValidToken, and msisdn set by loadUserType.
	 */
	public void checkPurchase (String code) {

		RequestTask<StringTaskResult> task = DirectChargeApi.getInstance ().getService ().reservePurchase (msisdn, token, code);
		task.setListener (new ResultCallback<StringTaskResult> () {

			@Override
			public void onResult (Result<StringTaskResult> result) {
				if (result.isSuccess ()) {
					StringTaskResult apiResult = result.getValue ();
					if (apiResult.isSuccess ()) {
						// A "purchased" message (any case) means the item is already paid for, so
						// the flow skips charging and redeems directly.
						if (apiResult.getMessage ().toLowerCase ().equals ("purchased")) {
							purchaseCode = apiResult.getValue ();
							redeemPurchase (purchaseCode);
						}
						else {
							purchaseCode = apiResult.getValue ();
							purchaseItem (purchaseCode);
						}
					}
					else {
						showToast (apiResult.getValue ());
						finishFlow ();
					}
				}
				else {
					showToast (result.getMessage ());
					finishFlow ();
				}
			}
		});

		task.start2 (context);

	}

}
