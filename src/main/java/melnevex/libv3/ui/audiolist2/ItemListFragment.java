/*
 * Lists the audio books of a configured widget in an ItemGridView and lets the user drill into
 * them. The root instance fetches the widget in onStart until a result arrives; after that,
 * fromCache stops further fetches. Nested instances start from a tapped entry's widget list and
 * inherit fromCache from their parent. A tap on an entry with sub-items pushes another
 * ItemListFragment, and any other tap fetches the entry's link and pushes an AudioListFragment. A
 * swipe refresh evicts the cached widget, reloads the package and then the widget, and clears the
 * back stack.
 */
package melnevex.libv3.ui.audiolist2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;
import melnevex.libv3.ToggleListener;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;

public class ItemListFragment extends Fragment {
  private ItemGridView itemView;
  private List<AudioBookInfo> items;
  private ApiSpiceService requestManager;
  private LoadingDialogHelper dialog;
  private CancelCallback loadingHelper;
  /**
   * Set when a swipe starts a reload, so the next widget result clears the back stack and titles
   * before showing the new list. Every failure clears it, so a later plain load does not do this.
   */
  private boolean refreshPending;
  private int pageType;
  private boolean showOnStart;
  private FragmentCallback baseCallback;
  private ToggleListener loadingCallback;
  /**
   * Once true, onStart skips the widget request. The first successful result sets it, and it is
   * passed on to nested instances.
   */
  private boolean fromCache;

  /**
   * Root instance: it starts with no items, so the grid stays empty until onStart's request
   * returns.
   */
  public ItemListFragment(int pageType, FragmentCallback baseCallback) {
    items = new ArrayList<>();
    requestManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    this.pageType = pageType;
    this.baseCallback = baseCallback;
    showOnStart = true;
  }

  /**
   * Nested instance: the given items, which must not be null, are copied rather than shared.
   */
  public ItemListFragment(List<AudioBookInfo> items, CompleteCallback refreshCallback, ToggleListener loadingCallback, int pageType, boolean fromCache) {
    this.items = new ArrayList<>();
    requestManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    this.items.addAll(items);
    this.refreshCallback = refreshCallback;
    this.loadingCallback = loadingCallback;
    this.pageType = pageType;
    this.fromCache = fromCache;
  }

  /**
   * The flag is set first so that the result handler of the follow-up widget request sees it.
   */
  private void onRefresh() {
    refreshPending = true;
    loadItems();
    requestWidgetPackage();
  }

  /**
   * Only evicts the cached widget result stored under the configured widget id; no items are
   * loaded here.
   */
  private void loadItems() {
    requestManager.removeDataFromCache(ObAudioWidgetCoreRequestResult.class, AppConfig.audioWidgetId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initDialog();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (loadingCallback != null) {
      loadingCallback.onPlay();
    }
      // The grid is built once and kept, so its items survive the view being destroyed when
      // another fragment replaces this one.
      if (itemView == null) {

      itemView = new ItemGridView(getActivity());
      itemView.setItemClickListener(itemListener);
      itemView.setRefreshListener(refreshListener);
      itemView.setPageType(pageType);
      bindItems();
    } else {
      // A kept grid still attached to the previous container has to be detached before it is
      // returned, or adding it again throws.
      if (itemView.getParent() != null) ((ViewGroup) itemView.getParent()).removeView(itemView);
    }

    return itemView;
  }

  @Override
  public void onStart() {
    super.onStart();
    requestManager.start(getActivity());
    // The result handler uses itemView, so this relies on onCreateView having run before onStart.
    if (!fromCache) {
      requestAudioWidget2();
    }
  }

  @Override
  public void onStop() {
    hideDialog();
    requestManager.shouldStop();
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();

  }

  public void checkAccess() {
    if (SessionManager.getInstance().getSession().isLoggedIn()) {
      if (fromCache & showOnStart) {

      }
    }
  }

  private void requestWidgetPackage() {
    ObServiceContext context = ObServiceContext.getInstance();
    context.startGetAudioWidgetPackage(requestManager, new RequestListener() {
      @Override
      public void onRequestFailure(SpiceException spiceException) {
        refreshPending = false;
      }

      @Override
      public void onRequestSuccess(Object o) {
        requestAudioWidget2();
      }
    });
  }


  private void requestAudioWidget2() {
    // Nothing is requested when the configured widget id is empty.
    if (!"".equals(AppConfig.audioWidgetId)) {

      itemView.showLoading();
      if (!refreshPending) {
      }
      SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(AppConfig.audioWidgetId);
      requestManager.execute(request, new RequestListener() {

        @Override
        public void onRequestSuccess(Object o) {
          handleResult((ObAudioWidgetCoreRequestResult) o);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
          refreshPending = false;
          hideDialog();
          itemView.hideLoading();
        }

        public void handleResult(ObAudioWidgetCoreRequestResult result) {
          // Marks the list as loaded, so onStart does not refetch when this fragment starts again.
          fromCache = true;
          hideDialog();
          // After a swipe refresh, pops are queued for every nested fragment and the titles reset.
          // startRefresh then ends the indicator with its success toast.
          if (refreshPending) {
            refreshPending = false;
            popBackStack();
            FragmentTabs.resetTitle();
            FragmentTabs.clearTitleStack();
            itemView.startRefresh();
          }

          // An empty widget list leaves the grid showing its previous items, because bindItems
          // skips empty lists.
          setItems(result.getResult().getWidgetList());
          itemView.hideLoading();
        }
      });
    }

  }

  private void popBackStack() {
    FragmentManager manager = getActivity().getSupportFragmentManager();
    // popBackStack is asynchronous, so the count stays fixed during the loop and one pop is queued
    // per entry.
    for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
      manager.popBackStack();
    }
  }

