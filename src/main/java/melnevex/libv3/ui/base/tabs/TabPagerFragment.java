/*
 * Hosts the wishlist screens as tabs in a ViewPager with a sliding tab strip, building up to three
 * pages according to the FragmentTabs flags. The root view is built once and reused, and each
 * built page reloads on every resume. Leaving the category page, or stopping the fragment, stops
 * its audio preview, and onStop also stops and resets the shared MediaPlayerManager player. A
 * loading dialog is shown for a logged-in session when the first page exists, and that page's
 * listener hides it.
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

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.ui.audio.wishlist.AudioWishListSortFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.wishlist.WishlistFragment;
import melnevex.libv3.utilities.MediaPlayerManager;

public class TabPagerFragment extends Fragment
{
	int tabCount;
	
	private ViewPager viewPager;
	private TabPagerAdapter adapter;
	private View rootView;
	private PagerSlidingTabStrip tabStrip;

	private WishlistFragment firstPage;
	private WishlistFragment secondPage;
	private AudioWishListSortFragment thirdPage;
	
	private LoadingDialogHelper loadingDialog = null;

	private FragmentCallback host = null;

	/**
	 * Index of the page that was showing before the latest change, kept so that page can be told
	 * it is being left.
	 */
	private int currentPage = 0;
	
	public TabPagerFragment( FragmentCallback host ) {
		super();
		this.host = host;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        
        this.initDialog();
    }
	
	@Override
	public void onStop()
	{
		// The current page is treated as left, so a preview on the category page stops; the shared
		// player is then stopped and reset.
		this.onTabSelected( currentPage );
		MediaPlayerManager.getInstance().getPlayer().stop();
		MediaPlayerManager.getInstance().getPlayer().reset();

		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Pages reload on every resume, and pages that were not built are skipped.
		if ( firstPage != null ) firstPage.onReload();
		if ( secondPage != null ) secondPage.onReload();
		if ( thirdPage != null ) thirdPage.onReload();
	}

	private CancelCallback refreshListener = new CancelCallback() {

		@Override
		public void onCancel() {
			// The dismissal path for the loading dialog that onCreateView shows.
			TabPagerFragment.this.hideLoading();
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The view is built once; on later calls it is detached from its old parent and returned.
        if (this.rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
            return rootView;
        } //if

		ArrayList<String> tabList = new ArrayList<String>();
		ArrayList<Fragment> fragList = new ArrayList<Fragment>();

	    rootView = inflater.inflate( R.layout.tab_pager, container, false);
        
        if ( FragmentTabs.featureEnabled ) 
        {
	        // init the first tab
	        firstPage = new WishlistFragment( 1, host );
	        firstPage.setPageListener(refreshListener);
			fragList.add(firstPage);
			tabList.add(this.getActivity().getResources().getString( R.string.featureTab ));
        } //if

        // One page covers both flags: it appears if either flag is set and uses the new-releases
        // title.
        if ( FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled ) 
        {
	        // init the second tab
        	secondPage = new WishlistFragment( 2, host ); // new
			fragList.add(secondPage);
			tabList.add(this.getActivity().getResources().getString( R.string.newReleasesTab ));
        } //if
        
        if ( FragmentTabs.categoryEnabled ) 
        {
        	thirdPage = new AudioWishListSortFragment( 4, host );
        	fragList.add(thirdPage);
        	tabList.add(this.getActivity().getResources().getString( R.string.categoryTab ));
        } //if

        tabStrip = (PagerSlidingTabStrip)rootView.findViewById( R.id.tabStrip );
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		viewPager.setOffscreenPageLimit(tabList.size());
        adapter = new TabPagerAdapter( this.getFragmentManager(), fragList, tabList, this.getActivity() );
        
        tabCount = tabList.size(); 
        viewPager.setAdapter( adapter );

        int textColor = this.getActivity().getResources().getColor( R.color.tabTextColor );
        tabStrip.setIndicatorColor( textColor );
        tabStrip.setViewPager( viewPager );
        viewPager.setOffscreenPageLimit(fragList.size());

		// Shown only for a logged-in session with a feature page. Here it is hidden only when the feature page's
		// cancel callback fires.
		if (firstPage != null && SessionManager.getInstance().getSession().isLoggedIn()) {
			showLoading();
		}

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int newPosition) {
                // actions when this page is left
                TabPagerFragment.this.onTabSelected(currentPage);
                // The old index is reported before it is replaced.
                currentPage = newPosition;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

        });

        return rootView;
    }


	private void onTabSelected(int position) {
		// The category title appears only together with thirdPage, so thirdPage is set whenever
		// this matches.
		if (viewPager.getAdapter().getPageTitle( position ).equals( this.getActivity().getResources().getString( R.string.categoryTab ) )) {
			thirdPage.stopPreview();
		}
	}

    public void selectTab( String tabName )
    {
    	// The last matching title wins, and onCreateView must have run first.
    	for (int i = 0; i < tabCount; i++) {
		    String titleName = viewPager.getAdapter().getPageTitle( i ).toString();
			if ( titleName.equals(tabName) ) {
				if ( viewPager != null )
					viewPager.setCurrentItem( i );
			} //if
		} //for
    }
    
	private void initDialog() {
		// Created once for each fragment instance.
		if ( loadingDialog == null )
		{
			loadingDialog = new LoadingDialogHelper( getActivity() );
		} //if		
	}

	private void showLoading() {

		// Nothing is shown once the fragment is detached from its activity.
		if (this.getActivity() == null) return;

		loadingDialog.show( false, this.getActivity().getString( R.string.loadingMessage ));
	}

	private void hideLoading() {
		loadingDialog.hide();
	}
}
