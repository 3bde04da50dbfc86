/*
 * Shows a list of audio books under sticky alphabet headers and, when a row is tapped, fetches
 * that book's widget contents and opens them in an AudioCollectionFragment. A tap sends a request
 * through this fragment's own SpiceManager and records the tapped row in selectedPosition.
 * WidgetRequestListener then passes the result to showDetailFragment, and selectedPosition is the
 * shared state that lets a late result be dropped. On tablets one detail fragment is created in a
 * side container and reused; on phones a new one is added over the content container for each tap.
 * The owner can swap the list with updateItems and close or silence the detail with closeDetail
 * and stopDetailPlayback.
 */
package melnevex.libv3.ui.audiolist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.FollowActionListener;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AudioCategoryFragment extends Fragment
    implements AdapterView.OnItemClickListener,
    StickyListHeadersListView.OnHeaderClickListener,
    StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

  private String sourceName = "";

  // Service
  private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

  // UI
  private View rootView;
  private AlphabetSectionAdapter adapter;
  private AudioCollectionFragment detailFragment;

  // Data
  private int selectedPosition = -1;

  private List<AudioBookInfo> items = new ArrayList<>();
  private String catalogUrl = "";

  // Fragment
  private FragmentManager fragmentManager;
  private int viewType;
  private int columnCount;
  private FollowActionListener listener;

  private LoadingDialogHelper progressDialog;

  private LinearLayout bottomBar;

  @Override
  public void onStart() {
    super.onStart();
    // Binds the request manager to the activity for the started period; onStop releases it with
    // shouldStop and also empties the shared image memory cache.
    spiceManager.start(getActivity());
  }

  @Override
  public void onStop() {
    spiceManager.shouldStop();
    ImageLoader.getInstance().clearMemoryCache();
    super.onStop();
  }

  public AudioCategoryFragment(List<AudioBookInfo> items, int viewType,
                               int columnCount, FollowActionListener listener) {
    this.catalogUrl = "http://catalog.example/";
    this.items = items;
    this.viewType = viewType;
    this.columnCount = columnCount;
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initProgressDialog();

    fragmentManager = getFragmentManager();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.audio_category, container, false);

    // The adapter is created here, so updateItems may only be called once the view exists.
    adapter = new AlphabetSectionAdapter(getActivity(), items, listener, viewType, columnCount, false);
    adapter.updateData(items, viewType, columnCount);

    StickyListHeadersListView stickyList = (StickyListHeadersListView) rootView
        .findViewById(R.id.stickyList);

    stickyList.setOnItemClickListener(this);
    stickyList.setOnHeaderClickListener(this);
    stickyList.setOnStickyHeaderOffsetChangedListener(this);
    View loadingView = rootView.findViewById(R.id.loadingView);
    // The loading view is shown in place of the list whenever the adapter is empty.
    stickyList.setEmptyView(loadingView);
    stickyList.setDrawingListUnderStickyHeader(true);
    stickyList.setAreHeadersSticky(true);
    stickyList.setAdapter(adapter);

    // bottomBar is looked up and shown or hidden only on phones; on tablets the field stays null.
    if(!AppConfig.isTablet) {
      bottomBar = (LinearLayout) rootView.findViewById(R.id.bottomBar);
      if (viewType == 4) {
        bottomBar.setVisibility(View.GONE);
      } else {
        bottomBar.setVisibility(View.VISIBLE);
      }
    }
    return rootView;
  }

  private void loadAudioWidget(AudioBookInfo info) {

    //show loading
    progressDialog.show(false, getActivity().getString(R.string.loadingWidget));

    // Asks for the first 100 entries, starting at 0, of the widget at the tapped book's link URL.
    SpringAndroidSpiceRequest request =
        ObServiceContext.getInstance().requestAudioWidget(info.getLinkUrl(), 0, 100);

    spiceManager.execute(request, new WidgetRequestListener());
  }

  private void showDetailFragment(ObAudioWidgetCoreRequestResult response) {
    List<AudioBookInfo> bookItem = response.getResult().getItems();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if(AppConfig.isTablet) {
      if (detailFragment == null) {
        // items.get(selectedPosition) needs selectedPosition to still point at the tapped row,
        // which handleResult checks before calling here.
        detailFragment =
            new AudioCollectionFragment(bookItem, items.get(selectedPosition), sourceName, viewType, columnCount,
                false, listener, selectedPosition);
        transaction.replace(R.id.detailContainer, detailFragment);
        transaction.setTransition(4099);
        transaction.commit();
      } else {
        // Later taps on a tablet keep the same detail fragment: its sample is stopped and only its
        // item list is replaced.
        detailFragment.stopPlayback();
        detailFragment.setItems(bookItem);
      }
    } else {
      detailFragment =
          new AudioCollectionFragment(bookItem, items.get(selectedPosition), sourceName, viewType, columnCount,
              false, listener, selectedPosition);
      transaction.add(R.id.contentContainer, detailFragment);
      // Reset only after the fragment has been built from it, so tapping the same row again on a
      // phone reloads and adds a fresh detail.
      selectedPosition = -1;
      transaction.setTransition(4099);
      transaction.commit();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Ignores a repeat tap on the row already selected or loading; tapping row 3 twice before the
    // result arrives sends one request.
    if (selectedPosition != i) {
      loadAudioWidget(items.get(i));
      selectedPosition = i;
    }
  }

  @Override
  public void onHeaderClick(StickyListHeadersListView sPlv, View view, int i, long l, boolean b) {

  }

  @Override
  public void onStickyHeaderOffsetChanged(StickyListHeadersListView view, View header, int offset){

  }

  @Override
  public void onDetach() {
    super.onDetach();
    Log.d("browselist","2");
  }

  private final class WidgetRequestListener implements RequestListener {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      progressDialog.hide();
      // Clearing the selection lets the same row be tapped again to retry.
      selectedPosition = -1;
    }

    @Override
    public void onRequestSuccess(Object content) {
      handleResult((ObAudioWidgetCoreRequestResult) content);
    }

    public void handleResult(ObAudioWidgetCoreRequestResult result) {

      // Hide progress dialog
      progressDialog.hide();

      // Drops the result when updateItems or closeDetail cleared the selection meanwhile.
      if (selectedPosition < 0) {
        return;
      }
      showDetailFragment(result);
    }
  }

  private void initProgressDialog() {
    if (progressDialog == null)
      progressDialog = new LoadingDialogHelper(getActivity());
  }

  /**
   * Replaces the list and forgets the selection, so a pending widget result for the old list is
   * discarded.
   */
  public void updateItems(List<AudioBookInfo> items, int viewType, int columnCount) {
    this.items = items;
    this.viewType = viewType;
    this.columnCount = columnCount;
    selectedPosition = -1;
    adapter.updateData(this.items, this.viewType, this.columnCount);
  }

  /**
   * Returns true when a detail fragment was removed and false when none was open. The selection is
   * cleared, so any pending result is then ignored.
   */
  public boolean closeDetail() {
    if (detailFragment != null) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.remove(detailFragment);
      transaction.commit();
      detailFragment = null;
      selectedPosition = -1;
      return true;
    }
    return false;
  }

  public void stopDetailPlayback() {
    if (detailFragment != null) {
      detailFragment.stopPlayback();
    }
  }
}
