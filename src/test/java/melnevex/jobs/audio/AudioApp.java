package melnevex.jobs.audio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowSystemClock;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.libv3.R;
import melnevex.libv3.ui.audiobook.detail.AudioBookDetailFragment;
import melnevex.libv3.ui.audiosample.FeatureAudioFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.MenuItem2;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** The steps the section's tests take through the running app. */
public final class AudioApp {

    private AudioApp() {
    }

    /**
     * Lets background threads run and the main looper work through its due messages, for up to 10 s. Steps message by
     * message with the clock moving on: the audio carousels' Gallery, once it auto-scrolls, re-posts its fling at the
     * same instant while the clock stands still, so idling the looper (ServerCalls.awaitTrue) never returns.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int k = 0; k < 400 && !shadowOf(Looper.getMainLooper()).isIdle(); k++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** A new account, registered and signed in as the app's dialogs do; returns its e-mail. */
    static String signUpAndIn() throws Exception {
        String email = ServerCalls.newEmail();
        ApiSpiceService spice = ServerCalls.startSpice();
        ServerCalls.register(spice, email, "secret-1");
        spice.shouldStop();
        ShellHost.signIn(email, "secret-1");
        return email;
    }

    public static void clickDrawerRow(FragmentTabs tabs, int id) throws Exception {
        ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MenuItem2 && ((MenuItem2) item).getId() == id) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + id);
    }

    /**
     * The audio shop's featured page (price tab, from the drawer's category tile), then a book of its first carousel
     * ("New audio books": 503, 502, 501) opened to its detail.
     */
    public static AudioBookDetailFragment openFeaturedBook(FragmentTabs tabs, int position) throws Exception {
        tabs.findViewById(R.id.shortcut_category).performClick();
        await(() -> shown(tabs, FeatureAudioFragment.class) != null && find(shown(tabs, FeatureAudioFragment.class).getView(), Gallery.class) != null);
        find(shown(tabs, FeatureAudioFragment.class).getView(), Gallery.class).performItemClick(null, position, position);
        await(() -> shown(tabs, AudioBookDetailFragment.class) != null && shown(tabs, AudioBookDetailFragment.class).getView() != null);
        return shown(tabs, AudioBookDetailFragment.class);
    }

    public static <T extends Fragment> T shown(FragmentTabs tabs, Class<T> kind) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f) && f.isAdded()) return kind.cast(f);
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> kind) {
        if (kind.isInstance(root)) return kind.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), kind);
                if (t != null) return t;
            }
        }
        return null;
    }
}
