/*
 * Shows one level of a widget category tree in a WidgetGridView and handles follow and unfollow
 * requests from it. A top-level instance fetches the tree through RoboSpice, or reuses the tree
 * cached in FollowManager. It shows child list 0, sorted, when featureType is 1, and child list 1
 * otherwise. Selecting a widget with children pushes a new WidgetListFragment holding them onto
 * the back stack. Selecting one without children loads it by id and pushes a WidgetListFragment2.
 * Follow results arrive through UserDataManager callbacks and update both the grid and
 * FollowManager. A pull to refresh drops the cached response, fetches again and pops the back
 * stack.
 */
package melnevex.libv3.ui.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.Result;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.ToggleListener;
import melnevex.libv3.WidgetCallback;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.feature.WidgetOrderComparator;
import melnevex.libv3.utilities.FollowManager;

public class WidgetListFragment extends Fragment {

    /**
     * Created once in onCreateView and returned again whenever the view is recreated, so cell
     * state and items survive back-stack round trips.
     */
    private WidgetGridView gridView;
    private List<WidgetInfo> items = new ArrayList<>();
    /**
     * Started in onStart and told to stop in onStop; requests are executed only in between.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private LoadingDialogHelper progressDialog;
    /**
     * When false, onStart fetches data. Set true once data is applied. Child lists inherit the
     * parent's value, so a loaded parent keeps its children from fetching.
     */
    private boolean loaded;
    private CompleteCallback parentCallback;
    private CancelCallback completeListener;
    private ToggleListener tabListener;
    private int featureType;
    private FragmentCallback tabsHolder;
    private boolean autoLoad;
    /**
     * Set by reload. When the categories response arrives, it is cleared and the back stack and
     * titles are reset.
     */
    private boolean pendingReload;
    /**
     * Even with a cached tree, the first syncWidgets call still fetches from the network; later
     * calls use the cache.
     */
    private boolean firstLoad = true;
    /**
     * Given both to this fragment's own grid and to child fragments as their parentCallback.
     */
    private CompleteCallback refreshCallback = new CompleteCallback() {
        @Override
        public void onComplete() {
            reload();
        }
    };

    /**
     * Maps grid events to actions: a selected item opens its child list, a long-selected one is
     * loaded by id, a clicked one is followed and a long-clicked one is unfollowed.
     */
    private WidgetCallback gridListener = new WidgetCallback() {
        @Override
        public void onWidgetSelected(WidgetInfo result) {
            FragmentTabs.showBackTitle(result.getTitle());
            FragmentTabs.pushTitle(result.getTitle());
            openSubList(result.getSubListSubwidgets());
        }

        @Override
        public void onWidgetLongSelected(WidgetInfo widgetResult) {
            loadWidgetById(widgetResult.getId());
        }

        @Override
        public void onWidgetClicked(int categoryId, WidgetInfo tagInfo, int position) {
            onFollowRequested(categoryId, tagInfo, position);
        }

        @Override
        public void onWidgetLongClicked(int categoryId, WidgetInfo tagInfo, int position) {
            onUnfollowRequested(categoryId, tagInfo, position);
        }
    };

    /**
     * Leaves featureType at 0 and loaded false, so onStart will fetch categories and show child
     * list 1.
     */
    public WidgetListFragment() {

    }

    /**
     * Top-level entry point: loaded stays false, so the first onStart fetches.
     */
    public WidgetListFragment(int featureType, FragmentCallback tabsHolder) {
        this.featureType = featureType;
        this.tabsHolder = tabsHolder;
        autoLoad = true;
    }

    /**
     * Used for child lists. The items are copied in and shown by applyItems when the view is
     * created.
     */
    public WidgetListFragment(List<WidgetInfo> items, CompleteCallback parentCallback, ToggleListener tabListener, int featureType, boolean loaded) {
        this.items.addAll(items);
        this.parentCallback = parentCallback;
        this.tabListener = tabListener;
        this.featureType = featureType;
        this.loaded = loaded;
    }

    private void reload() {
        // Set before the request starts, so onResult sees it and resets navigation; the cached
        // entry is removed first.
        pendingReload = true;
        loadFromCache();
        requestCategories2();
    }

