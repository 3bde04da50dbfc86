/*
 * Calls the store service through ObServiceContext, as the store screens do, on a spice service
 * started for each test. One test reads the featured-books widget tree: a root whose subwidgets
 * are sections, each holding tiles that carry item codes. The other test signs a new account in,
 * grants it one book and checks the purchased flag per book. SessionManager is shared, so stop
 * puts a guest account back after every test.
 */
package melnevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;

/** The store service of the stand-in server through ObServiceContext, as the store screens call it. */
@RunWith(RobolectricTestRunner.class)
public class StoreServerTest {

    private ApiSpiceService spice;

    @Before
    public void start() {
        spice = ServerCalls.startSpice();
    }

    @After
    public void stop() {
        spice.shouldStop();
        // Resets to a guest with an empty token so a user signed in by one test does not carry
        // into the next.
        SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
    }

    @Test
    public void featuredBooksWidgetHoldsItsSectionsWithTheirBooksInOrder() throws Exception {
        // ServerCalls.ok runs the request on the spice service and hands back the reply; its
        // result is the root widget.
        WidgetInfo root = ServerCalls.ok(spice, ObServiceContext.getInstance().requestFeatureBook()).getResult();

        List<String> sections = new ArrayList<String>();
        for (WidgetInfo section : root.getSubListSubwidgets()) {
            sections.add(section.getId());
        }
        // The sections must come back in this order, because the checks below pick them by index
        // 0, 1 and 2.
        assertEquals("[0.newrelease_book, 0.topseller_book_paid, 0.topseller_book_free]", sections.toString());
        // The first section holds all four books; the second and third split them, 1001 and 1003
        // in the second, 1002 and 1004 in the third.
        assertEquals("[1003, 1002, 1001, 1004]", codes(root.getSubListSubwidgets().get(0)));
        assertEquals("[1001, 1003]", codes(root.getSubListSubwidgets().get(1)));
        assertEquals("[1002, 1004]", codes(root.getSubListSubwidgets().get(2)));
    }

    @Test
    public void signedInUserSeesTheBooksTheyOwnAsPurchased() throws Exception {
        String email = ServerCalls.newEmail();
        AccessToken token = ServerCalls.signUpAndIn(spice, email);
        // The account is set before the request is built, so ObServiceContext makes it as this
        // user.
        SessionManager.getInstance().setAccount(new UserAccount(email), token, false);
        // Only 1003 is granted, so of the two books asked for, only the second should be marked
        // purchased.
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"1003\"}");

        List<String> codes = new ArrayList<String>();
        codes.add("1001");
        codes.add("1003");
        // The checks rely on the books coming back in request order: index 0 is 1001 and index 1
        // is 1003.
        List<BookInfo> books = ServerCalls.ok(spice, ObServiceContext.getInstance().requestBookInfos(codes)).getResult();
        assertFalse(books.get(0).getIsPurchased());
        assertTrue(books.get(1).getIsPurchased());
    }

    /**
     * Collects the item codes of a section's tiles in order, as a list string such as "[1001,
     * 1003]".
     */
    private static String codes(WidgetInfo widget) {
        List<String> codes = new ArrayList<String>();
        for (WidgetInfo tile : widget.getSubListSubwidgets()) {
            codes.add(tile.getItemCode());
        }
        return codes.toString();
    }
}
