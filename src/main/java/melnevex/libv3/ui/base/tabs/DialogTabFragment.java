/*
 * Builds a tab screen whose pages depend on the static FragmentTabs switches. It adds a
 * WidgetListFragment given 1 when the feature switch is on, another given 2 when new releases or
 * top charts is on, and an ItemListFragment given 4 when categories are on, in that order, each
 * with its title. The root view and pages are created once and cached for later onCreateView
 * calls. On resume each existing list page is told it is selected, selecting the categories tab
 * calls its checkAccess, and selectTab moves to a page by title. A loading dialog helper is made
 * in onCreate, and the first page receives the cancel listener that hides it.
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
import melnevex.libv3.ui.audiolist2.ItemListFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.widget.WidgetListFragment;

public class DialogTabFragment extends Fragment {
    private View rootView;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Count of pages actually added, from 0 to 3 depending on the switches; selectTab scans only
     * this many positions.
     */
    int tabCount;

    /**
     * Each page field stays null when its switch is off, which is why onResume and the listener
     * hookup check for null first.
     */
    private WidgetListFragment firstFragment;
    private WidgetListFragment secondFragment;
    private ItemListFragment thirdFragment;

    private LoadingDialogHelper progressDialog;
    private FragmentCallback host;

    public DialogTabFragment(FragmentCallback callback) {
        this.host = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureDialog();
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
        // Both list pages are notified on every resume, not only the visible one; the categories
        // page gets no call here.
        if (firstFragment!=null)
            firstFragment.onTabSelected();

        if (secondFragment!=null)
            secondFragment.onTabSelected();
    }

    private CancelCallback dialogListener = new CancelCallback() {
        @Override
        public void onCancel() {
            dismissDialog();
        }
    };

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

            // Either switch alone adds the releases page, so it is left out only when both are
            // off.
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                secondFragment = new WidgetListFragment(2, host);
                featureList.add(secondFragment);
                tabName.add(getActivity().getResources().getString(R.string.tab_releases));
            }

            if (FragmentTabs.categoryEnabled) {
                thirdFragment = new ItemListFragment(4, host);
                featureList.add(thirdFragment);
                tabName.add(getActivity().getResources().getString(R.string.tab_category));
            }

            // Gives the first page the cancel listener so it can hide this fragment's loading
            // dialog; progressDialog already exists because onCreate runs before onCreateView.
            if (firstFragment != null)
                firstFragment.setCompleteListener(dialogListener);

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_strip);
            pager = (ViewPager) rootView.findViewById(R.id.view_pager);
            // Positions follow add order: with the feature switch off, releases sits at position 0
            // and categories at 1, and tabCount is 2.
            tabCount = tabName.size();
            // No off-screen limit is set here, so the pager keeps its default number of
            // neighbouring pages alive.
            pagerAdapter = new TabPagerAdapter(getFragmentManager(), featureList, tabName, getActivity());
            pager.setAdapter(pagerAdapter);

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

    /**
     * Titles are compared by exact string equality, so the argument must be the same localized
     * string given to the adapter; an unknown title leaves the current page unchanged, and the
     * loop does not stop at a match.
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

    private void ensureDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialogHelper(getActivity());
        }
    }

    private void dismissDialog() {
        progressDialog.hide();
    }

    /**
     * Picks the page by title rather than position because positions shift when switches drop
     * pages; the categories title is only present when thirdFragment was built.
     */
    private void refreshTab(int pos) {
        if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_category))) {
            thirdFragment.checkAccess();
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_featured))) {
        }
    }
}
