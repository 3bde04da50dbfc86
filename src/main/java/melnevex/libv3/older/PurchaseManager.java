/*
 * Runs the purchase flows for one Activity. Cart checkouts build a payload from the shared
 * AppConfig pay items and total price, send it through the RoboSpice SpiceManager or the app's
 * RequestTask clients, and open BuyWebMainView with the returned URL using startActivityForResult.
 * startPurchase dispatches cart checkouts by numeric type code. purchaseBook,
 * purchaseSubscription, purchaseMagazine and purchaseAudio handle single items and first ask the
 * server whether the purchase code can be bought. Per-purchase state is kept in fields, so each
 * new purchase overwrites the last and asynchronous callbacks read whatever was stored most
 * recently. PaymentFlow reports back through paymentListener, which opens the code-entry and
 * confirmation dialogs.
 */
package melnevex.libv3.older;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.libv3.R;
import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.data.BuyItemInfo;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.PayItemInfo;
import melnevex.lib.data.PaysbuyRequestInfo;
import melnevex.lib.data.SubscriptionInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.BuyUrlLauncher;
import melnevex.lib.download.PaymentFlow;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.download.StatusResult;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.download.adapter.price.PriceItemInfo;
import melnevex.libv3.callback.DismissCallback;
import melnevex.libv3.callback.IndexCallback;
import melnevex.libv3.callback.PageActions;
import melnevex.libv3.service.shop.AutoSubscriptionsInfo;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.MagazineInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.payment.ObServicePaymentContext;
import melnevex.libv3.service.shop.payment.PaymentResultCore;
import melnevex.libv3.service.shop.payment.SmartClaimCore;
import melnevex.libv3.service.shop.payment.SmartPaymentTransactionCore;
import melnevex.libv3.service.shop.payment.dialog.SMARTAirtimeDialog;
import melnevex.libv3.ui.base.BuyWebMainView;
import melnevex.libv3.ui.base.FragmentTabs;

/**
 * Works only on the UI thread of the given Activity, since every step shows dialogs or toasts on
 * it. purchaseAudio calls purchaseListener without a null check, so setPurchaseListener must be
 * called before purchaseAudio.
 */
public class PurchaseManager
{
  /**
   * Passed through unchanged as the last argument of BuyUrlLauncher.openPurchase by
   * reportPurchase. startPurchase type 160 sends TYPE_FIRST and type 176 sends TYPE_SECOND.
   */
  public static int TYPE_FIRST = 0;
  public static int TYPE_SECOND = 1;

  /**
   * Used only by the Log.i calls in purchaseAudio's request listener.
   */
  private final String LOG_TAG = "Purchase ";

  private Activity activity;
  /**
   * Page-level callback. It gets onRetry after a successful claim, onRefresh after an item is
   * added to the cart, onEmpty when the server says the item is already purchased, and onLoadMore
   * or onError after a free order. It stays null until setPurchaseListener is called, and most
   * call sites null-check it.
   */
  private PageActions purchaseListener;
  /**
   * Receives onMagazineRedeemed or onBookRedeemed when PaymentFlow reports a redeem. Every use
   * null-checks it.
   */
  private PurchaseFlowCallback purchaseCallback;
  /**
   * Created in the constructor with paymentListener attached, so its PIN, token and redeem events
   * come back into this object.
   */
  private PaymentFlow paymentManager;

  /**
   * The item of the current single-item purchase. purchaseBook, purchaseSubscription and
   * purchaseAudio set it, and the later check, confirm, record and order steps read it, so one of
   * those entry points must run first.
   */
  private BuyItemInfo buyItem;
  /**
   * Set by startCheckout from its ref argument and inserted into the confirmation message.
   */
  private String displayName;
  /**
   * Replaced on every startPurchase call. It gets onDismiss once a payment web view has been
   * launched.
   */
  private DismissCallback resultListener;
  private SpiceManager requestManager;
  /**
   * The single tracked progress dialog. showProgress overwrites it and hideProgress dismisses and
   * nulls it.
   */
  private ProgressDialog progressDialog;
  /**
   * The last type passed to startPurchase, defaulting to 0. paysbuyCallback uses it as the request
   * code, and the regular and one-time-click carts pass it to paymentChannel.
   */
  private int requestType;
  /**
   * Legacy issue built from bookInfo by purchaseBook or purchaseSubscription. onRedeemed and
   * paysbuyFreeCallback branch on its magazine type, so it must be set before those callbacks
   * fire.
   */
  private MagazineIssueInfo magazineIssue;
  private PriceInfo priceInfo;
  private BookInfo bookInfo;
  /**
   * Stored with the cart entry by recordPurchase.
   */
  private String paymentRef;

  /**
   * The SpiceManager is used as given, and its start and stop lifecycle stays with the caller. Its
   * execute calls only deliver results while it is started.
   */
  public PurchaseManager(Activity activity, SpiceManager spiceManager)
  {
    this.activity = activity;

    this.paymentManager = new PaymentFlow(this.activity);
    this.paymentManager.setListener(paymentListener);

    this.requestManager = spiceManager;
  }

  public void setPurchaseCallback(PurchaseFlowCallback callback)
  {
    this.purchaseCallback = callback;
  }

  /**
   * Maps the three airtime type codes to the channel string used by the regular and one-time-click
   * cart requests: 80 gives "smart", 112 gives "talkntext" and 96 gives "sun". Any other value,
   * including a stale requestType, gives an empty string.
   */
  private String paymentChannel(int requestType)
  {
    if (requestType == 80)
    {
      return "smart";
    }
    else if (requestType == 112)
    {
      return "talkntext";
    }
    else if (requestType == 96)
    {
      return "sun";
    }
    else
    {
      return "";
    }
  }

