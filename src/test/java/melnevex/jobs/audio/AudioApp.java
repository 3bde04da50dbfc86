package melnevex.jobs.audio;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowSystemClock;

import melnevex.libv3.R;
import melnevex.libv3.ui.audiobook.detail.AudioBookDetailFragment;
import melnevex.libv3.ui.audiosample.FeatureAudioFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** The steps the section's tests take through the running app. */
public final class AudioApp {

    private AudioApp() {
    }

    /**
     * Lets background threads run and the main looper work through its due messages, for up to 10 s, with the clock
     * moving on; steps message by message (ShellHost.runDueTasks), where idling the looper (ServerCalls.awaitTrue) would
     * not return once an audio carousel auto-scrolls. Fails when the condition is not met by then.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 1000) {
                throw new AssertionError("not reached in 10 s: " + new Throwable().getStackTrace()[1]);
            }
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            ShellHost.runDueTasks();
        }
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
