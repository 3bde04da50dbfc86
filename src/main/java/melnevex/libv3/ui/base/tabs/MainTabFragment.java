/*
 * Builds a fixed four-page tab screen of featured, top seller, new release and list pages, backed
 * in that order by FeatureAudioFragment, PaidAudioListFragment, AudioCategoriesFragment and
 * ItemListFragment. On each page change it runs activateTab for the newly selected page, then
 * refreshTab for the page being left, with currentTab remembering the previous position. Leaving
 * featured or top seller stops that page's playback, and leaving new release calls ensureDialog on
 * the categories page. Selecting the list page, or resuming the screen, calls checkAccess on it.
 * onStop treats the current page as left, then stops and resets the shared media player and clears
 * the image loader's memory cache.
 */
package melnevex.libv3.ui.base.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.R;
import melnevex.libv3.ui.audiocategory.AudioCategoriesFragment;
import melnevex.libv3.ui.audioitem.PaidAudioListFragment;
import melnevex.libv3.ui.audiolist2.ItemListFragment;
import melnevex.libv3.ui.audiosample.FeatureAudioFragment;
import melnevex.libv3.utilities.MediaPlayerManager;

public class MainTabFragment extends Fragment {

    private View rootView;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    int tabCount;

    /**
     * Pager order is shelfFragment, rankFragment, chartFragment, newsFragment, under the featured,
     * top seller, new release and list titles.
     */
    private FeatureAudioFragment shelfFragment;
    private PaidAudioListFragment rankFragment;
    private AudioCategoriesFragment chartFragment;
    private ItemListFragment newsFragment;

    private FragmentCallback host;

    /**
     * Stores the host callback; onCreateView hands it to each of the four pages.
     */
    public MainTabFragment(FragmentCallback callback){
        this.host = callback;
    }

    /**
     * Position of the last selected page, starting at 0 (featured); onPageSelected changes it only
     * after the page being left has been handled.
     */
    private int currentTab = 0;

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
        // Handling the current page as left stops its own playback before the shared player is
        // stopped and reset.
        refreshTab(currentTab);
        MediaPlayerManager.getInstance().getPlayer().stop();
        MediaPlayerManager.getInstance().getPlayer().reset();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Null until the first onCreateView; after that the list page checks access on every
        // resume, even while another tab is showing.
        if (newsFragment!=null)
            newsFragment.checkAccess();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);

            newsFragment = new ItemListFragment(1, host);
            shelfFragment = new FeatureAudioFragment(host);
            chartFragment = new AudioCategoriesFragment(4, host);
            rankFragment = new PaidAudioListFragment(4, host);

            // Matched by index with the titles below: 4 pages at positions 0 to 3.
            Fragment[] fragments = {shelfFragment, rankFragment, chartFragment, newsFragment};
            String[] titles = {getActivity().getResources().getString(R.string.tab_featured),
                    getActivity().getResources().getString(R.string.tab_top_seller),
                    getActivity().getResources().getString(R.string.tab_new_release),
                    getActivity().getResources().getString(R.string.tab_list)
            };

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_strip);
            pager = (ViewPager) rootView.findViewById(R.id.view_pager);

            pagerAdapter = new TabPagerAdapter(getFragmentManager(), fragments, titles, getActivity());

            pager.setAdapter(pagerAdapter);
            // A limit of 4 keeps all four pages alive, so the pages stay in memory when they are
            // not on screen.
            pager.setOffscreenPageLimit(titles.length);
            tabCount = titles.length;

            int tabBg = getActivity().getResources().getColor(R.color.tab_strip_color);
            tabStrip.setIndicatorColor(tabBg);
            tabStrip.setViewPager(pager);

            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Example: swiping from featured (0) to list (3) calls checkAccess on the list
                    // page, then stops featured playback, then sets currentTab to 3.
                    activateTab(i);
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

    // Stops the work of the tab at the given position when it is left.
    private void refreshTab(int pos) {
        // The page is picked by title, not position; the list title matches no branch, so leaving
        // the list page does nothing.
        if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_featured))) {
            shelfFragment.stopPlayback();
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_top_seller))) {
            rankFragment.stopPlayback();
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_new_release))) {
            chartFragment.ensureDialog();
        }
    }

    /**
     * Exact match on the localized title; if nothing matches, the pager stays on the current page.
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
     * Receives the position being entered and runs before refreshTab handles the page being left.
     */
    private void activateTab(int pos){
        if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_list))) {
            newsFragment.checkAccess();
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_featured))) {
        }
    }
}
