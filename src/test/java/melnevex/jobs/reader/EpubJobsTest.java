package melnevex.jobs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.ui.EPUBActivity;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.server.AppTasks;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** The EPUB reader on the owned book, opened by its tap on the synced shelf of the seed account. */
@RunWith(RobolectricTestRunner.class)
public class EpubJobsTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        ShelfJobsTest.halfFreeStorage();
        ShellHost.signIn("reader@example.com", "reader-pass");
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void signOut() {
        AppTasks.signOut();
    }

    /** The shelf's way into the EPUB reader: a tap on the owned book opens it. */
    private ActivityController<EPUBActivity> open() throws Exception {
        ShelfJobsTest.open(tabs, "Numbers at Work");
        final Intent[] started = new Intent[1];
        ServerCalls.awaitTrue(() -> (started[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        assertNotNull("the shelf did not open the EPUB reader", started[0]);
        assertEquals(EPUBActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<EPUBActivity> reader = Robolectric.buildActivity(EPUBActivity.class, started[0]).create();
        // Robolectric's WebView takes no size from layout; a device gives it its container's size before the first
        // chapter is laid out, which it is told of here
        Method sizeChanged = View.class.getDeclaredMethod("onSizeChanged", int.class, int.class, int.class, int.class);
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(reader.get().findViewById(R.id.webView), 320, 358, 0, 0);
        reader.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return reader;
    }

    /** The chapter text the reader's web view shows. */
    private static String shown(EPUBActivity reader) {
        return shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The owned EPUB is fetched, unpacked and opened at its first chapter; the next-chapter control
     * turns to chapter 2, and the book opens there again the next time.
     */
    @Test
    public void epubOpensTurnsChaptersAndReopensWhereLeft() throws Exception {
        ActivityController<EPUBActivity> first = open();
        assertEquals("Numbers at Work", ((TextView) first.get().findViewById(R.id.headerTitleText)).getText().toString());
        assertTrue(shown(first.get()), shown(first.get()).contains("Chapter 1"));

        first.get().findViewById(R.id.nextChapterIcon).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(first.get()), shown(first.get()).contains("Chapter 2"));
        first.pause().stop().destroy();

        EPUBActivity again = open().get();
        assertTrue(shown(again), shown(again).contains("Chapter 2"));
    }

    /** The contents list jumps to a chapter; a bookmark set there is listed; a larger font and the monospace family reload the chapter; in portrait no single/double page lock shows. */
    @Test
    public void contentsBookmarksAndFontSize() throws Exception {
        EPUBActivity reader = open().get();
        reader.findViewById(R.id.tocIcon).performClick();
        Dialog contents = ShadowDialog.getLatestDialog();
        ListView chapters = (ListView) contents.findViewById(R.id.toc_list);
        assertEquals(3, chapters.getAdapter().getCount());
        chapters.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(reader), shown(reader).contains("Chapter 3"));

        reader.findViewById(R.id.bookmarkIcon).performClick();
        reader.findViewById(R.id.tocIcon).performClick();
        contents = ShadowDialog.getLatestDialog();
        ((RadioButton) contents.findViewById(R.id.tab_bookmarks)).setChecked(true);
        ListView marks = (ListView) contents.findViewById(R.id.toc_list);
        assertEquals(1, marks.getAdapter().getCount());

        reader.findViewById(R.id.fontIcon).performClick();
        View fonts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((RadioButton) fonts.findViewById(R.id.font_size_24)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertEquals(24, ((WebView) reader.findViewById(R.id.webView)).getSettings().getDefaultFontSize());
        assertTrue(shown(reader).contains("Chapter 3"));
        assertEquals(View.GONE, reader.findViewById(R.id.lockIcon).getVisibility()); // the page lock is for landscape

        ((ViewGroup) fonts.findViewById(R.id.action_container)).getChildAt(2).performClick(); // Sans-Serif, Serif, Monospace
        ShadowLooper.idleMainLooper();
        assertTrue(shown(reader).contains("font-family : monospace;"));
    }
}