  private void bindItems() {

    if (items != null) {
      if (!items.isEmpty()) {
        itemView.setItems(items);
      }
    }
  }

  /**
   * Both paths push a fragment onto the back stack. The selected path pushes the tapped title at
   * once, while the detail path pushes the fetched title once it loads.
   */
  private ItemClickListener itemListener = new ItemClickListener() {
    @Override
    public void onItemSelected(AudioBookInfo audioBook) {
      FragmentTabs.showBackTitle(audioBook.getTitle());
      FragmentTabs.pushTitle(audioBook.getTitle());
      openItems(audioBook.getWidgetList());
    }

    @Override
    public void onItemDetail(AudioBookInfo audioBook) {
      openDetail(audioBook.getLinkUrl());
    }
  };


  private void openItems(List<AudioBookInfo> items) {
    // The child gets this instance's refresh listener, loading callback, page type and fromCache
    // flag.
    ItemListFragment fragment = new ItemListFragment(items, refreshListener, loadingCallback, pageType, fromCache);
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.fragment_container, fragment);
    fragmentTransaction.setTransition(4099);
    fragmentTransaction.addToBackStack((String) null);
    fragmentTransaction.commit();
  }


  private void openDetail(final String url) {
    // An empty message shows the app's loading string until the detail request either succeeds or
    // fails.
    showMessage("");
    SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(url);
    requestManager.execute(request, new RequestListener() {
      @Override
      public void onRequestSuccess(Object o) {
        handleResult((ObAudioWidgetCoreRequestResult) o);
      }

      @Override
      public void onRequestFailure(SpiceException spiceException) {
        hideDialog();
      }

      public void handleResult(ObAudioWidgetCoreRequestResult result) {
        hideDialog();
        FragmentTabs.showBackTitle(result.getResult().getTitle());
        FragmentTabs.pushTitle(result.getResult().getTitle());
        if (loadingCallback != null) {
          loadingCallback.onPause();
        }
        // The detail screen receives both the fetched result and the link it was loaded from.
        Fragment audioFragment = new AudioListFragment(result, pageType, url);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, audioFragment);
        fragmentTransaction.setTransition(4096);
        fragmentTransaction.addToBackStack((String) null);
        fragmentTransaction.commit();


      }
    });

  }


  private void initDialog() {
    if (dialog == null) {
      dialog = new LoadingDialogHelper(getActivity());
    }
  }

  private void showMessage(String message) {


    if (getActivity() != null) {
      if (message.equals("")) {
        dialog.show(false, getActivity().getString(R.string.loading));
      } else {
        dialog.show(false, message);
      }
    }

  }

  private void hideDialog() {
    dialog.hide();
    if (loadingHelper != null) {
      loadingHelper.onCancel();
    }
  }


  private void setItems(List<AudioBookInfo> items) {
    this.items.clear();
    this.items.addAll(items);
    bindItems();
  }

  private CompleteCallback refreshCallback;


  /**
   * This is handed to this fragment's own grid, so a swipe there runs this instance's onRefresh.
   */
  private CompleteCallback refreshListener = new CompleteCallback() {
    @Override
    public void onComplete() {
      onRefresh();
    }
  };

}
