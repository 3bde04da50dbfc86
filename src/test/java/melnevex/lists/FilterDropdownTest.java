/*
 * Tests FilterDropdown against a bare anchor view. setUp places the anchor in a started activity,
 * and the helpers find the latest popup through the application shadow and click a row of its list
 * the way a tap does. The shared listener records each selection's position, id and option list.
 * The first test covers a selectable filter. The second covers a non-selectable row menu whose
 * entries arrive after show and whose More entry swaps in a sub-list.
 */
package melnevex.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;

/** Row menus and filter dropdowns: a choice reaches the listener with the list it was made in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterDropdownTest {

    private View anchor;
    /**
     * Holds one {position, id} pair per listener call, in call order; shownLists holds that same
     * call's option list at the same index.
     */
    private final List<int[]> picks = new ArrayList<>();
    private final List<List<FilterOption>> shownLists = new ArrayList<>();
    private final FilterDropdown.PopupMenuListener listener = new FilterDropdown.PopupMenuListener() {
        @Override
        public void onItemSelected(FilterDropdown dropdown, int position, int id, List<FilterOption> options) {
            picks.add(new int[] {position, id});
            shownLists.add(options);
        }
    };

    @Before
    public void setUp() {
        // The anchor sits in a set-up activity's content, so show has an attached view to place
        // the popup against.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        anchor = new View(activity);
        root.addView(anchor, 100, 40);
        activity.setContentView(root);
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private ListView list() {
        return (ListView) popup().getContentView().findViewById(android.R.id.list);
    }

    private void click(int position) {
        ListView list = list();
        // Builds the row view from the adapter and passes that row's own item id, so the listener
        // sees the id the adapter reports for the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void filterChoiceReachesListenerClosesAndStaysMarked() {
        FilterDropdown dropdown = new FilterDropdown(anchor.getContext(), 1);
        dropdown.addOption(new FilterOption(0, "Paid", null));
        dropdown.addOption(new FilterOption(1, "Free", null));
        dropdown.setListener(listener);

        dropdown.show(anchor);
        // Position 1 is Free, whose id is also 1, so both recorded values are 1.
        click(1);

        assertEquals(1, picks.size());
        assertEquals(1, picks.get(0)[0]);
        assertEquals(1, picks.get(0)[1]);
        assertEquals("Free", shownLists.get(0).get(1).getTitle());
        assertFalse(popup().isShowing());

        dropdown.show(anchor);
        // Reopening the dropdown shows the last choice as checked.
        assertEquals(1, list().getCheckedItemPosition());
    }

    @Test
    public void rowMenuFilledAfterShowOpensSubListAndGoesBack() {
        FilterOption more = new FilterOption(1, "More", null);
        more.setSubItems(Arrays.asList(new FilterOption(-1, "Back", null), new FilterOption(8, "Review", null)));
        List<FilterOption> options = new ArrayList<>();
        FilterDropdown dropdown = new FilterDropdown(anchor.getContext(), 1);
        dropdown.setSelectable(false);
        dropdown.setListener(listener);
        dropdown.setItems(options);
        dropdown.show(anchor);
        // row menus add their entries right after show()
        options.add(new FilterOption(5, "Add to library", null));
        options.add(more);
        // Runs queued main-thread work, so the list picks up the two entries added after show.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list().getAdapter().getCount());

        // Tapping More keeps the popup open and replaces the list with More's sub items.
        click(1);
        assertTrue(popup().isShowing());
        assertEquals(Arrays.asList("Back", "Review"),
                Arrays.asList(((FilterOption) list().getAdapter().getItem(0)).getTitle(), ((FilterOption) list().getAdapter().getItem(1)).getTitle()));

        // Back, id -1, brings the top-level entries back.
        click(0);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(5, ((FilterOption) list().getAdapter().getItem(0)).getId());

        click(0);
        // Every tap reaches the listener, including More (id 1) and Back (id -1), not only the
        // final choice.
        assertEquals(Arrays.asList(1, -1, 5), Arrays.asList(picks.get(0)[1], picks.get(1)[1], picks.get(2)[1]));
        // The final pick is handed the very list given to setItems.
        assertSame(options, shownLists.get(2));
        assertFalse(popup().isShowing());
        // With selection turned off, no row stays checked after a choice.
        assertEquals(-1, list().getCheckedItemPosition());
    }
}
