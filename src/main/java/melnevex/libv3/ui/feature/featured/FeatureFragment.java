/*
 * Fetches the featured-books widget list through RoboSpice and shows it in one retained
 * WidgetSectionView. onStart starts the SpiceManager and loads only until a first valid result
 * arrives. A refresh from the view clears the cached entry and loads again, and the refreshing
 * flag makes the next valid result replace the widgets instead of showing them fresh. onStop stops
 * the manager and clears the image memory cache.
 */
package melnevex.libv3.ui.feature.featured;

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

import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActionHandler;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.verticalhorizontallistview.WidgetSectionView;

/**
 * Featured books screen.
 */
public class FeatureFragment extends Fragment  {

    private WidgetSectionView listView;
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Receives item actions from the list and shares this fragment's SpiceManager.
     */
    private ShopActions listAdapter = new ShopActionHandler(this, spiceManager, 1);
    private FragmentCallback parentCallback;
    /**
     * Set after the first valid result is shown, so later onStart calls skip reloading; a failed
     * load leaves it false, so the next onStart tries again.
     */
    private boolean loaded;
    /**
     * True from refresh until a failure or a valid result; while it is set, a valid result goes to
     * refreshWidgets instead of showWidgets.
     */
    private boolean refreshing;
    private int selectedIndex = -1;

    /**
     * Given to the list view, which calls it to trigger refresh.
     */
    private CompleteCallback refreshListener = new CompleteCallback() {
        @Override
        public void onComplete() {
            refresh();
        }
    };

    public FeatureFragment() {
    }

    public FeatureFragment(FragmentCallback callback) {
        super();
        parentCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.setValue("Current_Screen", "Book Featured");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept across view recreation. A reused view is first detached
        // from its old parent, because Android allows only one parent per view.
        if (listView == null) {
            listView = new WidgetSectionView(getActivity(), spiceManager, 1, refreshListener);
            listView.setListener(listAdapter);
            return listView;
        } else {
            if (listView.getParent() != null) ((ViewGroup) listView.getParent()).removeView(listView);
            return listView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager must be started before execute is called, so loading happens only after
        // start here.
        spiceManager.start(getActivity());

        if (!loaded) {
            loadFeatureBooks();
        }
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();

        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    private void loadFeatureBooks() {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestFeatureBook();
        // Cached under a fixed key for 60*1000*60*0.5*4 = 7,200,000 ms, which is two hours;
        // refresh removes that key so the next execute fetches again.
        spiceManager.execute(request, "key_v3_melnevex_featurebook", (long) (60 * 1000 * 60 * 0.5 * 4), new com.octo.android.robospice.request.listener.RequestListener() {

            @Override
            public void onRequestSuccess(Object o) {
                WidgetRequestResult result = (WidgetRequestResult) o;
                handleResult(result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
                // Clears the flag so that a failed refresh does not leave the next result routed
                // to refreshWidgets.
                refreshing = false;
                showFetchError();
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    if (refreshing) {
                        refreshing = false;
                        listView.refreshWidgets(result.getResult().getSubListSubwidgets());
                    } else {
                        listView.showWidgets(result.getResult().getSubListSubwidgets());
                        loaded = true;
                    }
                }
            }
        });
    }

    /**
     * Refresh the list.
     */
    private void refresh() {
        refreshing = true;
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_featurebook");
        loadFeatureBooks();
    }

    private boolean isResultValid(WidgetRequestResult result) {
        boolean hasValue = false;
        try {
            // A null result or a null widget list counts as invalid. An exception while reading
            // them, such as a null result object, is caught and also reported with the error
            // toast.
            if (result.getResult() != null
                    && result.getResult().getSubListSubwidgets() != null) {
                hasValue = true;
            } else {
                showFetchError();
            }
        } catch (Exception ex) {
            showFetchError();
        }
        return hasValue;
    }

    private void showFetchError() {
        Toast.makeText(getActivity(), "Fetch data error.", Toast.LENGTH_LONG).show();
    }
}
