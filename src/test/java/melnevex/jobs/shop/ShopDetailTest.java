package melnevex.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melnevex.shell.ShellHost;
import melnevex.libv3.R;
import melnevex.lib.config.AppConfig;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.PreviewDialog;
import melnevex.libv3.ui.base.dialog.SearchFragment;
import android.widget.Gallery;
import melnevex.libv3.verticalhorizontallistview.TwoWayView;
import melnevex.libv3.service.shop.BookInfo;
import android.widget.ImageView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;
import melnevex.libv3.ui.base.dialog.ShopItemGridDialog;
import melnevex.libv3.ui.feature.featured.FeatureFragment;
import android.widget.ListView;
import melnevex.libv3.ui.widget.WidgetListFragment2;
import melnevex.libv3.ui.topseller.BookDetailFragment;

/** Shop browsing: search and the book / magazine detail page with what it offers. */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() {
        tabs = ShopApp.start();
    }

    /** The session is static: the next test starts signed out again. */
    @org.junit.After
    public void signOut() {
        melnevex.server.AppTasks.signOut();
    }

    /** The title bar's search finds books by keyword; a result opens the book. */
    @Test
    public void searchBooks() throws Exception {
        SearchFragment search = search("lantern");
        ShopItemGridDialog results = ShopApp.await(tabs, ShopItemGridDialog.class);
        GridView grid = (GridView) results.getView().findViewById(R.id.grid_view);
        ShopApp.await(() -> grid.getCount() > 0);
        assertEquals("1 results", ((android.widget.TextView) search.getView().findViewById(R.id.txt_result_count)).getText().toString());
        grid.performItemClick(null, 0, 0);
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        assertTrue(ShopApp.texts(detail.getView()).contains("The Lantern Case"));
    }

    /** A search with no hits says so, with the query. */
    @Test
    public void searchWithNoHits() throws Exception {
        search("zebra");
        SearchFragment.EmptyResultFragment empty = ShopApp.await(tabs, SearchFragment.EmptyResultFragment.class);
        assertEquals(tabs.getString(R.string.no_result_for) + "\"zebra\"",
                ((android.widget.TextView) empty.getView().findViewById(R.id.txt_empty_result)).getText().toString());
    }

    /** Types the query into the title bar's search and runs it. */
    private SearchFragment search(String query) throws Exception {
        tabs.findViewById(R.id.menu_search).performClick();
        SearchFragment search = ShopApp.await(tabs, SearchFragment.class);
        ((EditText) search.getView().findViewById(R.id.edt_search)).setText(query);
        search.getView().findViewById(R.id.img_search).performClick();
        return search;
    }

    /** A book's page shows its store record, related books and the audio edition on sale. */
    @Test
    public void bookDetail() throws Exception {
        tabs.openBook("melnevex://shop/book/issue?id=1001", "");
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).contains("The Lantern Case"));
        java.util.List<String> texts = ShopApp.texts(detail.getView());
        assertEquals("The Quiet Harbour", texts.get(1));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Mara Lind", ": 129.0 THB", ": 9780000001001", ": 6")));
        // Related: the author's other book.
        assertTrue(texts.indexOf("The Lantern Case") > texts.indexOf("Related"));
    }

    private BookDetailFragment open(String link) throws Exception {
        tabs.openBook(link, "");
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).contains("Related"));
        return detail;
    }

    /** "Preview" shows the book's pages from the book service as two-page spreads. */
    @Test
    public void previewPages() throws Exception {
        BookDetailFragment detail = open("melnevex://shop/book/issue?id=1001");
        detail.getView().findViewById(R.id.fifth_action_icon).performClick();
        PreviewDialog preview = (PreviewDialog) ShadowDialog.getLatestDialog();
        Gallery spreads = (Gallery) preview.findViewById(R.id.previewGallery);
        ShopApp.await(() -> spreads.getCount() == 4);
        ShopApp.layout(spreads);
        ImageView firstPage = (ImageView) spreads.getChildAt(0).findViewById(R.id.rightPageImage);
        ShopApp.await(() -> firstPage.getDrawable() != null);
    }

    /** "Sample" asks a signed-out user to log in; signed in, it puts a sample of the book on the shelf, offering to download it now. */
    @Test
    public void freeSample() throws Exception {
        open("melnevex://shop/book/issue?id=1001").getView().findViewById(R.id.fourth_action_icon).performClick();
        assertEquals("Please Login", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof melnevex.libv3.ui.base.dialog.LoginDialog);
        ShadowDialog.getLatestDialog().dismiss();

        ShellHost.signUpAndIn();
        ShellHost.tapDrawerRow(tabs, 99021);
        BookDetailFragment detail = open("melnevex://shop/book/issue?id=1001");
        detail.getView().findViewById(R.id.fourth_action_icon).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("[The Quiet Harbour sample is on your shelf. Download it now?, Download, Later]",
                ShopApp.texts(ask.getWindow().getDecorView()).toString());
    }

    /** A magazine issue's "Back issues" tab lists the magazine's other issues; one opens in place. */
    @Test
    public void backIssues() throws Exception {
        BookDetailFragment detail = open("melnevex://shop/magazine/issue?id=3003");
        ShopApp.await(() -> detail.getView().findViewById(R.id.row_horizontal_list) != null);
        ShopApp.layout(detail.getView());
        TwoWayView issues = (TwoWayView) detail.getView().findViewById(R.id.row_horizontal_list);
        assertEquals("January 2015", ((BookInfo) issues.getAdapter().getItem(2)).getIssueName());
        issues.performItemClick(null, 2, 2);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).get(2).equals("January 2015"));
    }

    /** A signed-in reader rates and reviews a book and comments on it; both show on the page. */
    @Test
    public void reviewsAndComments() throws Exception {
        ShellHost.signUpAndIn();
        BookDetailFragment detail = open("melnevex://shop/book/issue?id=1001");
        View page = detail.getView();
        page.findViewById(R.id.review_tab).performClick();
        ((EditText) page.findViewById(R.id.review_title_input)).setText("Worth it");
        ((EditText) page.findViewById(R.id.review_body_input)).setText("A quiet, patient story.");
        ((android.widget.RatingBar) page.findViewById(R.id.review_rating_bar)).setRating(4);
        page.findViewById(R.id.submit_review_button).performClick();
        ((EditText) page.findViewById(R.id.comment_input)).setText("Read it twice.");
        ((android.widget.Switch) page.findViewById(R.id.public_switch)).setChecked(true);
        page.findViewById(R.id.send_comment_button).performClick();
        ShopApp.await(() -> ShopApp.texts(page).contains("Read it twice."));
        ShopApp.await(() -> text(page, R.id.rate4_count_text).equals("1 Ratings"));
        assertEquals("1 Ratings", text(page, R.id.readers_text));
    }

    /** The category and publisher lines of a book's page open that category's or publisher's books. */
    @Test
    public void categoryAndPublisherLinks() throws Exception {
        BookDetailFragment detail = open("melnevex://shop/book/issue?id=1003");
        detail.getView().findViewById(R.id.author_line_text).performClick();
        WidgetListFragment2 mystery = ShopApp.pushed(tabs, WidgetListFragment2.class);
        GridView books = (GridView) mystery.getView().findViewById(R.id.grid_view);
        ShopApp.await(() -> books.getAdapter() != null && books.getCount() > 0);
        assertEquals("[Rank, Date, Price, Title, The Lantern Case, 199.00 THB]", ShopApp.texts(mystery.getView()).toString());

        tabs.onBackPressed();
        BookDetailFragment back = ShopApp.pushed(tabs, BookDetailFragment.class);
        back.getView().findViewById(R.id.old_price_text).performClick();
        WidgetListFragment2 publisher = ShopApp.pushed(tabs, WidgetListFragment2.class);
        ShopApp.await(() -> ShopApp.texts(publisher.getView()).contains("The Quiet Harbour"));
        assertEquals("[Rank, Date, Price, Title, The Quiet Harbour, 129.00 THB, The Lantern Case, 199.00 THB]",
                ShopApp.texts(publisher.getView()).toString());
    }

    /** A book opened from a featured grid shows the grid's other tiles; one opens that book. */
    @Test
    public void widgetLinksInDetail() throws Exception {
        FeatureFragment featured = ShopApp.await(tabs, FeatureFragment.class);
        ListView sections = (ListView) featured.getView().findViewById(R.id.section_list);
        ShopApp.await(() -> sections.getAdapter().getCount() > 0);
        ShopApp.layout(sections);
        GridView freeBooks = (GridView) sections.getChildAt(2).findViewById(R.id.widget_grid);
        freeBooks.performItemClick(null, 0, 0);
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).contains("Related"));
        assertEquals("Numbers at Work", ShopApp.texts(detail.getView()).get(1));

        // The page peeks at the grid's tiles 800 ms after it opens; a tile opens its book 800 ms after the tap.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        TwoWayView tiles = (TwoWayView) detail.getView().findViewById(R.id.preview_container).findViewById(R.id.list_first);
        tiles.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).get(1).equals("Small Teams"));
    }

    /** In the "Me" build, a magazine free there shows a banner that hands the magazine to the Me app. */
    @Test
    public void freeMagazineHandOff() throws Exception {
        AppConfig.appFolderName = tabs.getString(R.string.melnevex_me_folder_name);
        BookDetailFragment detail = open("melnevex://shop/magazine/issue?id=3003");
        View banner = detail.getView().findViewById(R.id.chat_icon);
        ShopApp.await(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("[Open this magazine in Melnevex Me ?, Open, Cancel]", ShopApp.texts(confirm.getWindow().getDecorView()).toString());
        ShopApp.click(confirm.getWindow().getDecorView(), "Open");
        android.content.Intent handOff = org.robolectric.Shadows.shadowOf(tabs).getNextStartedActivity();
        assertEquals("melnevexme://magazine/2001", handOff.getDataString());
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
