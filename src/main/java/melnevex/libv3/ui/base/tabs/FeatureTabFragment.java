/*
 * Builds a five-page tab screen. When FragmentTabs.featureEnabled is on it shows featured, top
 * seller, new release, follow and list pages in that order, each created with the host callback;
 * when it is off the adapter gets empty arrays and the pager has no pages. All five page objects
 * are created on the first view creation either way and are cached with the root view for reuse.
 * Resuming the screen calls onTabSelected on the list page and refreshes the follow page, and
 * selecting either of those tabs repeats that call for it. selectTab jumps to a page by title, and
 * onStop clears the image loader's memory cache.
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

import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.feature.featured.FeatureFragment;
import melnevex.libv3.ui.follow2.FollowWidgetFragment;
import melnevex.libv3.ui.newrelease.InfoFragment;
import melnevex.libv3.ui.topseller.TopSellerListFragment;
import melnevex.libv3.ui.widget.WidgetListFragment;

public class FeatureTabFragment extends Fragment {

    private View rootView;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * 5 when the feature switch is on and 0 otherwise; set from the title array in onCreateView.
     */
    int tabCount;

    private FeatureFragment featuredFragment;
    private TopSellerListFragment topSellerFragment;
    private InfoFragment infoFragment;
    private FollowWidgetFragment galleryFragment;
    private WidgetListFragment gridFragment;

    private FragmentCallback host;

    /**
     * Stores the host callback; onCreateView passes it to the pages.
     */
    public FeatureTabFragment(FragmentCallback hostCallback) {
        this.host = hostCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Both calls run on every resume, whichever tab is visible; the fields are null until
        // onCreateView has run.
        if (gridFragment!=null)
            gridFragment.onTabSelected();

        if (galleryFragment!=null)
            galleryFragment.refresh();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);

            gridFragment = new WidgetListFragment(1, host);
            galleryFragment = new FollowWidgetFragment(1, host);
            featuredFragment = new FeatureFragment(host);
            topSellerFragment = new TopSellerListFragment(1, host);
            infoFragment = new InfoFragment(1, host);

            // With the switch off, these empty defaults give the adapter zero pages rather than
            // null arrays.
            Fragment[] fragments = new Fragment[0];
            String[] titles = new String[0];

            if (FragmentTabs.featureEnabled) {
                // Fragments and titles are matched by index, so reordering one array needs the
                // same change in the other; position 0 is the featured page and 4 is the list
                // page.
                fragments = new Fragment[] {featuredFragment, topSellerFragment, infoFragment, galleryFragment, gridFragment};
                titles = new String[] {getActivity().getResources().getString(R.string.tab_featured),
                        getActivity().getResources().getString(R.string.tab_top_seller),
                        getActivity().getResources().getString(R.string.tab_new_release),
                        getActivity().getResources().getString(R.string.tab_follow),
                        getActivity().getResources().getString(R.string.tab_list)
                };
            }

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_strip);
            pager = (ViewPager) rootView.findViewById(R.id.view_pager);

            pagerAdapter = new TabPagerAdapter(getFragmentManager(), fragments, titles, getActivity());

            pager.setAdapter(pagerAdapter);
            // With the switch on, a limit of 5 keeps every page alive; with it off, the value
            // passed is 0.
            pager.setOffscreenPageLimit(titles.length);
            tabCount = titles.length;

            int tabBg = getActivity().getResources().getColor(R.color.tab_strip_color);
            tabStrip.setIndicatorColor(tabBg);
            // The strip reads its tab titles from the pager's adapter, so the adapter has to be
            // set before this binding.
            tabStrip.setViewPager(pager);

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

        } else {
            // The cached view is detached from its old parent before it is reused.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Exact title match against the localized strings; a title not present leaves the pager where
     * it is.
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

    /**
     * Titles only exist when the switch is on, and in that case all page fields are set. Selecting
     * the list tab calls onTabSelected on gridFragment, and selecting the follow tab refreshes
     * galleryFragment.
     */
    private void refreshTab(int pos){
        if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_list))) {
            gridFragment.onTabSelected();
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_follow))) {
            galleryFragment.refresh();
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_featured))) {
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_top_seller))) {
        }
    }
}