    private void loadFromCache() {
        // The cache key includes featureType, so each feature type has its own entry; for example,
        // featureType 2 uses "key_v3_melnevex_featurecategories2".
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_featurecategories" + featureType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created here because showMessage and hideLoading use it without a null
        // check.
        createProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (tabListener != null) {
            // Runs each time the view is created, including on return from the back stack.
            tabListener.onPlay();
        }

        if (gridView == null) {
            gridView = new WidgetGridView(getActivity());
            gridView.setListener(gridListener);
            gridView.setRefreshListener(refreshCallback);
            gridView.setCategoryId(featureType);
            applyItems();

            return gridView;
        } else {
            // A View can have only one parent, so the kept grid is detached from its old container
            // before being returned again.
            if (gridView.getParent() != null) ((ViewGroup) gridView.getParent()).removeView(gridView);
            return gridView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        // The else branch takes no action, so a loaded fragment simply keeps the items it already
        // has.
        if (!loaded) {
            syncWidgets();
        } else {
            if (autoLoad) {
            }
        }
    }

    @Override
    public void onStop() {
        // Hides the dialog and notifies completeListener before RoboSpice is told to stop.
        hideLoading();
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void syncWidgets() {
        WidgetInfo result = FollowManager.getInstance().getWidget();
        // No cached tree means fetch. A cached tree on the first call also means fetch, and clears
        // the flag. Only later calls build the list from the cached tree.
        if (result == null) {
            requestCategories2();
        } else if (firstLoad) {
            requestCategories2();
            firstLoad = false;
        } else {
            if (featureType == 1) {
                // Requires the cached tree to have at least one child; the other branch requires
                // at least two.
                List<WidgetInfo> topWidgets = result.getSubListSubwidgets().get(0).getSubListSubwidgets();
                // Sorts in place a list that belongs to the tree held by FollowManager, so the
                // cached tree stays sorted.
                Collections.sort(topWidgets, new WidgetOrderComparator());
                setItemsAndApply(topWidgets);
            } else {
                setItemsAndApply(result.getSubListSubwidgets().get(1).getSubListSubwidgets());
            }
            loaded = true;

            hideLoading();
            FollowManager.getInstance().showLoginPrompt();
        }
    }

    public void onTabSelected() {

    }

    private void requestCategories2() {
        // Uses gridView, so this must run after onCreateView; onStart and reload both meet that.
        gridView.showProgress();
        if (!pendingReload) {
        }
        // Executed without a cache key, so each call reaches the service.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestCategories();
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                hideLoading();
                gridView.hideProgress();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            // Runs when the request succeeds and the listener calls it with the cast result.
            public void onResult(WidgetRequestResult result) {
                loaded = true;
                hideLoading();
                if (pendingReload) {
                    pendingReload = false;
                    // On a refresh, navigation returns to the root level and the title stack is
                    // cleared before the new items are shown.
                    popBackStackAll();
                    FragmentTabs.resetTitle();
                    FragmentTabs.clearTitleStack();
                    gridView.showRefresh();
                }

                if (featureType == 1) {
                    // Chooses the same child list as syncWidgets, so cached and fetched data look
                    // the same.
                    List<WidgetInfo> topWidgets = result.getResult().getSubListSubwidgets().get(0).getSubListSubwidgets();
                    Collections.sort(topWidgets, new WidgetOrderComparator());
                    setItemsAndApply(topWidgets);
                } else {
                    List<WidgetInfo> topWidgets = result.getResult().getSubListSubwidgets().get(1).getSubListSubwidgets();
                    setItemsAndApply(topWidgets);
                }

                FollowManager.getInstance().showLoginPrompt();
                // Stores the tree so later syncWidgets calls can skip the network.
                FollowManager.getInstance().setWidget(result.getResult());

                gridView.hideProgress();
            }
        });
    }

    private void clearCache() {
        FollowManager.getInstance().showLoginPrompt();
    }

