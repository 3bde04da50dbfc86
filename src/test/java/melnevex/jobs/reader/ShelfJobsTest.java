/*
 * Robolectric tests of the synced shelf: first sync, opening a title in the reader, the grouped
 * and flat magazine views, storage cleanup, and removing and restoring titles, including a removal
 * that is uploaded later. setUp resets static state, registers a new account, grants it codes 1001
 * and 3002, and signs in; each test then starts the main activity itself. Shelf cells are found by
 * their visible title text and climbing to the enclosing MagazineIssueItemView, always after
 * waiting through ServerCalls.awaitTrue because the sync fills the shelf asynchronously. The
 * server side is checked through ServerCalls.control("user"). The package-level helpers open,
 * find, awaitReader and halfFreeStorage are also called by the reader tests.
 */
package melnevex.jobs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import melnevex.lib.AppDateUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.MagazineLoader;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.custom.MagazineIssueItemView;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.StorageUsageFragment;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.base.tabs.ShelfTabFragment;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** The synced shelf, its sync with the user library, opening, removing and restoring titles. */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {

    /**
     * The account of the current test; awaitServerLibrary reads that account's server record by
     * this address.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else so that the download singleton and the static shelf flags left
        // by an earlier test are not carried over.
        FreshProcess.reset();
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        // Registers free space before the app starts, so its storage checks read these figures.
        halfFreeStorage();
        // A new address gives each test its own account, with a server library that holds only the
        // grants below.
        email = ServerCalls.newEmail();
        ServerCalls.register(ServerCalls.startSpice(), email, "secret-1");
        // Code 1001 is the title that tapping "The Quiet Harbour" opens, as the first test
        // asserts.
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"1001\"}");
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"3002\"}");
        // Signing in before startMain makes the activity open on the synced shelf rather than a
        // signed-out start.
        ShellHost.signIn(email, "secret-1");
    }

    /**
     * The signed-in start shows the synced shelf; a tap downloads the book and opens
     * the reader; the book read then shows on the "My Books" shelf.
     */
    @Test
    public void signedInStartSyncsTheShelfAndATapOpensTheBook() throws Exception {
        FragmentTabs tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        // With a session, the start selects the library tab, and that tab is served by
        // ShelfSyncFragment.
        assertEquals(tabs.getString(R.string.library_tab), tabs.tabController.getCurrentTabId());
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(tabs.getString(R.string.library_tab)) instanceof ShelfSyncFragment);
        View book = cell(tabs, "The Quiet Harbour");
        assertNotNull("the magazine shelf holds the owned issue", cell(tabs, "February 2015"));
        // The app stores this key per account once the first sync has finished; the offline test
        // sets it by hand to skip that first sync.
        assertTrue("the first sync is remembered", AppDateUtils.getLibraryPreferences(tabs,
                SessionManager.getInstance().getSession().getAccount().getAccountId()).contains("key_userlibrary_was_initsync"));

        book.performClick();
        // on mobile data the app warns before a large download
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepts the mobile-data warning; awaitReader then takes the reader launch from the
        // activity's started intents.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult reader = awaitReader(tabs);
        // The shelf starts the reader for a result with request code 91.
        assertEquals(91, reader.requestCode);
        MagazineLoader issue = (MagazineLoader) DownloadManager.getInstance().getCurrentTask();
        assertEquals("1001", issue.getCurrentIssue().getIssueCode());
        PageInfo cover = issue.getPageMap().get(0);
        // The cover's PDF is rendered into a background file next to the page file, and that file
        // must not be empty.
        assertTrue("the cover page is rendered from its PDF", MagazineLoader.getBackgroundFile(new File(cover.getFilePath())).length() > 0);

        // Runs the reader through its whole lifecycle up to destroy, so whatever it records on
        // closing is written before the My Books shelf is checked.
        org.robolectric.Robolectric.buildActivity(ObViewerMainView.class, reader.intent).setup().pause().stop().destroy();
        // This drawer row switches to the My Books tab, as the following assertions show.
        ShellHost.tapDrawerRow(tabs, 99021);
        String myBooks = tabs.getString(R.string.my_books_tab);
        assertEquals(myBooks, tabs.tabController.getCurrentTabId());
        ShelfTabFragment shelf = (ShelfTabFragment) tabs.getSupportFragmentManager().findFragmentByTag(myBooks);
        assertNotNull(cell(shelf.getView(), "The Quiet Harbour"));
    }

    /** "Read" on the detail page of an owned book downloads it and opens the reader. */
    @Test
    public void readOnTheShopDetailOpensTheOwnedBook() throws Exception {
        FragmentTabs tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        tabs.openBook("melnevex://shop/book/?id=1001", "");
        // Waits until the container holds the book detail page with its first action visible,
        // because the owned state and the button arrive from the server.
        ServerCalls.awaitTrue(() -> {
            Fragment f = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof BookDetailFragment && f.getView() != null && f.getView().findViewById(R.id.first_action_icon).isShown();
        });
        tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.first_action_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitReader(tabs);
        assertEquals("1001", DownloadManager.getInstance().getCurrentTask().getCurrentIssue().getIssueCode());
    }

    /** The magazine shelf shows each title once by its latest issue, or every issue in the flat view. */
    @Test
    public void magazineShelfGroupsIssuesByTitleOrListsThemAll() throws Exception {
        // Granted before the start, so the first sync already sees two issues of the same title.
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"3001\"}");
        FragmentTabs tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        View page = cell(tabs, "February 2015");
        // Climbs to the direct child of the ViewPager, so that later lookups stay on the magazine
        // page and ignore the other shelf pages.
        while (!(page.getParent() instanceof android.support.v4.view.ViewPager)) {
            page = (View) page.getParent();
        }
        // find only matches TextViews that are shown, so a null result means the older issue is
        // not displayed.
        assertEquals("grouped by title, the older issue is not shown", null, find(page, "January 2015"));

        ((Spinner) page.findViewById(R.id.modeSpinner)).setSelection(1);
        // Spinner position 1 is the flat view; idling lets the shelf rebuild before the cells are
        // looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(cell(page, "January 2015"));
        assertNotNull(cell(page, "February 2015"));
    }

    /** The storage tab of the quick settings lists the downloaded book with its size and deletes its files. */
    @Test
    public void storageTabListsTheDownloadedBookAndDeletesIt() throws Exception {
        FragmentTabs tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        cell(tabs, "The Quiet Harbour").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitReader(tabs);
        // Waits for all six pages so that the storage tab lists the complete download.
        ServerCalls.awaitTrue(() -> DownloadManager.getInstance().getCurrentTask().getPageCount() == 6);
        File page = new File(DownloadManager.getInstance().getCurrentTask().getPageMap().get(0).getFilePath());
        assertTrue(page.exists());

        // This drawer row opens the quick settings dialog that holds the storage tab.
        ShellHost.tapDrawerRow(tabs, 99003);
        ExpandableListView list = null;
        // Looks inside the child fragments of each dialog fragment for the storage tab; the list
        // stays null, and the next line throws, if that tab is absent.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            for (Fragment tab : f instanceof DialogFragment ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (tab instanceof StorageUsageFragment) {
                    list = (ExpandableListView) tab.getView().findViewById(R.id.usageList);
                }
            }
        }
        final ExpandableListAdapter usage = list.getExpandableListAdapter();
        // the settings header, the "Books" heading, then the book
        ServerCalls.awaitTrue(() -> usage.getGroupCount() == 3);
        View row = usage.getGroupView(2, false, null, list);
        assertEquals("The Quiet Harbour", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txt_price)).getText().toString().endsWith("kB"));

        // The badge asks to delete; confirm presses the dialog's first button, which removes the
        // page files.
        row.findViewById(R.id.img_badge).performClick();
        confirm();
        assertTrue("the book's pages are deleted", !page.exists());
    }

    /** Removing a title takes it off the shelf and the server library; the removed view restores it. */
    @Test
    public void removedTitleLeavesShelfAndServerAndIsRestored() throws Exception {
        FragmentTabs tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        View book = cell(tabs, "The Quiet Harbour");
        View page = book;
        while (!(page.getParent() instanceof android.support.v4.view.ViewPager)) {
            page = (View) page.getParent();
        }
        final View shelf = page;

        // A long click and then a click on the same cell, followed by confirm, remove the title.
        book.performLongClick();
        book.performClick();
        confirm();
        // Removal is checked on the server first (library flag false) and then on the shelf.
        awaitServerLibrary("1001", false);
        ServerCalls.awaitTrue(() -> find(shelf, "The Quiet Harbour") == null);
        assertEquals(null, find(shelf, "The Quiet Harbour"));
        // the shelf then reloads from its database on its own thread; let that reload end
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();

        // The "Removed" view lists removed titles; tapping the cell there restores it, so the
        // server flag turns true again.
        clickButton(shelf, "Removed");
        cell(shelf, "The Quiet Harbour").performClick();
        awaitServerLibrary("1001", true);
    }

    /** Later syncs: a removal made offline is uploaded to the server library on the next start. */
    @Test
    public void offlineRemovalIsUploadedOnTheNextStart() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Marking the first sync as done makes this start run a later sync, which uploads pending
        // changes instead of replacing the local library.
        AppDateUtils.getLibraryPreferences(app, SessionManager.getInstance().getSession().getAccount().getAccountId())
                .edit().putString("key_userlibrary_was_initsync", "1").commit();
        // what the shelf stores when the server could not be told of a removal
        MagazineIssueInfo info = new MagazineIssueInfo("3002");
        // A removed record that still has to be sent, which is the state the next sync must
        // upload.
        info.setRemove(true);
        info.setMustUpdateToServer(true);
        new OrmDatabaseManager(app, AppSession.getInstance().getCurrentUser().getDatabaseName()).updateMagLib(info, 0);

        ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        // After the start, the server flag for 3002 turns false, and the local unsynced list must
        // then be empty.
        awaitServerLibrary("3002", false);
        List<MagazineIssueInfo> pending = new OrmDatabaseManager(app, AppSession.getInstance().getCurrentUser().getDatabaseName())
                .getUnsyncListFromLib(0);
        assertTrue("nothing is left to upload", pending.isEmpty());
    }

    // ------------------------------------------------------------------------------------------- helpers

    private static View cell(android.app.Activity activity, String title) throws Exception {
        // Searches the whole window, so a title on any visible part of the activity is found.
        return cell(activity.getWindow().getDecorView(), title);
    }

    /** The shelf cell showing that title, once the sync has put it there. */
    private static View cell(final View root, final String title) throws Exception {
        // Waits for the sync to show the title, then looks it up again to return it; the assertion
        // names the title if it is still missing.
        ServerCalls.awaitTrue(() -> find(root, title) != null);
        View view = find(root, title);
        assertNotNull("no shelf cell " + title, view);
        // Climbs from the text to the cell view; the title must sit inside a
        // MagazineIssueItemView.
        while (!(view instanceof MagazineIssueItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A device with 8 GB of storage, half of it free. */
    static void halfFreeStorage() {
        // Block counts of 2,000,000 total, and 1,000,000 free and available, leave half the
        // storage free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
    }

    /** Taps the shelf cell of that title, going on past the mobile-data warning where it is shown. */
    static void open(android.app.Activity tabs, String title) throws Exception {
        cell(tabs, title).performClick();
        // The latest dialog may be an older one, so the warning is pressed only when it is an
        // AlertDialog that is showing now.
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning instanceof AlertDialog && warning.isShowing()) {
            ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the given text
     * exactly; isShown also requires every ancestor to be visible, so text on hidden views is
     * skipped.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles after the click so the view switch has finished before the caller searches again.
     */
    private static void clickButton(View root, String label) {
        View button = find(root, label);
        assertNotNull("no button " + label, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the first button of the app's two-button dialog on screen. */
    private static void confirm() {
        // Scans from the newest shown dialog back to the oldest and presses the first showing
        // dialog that has buttonFirst; it fails if no such dialog exists.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View first = shown.get(i).findViewById(melnevex.lib.R.id.buttonFirst);
            if (shown.get(i).isShowing() && first != null) {
                first.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no dialog to confirm");
    }

    static ShadowActivity.IntentForResult awaitReader(android.app.Activity host) throws Exception {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The array lets the lambda keep the intent it takes, because each call removes the next
        // started-for-result activity from the queue.
        ServerCalls.awaitTrue(() -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        assertNotNull("the reader was not opened", started[0]);
        assertEquals(ObViewerMainView.class.getName(), started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /**
     * Polls the server record until that code's library flag equals shown, then reads the record
     * once more so a failure prints all of it; getBoolean throws if the code is absent from the
     * library.
     */
    private void awaitServerLibrary(final String code, final boolean shown) throws Exception {
        Callable<Boolean> done = () -> ServerCalls.control("user", "{\"email\":\"" + email + "\"}")
                .getJSONObject("library").getBoolean(code) == shown;
        ServerCalls.awaitTrue(done);
        JSONObject user = ServerCalls.control("user", "{\"email\":\"" + email + "\"}");
        assertEquals(user.toString(), shown, user.getJSONObject("library").getBoolean(code));
    }
}
