/*
 * Builds five plain pages and matching thumbnails, then checks three things: PageAdapter's
 * position mapping in both reading directions, its conversion between portrait positions and
 * landscape spreads, and how ScrollThumnailPageController groups thumbnails into pairs. Each test
 * starts from lists refilled by setUp, where page i has presentation and source index i and name
 * "p" + i.
 */
package melnevex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.custom.PageAdapter;
import melnevex.lib.ui.custom.ScrollThumnailPageController;
import melnevex.lib.ui.custom.ThumbnailPairView;

/** Page order, landscape spreads and thumbnail pairs, left to right and right to left. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderPagingTest {

    /**
     * JUnit creates a new instance for each test, so these lists start empty before setUp fills
     * them.
     */
    private final List<PageInfo> pages = new ArrayList<PageInfo>();
    private final List<ThumbnailInfo> thumbnails = new ArrayList<ThumbnailInfo>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // An odd count of five gives a lone first page followed by two full pairs: 0, then 1 and
        // 2, then 3 and 4.
        for (int i = 0; i < 5; i++) {
            PageInfo page = new PageInfo(new JSONObject()
                    .put("PresentationPageIndex", i).put("SourcePageIndex", i).put("Revision", 1).put("PageName", "p" + i));
            pages.add(page);
            thumbnails.add(new ThumbnailInfo(i, "/t" + i + ".ob", page, "p" + i));
        }
    }

    @Test
    public void portraitAndRightToLeftPageOrder() {
        PageAdapter adapter = new PageAdapter(context, pages);
        assertSame(pages.get(3), adapter.pageAt(3));
        assertEquals(3, adapter.indexOf(pages.get(3)));
        // Position 5 is one past the last page; the negative position below also returns null.
        assertNull("outside the issue there is no page to share", adapter.pageAt(5));
        assertNull(adapter.pageAt(-1));

        adapter.setInverted(true);
        // When inverted, position i holds page 4 - i, so position 0 is pages.get(4) and
        // pages.get(0) sits at 4.
        assertSame("right to left starts from the last page", pages.get(4), adapter.pageAt(0));
        assertEquals(4, adapter.indexOf(pages.get(0)));
        // A null page is not found and gives -1.
        assertEquals(-1, adapter.indexOf(null));
    }

    @Test
    public void landscapeSpreadsAndOrientationChange() {
        PageAdapter adapter = new PageAdapter(context, pages);
        // spread s holds adapter pages 2s-1 and 2s; a portrait page p sits in spread p%2 + p/2
        assertEquals(0, adapter.convertIndex(0, false));
        // Using the formula above: p = 1 gives 1 + 0 = 1, p = 2 gives 0 + 1 = 1, and p = 3 gives 1
        // + 1 = 2.
        assertEquals(1, adapter.convertIndex(1, false));
        assertEquals(1, adapter.convertIndex(2, false));
        assertEquals(2, adapter.convertIndex(3, false));
        // back to portrait: the spread's left page, spread 0 its only page
        assertEquals(0, adapter.convertIndex(0, true));
        // Spread 2 holds pages 2 * 2 - 1 = 3 and 4, and its left page 3 is returned.
        assertEquals(3, adapter.convertIndex(2, true));
    }

    @Test
    public void thumbnailPairsFollowTheSpreads() {
        // The ImageLoader singleton is initialized before the strip is built, because setUp here
        // does not do it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        ScrollThumnailPageController strip = new ScrollThumnailPageController(context, Robolectric.buildAttributeSet().build());

        strip.setThumbnails(thumbnails, false);
        // Five thumbnails give three pairs: thumbnail 0 alone, then 1 and 2, then 3 and 4.
        assertEquals(3, strip.getPairCount());
        ThumbnailPairView first = row(strip, 0);
        // The first pair has an empty left side and thumbnail 0 on the right.
        assertNull(first.getLeftThumbnail());
        assertSame(thumbnails.get(0), first.getRightThumbnail());
        ThumbnailPairView last = row(strip, 2);
        assertSame(thumbnails.get(3), last.getLeftThumbnail());
        assertSame(thumbnails.get(4), last.getRightThumbnail());

        // Passing true switches the strip to right to left, and each pair's sides swap: pair 1 now
        // shows thumbnail 3 on the left and 2 on the right.
        strip.setThumbnails(thumbnails, true);
        ThumbnailPairView rtl = row(strip, 1);
        assertSame(thumbnails.get(3), rtl.getLeftThumbnail());
        assertSame(thumbnails.get(2), rtl.getRightThumbnail());
    }

    private static ThumbnailPairView row(ScrollThumnailPageController strip, int pair) {
        // A null convertView makes the adapter build a new row for the pair index; the cast holds
        // because its rows are ThumbnailPairView.
        return (ThumbnailPairView) strip.getAdapter().getView(pair, null, strip);
    }
}
