/*
 * Robolectric tests check that push messages become notifications whose tap routes a link into the
 * main screen, and that a link handed to the running main screen opens a book page. The GCM and
 * Parse tests each post a notification, then share assertPromotionOpensOnTap to follow the tap
 * through NotificationActivity into FragmentTabs and its promotion tab. Robolectric records
 * started services and activities rather than running them, so each hop reads the recorded intent
 * and builds the next component by hand. setUp runs the ShellHost preparation before every test.
 */
package melnevex.jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import melnevex.libv3.GCMIntentServiceNewVersion;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.NotificationActivity;
import melnevex.libv3.ui.promotion.PromotionFragment;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.shell.ShadowTaskStackBuilder;
import melnevex.shell.ShellHost;

/** Push messages from GCM and Parse, and links, into the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTaskStackBuilder.class)
public class PushJobsTest {

    private Context app;

    @Before
    public void setUp() {
        // Each Robolectric test gets a fresh application, so this context and the two ShellHost
        // calls are renewed per test.
        app = RuntimeEnvironment.getApplication();
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
    }

    /** A GCM message is shown as the app's notification; tapping it opens its own link in the main screen. */
    @Test
    public void gcmMessageIsShownAsANotification() throws Exception {
        // The device's task list (the push service reads the top task): the home screen's.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        // A one-entry task list, so the top task the service reads is the launcher's.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        // Both messages use notification id 1, so the second must replace the first; the title
        // check and the tap then act on the promotion link, not the book link.
        gcmNotification("Book of the week", "melnevex://shop/book?id=1003");
        Notification shown = gcmNotification("New issue out", "melnevex://promotion");
        assertEquals("Shelfy Notification", shadowOf(shown).getContentTitle().toString());
        assertPromotionOpensOnTap(shown);
    }

    private Notification gcmNotification(String text, String link) throws Exception {
        // The receiver only hands an intent to the push service, which Robolectric records but
        // does not run; the next lines start it themselves.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", text).putExtra("link", link), null);
        ShadowLooper.idleMainLooper();
        Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentServiceNewVersion.class.getName(), handed.getComponent().getClassName());

        // Flags 0 and start id 1, as for a first start request.
        Robolectric.buildService(GCMIntentServiceNewVersion.class, handed).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String expected = "Received: " + text;
        // Polls at most 500 times at 10 ms, about 5 seconds, until id 1 holds this message's text;
        // for the second call the earlier "Received: Book of the week" does not satisfy it, so the
        // loop waits for the replacement.
        for (int i = 0; i < 500 && (shadowOf(notifications).getNotification(1) == null
                || !expected.equals(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString())); i++) {
            Thread.sleep(10); // the service's own worker thread
        }
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals(expected, shadowOf(shown).getContentText().toString());
        return shown;
    }

    /** A Parse push is shown as a notification; opening it routes its app link in the main screen. */
    @Test
    public void parsePushLinkIsRoutedByTheMainScreen() throws Exception {
        // setPackage limits the broadcast to this app's receivers; the extra is the JSON payload
        // with the alert text and the link.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Sale\",\"link\":\"melnevex://promotion\"}"));
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first notification posted, which is this push's since no other is
        // posted earlier in this test.
        assertPromotionOpensOnTap(shadowOf(notifications).getAllNotifications().get(0));
    }

    /** Taps the notification: NotificationActivity opens, hands the link to the main screen and closes; the main screen shows the promotion tab. */
    private void assertPromotionOpensOnTap(Notification shown) throws Exception {
        // Sending the intent only records the activity start; it is read back and built below.
        shown.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), push.getComponent().getClassName());
        // setup() runs create, start and resume, where NotificationActivity forwards to the main
        // screen; that start is recorded on its own shadow.
        Activity opened = Robolectric.buildActivity(NotificationActivity.class, push).setup().get();
        Intent main = shadowOf(opened).getNextStartedActivity();
        assertEquals(FragmentTabs.class.getName(), main.getComponent().getClassName());
        assertTrue(opened.isFinishing());

        FragmentTabs tabs = ShellHost.startMain(main);
        String promotion = tabs.getString(R.string.promotion_tab);
        // Tab ids are the tab title strings, so the same string serves as the fragment tag on the
        // next line.
        assertEquals(promotion, tabs.tabController.getCurrentTabId());
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(promotion) instanceof PromotionFragment);
        // Routing the link must leave no SCHEME_HISTORY entry in my_prefs.
        assertNull(app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("SCHEME_HISTORY", null));
    }

    /** An item link handed to the running app (onNewIntent) opens that book's detail page. */
    @Test
    public void shopBookLinkOpensTheBooksDetail() throws Exception {
        ActivityController<FragmentTabs> main = Robolectric.buildActivity(FragmentTabs.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Delivered to the already resumed activity, so it reaches onNewIntent rather than a fresh
        // create.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("melnevex://shop/book?id=1003")));
        BookDetailFragment detail = null;
        // Waits at most 1000 rounds of 10 ms, idling the main looper each round so posted work
        // runs, until the fragment exists, is resumed and shows the book's title.
        for (int i = 0; i < 1000 && (detail == null || !detail.isResumed() || !texts(detail.getView()).contains("The Lantern Case")); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            detail = find(main.get().getSupportFragmentManager());
        }
        assertTrue(texts(detail.getView()).contains("The Lantern Case"));
    }

    /**
     * Depth-first search of this manager and the child managers of its fragments; returns the
     * first match.
     */
    private static BookDetailFragment find(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof BookDetailFragment) return (BookDetailFragment) f;
            // Null slots are skipped, and only added fragments are searched into.
            BookDetailFragment inner = f == null || !f.isAdded() ? null : find(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Collects the text of every TextView in the tree in layout order; a layout holding a title
     * and a row of two labels gives three strings.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        // The instanceof test in the loop condition makes a non-group view add no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
