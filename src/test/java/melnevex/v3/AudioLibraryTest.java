/*
 * Tests the audio library screens against a plain host activity, using the fixture's storage and
 * fresh database. The first test covers the bookmark list, which shows, plays and deletes the
 * current book's bookmarks. The other tests cover AudioOfflineManager.openBookOrRun, which opens a
 * stored book offline or else runs a fallback. storedBook saves a user-book record and two chapter
 * records for the session user's id, chapter 2 first, and can mark chapter 2 alone as downloaded.
 */
package melnevex.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.model.ObAudioBookmark;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.BookmarkActivity;
import melnevex.lib.v3.audio.player.PlaybackActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {

    private Activity host;

    @Before
    public void setUp() throws Exception {
        AudioFixture.setUp(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Audio bookmarks. */
    @Test
    public void bookmarksOfTheCurrentBookAreListedPlayedAndDeleted() throws Exception {
        // Book 20 becomes current with two chapters, which the bookmark rows take their titles
        // from.
        AudioFixture.book(20, "", AudioFixture.audio(16, 1), AudioFixture.audio(16, 2));
        // Bookmark 75 in chapter index 1 is saved first; book 21's bookmark is there to show that
        // other books are filtered out.
        new ObAudioBookmark(20, 1, 75, "twist").save(host);
        new ObAudioBookmark(21, 0, 9, "other book").save(host);
        new ObAudioBookmark(20, 0, 5, "start").save(host);

        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ListView list = (ListView) bookmarks.findViewById(R.id.bookmarkList);
        // Only book 20's two bookmarks are listed.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Chapter title 2", ((TextView) row.findViewById(R.id.bookmarkChapter)).getText().toString());
        // Chapter index 1 is the second chapter's title, and 75 shows as 01:15 (1 × 60 + 15).
        assertEquals("01:15", ((TextView) row.findViewById(R.id.bookmarkTime)).getText().toString());

        // Tapping the row broadcasts ACTION_PLAYBOOKMARK, with the chapter index under STOP and
        // the position under PAUSE. The last broadcast sent is the one read.
        shadowOf(list).performItemClick(0);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent play = sent.get(sent.size() - 1);
        assertEquals("ACTION_PLAYBOOKMARK", play.getAction());
        assertEquals(1, play.getIntExtra("STOP", -1));
        assertEquals(75L, play.getLongExtra("PAUSE", -1));

        // A new BookmarkActivity lists the bookmarks anew from the database.
        bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        list = (ListView) bookmarks.findViewById(R.id.bookmarkList);
        // Deleting the first row asks for confirmation; the positive button confirms, and idling
        // runs what the click posted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.bookmarkDeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<ObAudioBookmark> left = ObAudioBookmark.findAll(host);
        // The database keeps the other book's bookmark and start, in the order they were saved,
        // and the list shrinks to one row.
        assertEquals(2, left.size());
        assertEquals("other book", left.get(0).getDescription());
        assertEquals("start", left.get(1).getDescription());
        assertEquals(1, list.getAdapter().getCount());
    }

    private ObAudioUserData storedBook(int bookId, boolean downloadSecond) throws Exception {
        // The signed-in account's user id, so the records belong to the session user.
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getId();
        AudioBook book = AudioFixture.book(bookId, "", AudioFixture.audio(16, 1), AudioFixture.audio(16, 2));
        ObAudioUserData data = new ObAudioUserData(bookId, userId);
        data.save(host);
        // Chapter 2 is saved before chapter 1, so the offline open has to order chapters by number
        // itself.
        for (int i = 1; i >= 0; i--) {
            ObAudioChapterData chapter = new ObAudioChapterData(data, book.getChapters().get(i));
            // When downloadSecond is set, only chapter 2 is marked downloaded; chapter 1 never is.
            chapter.setDownloaded(downloadSecond && i == 1);
            chapter.save(host);
        }
        return data;
    }

    @Test
    public void bookWithADownloadedChapterOpensOfflineWithItsChaptersInOrder() throws Exception {
        storedBook(30, true);
        // Emptying the current book's chapters means any chapters found afterwards were loaded
        // from the stored records.
        AudioBook.getCurrent().setChapters(new java.util.ArrayList<melnevex.lib.v3.audio.AudioChapter>());
        final boolean[] fallback = {false};

        AudioOfflineManager.openBookOrRun(30, host, true, new Runnable() {
            @Override
            public void run() {
                fallback[0] = true;
            }
        });
        // A book with a downloaded chapter brings up a dialog first; accepting it opens the book.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The book opened, so the fallback did not run, PlaybackActivity was started and book 30
        // became current.
        assertFalse(fallback[0]);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(30, AudioBook.getCurrent().getBookId());
        // Both stored chapters are loaded, including the one not downloaded, ordered 1 then 2
        // despite being saved in reverse.
        assertEquals(2, AudioBook.getCurrent().getChapters().size());
        assertEquals(1, AudioBook.getCurrent().getChapters().get(0).getNumber());
        assertEquals(2, AudioBook.getCurrent().getChapters().get(1).getNumber());
    }

    @Test
    public void bookWithoutDownloadedChaptersRunsTheFallback() throws Exception {
        storedBook(31, false);
        final boolean[] fallback = {false};

        AudioOfflineManager.openBookOrRun(31, host, true, new Runnable() {
            @Override
            public void run() {
                fallback[0] = true;
            }
        });

        // With no downloaded chapter, the fallback has already run when the call returns, and no
        // activity is started.
        assertTrue(fallback[0]);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