  /**
   * Dispatches on the type code. 16 and 32 go to requestPaysbuyCart, 48, 64 and 144 to
   * requestPaymentCart, and 80, 96 and 112 to showAirtimeDialog. 128 goes to requestFirstNewsCart
   * and 160 and 176 go to reportPurchase. Any other code only stores the callback and type and
   * starts nothing. ref is a promo code for the payment carts, a reference for the other carts and
   * is ignored by the airtime path.
   */
  public void startPurchase(int type, String ref, DismissCallback callback)
  {
    // These are stored before dispatch because the asynchronous listeners read the fields, not the
    // parameters.
    resultListener = callback;
    requestType = type;

    if (type == 16)
    {
      requestPaysbuyCart(type, ref);
    }
    else if (type == 32)
    {
      requestPaysbuyCart(type, ref);
    }
    else if (type == 48)
    {
      requestPaymentCart(type, ref);
    }
    else if (type == 64)
    {
      requestPaymentCart(type, ref);
    }
    else if (type == 144)
    {
      requestPaymentCart(type, ref);
    }
    else if (type == 80)
    {
      showAirtimeDialog(type);
    }
    else if (type == 96)
    {
      showAirtimeDialog(type);
    }
    else if (type == 112)
    {
      showAirtimeDialog(type);
    }
    else if (type == 128)
    {
      requestFirstNewsCart(type, ref);
    }
    else if (type == 176)
    {
      reportPurchase(type, TYPE_SECOND, ref);
    }
    else if (type == 160)
    {
      reportPurchase(type, TYPE_FIRST, ref);
    }
  }