    private void popBackStackAll() {
        android.support.v4.app.FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        // popBackStack only queues a pop and the entry count does not change during the loop, so
        // one pop is queued per entry; with 3 entries, 3 pops are queued.
        for (int i = 0; i < supportFragmentManager.getBackStackEntryCount(); i++) {
            supportFragmentManager.popBackStack();
        }
    }

    private void applyItems() {
        if (items != null && !items.isEmpty()) {
            gridView.setItems(items);
        }
    }

    private void onFollowRequested(int categoryId, WidgetInfo widgetResult, int position) {
        // Needs a logged-in session with a profile, or this chain of calls throws.
        int userId = SessionManager.getInstance().getSession().getAccount().getProfile().getUserId();
        String widgetId = widgetResult.getId();

        // Category 1: ids containing "publisherbook" go to submitFollowPublisher, and all others to
        // submitFollowBookCategory. Other categories: ids containing "publishermagazine" go to
        // submitFollowPublisher, and all others to submitFollowMagazineCategory. The profile lookup needs a
        // logged-in session, which the grid checks before calling here.
        if (categoryId == 1) {
            if (widgetId.contains("publisherbook")) {
                followPublisherItem(widgetResult, true, position, userId);
            } else {
                followItem(widgetResult, false, position, userId);
            }
        } else {
            if (widgetId.contains("publishermagazine")) {
                followPublisherItem(widgetResult, true, position, userId);
            } else {
                unfollowItem(widgetResult, false, position, userId);
            }
        }
    }

    private void onUnfollowRequested(int categoryId, WidgetInfo widgetResult, int position) {
        int userId = SessionManager.getInstance().getSession().getAccount().getProfile().getUserId();
        String widgetId = widgetResult.getId();

        // Category 1: ids containing "publisherbook" go to unfollowPublisher, and all others
        // to unfollowBookCategory. Other categories: ids containing "publishermagazine" go to
        // unfollowPublisher, and all others to unfollowMagazineCategory.
        if (categoryId == 1) {
            if (widgetId.contains("publisherbook")) {
                unfollowMagazine(widgetResult, true, position, userId);
            } else {
                unfollowPublisherItem(widgetResult, false, position, userId);
            }
        } else {
            if (widgetId.contains("publishermagazine")) {
                unfollowMagazine(widgetResult, true, position, userId);
            } else {
                followMagazine(widgetResult, false, position, userId);
            }
        }
    }

    /**
     * On success, the grid row, the FollowManager state and the login prompt are updated in that
     * order. On failure, the grid is rebound so the loading cell is redrawn, and the server
     * message is shown.
     */
    private void handleFollowResult(Result<UserFollowInfo> result, WidgetInfo widgetResult, boolean isPublisher, boolean isFollow, int position) {
        if (result.isSuccess()) {
            gridView.updateFollowState(position, isFollow);
            FollowManager.getInstance().followFromWidget(widgetResult, featureType, isPublisher, isFollow, position);
            clearCache();
        } else {
            gridView.refresh();
            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends submitFollowBookCategory and reports the item as followed.
     */
    private void followItem(final WidgetInfo widgetResult, final boolean isPublisher, final int position, int userId) {
        AppSession session = AppSession.getInstance();
        UserDataManager dataManager = session.getCurrentUser();
        UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                handleFollowResult(result, widgetResult, isPublisher, true, position);
            }
        };
        dataManager.submitFollowBookCategory(getActivity(), callback, widgetResult.getId(), userId);
    }

