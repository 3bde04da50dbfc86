/*
 * Opens the reader activity over the fixture issue and checks toolbar behaviour by clicking its
 * views and reading the ScrollPager's current page. setUp configures the app-wide singletons and
 * registers the fixture as DownloadManager's task before any activity is built, because open()
 * builds the activity against that task. After setup and after each scroll, the main looper is
 * idled so that posted UI work has run before anything is asserted.
 */
package melnevex.reader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import melnevex.lib.DownloadManager;
import melnevex.lib.config.AppConfig;
import melnevex.lib.download.AppSession;
import melnevex.libv3.R;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.ScrollPager;

/** The page reader's toolbar jumps, invert and bookmarks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderNavigationTest {

    private ReaderFixture issue;

    @Before
    public void setUp() throws Exception {
        // what the application sets up before any screen opens
        Application app = RuntimeEnvironment.getApplication();
        // Configures the app with its code and service URL from resources, passing the two
        // remaining arguments as null.
        AppConfig.configure(app.getString(R.string.app_code), app.getString(R.string.book_service_url), null, null);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        AppSession.init();
        issue = new ReaderFixture();
        // This must come after the fixture is built and before open(), because the activity takes
        // its issue from this task.
        DownloadManager.getInstance().setTask(issue);
    }

    private ActivityController<ObViewerMainView> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObViewerMainView.class).putExtra("buffet", false);
        // setup() drives the activity through creation to a resumed, visible state in one call.
        ActivityController<ObViewerMainView> reader = Robolectric.buildActivity(ObViewerMainView.class, intent).setup();
        // Drains messages posted during setup, so the pager has its pages and current position
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    private static ScrollPager pager(ObViewerMainView reader) {
        return (ScrollPager) reader.findViewById(R.id.scroll_pager);
    }

    @Test
    public void contentsFirstPageAndInvertKeepThePage() {
        ObViewerMainView reader = open().get();
        // Four pages, one for each fixture name.
        assertEquals(4, pager(reader).getPageCount());

        reader.findViewById(R.id.tab_toc).performClick();
        // Index 2 because the plist's TableOfContentPageName "contents" is names[2] in the
        // fixture.
        assertEquals("the contents page of the plist", 2, pager(reader).getCurrentPage());

        reader.findViewById(R.id.invert_button).performClick();
        // Mirroring in a four-page issue maps position p to 4 - 1 - p, so page 2 moves to 4 - 1 -
        // 2 = 1.
        assertEquals("right to left the same page sits at the mirrored position", 1, pager(reader).getCurrentPage());

        reader.findViewById(R.id.tab_first_page).performClick();
        // Inversion is still on, so the first page sits at 4 - 1 - 0 = 3.
        assertEquals(3, pager(reader).getCurrentPage());
    }

    @Test
    public void bookmarkShowsOnItsPageOnly() {
        ObViewerMainView reader = open().get();
        View ribbon = reader.findViewById(R.id.bookmark_icon);
        // Moves to page 1, then idles so the page change is handled before the mask button
        // bookmarks the current page.
        pager(reader).scrollTo(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        reader.findViewById(R.id.mask_button).performClick();
        assertEquals(View.VISIBLE, ribbon.getVisibility());

        pager(reader).scrollTo(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // On page 2 the ribbon is hidden; returning to page 1 below must show it again, so the
        // bookmark stays with page 1 rather than with whatever page is current.
        assertEquals(View.GONE, ribbon.getVisibility());

        pager(reader).scrollTo(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the bookmark is kept for its page", View.VISIBLE, ribbon.getVisibility());
    }
}
