/*
 * Checks what the app reports to its tracker and analytics by reading the log lines Robolectric
 * captures under the tags "EventAgent" and "Analytics". Each test starts the main screen through
 * ShellHost after setUp has emptied the log, so only that test's entries are compared.
 */
package melnevex.jobs.shell;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.MenuItem2;
import melnevex.shell.ShellHost;

/** What the app hands to its event tracker and analytics. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    @Before
    public void setUp() {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        // Emptying the log here keeps entries from earlier tests out of what logged() returns.
        ShadowLog.clear();
    }

    /**
     * Collects just the message text of each entry under the tag, keeping the order they were
     * logged.
     */
    static List<String> logged(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** The main screen opens a tracking session under the app's key and reports the "Home" screen. */
    @Test
    public void startOpensATrackingSessionAndReportsHome() {
        ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        List<String> events = logged("EventAgent");
        // The session start must be the first event, while the Home report only has to appear
        // somewhere in the list.
        assertTrue(events.toString(), events.get(0).startsWith("start melnevex-tracking user "));
        assertTrue(events.toString(), events.contains("Screen - Home"));
    }

    /** The shop pages set the analytics' current screen as the user moves between them. */
    @Test
    public void pagesSetTheCurrentScreen() {
        FragmentTabs tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        assertTrue(logged("Analytics").toString(), logged("Analytics").contains("Current_Screen = Book Featured"));

        ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
        // Clicks each drawer position whose MenuItem2 has id 99038; if none matches, nothing is
        // clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MenuItem2 && ((MenuItem2) item).getId() == 99038) {
                drawer.performItemClick(null, i, i);
            }
        }
        // Runs the posted click work so the new page sets its screen before the last entry is
        // read.
        ShadowLooper.idleMainLooper();
        List<String> values = logged("Analytics");
        assertTrue(values.toString(), values.get(values.size() - 1).equals("Current_Screen = Browse"));
    }
}