  /**
   * Sends the whole cart with AppConfig.totalPrice formatted by Double.toString, so 59 becomes
   * "59.0". paysbuyCallback receives the reply, closes the progress dialog and opens the payment
   * page.
   */
  private void requestPaysbuyCart(int typePayment, String ref)
  {
    showProgress(4);

    // Items with an issue count of 1 are inserted at the front and the rest are appended. Issue
    // counts [3, 1a, 6, 1b] become [1b, 1a, 3, 6], so single-issue items end up first in reverse
    // of their original order.
    List<PayItemInfo> arrayItem = new ArrayList<>();
    for (PayItemInfo item : AppConfig.payItems)
    {
      if (item.getIssueCount() == 1)
      {
        arrayItem.add(0, item);
      }
      else
      {
        arrayItem.add(item);
      }
    }

    // Assumes a signed-in session, because the user id is read through the current account profile
    // chain.
    RequestTask<PaysbuyRequestInfo> request = AppSession.getInstance().getLibraryService().createPaysbuyRequest(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), Double.toString(AppConfig.totalPrice), arrayItem, ref);
    request.setListener(paysbuyCallback);
    request.start2(activity);
  }

  /**
   * Posts the cart, promo code, total price, callback URL and purchase type through the
   * SpiceManager. On success it opens BuyWebMainView with the returned URL and uses typePurchase
   * both as the "type" extra and as the request code, so the Activity's onActivityResult sees the
   * same type value.
   */
  private void requestPaymentCart(final int typePurchase, String promoCode)
  {
    showProgress(4);
    // Same single-issue-first ordering as in requestPaysbuyCart.
    List<PayItemInfo> list = new ArrayList<>();
    for (PayItemInfo item : AppConfig.payItems)
    {
      if (item.getIssueCount() == 1)
      {
        list.add(0, item);
      }
      else
      {
        list.add(item);
      }
    }

    // The same callback URL literal is sent to the service here and handed to the web view as
    // key_callback_url below.
    SpringAndroidSpiceRequest<PaymentResultCore> request = ObServicePaymentContext.getInstance().requestPaymentShoppingCart(String.valueOf(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId()),
      promoCode,
      AppConfig.totalPrice,
      "http://shop-callback.example/info.aspx",
      list,
      typePurchase);
    requestManager.execute(request, new RequestListener<PaymentResultCore>()
    {
      @Override
      public void onRequestSuccess(PaymentResultCore paymentResultCore)
      {
        onPaymentResult(paymentResultCore);
      }

      @Override
      public void onRequestFailure(SpiceException spiceException)
      {
        // A transport failure closes the dialog without showing any message.
        hideProgress(4);
      }

      public void onPaymentResult(PaymentResultCore paymentResult)
      {
        hideProgress(4);
        if (paymentResult.getResult().isSuccess())
        {
          String url = paymentResult.getResult().getUrl();
          Intent intent = new Intent(activity, BuyWebMainView.class);
          intent.putExtra("key_callback_url", "http://shop-callback.example/info.aspx");
          intent.putExtra("url", url);
          intent.putExtra("type", typePurchase);
          activity.startActivityForResult(intent, typePurchase);

          // The caller is dismissed only after the web view has been started. A failed result
          // leaves the caller open and shows the server message in a toast.
          if (resultListener != null) resultListener.onDismiss();
        }
        else
        {
          Toast.makeText(activity, paymentResult.getResult().getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * Reached from the airtime dialog's onIndexSelected with the chosen index as typePurchase. The
   * channel comes from the requestType field stored by startPurchase, not from typePurchase. The
   * web view gets the fixed type extra 65, while typePurchase remains the request code.
   */
  private void requestRegularCart(final int typePurchase)
  {
    showProgress(4);
    List<PayItemInfo> list = new ArrayList<>();
    for (PayItemInfo item : AppConfig.payItems)
    {
      if (item.getIssueCount() == 1)
      {
        list.add(0, item);
      }
      else
      {
        list.add(item);
      }
    }

    SpringAndroidSpiceRequest<SmartPaymentTransactionCore> request = ObServicePaymentContext.getInstance().requestPaymentRegularShoppingCart(paymentChannel(requestType),
      String.valueOf(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId()),
      AppConfig.totalPrice,
      "http://shop-callback.example/info.aspx",
      list);

    requestManager.execute(request, new RequestListener<SmartPaymentTransactionCore>()
    {
      @Override
      public void onRequestSuccess(SmartPaymentTransactionCore smartPaymentTransactionCore)
      {
        onTransactionResult(smartPaymentTransactionCore);
      }

      @Override
      public void onRequestFailure(SpiceException spiceException)
      {
        hideProgress(4);
        Toast.makeText(activity, "Regular Connection fail.", Toast.LENGTH_LONG).show();
      }

      public void onTransactionResult(SmartPaymentTransactionCore smartPaymentTransaction)
      {
        hideProgress(4);
        if (smartPaymentTransaction.getResult().isSuccess())
        {
          String url = smartPaymentTransaction.getResult().getUri();
          Intent intent = new Intent(activity, BuyWebMainView.class);
          intent.putExtra("key_callback_url", "http://shop-callback.example/info.aspx");
          intent.putExtra("url", url);
          intent.putExtra("type", 65);
          activity.startActivityForResult(intent, typePurchase);

          if (resultListener != null) resultListener.onDismiss();
        }
        else
        {
          // A server refusal is shown in an OK-only dialog built by DialogHelper, with an empty
          // title and a null listener.
          String re = smartPaymentTransaction.getResult().getMessage();
          DialogHelper.showDialog(
            activity, false, "", re, activity.getResources().getString(R.string.ok), "", false, true, null, null
          );
        }
      }
    });
  }

  /**
   * Mirrors requestRegularCart but calls the one-time-click endpoint, is reached from
   * onIndexChanged and sets type extra 66. Unlike the regular path, it does not call
   * resultListener.onDismiss after launching the web view.
   */
  private void requestOneTimeClickCart(final int typePurchase)
  {
    showProgress(4);
    List<PayItemInfo> list = new ArrayList<>();
    for (PayItemInfo item : AppConfig.payItems)
    {
      if (item.getIssueCount() == 1)
      {
        list.add(0, item);
      }
      else
      {
        list.add(item);
      }
    }

    SpringAndroidSpiceRequest<SmartPaymentTransactionCore> request = ObServicePaymentContext.getInstance().requestPaymentOneTimeClickShoppingCart(paymentChannel(requestType),
      String.valueOf(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId()),
      AppConfig.totalPrice,
      "http://shop-callback.example/info.aspx",
      list);

    requestManager.execute(request, new RequestListener<SmartPaymentTransactionCore>()
    {
      @Override
      public void onRequestSuccess(SmartPaymentTransactionCore smartPaymentTransactionCore)
      {
        onTransactionResult(smartPaymentTransactionCore);
      }

      @Override
      public void onRequestFailure(SpiceException spiceException)
      {
        hideProgress(4);
        Toast.makeText(activity, "OneTimeClick Connection fail.", Toast.LENGTH_LONG).show();
      }

      public void onTransactionResult(SmartPaymentTransactionCore smartPaymentTransaction)
      {
        hideProgress(4);
        if (smartPaymentTransaction.getResult().isSuccess())
        {
          String url = smartPaymentTransaction.getResult().getUri();
          Intent intent = new Intent(activity, BuyWebMainView.class);
          intent.putExtra("key_callback_url", "http://shop-callback.example/info.aspx");
          intent.putExtra("url", url);
          intent.putExtra("type", 66);
          activity.startActivityForResult(intent, typePurchase);
        }
        else
        {
          String re = smartPaymentTransaction.getResult().getMessage();
          DialogHelper.showDialog(
            activity, false, "", re, activity.getResources().getString(R.string.ok), "", false, true, null, null
          );
        }
      }
    });
  }

  /**
   * With no FragmentTabs.claimToken, the user picks an option in the airtime dialog, and
   * airtimeListener starts one of the two cart requests. With a token already held, the dialog is
   * skipped and the claim is sent directly, passing the user id as the transaction id argument.
   */
  private void showAirtimeDialog(int type)
  {
    if (FragmentTabs.claimToken == null)
    {
      SMARTAirtimeDialog airtimeDialog = new SMARTAirtimeDialog(activity, airtimeListener, type);
      airtimeDialog.setCanceledOnTouchOutside(false);
      airtimeDialog.show();
    }
    else
    {
      claimWithAccessToken(FragmentTabs.claimToken, String.valueOf(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId()));
    }
  }

  /**
   * onIndexSelected routes to the regular cart and onIndexChanged to the one-time-click cart. The
   * int each one receives becomes that request's activity request code.
   */
  private IndexCallback airtimeListener = new IndexCallback()
  {
    @Override
    public void onIndexSelected(int index)
    {
      requestRegularCart(index);
    }

    @Override
    public void onIndexChanged(int position)
    {
      requestOneTimeClickCart(position);
    }
  };

  /**
   * Sends the cart, the stored claim token, FragmentTabs.msisdn and the total price to the claim
   * endpoint. Success asks the page to retry through purchaseListener.onRetry, and a refusal shows
   * the server message. No web view is opened on this path.
   */
  private void claimWithAccessToken(String accessToken, String transectionId)
  {
    showProgress(4);
    List<PayItemInfo> list = new ArrayList<>();
    for (PayItemInfo item : AppConfig.payItems)
    {
      if (item.getIssueCount() == 1)
      {
        list.add(0, item);
      }
      else
      {
        list.add(item);
      }
    }

    SpringAndroidSpiceRequest<SmartClaimCore> request = ObServicePaymentContext.getInstance().requestSmartClaimWithAccessToken(transectionId,
      accessToken,
      FragmentTabs.msisdn,
      AppConfig.totalPrice,
      list);

    requestManager.execute(request, new RequestListener<SmartClaimCore>()
    {
      @Override
      public void onRequestSuccess(SmartClaimCore smartClaimCore)
      {
        onClaimResult(smartClaimCore);
      }

      @Override
      public void onRequestFailure(SpiceException spiceException)
      {
        hideProgress(4);
        Toast.makeText(activity, "RequestClaimWithAccessToken Fail.", Toast.LENGTH_LONG).show();
      }

      public void onClaimResult(SmartClaimCore arg)
      {
        hideProgress(4);
        if (arg.getResult().isSuccess())
        {
          if (purchaseListener != null) purchaseListener.onRetry();
        }
        else
        {
          Toast.makeText(activity, arg.getResult().getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * Like requestPaymentCart, but it uses its own callback URL, checks for null entries and sets no
   * "type" extra on the web view intent.
   */
  private void requestFirstNewsCart(final int typePurchase, String promoCode)
  {
    showProgress(4);
    List<PayItemInfo> list = new ArrayList<>();
    for (PayItemInfo item : AppConfig.payItems)
    {
      // A null entry aborts before any request is sent. The dialog opened above is closed and any
      // items already collected are discarded.
      if (item == null)
      {
        Toast.makeText(activity, "No price list", Toast.LENGTH_LONG).show();
        hideProgress(4);
        return;
      }
      else
      {
        if (item.getIssueCount() == 1)
        {
          list.add(0, item);
        }
        else
        {
          list.add(item);
        }
      }
    }

    SpringAndroidSpiceRequest<PaymentResultCore> request = ObServicePaymentContext.getInstance().requestPaymentShoppingCart(String.valueOf(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId()),
      promoCode,
      AppConfig.totalPrice,
      "http://news-callback.example/info.aspx",
      list,
      typePurchase);

    requestManager.execute(request, new RequestListener<PaymentResultCore>()
    {
      @Override
      public void onRequestSuccess(PaymentResultCore paymentResultCore)
      {
        onPaymentResult(paymentResultCore);
      }

      @Override
      public void onRequestFailure(SpiceException spiceException)
      {
        hideProgress(4);
      }

      public void onPaymentResult(PaymentResultCore paymentResult)
      {
        hideProgress(4);
        if (paymentResult.getResult().isSuccess())
        {
          String url = paymentResult.getResult().getUrl();
          Intent intent = new Intent(activity, BuyWebMainView.class);
          intent.putExtra("key_callback_url", "http://news-callback.example/info.aspx");
          intent.putExtra("url", url);
          activity.startActivityForResult(intent, typePurchase);

          if (resultListener != null) resultListener.onDismiss();
        }
        else
        {
          Toast.makeText(activity, paymentResult.getResult().getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * Sends nothing to the payment service. It derives a product kind and an issue count from the
   * cart and hands off to BuyUrlLauncher.openPurchase with the account id and the first reordered
   * item's code. list.get(0) below needs at least one pay item.
   */
  private void reportPurchase(int typePurchase, int type, String refCode)
  {
    List<PayItemInfo> list = new ArrayList<>();
    for (PayItemInfo item : AppConfig.payItems)
    {
      if (item == null)
      {
        Toast.makeText(activity, "No price list", Toast.LENGTH_LONG).show();
        return;
      }
      else
      {
        if (item.getIssueCount() == 1)
        {
          list.add(0, item);
        }
        else
        {
          list.add(item);
        }
      }
    }

    // The product kind is "0" or "1" when the first reordered item is a Book, depending on whether
    // the first AppConfig.cartItems entry has magazine type 0. For any other product type it is
    // "2". For example, a Book whose first cart item has type 0 gives "0".
    String arg2 = "";
    if (list.get(0).getProductType().equals("Book"))
    {
      if (AppConfig.cartItems.get(0).getMagazineType() == 0) arg2 = "0";
      else arg2 = "1";
    }
    else
    {
      arg2 = "2";
    }

    // Reads the first item of AppConfig.payItems in its original order, not the reordered list,
    // and defaults to 1 for an empty list. With counts [3, 1], the code sent is that of the
    // count-1 item while the issue count sent is "3".
    int arg3 = 1;
    if (AppConfig.payItems != null && AppConfig.payItems.size() != 0)
    {
      arg3 = AppConfig.payItems.get(0).getIssueCount();
    }

    BuyUrlLauncher.getInstance().openPurchase(activity, String.valueOf(SessionManager.getInstance().getSession().getAccount().getAccountId()), arg2, list.get(0).getCode(), String.valueOf(arg3), type);
    // No dialog is opened on this path, so this only closes one left open by an earlier step.
    hideProgress(4);
  }

  /**
   * Builds a non-cancelable confirmation. The message gets an extra charge note for PaymentFlow
   * user type 0 (statement) or 1 (balance) and no note for any other type. Buy hands the purchase
   * code to paymentManager.checkPurchase, and Cancel only closes the dialog.
   */
  private void showConfirmDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // The code is captured when the dialog is built, so a later change to buyItem does not alter
    // what Buy submits.
    final String code = buyItem.getPriceInfo().getPurchaseCode();
    String message = "Do you want to buy  " + displayName + "(excluded VAT)";

    int userType = paymentManager.getUserType();
    if (userType == 0) message += "\n\n**The content fee will be charged on your statement.";
    else if (userType == 1)
      message += "\n\n**The content fee will be deducted from your account balance.";

    builder.setMessage(message).setCancelable(false).setPositiveButton("Buy", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        paymentManager.checkPurchase(code);
      }
    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.cancel();
      }
    });

    builder.setTitle("Confirm Your Purchase");
    AlertDialog confirmDialog = builder.create();
    confirmDialog.show();
  }

  /**
   * Tags 7, 9 and 12 each get their own message. Every other tag, including the 4 used by the cart
   * and order requests, gets the generic loading text. ProgressDialog.show creates and displays
   * the dialog in one call.
   */
  private void showProgress(int progressTag)
  {
    Resources res = activity.getResources();
    if (progressTag == 7)
    {
      progressDialog = ProgressDialog.show(activity, res.getString(R.string.loading_title), "Sending Sms...");
    }
    else if (progressTag == 9)
    {
      progressDialog = ProgressDialog.show(activity, res.getString(R.string.loading_title), "Checking transaction please wait...");
    }
    else if (progressTag == 12)
    {
      progressDialog = ProgressDialog.show(activity, res.getString(R.string.loading_title), "Purchaseing...");
    }
    else
    {
      progressDialog = ProgressDialog.show(activity, res.getString(R.string.loading_title), "Loading, Please wait...");
    }
  }

  /**
   * The tag is ignored and whichever dialog is tracked gets dismissed. Nulling the field makes
   * repeated calls do nothing.
   */
  public void hideProgress(int progressTag)
  {
    if (progressDialog != null)
    {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * First step of the startCheckout path. The API checks the purchase code. If it is accepted and
   * PaymentFlow already holds a valid token, the confirmation opens directly; otherwise
   * proceedWithPayment starts collecting the mobile number. A server refusal shows its message,
   * and a transport failure shows a generic retry toast.
   */
  private void checkAndConfirm()
  {
    showProgress(9);

    RequestTask<StatusResult> task = AppSession.getInstance().getApiClient().checkPurchase(buyItem.getPriceInfo().getPurchaseCode());
    task.setListener(new ResultCallback<StatusResult>()
    {
      @Override
      public void onResult(Result<StatusResult> result)
      {
        hideProgress(9);
        if (result.isSuccess())
        {
          StatusResult checkPurchase = result.getValue();
          if (checkPurchase.isSuccess())
          {
            if (paymentManager.hasValidToken())
            {
              showConfirmDialog();
            }
            else
            {
              proceedWithPayment();
            }
          }
          else
          {
            Toast.makeText(activity, checkPurchase.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(activity, "connection have problem, Please try agine ", Toast.LENGTH_LONG).show();
        }
      }
    });
    task.start2(activity);
  }

  /**
   * On mobile data, PaymentFlow loads the number itself through loadMsisdn. On any other
   * connection, the user types it in showMobileNumberDialog.
   */
  private void proceedWithPayment()
  {
    boolean isOnMobileNetwork = FileUtils.isOnMobileNetwork(activity);
    if (isOnMobileNetwork)
    {
      paymentManager.loadMsisdn();
    }
    else
    {
      showMobileNumberDialog();
    }
  }

  /**
   * Accepts up to 10 phone-keypad characters. The number must pass FileUtils.isZeroPrefixedCode
   * before PaymentFlow.loadUserType runs in purchase mode. The dialog closes on the button press
   * whether or not validation passes, so an invalid entry ends this path with only a toast.
   */
  private void showMobileNumberDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog_mobile_number, null);
    Button btnDialogYes = (Button) view.findViewById(R.id.btn_yes);
    TextView dialogTxtTitle = (TextView) view.findViewById(R.id.txt_dialog_title);
    dialogTxtTitle.setText("Please enter your AIS mobile number");

    final EditText input = (EditText) view.findViewById(R.id.edit_mobile_number);
    // LengthFilter cuts typed or pasted input to 10 characters, the same length as the hint below.
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
    input.setHint("08xxxxxxxx");
    input.setInputType(InputType.TYPE_CLASS_PHONE);

    builder.setView(view);
    final AlertDialog dialog = builder.create();

    btnDialogYes.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String mobile = input.getText().toString();
        if (FileUtils.isZeroPrefixedCode(mobile))
        {
          paymentManager.loadUserType(mobile, PaymentFlow.MODE_PURCHASE);
          Toast.makeText(activity, "Please wait a moment.", Toast.LENGTH_SHORT).show();
        }
        else
        {
          Toast.makeText(activity, "invalid mobile number.", Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Turns PaymentFlow events into UI steps. onReady opens the code-entry dialog, onTokenReceived
   * opens the purchase confirmation, and onRedeemed picks the magazine or book callback. onFinish
   * does nothing.
   */
  private PaymentFlow.PaymentFlowListener paymentListener = new PaymentFlow.PaymentFlowListener()
  {
    @Override
    public void onReady()
    {
      showAisCodeDialog();
    }

    @Override
    public void onFinish()
    {
    }

    @Override
    public void onTokenReceived()
    {
      showConfirmDialog();
    }

    @Override
    public void onRedeemed()
    {
      // Magazine type 0, set by purchaseSubscription, counts as a magazine. Any other value, such
      // as the 1 set by purchaseBook, counts as a book.
      if (magazineIssue.getMagazineType() == 0)
      {
        if (purchaseCallback != null)
        {
          purchaseCallback.onMagazineRedeemed();
        }
      }
      else
      {
        if (purchaseCallback != null)
        {
          purchaseCallback.onBookRedeemed();
        }
      }
    }
  };

  /**
   * Shared by requestPaysbuyCart and the single-item paid order. It builds the payment page URL by
   * appending the returned reference and opens it. On success resultListener is dismissed; on
   * failure the result message is toasted.
   */
  private ResultCallback<PaysbuyRequestInfo> paysbuyCallback = new ResultCallback<PaysbuyRequestInfo>()
  {
    @Override
    public void onResult(Result<PaysbuyRequestInfo> result)
    {
      hideProgress(4);
      if (result.isSuccess())
      {
        String url = "https://www.paysbuy.com/api_payment/paynow.aspx?refid=" + result.getValue().getRefString();
        Intent intent = new Intent(activity, BuyWebMainView.class);
        intent.putExtra("url", url);
        // No callback URL or type extra is set here. The request code is the requestType field,
        // which on single-item paths holds whatever startPurchase last stored, or 0 if it never
        // ran.
        activity.startActivityForResult(intent, requestType);

        if (resultListener != null)
        {
          resultListener.onDismiss();
        }
      }
      else
      {
        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * Handles the free-order reply. The outer check is transport success and the inner isIssucess is
   * the server's verdict. On acceptance, magazine type 0 triggers onLoadMore and any other type
   * triggers onError. A refusal shows the server's error text, and a transport failure shows a
   * generic toast with the message appended.
   */
  private ResultCallback<PaysbuyRequestInfo> paysbuyFreeCallback = new ResultCallback<PaysbuyRequestInfo>()
  {
    @Override
    public void onResult(Result<PaysbuyRequestInfo> result)
    {
      hideProgress(4);
      if (result.isSuccess())
      {
        if (result.getValue().isIssucess())
        {
          if (magazineIssue.getMagazineType() == 0)
          {
            if (purchaseListener != null) purchaseListener.onLoadMore();
          }
          else
          {
            if (purchaseListener != null) purchaseListener.onError();
          }
        }
        else
        {
          String message = result.getValue().getErrorMessage();
          Toast.makeText(activity, "false : " + message, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(activity, "Buy fail Please try again later" + result.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Code-entry dialog opened by onReady. The number field is prefilled from
   * paymentManager.getMsisdn and the description text is hidden. Yes requires a number passing
   * isZeroPrefixedCode and a non-empty code, then calls submitPin with the code only and closes.
   * Any failed check keeps the dialog open with a toast, and Cancel just closes it.
   */
  private void showAisCodeDialog()
  {

    final Dialog dialog = new Dialog(activity, R.style.dialog_style);
    dialog.setContentView(R.layout.dialog_ais_code);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
      }
    });

    // Get content view
    final EditText mobileInput = (EditText) dialog.findViewById(R.id.edit_mobile);
    mobileInput.setText(paymentManager.getMsisdn());

    final EditText codeInput = (EditText) dialog.findViewById(R.id.edit_code);

    TextView confirmTitle = (TextView) dialog.findViewById(R.id.txt_confirm_title);
    confirmTitle.setText("Enter AIS Code");

    TextView confirmContent = (TextView) dialog.findViewById(R.id.txt_confirm_content);
    confirmContent.setVisibility(View.GONE);

    Button yesButton = (Button) dialog.findViewById(R.id.btn_yes);
    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);


    TextView btForgotCode = (TextView) dialog.findViewById(R.id.txt_forgot_code);
    btForgotCode.setText("code");

    yesButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        String mobile = mobileInput.getText().toString();
        String pinCode = codeInput.getText().toString();

        if (FileUtils.isZeroPrefixedCode(mobile))
        {
          if (pinCode != null && !pinCode.isEmpty())
          {
            paymentManager.submitPin(pinCode);
            dialog.dismiss();
          }
          else
          {
            Toast.makeText(activity, "invalide code", Toast.LENGTH_SHORT).show();
          }
        }
        else
        {
          Toast.makeText(activity, "Invalid mobile number.", Toast.LENGTH_SHORT).show();
        }
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  public void setPurchaseListener(PageActions callback)
  {
    purchaseListener = callback;
  }

  /**
   * Converts the shop price to the legacy PriceInfo and wraps it with no subscription. It then
   * derives magazineIssue from the book and branches on the price method. The method string
   * checked first goes to startCheckout, "FREE" goes to a server check followed by a free or paid
   * order, and anything else goes to a check that adds the item to the cart.
   */
  public void purchaseBook(PriceInfo buyInfo, BookInfo bkInfo, String ref)
  {
    priceInfo = buyInfo;
    bookInfo = bkInfo;
    paymentRef = ref;

    melnevex.lib.data.PriceInfo priceItem = buyInfo.parseToolderPrice();
    buyItem = new BuyItemInfo(null, priceItem);

    // Mutates the caller's BookInfo, setting type 1 before it is converted below.
    bkInfo.setMagazineType(1);
    magazineIssue = bkInfo.parseToOlderMagazineIssueInfo();

    if (priceItem.getMethod().equals("AIS"))
    {
      startCheckout(buyItem, ref);
    }
    else if (priceItem.getMethod().equals("FREE"))
    {
      verifyFreePurchase();
    }
    else
    {
      verifyAndBuy();
    }
  }

  /**
   * Builds a BookInfo of type 4, storing the price item's id as the magazine name and its name as
   * the cover URL. It then asks the library service, through the SpiceManager, whether the account
   * can buy the price text. A true answer records the item in the cart and refreshes the page, and
   * a false answer shows an already-owned toast. magazineIssue is not updated on this path.
   */
  public void purchaseAudio(PriceInfo priceInfo, PriceItemInfo priceItemInfo, String ref)
  {
    this.priceInfo = priceInfo;
    bookInfo = new BookInfo();
    bookInfo.setMagazineName(priceItemInfo.getId());
    bookInfo.setCoverUrl(priceItemInfo.getName());
    bookInfo.setMagazineType(4);
    paymentRef = ref;

    melnevex.lib.data.PriceInfo priceItem = priceInfo.parseToolderPrice();
    buyItem = new BuyItemInfo(null, priceItem);

    showProgress(9);
    SpringAndroidSpiceRequest<AudioStatusResponse> requestCheckCanPurchase = SessionManager.getInstance().getService().getLibraryService().checkCanPurchase(
      SessionManager.getInstance().getSession().getAccount().getToken(),
      AppConfig.appFolderName,
      priceItemInfo.getPriceText(),
      2
    );

    requestManager.execute(requestCheckCanPurchase, new RequestListener<AudioStatusResponse>()
    {
      @Override
      public void onRequestSuccess(AudioStatusResponse audioStatusResponse)
      {
        onAudioStatus(audioStatusResponse);
      }

      @Override
      public void onRequestFailure(SpiceException spiceException)
      {
        Toast.makeText(activity, spiceException.toString(), Toast.LENGTH_LONG).show();
        hideProgress(9);
        Log.i(LOG_TAG, "audioRequestCheckCanPurchase onRequestFailure : " + spiceException.toString());
      }

      public void onAudioStatus(AudioStatusResponse status)
      {
        hideProgress(9);
        if (status.getData().isValue())
        {
          recordPurchase();
          // Called without a null check, so setPurchaseListener must have run before
          // purchaseAudio.
          purchaseListener.onRefresh();
        }
        else
        {
          Toast.makeText(activity, "You already have this book in your library", Toast.LENGTH_LONG).show();
        }
        Log.i(LOG_TAG, "audioRequestCheckCanPurchase onRequestSuccess : " + status.getData().isValue());
      }
    });
  }

  /**
   * Passes a null subscription, so buyItem has none and the item is later recorded or ordered as
   * one Book unit.
   */
  public void purchaseMagazine(PriceInfo buyInfo, MagazineInfo magazineInfo, final BookInfo bkInfo, String ref)
  {
    purchaseSubscription(buyInfo, magazineInfo, bkInfo, null, ref);
  }

  /**
   * The magazine counterpart of purchaseBook. The optional auto-subscription is converted and kept
   * in buyItem, where it later decides between a Book and a Subscribe line item. The BookInfo is
   * marked type 0 before conversion, and the method branching is the same as in purchaseBook.
   */
  public void purchaseSubscription(PriceInfo buyInfo, MagazineInfo magazineInfo, final BookInfo bkInfo, AutoSubscriptionsInfo subscribe, String ref)
  {
    priceInfo = buyInfo;
    bookInfo = bkInfo;
    paymentRef = ref;

    melnevex.lib.data.PriceInfo priceItem = buyInfo.parseToolderPrice();
    SubscriptionInfo subscriptionItem = subscribe != null ? subscribe.parseToOlderSubscription() : null;
    buyItem = new BuyItemInfo(subscriptionItem, priceItem);

    bkInfo.setMagazineType(0);
    magazineIssue = bkInfo.parseToOlderMagazineIssueInfo();

    if (priceItem.getMethod().equals("AIS"))
    {
      startCheckout(buyItem, ref);
    }
    else if (priceItem.getMethod().equals("FREE"))
    {
      verifyFreePurchase();
    }
    else
    {
      verifyAndBuy();
    }
  }

  /**
   * Adds the current item to the shared cart. Without a subscription it becomes one "Book" unit.
   * With a subscription it becomes "Subscribe" with that subscription's issue amount, so 12 issues
   * gives PayItemInfo(code, 12, "Subscribe").
   */
  private void recordPurchase()
  {
    PayItemInfo payItem = null;
    if (buyItem.getSubscription() == null)
    {
      payItem = new PayItemInfo(buyItem.getPriceInfo().getPurchaseCode(), 1, "Book");
    }
    else
    {
      payItem = new PayItemInfo(buyItem.getPriceInfo().getPurchaseCode(), buyItem.getSubscription().getIssueAmount(), "Subscribe");
    }

    AppConfig.addToCart(priceInfo, paymentRef, bookInfo, payItem);
  }

  /**
   * Path for every method except the one checked first and "FREE". If the API accepts the purchase
   * code, the item is recorded in the cart and the page refreshes, with no payment made here. A
   * refusal whose message contains "already purchase" also fires onEmpty, and every refusal shows
   * its message.
   */
  private void verifyAndBuy()
  {
    showProgress(9);
    RequestTask<StatusResult> task = AppSession.getInstance().getApiClient().checkPurchase(buyItem.getPriceInfo().getPurchaseCode());
    task.setListener(new ResultCallback<StatusResult>()
    {
      @Override
      public void onResult(Result<StatusResult> result)
      {
        hideProgress(9);
        if (result.isSuccess())
        {
          StatusResult checkPurchase = result.getValue();
          if (checkPurchase.isSuccess())
          {
            recordPurchase();
            if (purchaseListener != null) purchaseListener.onRefresh();
          }
          else
          {
            String errorMessage = checkPurchase.getMessage();
            // A case-sensitive substring match on the server's text decides whether onEmpty fires.
            if (errorMessage.contains("already purchase"))
            {
              if (purchaseListener != null) purchaseListener.onEmpty();
            }
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(activity, "Connection problems, Please try again.", Toast.LENGTH_LONG).show();
        }
      }
    });
    task.start2(activity);
  }

  /**
   * Does nothing while PaymentFlow reports busy, so a second request during a running payment
   * starts nothing. Otherwise it stores the item and uses ref as the name shown in the
   * confirmation text.
   */
  private void startCheckout(BuyItemInfo item, String ref)
  {
    if (!paymentManager.isBusy())
    {
      buyItem = item;
      displayName = ref;
      checkAndConfirm();
    }
  }

  /**
   * Same server check as verifyAndBuy, but acceptance places the order immediately through
   * submitOrderForBook instead of adding to the cart.
   */
  private void verifyFreePurchase()
  {
    showProgress(9);
    RequestTask<StatusResult> task = AppSession.getInstance().getApiClient().checkPurchase(buyItem.getPriceInfo().getPurchaseCode());
    task.setListener(new ResultCallback<StatusResult>()
    {
      @Override
      public void onResult(Result<StatusResult> result)
      {
        hideProgress(9);
        if (result.isSuccess())
        {
          StatusResult checkPurchase = result.getValue();
          if (checkPurchase.isSuccess())
          {
            submitOrderForBook();
          }
          else
          {
            String errorMessage = checkPurchase.getMessage();
            if (errorMessage.contains("already purchase"))
            {
              if (purchaseListener != null) purchaseListener.onEmpty();
            }
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(activity, "Connection problems, Please try again.", Toast.LENGTH_LONG).show();
        }
      }
    });
    task.start2(activity);
  }

  /**
   * Chooses the line item: no subscription means one "Book" unit, otherwise "Subscribe" with the
   * issue amount. Both calls pass a null ref.
   */
  private void submitOrderForBook()
  {
    if (buyItem.getSubscription() == null)
    {
      submitBookOrder(buyItem.getPriceInfo(), null);
    }
    else
    {
      submitSubscribeOrder(buyItem.getPriceInfo(), buyItem.getSubscription().getIssueAmount(), null);
    }
  }

  /**
   * The progress dialog opened here is closed by paysbuyCallback or paysbuyFreeCallback. A price
   * of exactly 0 uses the free endpoint and any other price the paid one. So a "FREE" method
   * priced 0.0 is ordered free, while one priced 29.0 still opens the payment page.
   */
  private void submitBookOrder(melnevex.lib.data.PriceInfo payItem, String ref)
  {
    showProgress(4);
    if (isFree(payItem.getPrice()))
    {
      requestFreePurchase(payItem, 1, "Book");
    }
    else
    {
      requestPaysbuy(payItem, 1, "Book", ref);
    }
  }

  /**
   * Same free-or-paid split as submitBookOrder, with amount carried into the single line item.
   */
  private void submitSubscribeOrder(melnevex.lib.data.PriceInfo payItem, int amount, String ref)
  {
    showProgress(4);
    if (isFree(payItem.getPrice()))
    {
      requestFreePurchase(payItem, amount, "Subscribe");
    }
    else
    {
      requestPaysbuy(payItem, amount, "Subscribe", ref);
    }
  }

  /**
   * An exact double comparison: true for 0.0 and -0.0, false for any nonzero value such as 0.001.
   */
  private boolean isFree(double price)
  {
    return price == 0;
  }

  /**
   * Sends a one-item list whose total is this item's own price formatted by Double.toString, not
   * AppConfig.totalPrice.
   */
  private void requestPaysbuy(melnevex.lib.data.PriceInfo priceInfo, int amount, String type, String ref)
  {
    List<PayItemInfo> buyList = new ArrayList<>();
    buyList.add(new PayItemInfo(priceInfo.getPurchaseCode(), amount, type));

    RequestTask<PaysbuyRequestInfo> request = AppSession.getInstance().getLibraryService().createPaysbuyRequest(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), Double.toString(priceInfo.getPrice()), buyList, ref);
    request.setListener(paysbuyCallback);
    request.start2(activity);
  }

  /**
   * Sends only the user id and the one-item list, with no price. The reply goes to
   * paysbuyFreeCallback, which closes the progress dialog opened by the submit method.
   */
  private void requestFreePurchase(melnevex.lib.data.PriceInfo priceInfo, int amount, String type)
  {
    List<PayItemInfo> buyList = new ArrayList<>();
    buyList.add(new PayItemInfo(priceInfo.getPurchaseCode(), amount, type));

    RequestTask<PaysbuyRequestInfo> request = AppSession.getInstance().getLibraryService().createFreeRequest(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), buyList);
    request.setListener(paysbuyFreeCallback);
    request.start2(activity);
  }
}
