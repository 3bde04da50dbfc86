package melnevex.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.server.AppTasks;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** Section D: buying from a book's or magazine's detail, the cart and its payment methods, for a new signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    private static final String STORE_ACCOUNT = "WEB_TH";

    private FragmentTabs tabs;
    private String email;

    @After
    public void tearDown() {
        AppConfig.storeMode = 0;
        AppConfig.accountName = STORE_ACCOUNT;
        emptyCart();
        AppTasks.signOut();
        FragmentTabs.claimToken = null; // the airtime token that a one-time airtime payment keeps; a new process has none
    }

    @Before
    public void setUp() throws Exception {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        email = ShellHost.signUpAndIn();
        emptyCart();
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    private static void emptyCart() {
        while (!AppConfig.cartItems.isEmpty()) {
            AppConfig.removeItem(0);
        }
    }

    /** Opens the item's detail as a shop link does and taps its Buy button; the price list that opens. */
    private PriceListDialog buyFromDetail(String link) throws Exception {
        Fragment before = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        tabs.openBook(link, "");
        AccountJobsTest.await(() -> {
            Fragment f = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof BookDetailFragment && f != before && f.getView() != null;
        });
        View detail = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        detail.findViewById(R.id.third_action_icon).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof PriceListDialog) return (PriceListDialog) f;
        }
        throw new AssertionError("no price list");
    }

    private static View priceRow(PriceListDialog prices, int position) {
        ListView list = (ListView) prices.getView().findViewById(R.id.priceList);
        return list.getAdapter().getView(position, null, list);
    }

    /** Buy a book from its detail: the price list's row passes the server's check and joins the cart. */
    @Test
    public void buyBookAddsItToTheCart() throws Exception {
        PriceListDialog prices = buyFromDetail("melnevex://shop/book/?id=1003");
        priceRow(prices, 0).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> !AppConfig.cartItems.isEmpty());

        assertEquals("1003", AppConfig.cartItems.get(0).getCode());
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage) != null);
        String pending = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(pending, pending.contains("The Lantern Case"));
    }

    private PaymentMethodDialog openCart() {
        ShellHost.tapDrawerRow(tabs, 99013);
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof PaymentMethodDialog) return (PaymentMethodDialog) f;
        }
        throw new AssertionError("no cart");
    }

    /** Buys book 1003 into the cart, then checks the cart out with the payment method of that label in the method menu. */
    private void checkOutWith(String method) throws Exception {
        priceRow(buyFromDetail("melnevex://shop/book/?id=1003"), 0).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> !AppConfig.cartItems.isEmpty());
        payWith(method);
    }

    /** Opens the cart, checks it out and picks the payment method of that label. */
    private void payWith(String method) {
        openCart().getView().findViewById(R.id.checkoutButton).performClick();
        ListView methods = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < methods.getAdapter().getCount(); i++) {
            TextView row = (TextView) methods.getAdapter().getView(i, null, methods).findViewById(android.R.id.text1);
            if (method.equals(row.getText().toString())) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no payment method " + method);
    }

    private ShadowActivity.IntentForResult paymentPage() throws Exception {
        AccountJobsTest.await(() -> shadowOf(tabs).peekNextStartedActivityForResult() != null);
        return shadowOf(tabs).getNextStartedActivityForResult();
    }

    /**
     * The test pays the reference (billing answers unpaid until then), the payment page is browsed to its end (or
     * left with Back) and its result handed to the main screen, which thanks the user for a paid cart.
     */
    private void payAndReturn(ShadowActivity.IntentForResult started, String ref) throws Exception {
        ServerCalls.control("pay", "{\"ref\":\"" + ref + "\"}");
        Activity page = WebPayment.browse(started.intent);
        if (!page.isFinishing()) page.onBackPressed();
        shadowOf(tabs).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null
                && "Thank you.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle)).getText().toString()));
        assertEquals("Thank you.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(AppConfig.cartItems.isEmpty());
        assertTrue(library().getBoolean("1003"));
    }

    /**
     * The cart lists what was bought and is paid by card through Paysbuy; once the test pays the
     * reference, the result page's title brings the app back to a cleared cart, a thank-you and the book owned.
     */
    @Test
    public void payTheCartByPaysbuy() throws Exception {
        priceRow(buyFromDetail("melnevex://shop/book/?id=1003"), 0).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> !AppConfig.cartItems.isEmpty());
        PaymentMethodDialog cart = openCart();
        ListView rows = (ListView) cart.getView().findViewById(R.id.priceList);
        assertEquals("The Lantern Case", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.magazineNameText)).getText().toString());
        assertEquals("199.00 THB", ((TextView) cart.getView().findViewById(R.id.totalPriceText)).getText().toString());

        cart.getView().findViewById(R.id.checkoutButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult paysbuy = paymentPage();
        assertEquals(32, paysbuy.requestCode);
        String url = paysbuy.intent.getStringExtra("url");
        assertTrue(url, url.startsWith("https://www.paysbuy.com/api_payment/paynow.aspx?refid="));
        payAndReturn(paysbuy, android.net.Uri.parse(url).getQueryParameter("refid"));
    }

    /** Card payment through the payment gateway (type 64): its callback page reports the paid cart. */
    @Test
    public void payByGatewayCard() throws Exception {
        checkOutWith("Card (payment gateway)");
        ShadowActivity.IntentForResult gateway = paymentPage();
        assertEquals(64, gateway.requestCode);
        assertEquals("http://shop-callback.example/info.aspx", gateway.intent.getStringExtra("key_callback_url"));
        payAndReturn(gateway, android.net.Uri.parse(gateway.intent.getStringExtra("url")).getLastPathSegment());
    }

    /**
     * Mobile airtime (type 80, one-time): the authorised payment is claimed with an access token, which the app
     * keeps; the next airtime purchase is claimed with that token as a charge on the same account, owned once paid.
     */
    @Test
    public void payByAirtime() throws Exception {
        checkOutWith("Smart airtime");
        android.app.Dialog airtime = ShadowDialog.getLatestDialog();
        airtime.findViewById(R.id.radio_onetime).performClick();
        airtime.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.IntentForResult authorize = paymentPage();
        assertEquals(80, authorize.requestCode);
        assertEquals(66, authorize.intent.getIntExtra("type", 0));
        payAndReturn(authorize, android.net.Uri.parse(authorize.intent.getStringExtra("url")).getLastPathSegment());

        priceRow(buyFromDetail("melnevex://shop/book/?id=1001"), 0).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> AppConfig.cartItems.size() == 1 && "1001".equals(AppConfig.cartItems.get(0).getCode()));
        payWith("Smart airtime"); // no dialog: the claim goes out with the kept token
        AccountJobsTest.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("is not paid yet"));
        String charge = ShadowToast.getTextOfLatestToast().split(" ")[1];
        ServerCalls.control("pay", "{\"ref\":\"" + charge + "\"}");
        assertTrue(library().getBoolean("1001"));
    }

    /** The "First News" cart (type 128) returns through its own callback. */
    @Test
    public void payTheFirstNewsCart() throws Exception {
        checkOutWith("First News");
        ShadowActivity.IntentForResult news = paymentPage();
        assertEquals(128, news.requestCode);
        assertEquals("http://news-callback.example/info.aspx", news.intent.getStringExtra("key_callback_url"));
        payAndReturn(news, android.net.Uri.parse(news.intent.getStringExtra("url")).getLastPathSegment());
    }

    /** The latest issue's price list offers the subscriptions; one joins the cart as a "Subscribe" item of its issue count. */
    @Test
    public void subscribeToAMagazine() throws Exception {
        PriceListDialog prices = buyFromDetail("melnevex://shop/magazine/?id=2001");
        ListView list = (ListView) prices.getView().findViewById(R.id.priceList);
        int row = list.getAdapter().getCount() - 1;
        assertEquals("12 Issue Subscription", ((TextView) priceRow(prices, row).findViewById(R.id.book_price_text)).getText().toString().split("\n")[0]);
        priceRow(prices, row).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> !AppConfig.payItems.isEmpty());
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 1, AppConfig.payItems.size());
        assertEquals("Subscribe", AppConfig.payItems.get(0).getProductType());
        assertEquals(12, AppConfig.payItems.get(0).getIssueCount());
    }

    /** A free book passes the server's check and is ordered at once, with no cart and no payment. */
    @Test
    public void getAFreeBook() throws Exception {
        priceRow(buyFromDetail("melnevex://shop/book/?id=1002"), 0).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> library().has("1002"));
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage) != null);

        assertTrue(AppConfig.cartItems.isEmpty());
        String done = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(done, done.contains("Numbers at Work"));
    }

    /** Buy an audio book from its detail: the audio price list checks the audio library and adds it to the cart. */
    @Test
    public void buyAudioBook() throws Exception {
        tabs.openAudioBook("app/" + AppConfig.appFolderName + "/audio/503", "", null);
        AccountJobsTest.await(() -> {
            Fragment f = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof melnevex.libv3.ui.audiobook.detail.AudioBookDetailFragment && f.getView() != null
                    && f.getView().findViewById(R.id.buy_button).getVisibility() == View.VISIBLE;
        });
        tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.buy_button).performClick();
        AccountJobsTest.await(() -> {
            for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
                if (f instanceof PriceListDialog && f.getView() != null) return true;
            }
            return false;
        });
        PriceListDialog prices = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof PriceListDialog) prices = (PriceListDialog) f;
        }
        priceRow(prices, 0).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> !AppConfig.cartItems.isEmpty());

        assertEquals(4, AppConfig.cartItems.get(0).getMagazineType());
        assertEquals(99.0, AppConfig.totalPrice, 0.001);
    }

    /** Web checkout with signature: type 176 posts the signed order to the checkout page, type 160 opens it in the browser. */
    @Test
    public void webCheckoutWithSignature() throws Exception {
        checkOutWith("Web checkout");
        ShadowActivity.IntentForResult post = paymentPage();
        assertEquals(melnevex.lib.ui.BuyWebMaineView.class.getName(), post.intent.getComponent().getClassName());
        assertEquals(64, post.requestCode);
        assertEquals(AppConfig.checkoutUrl, post.intent.getStringExtra("url"));
        String form = post.intent.getStringExtra("postData");
        assertTrue(form, form.contains("&type=1&code=PC1003&issueCount=1&username=") && form.contains("&signature=") && form.endsWith("&paytype=1"));

        payWith("Web checkout in the browser");
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.checkoutUrl + "?" + form.replace("&paytype=1", "&paytype=0"), browser.getDataString());
    }

    /** In a Google Play build the detail's Buy asks the server whether the product can be bought, then opens Play's purchase screen. */
    @Test
    public void googlePlayPurchaseScreen() throws Exception {
        AppConfig.storeMode = 1;
        tabs.openBook("melnevex://shop/book/?id=1003", "");
        AccountJobsTest.await(() -> {
            Fragment f = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof BookDetailFragment && f.getView() != null;
        });
        tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.third_action_icon).performClick();
        AccountJobsTest.await(() -> shadowOf(tabs).peekNextStartedActivity() != null);

        Intent play = shadowOf(tabs).getNextStartedActivity();
        assertEquals(melnevex.libv3.service.play.billing.BuyActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("item_1003", play.getStringExtra("buy_sku"));
        assertEquals("1003", play.getStringExtra("buy_widget_id"));
    }

    /**
     * AIS carrier billing (an AISWEB_TH store, on Wi-Fi): the typed number gets a one-time code, the code buys a
     * passkey, and the confirmed order is reserved and charged; once the subscriber has paid the charge, the book is redeemed.
     */
    @Test
    public void aisCarrierBilling() throws Exception {
        AppConfig.accountName = "AISWEB_TH";
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) tabs.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        priceRow(buyFromDetail("melnevex://shop/book/?id=1003"), 0).findViewById(R.id.buyButton).performClick();
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_mobile_number) != null);

        android.app.Dialog number = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) number.findViewById(R.id.edit_mobile_number)).setText("0812345678");
        number.findViewById(R.id.btn_yes).performClick();
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_code) != null);
        android.app.Dialog pin = ShadowDialog.getLatestDialog();
        String otp = new org.json.JSONObject(new String(ServerCalls.read(new java.net.URL("http://server-control.example/otp?msisdn=66812345678").openStream()), "UTF-8")).getString("otp");
        ((android.widget.EditText) pin.findViewById(R.id.edit_code)).setText(otp);
        pin.findViewById(R.id.btn_yes).performClick();
        AccountJobsTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Confirm Your Purchase".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // only the dialog's click: the order is reserved
        for (int i = 0; i < 2000 && carrierReservation() == null; i++) {
            Thread.sleep(10); // the reservation's answer waits on the main looper, before the charge is sent
        }
        org.json.JSONObject reserved = carrierReservation();
        assertEquals("1003", reserved.getJSONArray("items").getString(0));
        assertEquals(false, reserved.getBoolean("paid"));
        ServerCalls.control("pay", "{\"ref\":\"" + reserved.getString("id") + "\"}"); // the subscriber pays the charge
        AccountJobsTest.await(() -> library().has("1003"));
        assertTrue(library().getBoolean("1003"));
    }

    /** The test account's library on the server: item code to whether it is still on the shelf. */
    private org.json.JSONObject library() throws Exception {
        return ServerCalls.control("user", "{\"email\":\"" + email + "\"}").getJSONObject("library");
    }

    private static org.json.JSONObject carrierReservation() throws Exception {
        org.json.JSONArray all = new org.json.JSONArray(new String(ServerCalls.read(((java.net.HttpURLConnection) new java.net.URL(
                "http://server-control.example/transactions").openConnection()).getInputStream()), "UTF-8"));
        for (int i = all.length() - 1; i >= 0; i--) {
            if ("66812345678".equals(all.getJSONObject(i).optString("msisdn"))) return all.getJSONObject(i);
        }
        return null;
    }
}
