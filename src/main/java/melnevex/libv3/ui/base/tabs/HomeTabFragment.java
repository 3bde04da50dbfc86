/*
 * Builds a home screen of five fixed tabs in a ViewPager with a sliding tab strip, once, in
 * onCreateView, handing every page the FragmentCallback given at construction. Page changes flow
 * from the tab strip listener into onTabSelected, which matches the page title against string
 * resources to decide which page reloads. onResume repeats that reload for the top and news pages,
 * and onStop drops the image memory cache. selectTab finds a page by title, so it works only after
 * onCreateView has set tabCount.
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
import melnevex.libv3.ui.feature.magazine.MagazineFeaturedFragment;
import melnevex.libv3.ui.follow2.FollowWidgetFragment;
import melnevex.libv3.ui.newrelease.InfoFragment;
import melnevex.libv3.ui.topseller.TopSellerFragment;
import melnevex.libv3.ui.widget.WidgetListFragment;

public class HomeTabFragment extends Fragment {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private View rootView;
    private TabPagerAdapter pagerAdapter;

    private FragmentCallback callback;

    //Fragments
    private WidgetListFragment topFragment;
    private FollowWidgetFragment newsFragment;
    private MagazineFeaturedFragment featureFragment;
    private InfoFragment categoryFragment;
    /**
     * Stays 0 until onCreateView runs, so selectTab loops zero times before the view exists.
     */
    int tabCount;
    private TopSellerFragment topSellerFragment;

    public HomeTabFragment(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // The ImageLoader memory cache is shared by the whole app and is emptied each time this
        // tab host stops.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both fields are null until the first onCreateView, so a resume before the view is built
        // skips the refresh.
        if (topFragment != null)
            topFragment.onTabSelected();
        if (newsFragment != null)
            newsFragment.refresh();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The view and its pages are built once; later calls return the same rootView with the
        // same page fragments.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.tab_pager, container, false);

            topFragment = new WidgetListFragment(2, callback);
            newsFragment = new FollowWidgetFragment(2, callback);
            featureFragment = new MagazineFeaturedFragment(callback);
            topSellerFragment = new TopSellerFragment(2, callback);
            categoryFragment = new InfoFragment(2, callback);

            // Order here sets tab order and must match titles index by index, since the adapter
            // counts pages from titles and shows fragments[i] for page i.
            Fragment[] fragments = {featureFragment, topSellerFragment, categoryFragment, newsFragment, topFragment};
            String[] titles = {
                    getActivity().getResources().getString(R.string.featuredTitle),
                    getActivity().getResources().getString(R.string.topSellerTitle),
                    getActivity().getResources().getString(R.string.infoTitle),
                    getActivity().getResources().getString(R.string.newsTitle),
                    getActivity().getResources().getString(R.string.topTitle)
            };

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabStrip);

            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

            pagerAdapter = new TabPagerAdapter(getFragmentManager(), fragments, titles, getActivity());
            viewPager.setAdapter(pagerAdapter);
            // With the limit equal to the page count, no page is ever far enough away to be
            // destroyed, so all five stay alive once created.
            viewPager.setOffscreenPageLimit(titles.length);
            tabCount = titles.length;

            int indicatorColor = getActivity().getResources().getColor(R.color.tabIndicator);
            tabStrip.setIndicatorColor(indicatorColor);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    onTabSelected(i);
                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        } else {
            // A View can have only one parent, so the cached view is detached from its previous
            // container before being returned, or adding it again would throw.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    public void selectTab(String title) {
        // No matching title leaves the current page unchanged; with equal titles the last match
        // wins.
        for (int i = 0; i < tabCount; i++) {
            if (viewPager.getAdapter().getPageTitle(i).equals(title) && viewPager != null) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    /**
     * Load data for each tab
     *
     * @param index index of tab
     */
    private void onTabSelected(int index) {
        // Dispatch is by title text, so tabs need distinct titles; the top tab reloads
        // topFragment, the news tab refreshes newsFragment, and the featured, top seller and info
        // tabs trigger nothing.
        if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.topTitle))) {
            topFragment.onTabSelected();
        } else if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.newsTitle))) {
            newsFragment.refresh();
        } else if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.featuredTitle))) {

        } else if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.topSellerTitle))) {

        }

    }
}
