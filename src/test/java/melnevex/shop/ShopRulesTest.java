/*
 * Tests shop screen rules against a plain FragmentActivity with a guest session. The account name
 * is set to the price method used in the book template. ShopManager is attached to a recording
 * proxy instead of the app's navigator. Books come from one JSON template parsed with Jackson, and
 * each variant is made by replacing text in that template. The proxy records every navigator
 * method name, so a test can check which navigation the screens asked for.
 */
package melnevex.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;


import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.cart.CartRequestHolder;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.v3.download.DownloadInfo;
import melnevex.libv3.R;
import melnevex.libv3.callback.ItemCallback;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.ui.base.dialog.ShopItemGridDialog;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.feature.featured.BookInfoAdapter;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.OfflineStorageManager;

/** Rules of the shop screens: price text, search paging, detail ownership buttons, login gating. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {

    /**
     * The only price is for method WEB_TH, which setUp makes the account name; replacing that
     * method leaves no price for the account. A list price of 150 against a price of 120 matches
     * the 20% asserted below: (150 - 120) / 150 = 0.20.
     */
    private static final String BOOK = "{\"Code\":\"B1\",\"Type\":\"Book\",\"IssueName\":\"A Book\","
            + "\"MagazineName\":\"A Book\",\"ParentCode\":\"\",\"IsGetSample\":true,\"PrintListPrice\":150,"
            + "\"SupportedMediaFormats\":[],\"Prices\":[{\"Method\":\"WEB_TH\",\"Price\":120,\"PriceText\":\"120.50\"}]}";

    private FragmentActivity activity;
    /**
     * Names of the FragmentCallback methods the shop screens called, in call order, filled by the
     * proxy in setUp.
     */
    private final List<String> navigatorCalls = new ArrayList<>();

    @Before
    public void setUp() {
        melnevex.shell.ShellHost.bindSpiceService();
        AppSession.init();
        // A guest account, so buying from a detail page asks for a login.
        SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
        // A book's price shows only when its method matches this name; the AIS variant below,
        // which has no match, shows FREE.
        AppConfig.accountName = "WEB_TH";
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OfflineStorageManager.init(activity);
        CartRequestHolder.getInstance().init(AppConfig.deviceId, "", AppConfig.defaultLanguage); // as FragmentTabs.onStart, with sync on
        // The proxy records each call's method name and returns an empty string for methods
        // returning String, and null for everything else.
        ShopManager.getInstance().attach(activity, (FragmentCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{FragmentCallback.class}, (proxy, method, args) -> {
                    navigatorCalls.add(method.getName());
                    return method.getReturnType() == String.class ? "" : null;
                }));
    }

    private static BookInfo book(String json) throws Exception {
        // A fresh ObjectMapper per call; each call yields a new BookInfo, so tests never share
        // one.
        return new ObjectMapper().readValue(json, BookInfo.class);
    }

    @Test
    public void priceTextShowsSalePriceWithCurrencyOrFree() throws Exception {
        FeatureBookView row = new FeatureBookView(activity, null, null, 1);
        BookInfoAdapter priced = new BookInfoAdapter(book(BOOK), 1);
        // getFileType yields the price text followed by the saving, not a file type.
        assertEquals("120.50 (Saved 20%)", priced.getFileType());
        row.bind(priced);
        // Bound to a row, the price shows PriceText with the THB currency but without the saving.
        assertEquals("120.50 THB", ((TextView) row.findViewById(R.id.price)).getText().toString());

        // With no price for the account's method, the row shows FREE.
        row.bind(new BookInfoAdapter(book(BOOK.replace("WEB_TH", "AIS")), 1));
        assertEquals("FREE", ((TextView) row.findViewById(R.id.price)).getText().toString());
    }

    /** The search result grid, recording the pages it asks for. */
    public static class PagingGrid extends ShopItemGridDialog {
        final List<String> pages = new ArrayList<>();

        public PagingGrid(List<DownloadInfo> items) {
            super(items, 1, "query", new ItemCallback() {
                public void onCount(int count) {
                }

                public void onTextChanged(String link) {
                }

                public void onItemLoaded(String link, AudioBookInfo audioInfo) {
                }
            });
        }

        /**
         * Overrides without calling super, so the dialog's own page loading does not run; only the
         * start and count are kept.
         */
        @Override
        protected void onRangeChanged(int start, int count) {
            pages.add(start + "+" + count);
        }
    }

    @Test
    public void searchGridAsksForTheNextPageOnlyAtTheEndOfTheList() throws Exception {
        List<DownloadInfo> results = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            results.add(new BookInfoAdapter(book(BOOK), 1));
        }
        PagingGrid grid = new PagingGrid(results);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, grid).commitNow();
        AbsListView gridView = (AbsListView) grid.getView().findViewById(R.id.grid_view);
        // The listener the grid installed is read from AbsListView's private field, so scroll
        // events can be fed to it directly without scrolling a laid-out grid.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener paging = (AbsListView.OnScrollListener) field.get(gridView);

        // An empty list (0, 0, 0) and a window ending at item 6 of 10 (0 + 6 < 10) ask for
        // nothing.
        paging.onScroll(gridView, 0, 0, 0);
        paging.onScroll(gridView, 0, 6, 10);
        assertEquals(Collections.emptyList(), grid.pages);
        // A window from 4 over 6 items reaches the end (4 + 6 = 10) and asks for 20 items from 10.
        // The identical repeat asks nothing more, so one request is made per end reached.
        paging.onScroll(gridView, 4, 6, 10);
        paging.onScroll(gridView, 4, 6, 10);
        assertEquals(Collections.singletonList("10+20"), grid.pages);
    }

    /**
     * Shows a detail fragment in mode 1 for the single book, committed at once so its view exists
     * on return.
     */
    private View detailFor(BookInfo item) {
        BookDetailFragment detail = new BookDetailFragment();
        detail.setMode(1);
        detail.setBooks(new ArrayList<>(Collections.singletonList(item)));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, detail).commitNow();
        return detail.getView();
    }

    @Test
    public void bookNotOnTheShelfOffersBuyAndSampleButNotRead() throws Exception {
        View detail = detailFor(book(BOOK));
        // For a book not on the shelf, the first action (read) is hidden and the third (buy) and
        // fourth (sample) are shown.
        assertEquals(View.GONE, detail.findViewById(R.id.first_action_icon).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.third_action_icon).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fourth_action_icon).getVisibility());

        // Turning IsGetSample off hides the sample action.
        View noSample = detailFor(book(BOOK.replace("\"IsGetSample\":true", "\"IsGetSample\":false")));
        assertEquals(View.GONE, noSample.findViewById(R.id.fourth_action_icon).getVisibility());
    }

    @Test
    public void buyingWhileLoggedOutAsksForLoginInstead() throws Exception {
        View detail = detailFor(book(BOOK));
        detail.findViewById(R.id.third_action_icon).performClick();
        // Runs what the click posted before the toast and the navigator calls are read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
        // The guest gets the login-required toast, and the navigator is asked for showLogin.
        assertTrue(navigatorCalls.contains("showLogin"));
    }
}
