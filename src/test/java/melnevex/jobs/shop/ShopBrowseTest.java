package melnevex.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melnevex.shell.ShellHost;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.feature.featured.FeatureFragment;
import melnevex.libv3.ui.feature.magazine.MagazineFeaturedFragment;
import melnevex.libv3.ui.feature.newspaper.NewspaperFeaturedFragment;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.ui.newrelease.InfoFragment;
import melnevex.libv3.ui.promotion.PromotionFragment;
import android.support.v7.widget.RecyclerView;
import melnevex.libv3.ui.browse.BookWidgetFragment;
import melnevex.libv3.ui.browse.WidgetDetailFragment;
import melnevex.libv3.ui.widget.WidgetListFragment;
import melnevex.libv3.ui.widget.WidgetListFragment2;
import melnevex.libv3.ui.base.tabs.MultiTabFragment;
import android.widget.GridView;
import android.widget.TextView;
import melnevex.libv3.service.shop.WidgetInfo;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Shop browsing: the shop's lists filled from the store service, and their taps. */
@RunWith(RobolectricTestRunner.class)
public class ShopBrowseTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() {
        tabs = ShopApp.start();
    }

    /** The featured sections of a featured page, once the store has answered. */
    private ListView sections(Class<? extends Fragment> page) throws Exception {
        Fragment featured = ShopApp.await(tabs, page);
        final ListView sections = (ListView) featured.getView().findViewById(R.id.section_list);
        ShopApp.await(() -> sections.getAdapter().getCount() > 0);
        ShopApp.layout(sections);
        return sections;
    }

    /** Taps the first tile of a section row (a horizontal list or a gallery). */
    private static void tapFirstTile(View row) {
        View list = row.findViewById(R.id.two_way_view);
        AdapterView<?> tiles = (AdapterView<?>) (list != null ? list : row.findViewById(R.id.gallery_widget));
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
    }

    /** The featured-books page shows the store's sections; a tile opens its book. */
    @Test
    public void featuredBooks() throws Exception {
        ListView sections = sections(FeatureFragment.class);
        assertEquals(3, sections.getAdapter().getCount());
        tapFirstTile(sections.getChildAt(0));
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        assertTrue(ShopApp.texts(detail.getView()).contains("The Lantern Case"));
    }

    /** Featured magazines (new releases tab) open an issue; featured newspapers (top charts tab) list papers. */
    @Test
    public void featuredMagazinesAndNewspapers() throws Exception {
        ShopApp.shortcut(tabs, R.id.shortcut_new_releases);
        ListView magazines = sections(MagazineFeaturedFragment.class);
        tapFirstTile(magazines.getChildAt(0));
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        assertTrue(ShopApp.texts(detail.getView()).contains("City Cycling"));

        // Another tab host with the same pager layout shows its own pages, not the previous tab's.
        ShopApp.shortcut(tabs, R.id.shortcut_top_charts);
        ListView papers = sections(NewspaperFeaturedFragment.class);
        tapFirstTile(papers.getChildAt(0));
        detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        assertTrue(ShopApp.texts(detail.getView()).contains("Morning Ledger"));
    }

    /** The charts' row (99023) shows the top-seller chart: paid books by rank, then free ones, then one category's. */
    @Test
    public void topSellerCharts() throws Exception {
        ShellHost.tapDrawerRow(tabs, 99023);
        // its first page, the book chart (the pages are the activity's fragments, not the tab's children)
        View view = ShopApp.await(tabs, MultiTabFragment.class).getView();
        GridView grid = (GridView) view.findViewById(R.id.grid_view);
        ShopApp.await(() -> grid.getCount() > 0);
        assertEquals("[1. The Quiet Harbour, 2. The Lantern Case]", rows(grid).toString());

        view.findViewById(R.id.second_tab_button).performClick();
        assertEquals("[1. Numbers at Work, 2. Small Teams]", rows(grid).toString());

        // The category popup: "All", then the book categories in the store's order; Business has no paid books. It lists
        // the categories loaded when it opens, so it is closed and opened again until they have come.
        ShopApp.await(() -> {
            if (ShopApp.popup() != null) ShopApp.popup().dismiss();
            view.findViewById(R.id.dropdown_layout).performClick();
            ListView list = (ListView) ShopApp.popup().getContentView().findViewById(R.id.sellerList);
            return list.getAdapter() != null && list.getAdapter().getCount() > 2;
        });
        ListView categories = (ListView) ShopApp.popup().getContentView().findViewById(R.id.sellerList);
        assertEquals("Business", ((WidgetInfo) categories.getAdapter().getItem(2)).getTitle());
        categories.performItemClick(null, 2, 2);
        assertEquals("[1. Numbers at Work, 2. Small Teams]", rows(grid).toString());
        assertEquals("Business", ((TextView) view.findViewById(R.id.category_label)).getText().toString().trim());
        view.findViewById(R.id.first_tab_button).performClick();
        assertEquals("[]", rows(grid).toString());
    }

    /** New releases list the newest books first and re-sort by title on the sort tab; a row opens its book. */
    @Test
    public void newReleases() throws Exception {
        InfoFragment releases = ShopApp.await(tabs, InfoFragment.class);
        View view = releases.getView();
        GridView grid = (GridView) view.findViewById(R.id.grid_view);
        ShopApp.await(() -> grid.getAdapter() != null && grid.getCount() > 0);
        assertEquals("[The Lantern Case, Numbers at Work, The Quiet Harbour, Small Teams]", rows(grid).toString());

        view.findViewById(R.id.sort_title_button).performClick();
        ShopApp.await(() -> !rows(grid).get(0).equals("The Lantern Case"));
        assertEquals("[Numbers at Work, Small Teams, The Lantern Case, The Quiet Harbour]", rows(grid).toString());

        grid.performItemClick(null, 1, 1);
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).contains("Small Teams"));
        assertTrue(ShopApp.texts(detail.getView()).contains("Small Teams"));
    }

    /** The category list opens a category's sub-categories, and a leaf lists its books. */
    @Test
    public void categoryTree() throws Exception {
        WidgetListFragment categories = ShopApp.await(tabs, WidgetListFragment.class);
        GridView grid = (GridView) categories.getView().findViewById(R.id.gridView);
        ShopApp.await(() -> grid.getCount() > 0);
        assertEquals("[Fiction, Business]", rows(grid).toString());
        grid.performItemClick(null, 0, 0);
        WidgetListFragment fiction = ShopApp.pushed(tabs, WidgetListFragment.class);
        GridView subGrid = (GridView) fiction.getView().findViewById(R.id.gridView);
        assertEquals("[Mystery]", rows(subGrid).toString());
        subGrid.performItemClick(null, 0, 0);
        WidgetListFragment2 mystery = ShopApp.pushed(tabs, WidgetListFragment2.class);
        GridView books = (GridView) mystery.getView().findViewById(R.id.grid_view);
        ShopApp.await(() -> books.getAdapter() != null && books.getCount() > 0);
        assertEquals("[The Lantern Case]", rows(books).toString());
    }

    /** Browse by author: the author list, then an author's books, then the books' page. */
    @Test
    public void browseByAuthor() throws Exception {
        // The start page's category list first: once loaded it posts a refresh to every list (FollowManager), and an
        // author list that gets that refresh before its first answer keeps the answer without showing it.
        WidgetListFragment categories = ShopApp.await(tabs, WidgetListFragment.class);
        ShopApp.await(() -> ((GridView) categories.getView().findViewById(R.id.gridView)).getCount() > 0);
        ShellHost.tapDrawerRow(tabs, 99038);
        BookWidgetFragment authors = ShopApp.await(tabs, BookWidgetFragment.class);
        ShopApp.await(() -> ShopApp.texts(authors.getView()).contains("Mara Lind"));
        StickyListHeadersListView list = (StickyListHeadersListView) authors.getView().findViewById(R.id.widget_list_view);
        int mara = 0;
        while (!((WidgetInfo) list.getAdapter().getItem(mara)).getTitle().equals("Mara Lind")) mara++;
        list.getWrappedList().performItemClick(null, mara, mara);
        WidgetDetailFragment books = ShopApp.await(tabs, WidgetDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(books.getView()).contains("The Lantern Case"));
        assertEquals("[Mara Lind, Follow, The Quiet Harbour, 129.00 THB, The Lantern Case, 199.00 THB]",
                ShopApp.texts(books.getView()).toString());
    }

    /** The promotions tab lists the store's promotions; a promotion opens what it links to. */
    @Test
    public void promotions() throws Exception {
        ShellHost.tapDrawerRow(tabs, 99022);
        PromotionFragment promotions = ShopApp.await(tabs, PromotionFragment.class);
        RecyclerView list = (RecyclerView) promotions.getView().findViewById(R.id.promotion_list);
        ShopApp.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        ShopApp.layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: "Cook along" links to the price list of Weekend Kitchen's March issue.
        list.getChildAt(0).performClick();
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        assertTrue(ShopApp.texts(detail.getView()).contains("March 2015"));
    }

    /** The titles of the chart's rows, once a load has finished. */
    private static java.util.List<String> rows(final GridView grid) throws Exception {
        ShopApp.await(() -> grid.getVisibility() == View.VISIBLE);
        ShopApp.layout(grid);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(ShopApp.texts(grid.getChildAt(i)).get(0));
        }
        return titles;
    }
}
