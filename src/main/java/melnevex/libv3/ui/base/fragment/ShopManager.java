/*
 * Process-wide holder, created on the first getInstance call, that keeps the FragmentActivity and
 * FragmentCallback most recently passed to attach. Other code reaches the navigator through
 * getInstance().getNavigator(), which returns null until attach has run.
 */
package melnevex.libv3.ui.base.fragment;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.FragmentActivity;
import melnevex.libv3.service.shop.GetUserFollowInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.tabs.FragmentCallback;

public class ShopManager
{
    private static ShopManager instance = null;

    private List<GetUserFollowInfo> followInfos = new ArrayList<GetUserFollowInfo>();
    private WidgetInfo widgetInfo = null;

    private FragmentActivity fragmentManager;
    private FragmentCallback navigator;

    private ShopManager() {}

    public static ShopManager getInstance()
    {
        if (instance == null)
        {
            instance = new ShopManager();
        }

        return instance;
    }

    /**
     * Each call replaces both references set by the previous call.
     */
    public void attach(FragmentActivity fragmentManager, FragmentCallback navigator) {
        this.fragmentManager = fragmentManager;
        this.navigator = navigator;
    }

    public FragmentCallback getNavigator()
    {
        return this.navigator;
    }
}
