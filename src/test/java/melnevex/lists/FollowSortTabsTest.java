/*
 * Drives FollowWidgetFragment's tab selection through a subclass that supplies five sort widgets.
 * In place of loading, the subclass records the keyword each selection would load. select sets the
 * filter, selects a tab and returns the subtitle, which the test treats as the cache key.
 */
package melnevex.lists;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.follow2.FollowWidgetFragment;

/** The followed-items list: each sort tab and filter maps to the widget it loads and the key it caches under. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FollowSortTabsTest {

    static class Tabs extends FollowWidgetFragment {
        final List<String> loaded = new ArrayList<>();

        Tabs(String... sortWidgetIds) {
            super(1, null);
            for (String id : sortWidgetIds) {
                WidgetInfo widget = new WidgetInfo();
                widget.setId(id);
                // Widget order decides the id each tab uses. Tab 2 gives index 2's id, date; tabs
                // 6 and 8 give indices 2 and 4 with desc and an invert prefix.
                items.add(widget);
            }
        }

        @Override
        protected void onKeywordChanged(String keyword) {
            // Records the keyword instead of loading. Each recorded keyword is the tail of its
            // subtitle, for example date.all from myfollow_datedate.all.
            loaded.add(keyword);
        }

        String select(int tab, int filter) {
            currentFilter = filter;
            onTabSelected(tab);
            return subtitle;
        }
    }

    @Test
    public void sortTabAndFilterPickWidgetAndCacheKey() {
        Tabs tabs = new Tabs("def", "rank", "date", "price", "title");

        // Filters 1 to 4 map to all, category, author and publisher, in the order the asserts use
        // them.
        assertEquals("myfollow_datedate.all", tabs.select(2, 1));
        assertEquals("myfollow_invertdatedate.desc.author", tabs.select(6, 3));
        assertEquals("myfollow_inverttitletitle.desc.publisher", tabs.select(8, 4));
        assertEquals("myfollow_defaultdef.category", tabs.select(0, 2));

        List<String> expected = new ArrayList<>();
        expected.add("date.all");
        expected.add("date.desc.author");
        expected.add("title.desc.publisher");
        expected.add("def.category");
        assertEquals(expected, tabs.loaded);
    }
}