    /**
     * Sends submitFollowMagazineCategory and reports the item as followed.
     */
    private void unfollowItem(final WidgetInfo widgetResult, final boolean isPublisher, final int position, int userId) {
        AppSession session = AppSession.getInstance();
        UserDataManager dataManager = session.getCurrentUser();
        UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                handleFollowResult(result, widgetResult, isPublisher, true, position);
            }
        };
        dataManager.submitFollowMagazineCategory(getActivity(), callback, widgetResult.getId(), userId);
    }

    /**
     * Sends submitFollowPublisher and reports the item as followed.
     */
    private void followPublisherItem(final WidgetInfo widgetResult, final boolean isPublisher, final int position, int userId) {
        AppSession session = AppSession.getInstance();
        UserDataManager dataManager = session.getCurrentUser();
        UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                handleFollowResult(result, widgetResult, isPublisher, true, position);
            }
        };
        dataManager.submitFollowPublisher(getActivity(), callback, widgetResult.getId(), userId);
    }

    /**
     * Sends unfollowBookCategory and reports the item as not followed.
     */
    private void unfollowPublisherItem(final WidgetInfo widgetResult, final boolean isPublisher, final int position, int userId) {
        AppSession session = AppSession.getInstance();
        UserDataManager dataManager = session.getCurrentUser();
        UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                handleFollowResult(result, widgetResult, isPublisher, false, position);
            }
        };
        dataManager.unfollowBookCategory(getActivity(), callback, widgetResult.getId(), userId);
    }

    /**
     * Sends unfollowMagazineCategory and reports the item as not followed.
     */
    private void followMagazine(final WidgetInfo widgetResult, final boolean isPublisher, final int position, int userId) {
        AppSession session = AppSession.getInstance();
        UserDataManager dataManager = session.getCurrentUser();
        UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                handleFollowResult(result, widgetResult, isPublisher, false, position);
            }
        };
        dataManager.unfollowMagazineCategory(getActivity(), callback, widgetResult.getId(), userId);
    }

    /**
     * Sends unfollowPublisher and reports the item as not followed.
     */
    private void unfollowMagazine(final WidgetInfo widgetResult, final boolean isPublisher, final int position, int userId) {
        AppSession session = AppSession.getInstance();
        UserDataManager dataManager = session.getCurrentUser();
        UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                handleFollowResult(result, widgetResult, isPublisher, false, position);
            }
        };
        dataManager.unfollowPublisher(getActivity(), callback, widgetResult.getId(), userId);
    }

    private void openSubList(List<WidgetInfo> items) {

        // The child gets this fragment's refreshCallback and its loaded value; when that value is
        // true, the child shows the given items instead of fetching.
        Fragment topFragment = new WidgetListFragment(items, refreshCallback, tabListener, featureType, loaded);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, topFragment);

        transaction.setTransition(4099);
        // Added to the back stack, so Back returns to this level with its kept grid.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void loadWidgetById(String widgetId) {
        // The ".sort" suffix is part of both the request id and the cache key, and 7200000 is the
        // cache expiry passed to RoboSpice in milliseconds.
        String widgetIdSort = widgetId + ".sort";
        // An empty message makes showMessage use the loadingMessage string resource.
        showMessage("");
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(widgetIdSort);
        spiceManager.execute(request, "key_v3_melnevex_get_by_widget" + widgetIdSort, 7200000L, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                hideLoading();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            public void onResult(WidgetRequestResult result) {
                hideLoading();
                FragmentTabs.showBackTitle(result.getResult().getTitle());
                FragmentTabs.pushTitle(result.getResult().getTitle());
                if (tabListener != null)
                    tabListener.onPause();
                // The whole result goes to WidgetListFragment2, together with featureType.
                Fragment topFragment = new WidgetListFragment2(result, featureType);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, topFragment);
                transaction.setTransition(4096);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    /**
     * completeListener is notified on every hideLoading call, whether or not a dialog was showing.
     */
    public void setCompleteListener(CancelCallback completeListener) {
        this.completeListener = completeListener;
    }

    private void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialogHelper(getActivity());
        }
    }

    private void showMessage(String msg) {
        // Does nothing once the fragment is detached from its activity.
        if (getActivity() != null) {
            if (msg.equals(""))
                progressDialog.show(false, getActivity().getString(R.string.loadingMessage));
            else
                progressDialog.show(false, msg);
        }
    }

    private void hideLoading() {
        // Called on every request outcome and in onStop, so the dialog is hidden even when it was
        // never shown.
        progressDialog.hide();
        if (completeListener != null) {
            completeListener.onCancel();
        }
    }

    /**
     * Copies the list first, so the new items replace the old ones before the grid is updated;
     * gridView must already exist.
     */
    private void setItemsAndApply(List<WidgetInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        applyItems();
    }

}
