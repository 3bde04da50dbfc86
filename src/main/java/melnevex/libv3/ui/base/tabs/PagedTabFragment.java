/*
 * Shows two fixed pages, a newspaper feature page and a top-seller page, in a ViewPager under a
 * sliding tab strip. The root view and both page fragments are created on the first onCreateView,
 * and the same view is returned afterwards. selectTab picks a tab by its title, and every page
 * change goes to onTabChanged with the newly selected index.
 */
package melnevex.libv3.ui.base.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import melnevex.libv3.R;
import melnevex.libv3.ui.feature.newspaper.NewspaperFeaturedFragment;
import melnevex.libv3.ui.topseller.TopSellerFragment;

public class PagedTabFragment extends Fragment
{
	/**
	 * Set to 2 once onCreateView has run.
	 */
	int tabCount;

	private ViewPager viewPager;
	private TabPagerAdapter adapter;
	private View rootView;
	private PagerSlidingTabStrip tabStrip;
	private NewspaperFeaturedFragment featureFragment;
	private TopSellerFragment topSellerFragment;
	
	private FragmentCallback host = null;

	public PagedTabFragment( FragmentCallback host )
	{
		super();
		this.host = host;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // A reused view must be detached from its previous parent before it is returned, because
        // adding a view that already has a parent throws.
        if (this.rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate( R.layout.tab_pager, container, false);

        // init the first tab
        featureFragment = new NewspaperFeaturedFragment( host );

        // init the second tab
        topSellerFragment = new TopSellerFragment( 3, host );

        // Pages and titles are paired by array index, which becomes the pager position.
        Fragment[] fragmentList = {featureFragment, topSellerFragment};
        String[] fragmentTitles = {
    		this.getActivity().getResources().getString( R.string.newspaperTab ),
    		this.getActivity().getResources().getString( R.string.topSellerTab )
    	};

        tabStrip = (PagerSlidingTabStrip)rootView.findViewById( R.id.tabStrip );
        viewPager = (ViewPager)rootView.findViewById( R.id.viewPager );

        adapter = new TabPagerAdapter( getFragmentManager(), fragmentList, fragmentTitles, this.getActivity() );
        tabCount = fragmentTitles.length;

        viewPager.setAdapter( adapter );
        int textColor = this.getActivity().getResources().getColor( R.color.tabTextColor );
        tabStrip.setIndicatorColor( textColor );
        tabStrip.setViewPager( viewPager );

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int index) {
                // Unlike the other tab hosts, this passes the newly selected index, not the page
                // being left.
                PagedTabFragment.this.onTabChanged( index );
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

        });

        return rootView;
    }

	public void selectTab( String tabName )
    {
    	// The last matching title wins, and viewPager must already be set.
    	for (int i = 0; i < tabCount; i++) {
		    String titleName = viewPager.getAdapter().getPageTitle( i ).toString();
			if ( titleName.equals(tabName) ) {
				if ( viewPager != null )
					viewPager.setCurrentItem( i );
			} //if
		} //for
    }

    private void onTabChanged( int position )
    {
    	// Pages are told apart by comparing the title at the given position with the two title
    	// strings.
    	String versionName = this.getActivity().getResources().getString( R.string.newspaperTab );
    	if (viewPager.getAdapter().getPageTitle( position ).equals( versionName )) {
			// nothing to do

    	} else if (viewPager.getAdapter().getPageTitle( position ).equals( this.getActivity().getResources().getString( R.string.topSellerTab ) )) {

    	}
    }
}
