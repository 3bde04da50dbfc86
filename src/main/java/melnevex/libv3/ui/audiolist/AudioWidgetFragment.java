/*
 * Hosts a three-tab audiobook browser. A spinner picks one of three widget feeds, each fetched
 * through the RoboSpice request manager with its own widget id, and the result's widget list is
 * shown in a child AudioCategoryFragment. Each tab's last valid result is cached in its own field,
 * so switching back shows it without a new request unless a load is in progress. The first list
 * shown creates the child fragment and later ones update it in place; ensureDialog and reloadItems
 * act on that child.
 */
package melnevex.libv3.ui.audiolist;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.BaseFragment;
import melnevex.libv3.utilities.MediaPlayerManager;

public class AudioWidgetFragment extends BaseFragment<AudioBookInfo> {
    private AudioCategoryFragment itemsFragment;
    /**
     * Cached results for tabs 0, 1 and 2; each stays null until that tab's request returns a valid
     * result.
     */
    private ObAudioWidgetCoreRequestResult firstResult;
    private ObAudioWidgetCoreRequestResult secondResult, thirdResult;

    public AudioWidgetFragment(int type, FragmentCallback widgetListener) {
        super(type, widgetListener);
    }

    @Override
    protected void loadData() {
        // Prefetches the first tab's feed and caches it in firstResult without showing it, so
        // loadFirstTab can later show it from the cache. A failure leaves the cache empty.
        SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestAudioWidget(AppConfig.wantToReadWidgetId, 0, 100);
        spiceManager.execute(req, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleResult((ObAudioWidgetCoreRequestResult) result);
            }

            @Override
            public void onRequestFailure(SpiceException e) {

            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                hideLoading();
                if (isValidResult(result)) {
                    firstResult = result;
                    started = true;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is built once and kept across calls. On later calls it is first
        // detached from its old parent, since an Android view can belong to only one parent.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_audio_widget, container, false);

            // init tabs
            titles = new String[]{getActivity().getResources().getString(R.string.audio_list_I_want_to_read),
                    getActivity().getResources().getString(R.string.audio_list_Recommend_by_staff),
                    getActivity().getResources().getString(R.string.audio_list_All_books)};
            loadingLayout = (LinearLayout) contentView.findViewById(R.id.mLoadingLinearLayout);

            spinner = (Spinner) contentView.findViewById(R.id.spinnerTab);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, titles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            loadingLayout = (LinearLayout) contentView.findViewById(R.id.loadingLayout);
            // Every selection change loads or shows the chosen tab.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    onTabChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            if (contentView.getParent() != null) ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    private void onTabChanged() {
        // Spinner positions follow the titles order: want to read, staff picks, all books.
        // currentPage is set before loading so that showItems passes the right page.
        switch (spinner.getSelectedItemPosition()) {
            case 0:
                currentPage = 0;
                loadFirstTab();
                break;
            case 1:
                currentPage = 1;
                loadSecondTab();
                break;
            case 2:
                currentPage = 2;
                loadThirdTab();
                break;
        }
    }

    private void loadFirstTab() {
        // When no load is in progress, a cached result is shown and the method returns; otherwise
        // a loading dialog opens if nothing has loaded yet. While loading is set, both steps are
        // skipped and a new request is always sent.
        if (!loading) {
            if (firstResult != null) {
                showItems(firstResult.getResult().getWidgetList());
                return;
            }

            if (!loaded) loadingDialog.show(false, getActivity().getString(R.string.loading_progress));
        }

        SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestAudioWidget(AppConfig.wantToReadWidgetId, 0, 100);
        spiceManager.execute(req, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleResult((ObAudioWidgetCoreRequestResult) result);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                hideLoading();
            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                // Loading is hidden on both success and failure; only a result with a widget list
                // is cached and shown.
                hideLoading();
                if (isValidResult(result)) {
                    firstResult = result;
                    started = true;

                    // show items
                    showItems(result.getResult().getWidgetList());
                }
            }
        });
    }

    /**
     * Same flow as loadFirstTab, for the staff pick widget id and secondResult.
     */
    private void loadSecondTab() {
        if (!loading) {
            if (secondResult != null) {
                showItems(secondResult.getResult().getWidgetList());
                return;
            }

            if (!loaded) {
                loadingDialog.show(false, getActivity().getString(R.string.loading_progress));
            }
        }
        SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestAudioWidget(AppConfig.staffPickWidgetId, 0, 100);
        spiceManager.execute(req, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleResult((ObAudioWidgetCoreRequestResult) result);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                hideLoading();
            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                hideLoading();
                if (isValidResult(result)) {
                    secondResult = result;

                    started = true;

                    // show items
                    showItems(result.getResult().getWidgetList());
                }
            }
        });
    }

    /**
     * Same flow as loadFirstTab, for the all books widget id and thirdResult.
     */
    private void loadThirdTab() {
        if (!loading) {
            if (thirdResult != null) {
                showItems(thirdResult.getResult().getWidgetList());
                return;
            }
            if (!loaded) {
                loadingDialog.show(false, getActivity().getString(R.string.loading_progress));
            }
        }
        SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestAudioWidget(AppConfig.allBooksWidgetId, 0, 100);
        spiceManager.execute(req, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleResult((ObAudioWidgetCoreRequestResult) result);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                hideLoading();
            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                hideLoading();
                if (isValidResult(result)) {
                    thirdResult = result;

                    started = true;

                    // show items
                    showItems(result.getResult().getWidgetList());
                }
            }
        });
    }

    /**
     * The first call creates the child fragment and places it in fragmentContainer. Later calls
     * hand the new list, type and current page to the existing child instead of replacing it.
     */
    private void showItems(List<AudioBookInfo> items) {
        this.items = items;

        if (itemsFragment == null) {
            itemsFragment = new AudioCategoryFragment(items, type, currentPage, widgetListener);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragmentContainer, itemsFragment);
            ft.setTransition(4099);
            ft.commit();
        } else {
            itemsFragment.updateItems(items, type, currentPage);
        }
    }

    private boolean isValidResult(ObAudioWidgetCoreRequestResult result) {
        boolean isValid = true;
        // Any exception while reading counts as invalid. For example, a null result throws when
        // getResult is called, and the method returns false.
        try {
            if (result.getResult() == null || result.getResult().getWidgetList() == null) {
                isValid = false;
            }
        } catch (Exception e) {
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected void onWidgetUpdate(int section, int position, WidgetInfo widgetInfo, int state) {

    }

    @Override
    protected void onWidgetChange(int section, int position, WidgetInfo widgetInfo, int state) {

    }

    /**
     * Needs showItems to have created the child first. Returns true only when the child closed its
     * detail, and in that case also stops shared playback through MediaPlayerManager.
     */
    public boolean ensureDialog() {
        boolean closed = false;
        if (itemsFragment.closeDetail()) {
            MediaPlayerManager.getInstance().stop();
            closed = true;
        }
        return closed;
    }

    /**
     * Also needs the child fragment; it only stops the child's detail playback.
     */
    public void reloadItems() {
        itemsFragment.stopDetailPlayback();
    }
}
