/*
 * Provides a generic base fragment that ties a RoboSpice SpiceManager to the fragment's start and
 * stop lifecycle and listens on the shared EventBus from onCreate until onDestroy. onStart starts
 * the spice service first and then calls the loadData hook, so subclasses can issue requests
 * there. A shared FollowActionListener sends follow and unfollow callbacks to overridable hooks,
 * and it shows or hides the loading layout as a fragment attaches or detaches. The paging, item
 * list and status fields are left for subclasses to manage.
 */
package melnevex.libv3.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import melnevex.libv3.FollowActionListener;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;

public class BaseFragment<T> extends Fragment implements Observer {
    /**
     * Bound to the host activity in onStart and asked to stop in onStop, so requests belong
     * between those two calls.
     */
    protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    protected int currentPage = 0;
    protected List<T> items = new ArrayList<>();
    protected boolean loading = false;
    protected boolean hasData;
    protected boolean loaded;
    protected boolean started;
    protected Spinner spinner;
    protected View contentView;
    protected int type;
    protected String  [] titles, labels;
    protected LoadingDialogHelper loadingDialog;
    protected LinearLayout loadingLayout;
    private Runnable pendingTask = null;
    private FragmentCallback fragmentCallback;
    private CancelCallback callback;
    public BaseFragment(int type, FragmentCallback callback) {
        super();
        this.fragmentCallback = callback;
        this.type = type;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is undone in onDestroy, so the singleton bus does not keep this
        // fragment as an observer after it is destroyed.
        EventBus.getInstance().addObserver(this);
        ensureDialog();
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        Log.d("startservice","start");

        // Runs after spiceManager.start so subclass requests find the service started; it runs on
        // every start, not only the first.
        loadData();

        // Set only after loadData returns, so on the first start it is still false while loadData
        // runs.
        started = true;


    }

    @Override
    public void onStop() {
        super.onStop();
        spiceManager.shouldStop();
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    private void ensureDialog () {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialogHelper(getActivity());
        }
    }

    protected void loadData() {
    }

    protected void hideLoading() {
        loadingDialog.hide();
        // The cancel callback, when present, is notified only after the dialog has been hidden.
        if(callback!=null) callback.onCancel();
    }

    /**
     * Follow events go to onWidgetChange and unfollow events go to onWidgetUpdate, so subclasses
     * override those hooks instead of the listener.
     */
    protected FollowActionListener widgetListener = new FollowActionListener() {
        @Override
        public void onUnfollow(int type, int id, WidgetInfo widgetInfo, int page) {
            onWidgetUpdate(type, id, widgetInfo, page);
        }

        @Override
        public void onFollow(int type, int id, WidgetInfo widgetInfo, int page) {
            onWidgetChange(type, id, widgetInfo, page);
        }

        @Override
        public void onFragmentAttached() {
        // Hides the loading layout once a fragment reports that it is attached; the detach
        // callback shows it again.
        loadingLayout.setVisibility(View.GONE);
        }

        @Override
        public void onFragmentDetached() {
			loadingLayout.setVisibility(View.VISIBLE);
        }
    };
    protected void onWidgetUpdate(int type, int id, WidgetInfo widgetInfo
    , int page) {

    }

    protected void onWidgetChange(int type, int id, WidgetInfo info
            , int page) {

    }

}
