/*
 * Robolectric tests of list rows. shelfRow builds a horizontal TwoWayView of 100 px items in a 300
 * x 200 area, and relayout lays it out at that size. The first test drags it with synthetic
 * touches, saves and restores its place through ScrollPosition, and taps an item. The remaining
 * tests fill FollowListAdapter, AlphabetSectionAdapter and ListSorter directly, and count change
 * notices through changeCount.
 */
package melnevex.lists;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.audiolist.AlphabetSectionAdapter;
import melnevex.libv3.ui.base.list.ItemComparator;
import melnevex.libv3.ui.base.list.ListItem;
import melnevex.libv3.ui.base.list.ListSorter;
import melnevex.libv3.ui.browse.FollowListAdapter;
import melnevex.libv3.verticalhorizontallistview.ScrollPosition;
import melnevex.libv3.verticalhorizontallistview.TwoWayView;

/** Horizontal shelf rows keep their scroll place; the A-Z browse list groups titles by first letter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListRowsTest {

    /**
     * Every item is forced to 100 px wide and the row to 300 x 200, so exactly three items fit.
     */
    private TwoWayView shelfRow(Activity activity, int items) {
        View row = LayoutInflater.from(activity).inflate(R.layout.widget_row_list, null);
        TwoWayView list = (TwoWayView) row.findViewById(R.id.two_way_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items; i++) titles.add("Book " + i);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                return view;
            }
        });
        ((ViewGroup) list.getParent()).removeView(list);
        activity.setContentView(list, new ViewGroup.LayoutParams(300, 200));
        relayout(list);
        return list;
    }

    private static void relayout(View list) {
        // Measured and laid out at exactly 300 x 200, so child edges match the pixel numbers the
        // assertions use.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 200);
    }

    private static MotionEvent touch(int action, float x) {
        // y = 50 lies inside the 200 px height, and both timestamps are 0.
        return MotionEvent.obtain(0, 0, action, x, 50, 0);
    }

    @Test
    public void shelfRowScrollsRemembersPlaceAndReportsTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwoWayView list = shelfRow(activity, 20);
        assertEquals(0, list.getFirstVisiblePosition());
        // 300 / 100 gives three visible items before any scroll.
        assertEquals(3, list.getChildCount());

        // past the touch slop, then 250 px to the left: two and a half items
        list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 290));
        // The first 30 px move takes the touch past the slop; the move to x = 10 then shifts the
        // content a further 250 px.
        list.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 260));
        list.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10));
        list.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10));
        // The first visible position and its child's left edge are what a recycled row needs to be
        // put back.
        ScrollPosition saved = new ScrollPosition(list.getFirstVisiblePosition(), list.getChildAt(0).getLeft());
        assertEquals(2, saved.getPosition());
        // 250 px is two whole 100 px items plus 50 px of the third, so item 2 is first and starts
        // at -50.
        assertEquals(-50, saved.getOffset());

        // a recycled row is put back where this one was
        TwoWayView other = shelfRow(activity, 20);
        other.setSelectionFromOffset(saved.getPosition(), saved.getOffset());
        relayout(other);
        assertEquals(2, other.getFirstVisiblePosition());
        assertEquals(saved.getOffset(), other.getChildAt(0).getLeft());

        // the end of the row stops at the right edge
        other.setSelectionFromOffset(19, 0);
        relayout(other);
        // Item 19 at offset 0 would leave blank space on the right, so the row clamps: items 17,
        // 18 and 19 fill 0 to 300.
        assertEquals(17, other.getFirstVisiblePosition());
        assertEquals(300, other.getChildAt(other.getChildCount() - 1).getRight());

        final int[] tapped = {-1};
        other.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tapped[0] = position;
            }
        });
        // x = 150 falls in the 100 to 200 span, which holds item 18 after the clamp.
        other.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
        other.onTouchEvent(touch(MotionEvent.ACTION_UP, 150));
        assertEquals(18, tapped[0]);
    }

    @Test
    public void browseListGroupsTitlesByFirstLetter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<WidgetInfo> widgets = new ArrayList<>();
        // The titles are already in order, and B appears in both cases.
        for (String title : Arrays.asList("Adams", "Austen", "Brontë", "byron", "Carroll")) {
            WidgetInfo widget = new WidgetInfo();
            widget.setTitle(title);
            widgets.add(widget);
        }
        FollowListAdapter adapter = new FollowListAdapter(activity, new ArrayList<WidgetInfo>(), null, 1, 1, false);
        adapter.updateWidgets(widgets, 1, 1);

        // Sections keep letter case, so B and b are separate sections even though their sticky
        // headers are joined.
        assertArrayEquals(new Object[] {'A', 'B', 'b', 'C'}, adapter.getSections());
        assertEquals(2, adapter.getPositionForSection(1));
        // Section 9 lies past the last section, and the expected answer is the last position, 4.
        assertEquals(4, adapter.getPositionForSection(9));
        assertEquals(1, adapter.getSectionForPosition(2));
        // Position 2 (Brontë) falls in section 1, B, and position 3 (byron) in section 2, b.
        assertEquals(2, adapter.getSectionForPosition(3));
        // the sticky header joins both cases of a letter
        assertEquals(adapter.getHeaderId(2), adapter.getHeaderId(3));

        // an empty list after a full one is announced, so the list showing it drops its rows
        int[] changes = changeCount(adapter);
        adapter.updateWidgets(new ArrayList<WidgetInfo>(), 1, 1);
        // Emptying after a full list must send exactly one change notice.
        assertEquals(1, changes[0]);
    }

    /** Counts the change notices the adapter sends to the list showing it, from now on. */
    private static int[] changeCount(android.widget.BaseAdapter adapter) {
        // A one-element array lets the anonymous observer increment a count the caller can still
        // read.
        int[] changes = {0};
        adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        return changes;
    }

    /** The audio category list, emptied after a full list, tells the list showing it. */
    @Test
    public void audioCategoryListAnnouncesAnEmptyList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioBookInfo book = new AudioBookInfo();
        book.setTitle("Arrival");
        AlphabetSectionAdapter adapter = new AlphabetSectionAdapter(activity, new ArrayList<AudioBookInfo>(), null, 1, 1, false);
        // Filled with one book before the observer is registered, so only the emptying call is
        // counted.
        adapter.updateData(new ArrayList<AudioBookInfo>(Arrays.asList(book)), 1, 1);
        int[] changes = changeCount(adapter);
        adapter.updateData(new ArrayList<AudioBookInfo>(), 1, 1);
        assertEquals(1, changes[0]);
    }

    /** A shelf of one title keeps it when sorted (sortInPlace emptied a one-item list). */
    @Test
    public void sortingAOneTitleShelfKeepsTheTitle() {
        List<ListItem<String>> shelf = new ArrayList<>();
        shelf.add(new ListItem<>("Dune"));
        new ListSorter<String>().sortInPlace(shelf, new ItemComparator<String>() {
            // pick returns whichever of two titles sorts first by compareTo. With one item the
            // list must still hold it after sorting.
            public String pick(String first, String second) { return first.compareTo(second) <= 0 ? first : second; }
            public String getName() { return "Title"; }
        });
        assertEquals(1, shelf.size());
    }
}
