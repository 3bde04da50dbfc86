/*
 * Robolectric tests that start the main activity, open the message and notification dialogs from
 * the drawer header, and check the lists filled from the server. Each test sets the shared tabs
 * field through ShellHost.startMain before any helper reads it, because header, tapHeader and
 * shown all work on that activity. Lists load in the background, so the tests poll with
 * ServerCalls.awaitTrue and run the main looper between steps. The sign-in session and
 * AppConfig.syncActive live for the whole process, so setUp and tearDown both sign out and clear
 * the flag.
 */
package melnevex.jobs.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.ui.message.MessageDialog;
import melnevex.libv3.ui.message.NotificationDialog;
import melnevex.server.AppTasks;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** Section J (messages and notifications) from the drawer's header, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * The activity under test, assigned by each test through startMain; the helpers throw a
     * NullPointerException if they are called before that assignment.
     */
    private FragmentTabs tabs;

    @Before
    public void setUp() {
        // Every test starts signed out with syncActive cleared, so the later wait on syncActive
        // passes only once the newly started activity sets it again.
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        AppTasks.signOut();
        AppConfig.syncActive = false;
    }

    /** The session is process-wide: the next test class starts signed out. */
    @After
    public void signOut() {
        AppTasks.signOut();
        AppConfig.syncActive = false;
    }

    /**
     * Builds row 0 of the drawer adapter with no view to reuse, so each call inflates a fresh
     * header; the badge wait therefore reads the current count on every poll.
     */
    private View header() {
        ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
        return drawer.getAdapter().getView(0, null, drawer);
    }

    /**
     * Idles the main looper after the click so that the posted fragment transaction has run before
     * shown() searches the fragment manager.
     */
    private void tapHeader(int id) {
        header().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first added fragment of that class, or null when none is present.
     */
    private <T extends Fragment> T shown(Class<T> kind) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) return kind.cast(f);
        }
        return null;
    }

    /**
     * Inflates a fresh row for that position and reads the TextView with the given id; the cast
     * fails if the id points to some other kind of view.
     */
    private static String title(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** The inbox lists the app's messages newest first; tapping one opens its link. */
    @Test
    public void inboxListsMessagesAndOpensTheirLinks() throws Exception {
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        tapHeader(R.id.layout_user_activity);
        MessageDialog dialog = shown(MessageDialog.class);
        ListView list = (ListView) dialog.getView().findViewById(R.id.app_message_list);
        // The inbox fills asynchronously; three rows means the whole list has arrived.
        ServerCalls.awaitTrue(() -> list.getAdapter().getCount() == 3);

        assertEquals("Summer issue", title(list, 0, R.id.message_title));
        assertEquals("Welcome", title(list, 2, R.id.message_title));
        // Position 2 is the oldest message ("Welcome"), because the list is ordered newest first.
        list.performItemClick(null, 2, 2);
        ServerCalls.awaitTrue(() -> shown(BookDetailFragment.class) != null);
        // Opening the link also dismisses the inbox dialog.
        assertFalse(dialog.isAdded());
        assertNotNull(shown(BookDetailFragment.class));
    }

    /** The inbox's user tab lists the user's own messages once each, which the message API gives for the session's access token. */
    @Test
    public void userTabListsTheSignedInUsersMessages() throws Exception {
        // Signs in before the activity starts, so the user tab has a session and access token to
        // send.
        ShellHost.signIn("reader@example.com", "reader-pass");
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        tapHeader(R.id.layout_user_activity);
        View dialog = shown(MessageDialog.class).getView();
        dialog.findViewById(R.id.user_tab_button).performClick();
        ListView list = (ListView) dialog.findViewById(R.id.user_message_list);
        ServerCalls.awaitTrue(() -> list.getAdapter().getCount() == 1);
        // About a second of real time and looper time, in steps of 10 ms, gives the next-page
        // request time to return; a count that stays at 1 shows the message is not listed twice.
        for (int i = 0; i < 100; i++) { // the list's own paging runs on: it asks for the page after the message
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Thanks for joining", title(list, 0, R.id.message_title));
    }

    /** A signed-in user's drawer shows the unread notification count; the inbox lists them. */
    @Test
    public void notificationBadgeAndList() throws Exception {
        ShellHost.signIn("reader@example.com", "reader-pass");
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        // The unread count arrives only through the sync, so the test waits until it is running.
        ServerCalls.awaitTrue(() -> AppConfig.syncActive);

        ((DrawerLayout) tabs.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        // Polls a newly built header until the badge text reads "1".
        ServerCalls.awaitTrue(() -> "1".equals(((TextView) header().findViewById(R.id.badge_inbox)).getText().toString()));
        assertEquals(View.VISIBLE, header().findViewById(R.id.badge_inbox).getVisibility());

        tapHeader(R.id.layout_inbox);
        NotificationDialog dialog = shown(NotificationDialog.class);
        ListView list = (ListView) dialog.getView().findViewById(R.id.list_notification);
        // The count is checked without a wait; this relies on the sync awaited above having
        // already loaded the notifications.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("New issue", title(list, 0, R.id.text_title));
    }
}
