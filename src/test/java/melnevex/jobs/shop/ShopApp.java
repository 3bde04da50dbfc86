package melnevex.jobs.shop;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.shell.ShellHost;

/** The app started as its launcher leaves it (FragmentTabs on a calibrated screen), driven as a user drives it. */
final class ShopApp {

    private ShopApp() {
    }

    static FragmentTabs start() {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        return ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    /** The app started by a reader who signed in (a new account) on an earlier run. */
    static FragmentTabs startSignedIn() throws Exception {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        ShellHost.signUpAndIn();
        return ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    /** Taps a shortcut tile of the drawer's footer (feature, new releases, top charts, category). */
    static void shortcut(FragmentTabs tabs, int viewId) {
        layout(tabs.getWindow().getDecorView());
        tabs.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The popup window shown last. */
    static android.widget.PopupWindow popup() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Lets background threads run and their results reach the main looper, for up to 20 s. The looper's clock stays
     * put: the featured banner's 5 s advance would fling the Gallery, whose fling never ends under Robolectric.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (condition.call()) return;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("timed out");
    }

    /** Measures and lays the view out on the calibrated screen, as the window would. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Waits for a fragment of the given class to be shown somewhere in the app and returns it. */
    static <T extends Fragment> T await(FragmentTabs tabs, Class<T> type) throws Exception {
        await(() -> {
            layout(tabs.getWindow().getDecorView());
            T f = find(tabs.getSupportFragmentManager(), type);
            return f != null && f.isResumed() && f.getView() != null;
        });
        return find(tabs.getSupportFragmentManager(), type);
    }

    /** Waits for a page of the given class to be pushed over the tabs (the activity's fragment_container). */
    static <T extends Fragment> T pushed(FragmentTabs tabs, Class<T> type) throws Exception {
        await(() -> {
            layout(tabs.getWindow().getDecorView());
            Fragment f = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return type.isInstance(f) && f.isResumed() && f.getView() != null;
        });
        return type.cast(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** The first fragment of the given class, searched through every nested fragment manager. */
    static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (f == null) continue;
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Clicks the shown view under root whose text is the given one. */
    static void click(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given class under root, or null. */
    static <T extends View> T view(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = view(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
