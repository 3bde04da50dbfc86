/*
 * Supplies a fixed set of page fragments and titles to a ViewPager from either parallel lists or
 * parallel arrays; usesFragmentList, set by whichever constructor ran, picks the source in every
 * lookup.
 */
package melnevex.libv3.ui.base.tabs;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {

    ArrayList<Fragment> fragmentList;
    ArrayList<String> titleList;
    private Fragment[] fragmentArray = new Fragment[0];
    private String[] titleArray;

    private boolean usesFragmentList;

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList, ArrayList<String> titleList, Context context) {
        super(fm);
        usesFragmentList = true;
        this.fragmentList = fragmentList;
        this.titleList = titleList;

    }

    public TabPagerAdapter(FragmentManager fm, Fragment[] fragmentArray, String[] titleArray, Context context) {
        super(fm);
        usesFragmentList = false;
        this.titleArray = titleArray;
        this.fragmentArray = fragmentArray;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = usesFragmentList ? fragmentList.get(position) : fragmentArray[position];
        return f;
    }

    // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>" in the activity's
    // fragment manager; the tab hosts share pager ids, so each adapter numbers its pages apart.
    private static long adapterCount;
    private final long firstItemId = (adapterCount++) << 16;

    @Override
    public long getItemId(int position) {
        // Example: the third adapter created gets 2 << 16 = 131072, so its page 3 has id 131075;
        // ids of different adapters stay apart while each has fewer than 65536 pages.
        return firstItemId + position;
    }

    @Override
    public int getCount() {
        // The count comes from the titles, so the fragment source must be at least as long, since
        // page i takes fragment i and title i.
        int count = usesFragmentList ? titleList.size() : titleArray.length;
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = usesFragmentList ? titleList.get(position) : titleArray[position];
        return title;
    }
}
