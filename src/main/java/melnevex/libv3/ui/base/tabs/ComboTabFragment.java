/*
 * Builds a fixed three-page tab screen with swipeable pages. On the first view creation it makes
 * two SortedWidgetFragment pages (given 1 and 2) and one AudioCategoriesFragment page (given 4),
 * all sharing the host callback, and pairs them with localized titles in a TabPagerAdapter. That
 * adapter is shown through a ViewPager with a PagerSlidingTabStrip above it. The root view and its
 * pages are cached in fields, so later onCreateView calls reuse them instead of building new ones.
 * onCreate prepares a loading dialog helper that the cancel listener hides, and onStop clears the
 * image loader's memory cache.
 */
package melnevex.libv3.ui.base.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.ui.audio2.AudioCategoriesFragment;
import melnevex.libv3.ui.audio2.SortedWidgetFragment;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;

public class ComboTabFragment extends Fragment {
    private View rootView;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Number of pages handed to the adapter; it is set once in onCreateView from the title list,
     * so it is 3 here.
     */
    int tabCount;

    private SortedWidgetFragment firstFragment;
    private SortedWidgetFragment secondFragment;
    private AudioCategoriesFragment thirdFragment;

    private LoadingDialogHelper progressDialog;
    /**
     * Passed unchanged to each child page; this fragment never calls it itself.
     */
    private FragmentCallback host;

    /**
     * Only stores the callback; it has to be set before onCreateView, which hands it to each page.
     */
    public ComboTabFragment(FragmentCallback callback) {
        this.host = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // By onCreate the fragment is attached, so getActivity() gives the helper a non-null
        // activity; the null check keeps it to one helper per fragment instance.
        ensureDialog();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        // Drops cached bitmaps from the process-wide ImageLoader each time this screen stops,
        // before the superclass handles the stop.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Hides the loading dialog on cancel; it relies on onCreate having already built
     * progressDialog.
     */
    private CancelCallback dialogListener = new CancelCallback() {
        @Override
        public void onCancel() {
            dismissDialog();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The lists are created on every call but are only filled and used on the first one, while
        // rootView is still null.
        ArrayList<Fragment> featureList = new ArrayList<Fragment>();
        ArrayList<String> tabName = new ArrayList<String>();
        // First creation builds the pages and wires up the pager; later calls take the else branch
        // and keep the same view and page instances.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);

            firstFragment = new SortedWidgetFragment(1, host);
            secondFragment = new SortedWidgetFragment(2, host);
            thirdFragment = new AudioCategoriesFragment(4, host);

            featureList.add(firstFragment);
            tabName.add(getActivity().getResources().getString(R.string.tab_feature));
            featureList.add(secondFragment);
            tabName.add(getActivity().getResources().getString(R.string.tab_releases));
            featureList.add(thirdFragment);
            tabName.add(getActivity().getResources().getString(R.string.tab_category));

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_strip);
            pager = (ViewPager) rootView.findViewById(R.id.view_pager);

            // A limit equal to the tab count (3) keeps every page alive while swiping, so no page
            // is destroyed and recreated.
            pager.setOffscreenPageLimit(tabName.size());
            tabCount = tabName.size();
            pagerAdapter = new TabPagerAdapter(getFragmentManager(), featureList, tabName, getActivity());
            pager.setAdapter(pagerAdapter);

            // The listener is set on the strip, which passes on page changes from the pager it is
            // bound to by setViewPager below.
            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                    refreshTab(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            int tabBg = getActivity().getResources().getColor(R.color.tab_strip_color);
            tabStrip.setIndicatorColor(tabBg);

            tabStrip.setViewPager(pager);

        } else {
            // The cached view is detached from its old parent before it is reused.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        return rootView;
    }

    private void ensureDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialogHelper(getActivity());
        }
    }

    private void dismissDialog() {
        progressDialog.hide();
    }

    private void refreshTab(int pos) {
        if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_category))
                || !pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_featured))) {
        }
    }
}
