/*
 * Builds a tab screen of up to two FollowWidgetFragment pages, given 1 and 2, added according to
 * the FragmentTabs feature and release switches. Each page is refreshed when the screen resumes
 * and again when its tab is selected, with the page found by matching its localized title. The
 * root view and pages are built on the first onCreateView and reused after that, and selectTab
 * jumps to a page by title. onCreate prepares a loading dialog helper that the cancel listener can
 * hide.
 */
package melnevex.libv3.ui.base.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.follow2.FollowWidgetFragment;

public class ProgressTabFragment extends Fragment {
    private View rootView;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Number of pages added, 0 to 2 depending on the switches.
     */
    int tabCount;

    private FollowWidgetFragment firstFragment;
    private FollowWidgetFragment secondFragment;

    private LoadingDialogHelper progressDialog;
    private FragmentCallback host;

    /**
     * Stores the host callback; onCreateView passes it to each page it builds.
     */
    public ProgressTabFragment(FragmentCallback callback) {
        this.host = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached by onCreate, so the helper gets a non-null activity; the null
        // check keeps a single helper.
        ensureDialog();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Refreshes both pages on every resume, whichever one is showing; the null checks skip
        // pages whose switch was off.
        if (firstFragment!=null)
            firstFragment.refresh();

        if (secondFragment!=null)
            secondFragment.refresh();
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
                firstFragment = new FollowWidgetFragment(1, host);
                featureList.add(firstFragment);
                tabName.add(getActivity().getResources().getString(R.string.tab_feature));
            }

            // Either switch alone adds the releases page.
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                secondFragment = new FollowWidgetFragment(2, host);
                featureList.add(secondFragment);
                tabName.add(getActivity().getResources().getString(R.string.tab_releases));
            }

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_strip);
            pager = (ViewPager) rootView.findViewById(R.id.view_pager);

            // With only the releases switch on, the single page sits at position 0 and tabCount is
            // 1; the limit equals the page count, so both pages stay alive.
            pager.setOffscreenPageLimit(tabName.size());
            tabCount = tabName.size();
            pagerAdapter = new TabPagerAdapter(getFragmentManager(), featureList, tabName, getActivity());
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
                    // Receives the newly selected position, so the page being entered is the one
                    // refreshed.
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
     * Titles must match exactly; a title that is not found changes nothing.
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
     * Each title is added only together with its page, so a title match means the matching page
     * field is set.
     */
    private void refreshTab(int pos) {
        if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_feature))) {
            firstFragment.refresh();
        } else if (pager.getAdapter().getPageTitle(pos).equals(getActivity().getResources().getString(R.string.tab_releases))) {
            secondFragment.refresh();
        }
    }
}
