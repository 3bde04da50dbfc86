/*
 * Robolectric tests that drive the main tabs activity through the audio shop: the catalogue's
 * category page and a widget's books, a featured book's detail, its sample playback, and adding it
 * to the wishlist. Each test starts from setUp as a guest on a fresh main activity and reaches
 * screens through drawer clicks and AudioApp's helpers. Screens fill asynchronously, so every
 * check first polls with AudioApp.await, which advances the clock and runs due tasks until the
 * condition holds. Rows are read by asking a grid's adapter for each row's view.
 */
package melnevex.jobs.audio;

import static org.junit.Assert.assertEquals;
import static melnevex.jobs.audio.AudioApp.await;
import static melnevex.jobs.audio.AudioApp.shown;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.ui.audio.wishlist.AudioWishListSortFragment;
import melnevex.libv3.ui.audiobook.detail.AudioBookDetailFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.tabs.DialogTabFragment;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.server.AppTasks;
import melnevex.shell.ShellHost;

/** Section I (audio books), the shop side: catalogue, sample, detail, wishlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioCatalogueJobsTest {

    /**
     * The main activity started anew for each test in setUp.
     */
    private FragmentTabs tabs;

    @Before
    public void setUp() {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        // Signing out before the start makes each test begin as a guest, whatever session an
        // earlier test left in the process.
        AppTasks.signOut();
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    /** The session is process-wide: the next test class starts signed out. */
    @After
    public void signOut() {
        AppTasks.signOut();
        // Resets this static flag so it does not carry over into the next test.
        AppConfig.syncActive = false;
    }

    private static String title(GridView grid, int row) {
        // The adapter builds a fresh view for the row, so this works even for rows the grid has
        // not laid out.
        return ((TextView) grid.getAdapter().getView(row, null, grid).findViewById(R.id.title)).getText().toString();
    }

    /** The audio tab's category page lists the catalogue's widgets; a widget opens its audio books. */
    @Test
    public void browseTheAudioCatalogue() throws Exception {
        ShellHost.clickDrawerRow(tabs, 99039);
        await(() -> shown(tabs, DialogTabFragment.class) != null);
        View audio = shown(tabs, DialogTabFragment.class).getView();
        ((ViewPager) audio.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The grid must hold more than 2 rows before row 2, the third, can be read.
        await(() -> audio.findViewById(R.id.grid_view) != null && ((GridView) audio.findViewById(R.id.grid_view)).getCount() > 2);
        GridView widgets = (GridView) audio.findViewById(R.id.grid_view);
        assertEquals("Staff picks", title(widgets, 2));

        // Clicks position 2, the "Staff picks" widget checked above.
        widgets.performItemClick(null, 2, 2);
        await(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        // The widget's books are read from whatever fragment now fills the container.
        GridView books = (GridView) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.grid_view);
        assertEquals(2, books.getCount());
        assertEquals("Night Shift Stories", title(books, 0));
        assertEquals("The Quiet Harbour (audio)", title(books, 1));
    }

    private AudioBookDetailFragment openFirstFeaturedBook() throws Exception {
        // Position 0 of the first featured carousel.
        return AudioApp.openFeaturedBook(tabs, 0);
    }

    private static String rowTitles(GridView grid) {
        java.util.List<String> titles = new java.util.ArrayList<String>();
        // The adapter can shrink while the list is being reloaded, which makes getView throw.
        try {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                titles.add(text(grid.getAdapter().getView(i, null, grid), R.id.title));
            }
        } catch (IndexOutOfBoundsException refilling) {
            // An empty string never equals an expected list, so an await keeps polling until the
            // reload is done.
            return "";
        }
        return titles.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A featured audio book opens its detail: metadata, and buy (not "open in library") for a guest. */
    @Test
    public void audioBookDetail() throws Exception {
        View detail = openFirstFeaturedBook().getView();

        assertEquals("Night Shift Stories", text(detail, R.id.title_text));
        assertEquals("Tom Arden", text(detail, R.id.narrator_name_text));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.library_button).getVisibility());
    }

    /** The detail's sample button plays the book's sample URL through the shared player. */
    @Test
    public void playTheSample() throws Exception {
        String sample = "https://audio-files.example/sample/503.m4a";
        // The player's shadow needs media info for this URL before it can prepare it: 30000 ms
        // long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(30000, 0));
        View detail = openFirstFeaturedBook().getView();
        assertEquals("00:05", text(detail, R.id.duration_text)); // its two chapters' 3 and 2 seconds

        detail.findViewById(R.id.play_sample_button).performClick();
        // The detail plays through this shared player, so it is fetched only after the click.
        MediaPlayer player = MediaPlayerManager.getInstance().getPlayer();
        await(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(sample), shadowOf(player).getDataSource());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sample_state_icon).getVisibility());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(31)); // the sample ends; a tap plays it again
        // The 31 s advance passes the 30000 ms registered above, so the shadow ends playback.
        await(() -> !player.isPlaying());
        detail.findViewById(R.id.play_sample_button).performClick();
        await(() -> player.isPlaying());
    }

    /** A signed-in user adds an audio book to the wishlist from its detail; the audio wishlist lists it. */
    @Test
    public void audioWishlist() throws Exception {
        // The wishlist is used by a signed-in user, not the guest from setUp.
        ShellHost.signUpAndIn();
        View detail = openFirstFeaturedBook().getView();
        // Waits until the add control is enabled before clicking it.
        await(() -> detail.findViewById(R.id.wishlist_add_layout).isEnabled());
        detail.findViewById(R.id.wishlist_add_layout).performClick();
        // The remove control becoming visible shows that the add went through.
        await(() -> detail.findViewById(R.id.wishlist_remove_layout).getVisibility() == View.VISIBLE);

        ShellHost.clickDrawerRow(tabs, 99029);
        // The wishlist fragment must exist and have its view before its grid can be looked up.
        await(() -> shown(tabs, AudioWishListSortFragment.class) != null && shown(tabs, AudioWishListSortFragment.class).getView() != null);
        View wishlist = shown(tabs, AudioWishListSortFragment.class).getView();
        GridView grid = (GridView) wishlist.findViewById(R.id.grid_view);
        // The list is reloaded as it fills, so this waits for exactly the one expected title.
        await(() -> rowTitles(grid).equals("[Night Shift Stories]"));
        assertEquals("[Night Shift Stories]", rowTitles(grid));
    }
}
