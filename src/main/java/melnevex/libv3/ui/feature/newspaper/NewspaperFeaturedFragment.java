/*
 * Loads the featured newspaper feed into a WidgetSectionView that is kept across view recreation.
 * onStart starts the SpiceManager and fetches the feed only until a first successful load.
 * Completion reported by the section view goes to refreshListener, which clears the cached
 * response and loads again. refreshing selects between showing widgets for the first time and
 * replacing those already displayed.
 */
package melnevex.libv3.ui.feature.newspaper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import melnevex.lib.tracking.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActionHandler;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.verticalhorizontallistview.WidgetSectionView;

public class NewspaperFeaturedFragment extends Fragment
{
    private WidgetSectionView listView;
    private FragmentCallback callback;
    private int pageIndex = -1;
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private boolean refreshing;
    private boolean loaded;
    /**
     * Initialized after spiceManager because fields are set in textual order, so the handler gets
     * the created manager.
     */
    private ShopActions requestListener = new ShopActionHandler(this,spiceManager,3);

    public NewspaperFeaturedFragment()
    {
    }

    public NewspaperFeaturedFragment(FragmentCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.setValue("Current_Screen", "Newspaper Featured");
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
    {
        // Created once and reused later; on view recreation it is removed from its previous parent
        // first, because a view cannot be added while it still has one.
        if (listView == null)
        {
            listView = new WidgetSectionView(getActivity() , spiceManager , 3,refreshListener);
            listView.setListener(requestListener);
        }
        else
        {
            if (listView.getParent() != null) ((ViewGroup) listView.getParent()).removeView(listView);
        }

        return listView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This call is paired with spiceManager.shouldStop() in onStop, so every start is matched by a
        // stop.
        spiceManager.start(getActivity());
        // Once a valid feed has been shown, later starts do not fetch again; after a failure the
        // next start retries.
        if (!loaded) {
            loadFeed();
        }
    }

    @Override
    public void onStop()
    {
        spiceManager.shouldStop();

        // clear cache
        ImageLoader.getInstance().clearMemoryCache();

        super.onStop();
    }

    protected void loadFeed()
    {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestFeatureNewspaper();
        // The response is cached under a fixed key for 7200000 ms, two hours, so loads inside that
        // time can come from the cache.
        spiceManager.execute(request , "key_v3_melnevex_featurenewspaper" , 7200000L , new RequestListener<WidgetRequestResult>()
        {
            @Override
            public void onRequestFailure(SpiceException e)
            {
                refreshing = false;
                showFetchError();
            }

            @Override
            public void onRequestSuccess(WidgetRequestResult result)
            {
                handleResult(result);
            }

            public void handleResult(WidgetRequestResult result)
            {
                if (validateResult(result))
                {

                    // During a refresh the result replaces the current widgets; otherwise it is
                    // the first display and sets loaded.
                    if (refreshing)
                    {
                        refreshing = false;
                        listView.refreshWidgets(result.getResult().getSubListSubwidgets());
                    }
                    else
                    {
                        listView.showWidgets(result.getResult().getSubListSubwidgets());
                        loaded = true;
                    }
                }
            }
        });
    }

    private void refresh()
    {
        refreshing = true;
        // Dropping the cached entry forces a fresh fetch instead of the two-hour cached copy.
        spiceManager.removeDataFromCache(WidgetRequestResult.class , "key_v3_melnevex_featurenewspaper");
        loadFeed();
    }

    private void showFetchError()
    {
        Toast.makeText(getActivity() , "Fetch data error." , Toast.LENGTH_LONG).show();
    }

    private boolean validateResult(WidgetRequestResult result)
    {
        boolean ret = false;
        try
        {
            // Returns false with an error toast when the result or its sub-widget list is null; an
            // exception raised while checking, for example on a null result object, ends the same
            // way.
            if (result.getResult() != null && result.getResult().getSubListSubwidgets() != null)
            {
                ret = true;
            }
            else
            {
                showFetchError();
            }
        } catch (Exception e) {
            showFetchError();
        }

        return ret;
    }

    /**
     * Given to the section view, whose onComplete call triggers refresh.
     */
    private CompleteCallback refreshListener = new CompleteCallback()
    {
        @Override
        public void onComplete()
        {
            refresh();
        }
    };
}
