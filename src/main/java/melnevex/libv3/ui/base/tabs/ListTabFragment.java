/*
 * Builds a tab screen of up to three pages chosen by the FragmentTabs switches: two browse
 * WidgetListFragment pages given 1 and 2, and an AudioWidgetFragment categories page given 4. It
 * records the selected position in currentTab. Whenever a page is left, by swiping away or by the
 * screen stopping, refreshTab reloads the categories page if that was the page left. On stop it
 * also stops and resets the shared media player and clears the image loader's memory cache. The
 * root view and pages are built once and reused, and selectTab switches pages by title.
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
import melnevex.libv3.ui.audiolist.AudioWidgetFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.browse.WidgetListFragment;
import melnevex.libv3.utilities.MediaPlayerManager;

public class ListTabFragment extends Fragment {
    private View rootView;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Number of pages added, 0 to 3; refreshTab uses it to bound the position it looks up.
     */
    int tabCount;

    private WidgetListFragment firstFragment;
    private WidgetListFragment secondFragment;
    private AudioWidgetFragment thirdFragment;

    private FragmentCallback host;
    /**
     * Starts at 0 and is updated only after the page being left has been handled, so in both
     * callers of refreshTab it names the page being left.
     */
    private int currentTab = 0;

    public ListTabFragment(FragmentCallback callback) {
        this.host = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStop() {
        // Treats stopping like leaving the current page, so the categories page reloads if it was
        // on screen before shared playback is halted.
        refreshTab(currentTab);
        MediaPlayerManager.getInstance().getPlayer().stop();
        MediaPlayerManager.getInstance().getPlayer().reset();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ArrayList<Fragment> featureList = new ArrayList<Fragment>();
        ArrayList<String> tabName = new ArrayList<String>();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);

            if (FragmentTabs.featureEnabled) {
                firstFragment = new WidgetListFragment(1, host);
                featureList.add(firstFragment);
                tabName.add(getActivity().getResources().getString(R.string.tab_feature));
            }

            // Either switch alone is enough to add the releases page.
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                secondFragment = new WidgetListFragment(2, host);
                featureList.add(secondFragment);
                tabName.add(getActivity().getResources().getString(R.string.tab_releases));
            }

            if (FragmentTabs.categoryEnabled) {
                thirdFragment = new AudioWidgetFragment(4, host);
                featureList.add(thirdFragment);
                tabName.add(getActivity().getResources().getString(R.string.tab_category));
            }

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_strip);
            pager = (ViewPager) rootView.findViewById(R.id.view_pager);

            pagerAdapter = new TabPagerAdapter(getFragmentManager(), featureList, tabName, getActivity());

            // A limit equal to the page count keeps every page alive while swiping.
            pager.setOffscreenPageLimit(tabName.size());
            tabCount = tabName.size();
            pager.setAdapter(pagerAdapter);

            int tabBg = getActivity().getResources().getColor(R.color.tab_strip_color);
            tabStrip.setIndicatorColor(tabBg);
            tabStrip.setViewPager(pager);

            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Order matters: refreshTab must see the old position before currentTab is
                    // overwritten. Example: moving from categories at 2 to page 0 reloads
                    // categories, then sets currentTab to 0.
                    refreshTab(currentTab);
                    currentTab = i;
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });


        } else {
            // The cached view is detached from its old parent before it is reused.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        return rootView;
    }

    // Handles the tab at the given position when it is left.
    private void refreshTab(int position) {
        // The bound check covers onStop when no pages were added: with tabCount 0 and currentTab 0
        // the title lookup is skipped. A categories title match implies thirdFragment was built.
        if (position < tabCount && pager.getAdapter().getPageTitle(position).equals(getActivity().getResources().getString(R.string.tab_category))) {
            thirdFragment.reloadItems();
        }
    }

    /**
     * Exact match on the localized title; a title that is not found leaves the current page
     * unchanged.
     */
    public void selectTab(String tabName) {
        for (int i = 0; i < tabCount; i++) {
            if (pager.getAdapter().getPageTitle(i).equals(tabName)) {
                if (pager != null) {
                    pager.setCurrentItem(i);
                }
            }
        }
    }
}
