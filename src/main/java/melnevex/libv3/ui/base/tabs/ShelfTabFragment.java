/*
 * Shows the same up to three shelf tabs, chosen by FragmentTabs flags, with LibraryBookFragment
 * pages, an AudioLibraryFragment built with true, and no server sync of its own. Pages are built
 * once in onCreateView and reused. onResume refreshes every shelf present, and onStop, unless the
 * navigator's selected title is cacheRetainTitle, clears the image memory cache and calls
 * onBackPressed on both book shelves. Public methods forward edits and refreshes to whichever
 * shelves exist, each call guarded against a null field.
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
import melnevex.lib.tracking.Analytics;

import java.util.ArrayList;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.libv3.R;
import melnevex.libv3.ui.audio.AudioLibraryFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.library.LibraryBookFragment;

public class ShelfTabFragment extends Fragment {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private View rootView;
    private TabPagerAdapter pagerAdapter;

    private LibraryBookFragment downloadedShelf;
    private LibraryBookFragment favoriteShelf;
    private AudioLibraryFragment recommendedShelf;
    private FragmentCallback callback;
    /**
     * Zero until onCreateView, so selectTab does nothing before then.
     */
    private int tabCount;

    public ShelfTabFragment(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.setValue("Current_Screen", "My Shelf");

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Both lists grow in step so page i shows fragments.get(i) under titles.get(i).
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_pager, container, false);

            // Each enabled flag adds one tab in this fixed order; a disabled flag leaves its field
            // null.
            if (FragmentTabs.featureEnabled) {
                downloadedShelf = new LibraryBookFragment(1, callback);
                fragments.add(downloadedShelf);
                titles.add(getActivity().getResources().getString(R.string.priceNoteText));
            }
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                favoriteShelf = new LibraryBookFragment(2, callback);
                fragments.add(favoriteShelf);
                titles.add(getActivity().getResources().getString(R.string.favoritesTitle));
            }
            if (FragmentTabs.categoryEnabled) {
                recommendedShelf = new AudioLibraryFragment(true);
                fragments.add(recommendedShelf);
                titles.add(getActivity().getResources().getString(R.string.audioLibraryTitle));
            }

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabStrip);

            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

            pagerAdapter = new TabPagerAdapter(getFragmentManager(), fragments, titles, getActivity());
            viewPager.setAdapter(pagerAdapter);
            // With the limit equal to the page count, pages once created are never destroyed while
            // swiping.
            viewPager.setOffscreenPageLimit(titles.size());
            tabCount = titles.size();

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
            // A View can have only one parent, so the cached view is detached from its old
            // container before being returned.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void selectTab(String title) {
        for (int i = 0; i < tabCount; i++) {
            // No matching title leaves the page unchanged; with equal titles the last match wins.
            if (viewPager.getAdapter().getPageTitle(i).equals(title) && viewPager != null) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onStop() {
        // For any selected title other than cacheRetainTitle, the image cache is cleared and both
        // book shelves get onBackPressed; otherwise they are left as they are.
        if (!ShopManager.getInstance().getNavigator().getSelectedTitle().equals(getResources().getString(R.string.cacheRetainTitle))) {
            ImageLoader.getInstance().clearMemoryCache();
            if (downloadedShelf != null)
                downloadedShelf.onBackPressed();
            if (favoriteShelf != null)
                favoriteShelf.onBackPressed();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Refresh data
        if (downloadedShelf != null)
            downloadedShelf.refreshShelves();
        if (favoriteShelf != null)
            favoriteShelf.refreshShelves();
        if (recommendedShelf != null)
            recommendedShelf.syncLibrary();
    }

    /**
     * Notifies the shelf that is not shown when the selected page changes.
     */
    private void onTabSelected(int index) {
        // Selecting the audio library tab notifies neither book shelf.
        if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.priceNoteText))) {
            if (favoriteShelf != null) {
                favoriteShelf.onBackPressed();
            }
        } else if (viewPager.getAdapter().getPageTitle(index).equals(getActivity().getResources().getString(R.string.favoritesTitle))) {
            if (downloadedShelf != null) {
                downloadedShelf.onBackPressed();
            }
        }
    }

    public boolean handleBack() {
        // Only the two book shelves handle back; on the audio library tab, or when the matching
        // shelf is null, the result is false.
        if (viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem())
                .equals(getActivity().getResources().getString(R.string.priceNoteText))) {
            if (downloadedShelf != null)
                return downloadedShelf.handleBackKey();
        } else if (viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem())
                .equals(getActivity().getResources().getString(R.string.favoritesTitle))) {
            if (favoriteShelf != null)
                return favoriteShelf.handleBackKey();
        }
        return false;
    }

    /**
     * Add MagazineIssueInfo to all the shelf
     */
    public void addIssue(MagazineIssueInfo issue) {
        // The audio shelf is not given the issue.
        if (downloadedShelf != null) {
            downloadedShelf.updateIssue(issue);
        }
        if (favoriteShelf != null) {
            favoriteShelf.updateIssue(issue);
        }
    }

    /**
     * Passes the value to refreshData on both book shelves and has the audio shelf sync with the
     * server through the current activity.
     */
    public void setEditMode(boolean value) {
        if (downloadedShelf != null) {
            downloadedShelf.refreshData(value);
        }
        if (favoriteShelf != null) {
            favoriteShelf.refreshData(value);
        }
        if (recommendedShelf != null) {
            recommendedShelf.syncWithServer(getActivity());
        }
    }

    public void clearShelf() {
        if (downloadedShelf != null) {
            // Only the book shelves are released; the audio shelf is untouched.
            downloadedShelf.releaseShelves();
        }
        if (favoriteShelf != null) {
            favoriteShelf.releaseShelves();
        }
    }

    public void refreshShelf() {
        if (downloadedShelf != null) {
            // Both book shelves toggle select mode and the audio shelf's library is cleared.
            downloadedShelf.toggleSelectMode();
        }
        if (favoriteShelf != null) {
            favoriteShelf.toggleSelectMode();
        }
        if (recommendedShelf != null) {
            recommendedShelf.clearLibrary();
        }
    }
}
