package melnevex.jobs.shop;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.MenuItem2;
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

    static void drawer(FragmentTabs tabs, int id) {
        ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MenuItem2 && ((MenuItem2) item).getId() == id) {
                drawer.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer row " + id);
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

    /** Lets background threads run and their results reach the main looper, for up to 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }

    /** Measures and lays the view out on the calibrated screen, as the window would. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Draws the app's window to a PNG, to look at a screen. */
    static void shot(FragmentTabs tabs, String path) throws Exception {
        View decor = tabs.getWindow().getDecorView();
        layout(decor);
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bm));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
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
