/*
 * Hosts up to four store tabs in a ViewPager with a sliding tab strip, creating each tab only when
 * its FragmentTabs flag is set. onCreateView builds the pages once and returns the same root view
 * on later calls, so the tab fragments persist across view recreation. A loading dialog, created
 * in onCreate, is shown when the feature tab exists and hidden by that tab's cancel callback or in
 * onStop. Each page change reports the page being left, so leaving the category tab stops its
 * playback.
 */
package melnevex.libv3.ui.base.tabs;

import android.content.res.Configuration;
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
import melnevex.libv3.ui.audioitem.PaidAudioListFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.topseller.TopSellerListFragment;

public class MultiTabFragment extends Fragment
{
	/**
	 * Number of pages built, set in onCreateView; selectTab scans this many titles.
	 */
	int tabCount;
	
	private ViewPager viewPager;
	private TabPagerAdapter adapter;
	private View rootView;
	private PagerSlidingTabStrip tabStrip;

	/**
	 * Each page field stays null when its flag is off, and the null checks in
	 * onConfigurationChanged rely on that.
	 */
	private TopSellerListFragment firstTab = null; // feature -- top seller
	private TopSellerListFragment secondTab = null;
	private TopSellerListFragment thirdTab = null;
	private PaidAudioListFragment bookListFragment = null;
	
	/**
	 * Counted from the same four flags that decide which pages onCreateView builds.
	 */
	private int visibleTabs;

	private LoadingDialogHelper loadingDialog = null;

	private FragmentCallback host = null;

	/**
	 * Index of the page that was showing before the latest change; it starts at 0, the first page.
	 */
	private int currentPage = 0;
	
	public MultiTabFragment( FragmentCallback host ) {
		super();
		this.host = host;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        
        visibleTabs = 0;
        if ( FragmentTabs.featureEnabled ) visibleTabs += 1;
        if ( FragmentTabs.newReleasesEnabled ) visibleTabs += 1;
        if ( FragmentTabs.topChartsEnabled ) visibleTabs += 1;
        if ( FragmentTabs.categoryEnabled ) visibleTabs += 1;

        // The dialog needs the activity, which is attached by the time onCreate runs.
        this.initDialog();
    }
	
	@Override
    public void onConfigurationChanged(final Configuration newConfig) {		
		
		// Each page that was built refreshes its top-seller content, and pages never built are
		// skipped.
		if (firstTab != null)  firstTab.refreshTopSeller();		
		if (secondTab != null)  secondTab.refreshTopSeller();		
        if (thirdTab != null)  thirdTab.refreshTopSeller();		       
        if (bookListFragment != null)  bookListFragment.refreshTopSeller();		       

		super.onConfigurationChanged(newConfig);
	}

	public void selectTab( String tabName )
    {
    	// If several titles equal tabName, the last one wins; the loop needs onCreateView to have
    	// set viewPager.
    	for (int i = 0; i < tabCount; i++) {
		    String titleName = viewPager.getAdapter().getPageTitle( i ).toString();
			if ( titleName.equals(tabName) ) {
				if ( viewPager != null )
					viewPager.setCurrentItem( i );
			} //if
		} //for
    }
	private CancelCallback refreshListener = new CancelCallback() {

		@Override
		public void onCancel() {
			// Passed only to the feature tab, so only that tab, besides onStop, dismisses the
			// loading dialog.
			MultiTabFragment.this.hideLoading();
		}
	};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The view is built once. A later call detaches it from its old parent, since a view can
        // have only one parent, and returns it.
        if (this.rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
            return rootView;
        } //if

        rootView = inflater.inflate( R.layout.tab_pager, container, false);

        ArrayList<String> tabList = new ArrayList<String>();
        ArrayList<Fragment> fragList = new ArrayList<Fragment>();
        if ( FragmentTabs.featureEnabled ) 
        {
	        // init the first tab
	        firstTab = new TopSellerListFragment( 1, host );
	        firstTab.setRefreshCallback(refreshListener);
	        fragList.add(firstTab);
	        // Titles are added in step with pages so that list indexes match pager positions; the
	        // titles are also used later to identify pages.
	        tabList.add(this.getActivity().getResources().getString( R.string.featureTab ));
        } //if
        if ( FragmentTabs.newReleasesEnabled ) 
        {
	        // init the second tab
        	secondTab = new TopSellerListFragment( 2, host );
	        fragList.add(secondTab);
	        tabList.add(this.getActivity().getResources().getString( R.string.newReleasesTab ));
        } //if
        
        if ( FragmentTabs.topChartsEnabled ) 
        {
	        // init the third tab
        	thirdTab = new TopSellerListFragment( 3, host );
	        fragList.add(thirdTab);
	        tabList.add(this.getActivity().getResources().getString( R.string.topChartsTab ));
        } //if
        
        
        if ( FragmentTabs.categoryEnabled ) 
        {

	        bookListFragment = new PaidAudioListFragment( 4, host );
	        fragList.add(bookListFragment);
	        tabList.add(this.getActivity().getResources().getString( R.string.categoryTab ));
        } //if          
        
        tabStrip = (PagerSlidingTabStrip)rootView.findViewById( R.id.tabStrip );
        viewPager = (ViewPager)rootView.findViewById( R.id.viewPager );

        adapter = new TabPagerAdapter( this.getFragmentManager(), fragList, tabList, this.getActivity() );
        viewPager.setAdapter( adapter );
        // With every page kept as an offscreen page, no page fragment is dropped when the user
        // swipes away.
        viewPager.setOffscreenPageLimit(tabList.size());

        tabCount = tabList.size();

        int textColor = this.getActivity().getResources().getColor( R.color.tabTextColor );
        tabStrip.setIndicatorColor( textColor );
        // setViewPager makes the strip take its titles from the pager's adapter.
        tabStrip.setViewPager( viewPager );

        // Shown when a new view is built with the feature tab. It is hidden by the feature tab's
        // cancel callback or in onStop.
        if ( firstTab != null ) showLoading();
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int newPosition) {
                // actions when this page is left
                MultiTabFragment.this.onPageSelected( currentPage );
                // The stored index is updated only after the handler has received the old one.
                currentPage = newPosition;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

        });

        return rootView;
    }

	private void onPageSelected(int position) {

    	// The category page is found by its title. bookListFragment is never null when that title
    	// exists, because both are added under the same flag.
    	if (viewPager.getAdapter().getPageTitle( position ).equals( this.getActivity().getResources().getString( R.string.categoryTab ) )) {
    		bookListFragment.stopPlayback();
    	}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {

		hideLoading();

		// Frees the image loader's in-memory bitmaps while the screen is not visible.
		ImageLoader.getInstance().clearMemoryCache();
	
		super.onStop();
	}

	private void initDialog() {
		// Created once, so a later onCreate keeps the existing dialog.
		if ( loadingDialog == null ) {
			loadingDialog = new LoadingDialogHelper( getActivity() );
		} //if
	}
	
	private void showLoading() {

		// Nothing is shown once the fragment has lost its activity.
		if (this.getActivity() == null) return;

		loadingDialog.show( false, this.getActivity().getString( R.string.loadingMessage ));
	}

	private void hideLoading() {
		loadingDialog.hide();
	}
}
