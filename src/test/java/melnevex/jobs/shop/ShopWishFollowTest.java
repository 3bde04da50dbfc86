package melnevex.jobs.shop;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.server.AppTasks;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.browse.BookWidgetFragment;
import melnevex.libv3.utilities.FollowManager;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.ui.wishlist.WishlistFragment;
import melnevex.libv3.ui.follow2.FollowWidgetFragment;
import melnevex.libv3.ui.topseller.TopSellerListFragment;

/** Shop browsing: the wishlist and follows of a signed-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ShopWishFollowTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() throws Exception {
        tabs = ShopApp.startSignedIn();
    }

    private BookDetailFragment open(String link) throws Exception {
        tabs.openBook(link, "");
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).contains("Related"));
        return detail;
    }

    private static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** The page's wishlist toggle adds the book to the reader's wishlist and takes it off again. */
    @Test
    public void wishlistFromDetail() throws Exception {
        View page = open("melnevex://shop/book/issue?id=1001").getView();
        // the toggle is enabled once the page knows whether the book is wished for
        ShopApp.await(() -> page.findViewById(R.id.left_toggle).isEnabled());
        page.findViewById(R.id.left_toggle).performClick();
        ShopApp.await(() -> "Add Wishlist Success".equals(toast()));
        assertEquals(View.GONE, page.findViewById(R.id.left_toggle).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.right_toggle).getVisibility());

        page.findViewById(R.id.right_toggle).performClick();
        ShopApp.await(() -> "Remove Wishlist Success".equals(toast()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.left_toggle).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.right_toggle).getVisibility());
    }

    /** The wishlist tab lists the books the reader wished for, and lists a book wished for meanwhile on return. */
    @Test
    public void wishlistScreen() throws Exception {
        ShellHost.tapDrawerRow(tabs, 99029);
        WishlistFragment wishlist = ShopApp.await(tabs, WishlistFragment.class);
        ShopApp.await(() -> ((GridView) wishlist.getView().findViewById(R.id.grid_view)).getAdapter() != null);
        View page = open("melnevex://shop/book/issue?id=1003").getView();
        ShopApp.await(() -> page.findViewById(R.id.left_toggle).isEnabled());
        page.findViewById(R.id.left_toggle).performClick();
        ShopApp.await(() -> "Add Wishlist Success".equals(toast()));
        tabs.onBackPressed();
        ShopApp.await(() -> wishlist.isResumed() && ((GridView) wishlist.getView().findViewById(R.id.grid_view)).getCount() > 0);
        ShopApp.layout(wishlist.getView());
        assertEquals("[The Lantern Case, 199.00 THB]", ShopApp.texts(wishlist.getView()).toString());
    }

    /**
     * Signed in from the login dialog, the reader follows a book's author from its page; the Featured tab's
     * Following page then lists that author's books.
     */
    @Test
    public void followAuthor() throws Exception {
        AppTasks.signOut();
        tabs.finish();
        tabs = ShopApp.start();
        String email = ServerCalls.newEmail();
        ApiSpiceService spice = ServerCalls.startSpice();
        ServerCalls.register(spice, email, "secret-1");
        spice.shouldStop();
        ShellHost.tapProfileHeader(tabs);
        ShellHost.logIn(org.robolectric.shadows.ShadowDialog.getLatestDialog(), email, "secret-1");

        View page = open("melnevex://shop/book/issue?id=1001").getView();
        View author = page.findViewById(R.id.author_follow_box);
        assertEquals("[Follow]", ShopApp.texts(author).toString());
        author.performClick();
        ShopApp.await(() -> ShopApp.texts(author).toString().equals("[Following]"));

        ShopApp.shortcut(tabs, R.id.shortcut_feature);
        FollowWidgetFragment following = ShopApp.await(tabs, FollowWidgetFragment.class);
        ShopApp.await(() -> ShopApp.texts(following.getView()).contains("The Quiet Harbour"));
        java.util.List<String> texts = ShopApp.texts(following.getView());
        assertEquals("[The Lantern Case, 199.00 THB, The Quiet Harbour, 129.00 THB]", texts.subList(texts.size() - 4, texts.size()).toString());
    }

    /** The reader follows an author straight from the browse list, before opening any author. */
    @Test
    public void followAuthorFromTheBrowseList() throws Exception {
        ShellHost.tapDrawerRow(tabs, 99038);
        BookWidgetFragment authors = ShopApp.await(tabs, BookWidgetFragment.class);
        ShopApp.await(() -> ShopApp.texts(authors.getView()).contains("Mara Lind"));
        StickyListHeadersListView list = (StickyListHeadersListView) authors.getView().findViewById(R.id.widget_list_view);
        ShopApp.layout(list);
        android.widget.ListView rows = list.getWrappedList();
        View mara = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (ShopApp.texts(rows.getChildAt(i)).contains("Mara Lind")) mara = rows.getChildAt(i);
        }
        mara.findViewById(R.id.follow_button).performClick();
        ShopApp.await(() -> FollowManager.getInstance().getFollows().stream().anyMatch(follow -> "Mara Lind".equals(follow.getName())));
        String email = melnevex.lib.ookbeeme.service.SessionManager.getInstance().getSession().getAccount().getProfile().getMelnevexId();
        org.json.JSONObject follow = ServerCalls.control("user", "{\"email\":\"" + email + "\"}").getJSONArray("follows").getJSONObject(0);
        assertEquals(3, follow.getInt("Type")); // an author follow
        assertEquals("Mara Lind", follow.getString("Name"));
    }

    /** The row's menu (the row ignores taps within a second of the last, and of the clock's start). */
    private static android.widget.ListView rowMenu(GridView grid, int row) throws Exception {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        // laid out again: a refresh of the chart (after a wishlist change) takes the rows off until the next layout
        ShopApp.await(() -> grid.getCount() > row);
        ShopApp.layout(grid);
        grid.getChildAt(row).findViewById(R.id.imgMoreAction).performClick();
        android.widget.ListView menu = (android.widget.ListView) ShopApp.popup().getContentView().findViewById(android.R.id.list);
        ShopApp.await(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 4);
        return menu;
    }

    /**
     * A chart row's menu; its buy entry (request 3 of ShopActionHelper) puts the row's book on the wishlist, its
     * detail entry opens the book's page.
     */
    @Test
    public void rowMenuActions() throws Exception {
        ShopApp.shortcut(tabs, R.id.shortcut_feature);
        TopSellerListFragment chart = ShopApp.await(tabs, TopSellerListFragment.class);
        GridView grid = (GridView) chart.getView().findViewById(R.id.grid_view);
        android.widget.ListView menu = rowMenu(grid, 1);
        assertEquals("[Member, Detail, Buy, More, ›]", ShopApp.texts(ShopApp.popup().getContentView()).toString());
        int buy = 2;
        menu.performItemClick(null, buy, buy);
        ShopApp.await(() -> "Add Wishlist Success".equals(toast()));
        int detail = 1;
        rowMenu(grid, 1).performItemClick(null, detail, detail);
        BookDetailFragment page = ShopApp.pushed(tabs, BookDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(page.getView()).contains("A missing lantern, a ferry timetable and a stubborn inspector."));
        ShellHost.tapDrawerRow(tabs, 99029);
        WishlistFragment wishlist = ShopApp.await(tabs, WishlistFragment.class);
        ShopApp.await(() -> ShopApp.texts(wishlist.getView()).contains("The Lantern Case"));
    }
}
