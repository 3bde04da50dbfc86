/*
 * Lays out a widget result as titled rows, each holding two lines of book cells, and opens either
 * a tapped cell or a row's back-issue list. renderRows rebuilds every row from the widgets field
 * and is rerun by refresh, setWidgets and configuration changes. Because of that it depends on
 * rootView and on the inflater stored in onCreateView. A tapped cell opens through a
 * DeepLinkRouter. A row's more button fetches back issues by the row's id under a loading dialog,
 * then pushes a WidgetListFragment2 onto the back stack. The SpiceManager runs between onStart and
 * onStop.
 */
package melnevex.libv3.ui.feature.audiodetail;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActionHandler;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetListRequestResult;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.ui.widget.WidgetListFragment2;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class WidgetListFragment extends Fragment
{
    private boolean loaded = false;
    private int type;
    private WidgetRequestResult result;
    private List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
    private SwipeRefreshHelper swipeRefresher;
    private CompleteCallback listener;
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private LoadingDialogHelper dialog;
    /**
     * Creates the loading dialog only once; onStop and the back-issue callbacks use it, so
     * onCreate must have run first.
     */
    private void ensureDialog() {
        if (dialog == null) {
            dialog = new LoadingDialogHelper(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ensureDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
    {
        // Kept because renderRows also runs later, from refresh, setWidgets and
        // onConfigurationChanged.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_widget_rows , container , false);

        initRefresh(listener);
        renderRows();

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop()
    {
        setRefreshing(false);
        spiceManager.shouldStop();

        // clear cache
        ImageLoader.getInstance().clearMemoryCache();
        // Hides the loading dialog, which a pending back-issue request may have left on screen.
        dialog.hide();

        super.onStop();
    }

    private void initRefresh(CompleteCallback listener) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresher = new SwipeRefreshHelper(getActivity(), swipe, listener);
    }

    public void setRefreshing(boolean refresh) {
        if (swipeRefresher != null) {
            swipeRefresher.finishRefresh(refresh);
        }
    }

    public WidgetListFragment() {
    }

    private LayoutInflater inflater;
    private void renderRows()
    {
        final LinearLayout root = (LinearLayout) rootView.findViewById(R.id.widget_rows);
        // Width 0 with weight 1 gives every cell, real or blank, an equal share of its line; all
        // of them share this one params object.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0 , ViewGroup.LayoutParams.WRAP_CONTENT , 1);

        // Old rows are removed first, so repeated renders do not stack duplicates.
        rowViews.clear();
        root.removeAllViews();

        for (final WidgetInfo widget : widgets)
        {
            ViewGroup rowContainer = (ViewGroup) inflater.inflate(R.layout.item_widget_row , root , false);
            TextView rowTitle = (TextView) rowContainer.findViewById(R.id.row_title);
            rowTitle.setText(widget.getTitle());
            // Read on every render, so a configuration change can give a different number of cells
            // per line.
            int rowMax = getResources().getInteger(R.integer.items_per_row);

            // two lines per row, empty cells are filled with blank views
            int max = rowMax * 2;
            // Example: with items_per_row 3, max is 6; k from 0 to 2 goes to row_top and 3 to 5
            // goes to row_bottom, and with four sub-widgets cells 4 and 5 are blank. Sub-widgets
            // beyond max are not shown.
            for (int k = 0 ; k < max ; k++)
            {
                LinearLayout column = null;
                if (k < rowMax)
                {
                    column = (LinearLayout) rowContainer.findViewById(R.id.row_top);
                }
                else
                {
                    column = (LinearLayout) rowContainer.findViewById(R.id.row_bottom);
                }

                if (k < widget.getSubListSubwidgets().size()) {
                    final WidgetInfo subWidget = widget.getSubListSubwidgets().get(k);
                    WidgetInfoAdapter adapter = new WidgetInfoAdapter(subWidget, type);
                    // Each cell gets its own ShopActionHandler bound to this fragment and the
                    // shared SpiceManager.
                    ShopActionHandler listener = new ShopActionHandler(this, spiceManager, type);

                    FeatureBookView bookView = new FeatureBookView(getActivity(), spiceManager, listener, type);
                    bookView.bind(adapter);

                    // The loop index is copied into a final local so the click listener can
                    // capture it.
                    final int pos = k;

                    bookView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the tapped cell and gives the router the whole row list with
                            // this cell's index.
                            openWidgetList(subWidget.getLinkUrl(), subWidget.getTitle(), widget.getSubListSubwidgets(), pos);

                        }
                    });

                    bookView.setLayoutParams(params);

                    column.addView(bookView);
                }
                else
                {
                    View spaceView = new FrameLayout(getActivity());
                    spaceView.setLayoutParams(params);
                    column.addView(spaceView);
                }
            }

            final View more = rowContainer.findViewById(R.id.row_more);
            more.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Shown before the request and hidden on both the success and the failure
                    // path.
                    dialog.show(false ,getActivity().getString(R.string.loading));
                    Uri uri = Uri.parse(widget.getLinkUrl());
                    // The id query parameter of the row's link URL serves as the magazine code and
                    // is also passed to WidgetListFragment2.
                    final String id = uri.getQueryParameter("id");
                    SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetBackIssueByMagazineCode(id);

                    spiceManager.execute(request, new RequestListener<WidgetListRequestResult>() {
                        @Override
                        public void onRequestSuccess(WidgetListRequestResult result) {
                            handleResult(result);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            Toast.makeText(getActivity() ,"Failed, Please try again" , Toast.LENGTH_SHORT).show();
                            dialog.hide();
                        }

                        public void handleResult(WidgetListRequestResult result)
                        {
                            dialog.hide();
                            String title = getResources().getString(R.string.back_issues);
                            WidgetListFragment2 f =new WidgetListFragment2(result.getResult(), type, id);
                            // The back title is shown and pushed before the new fragment is
                            // swapped in.
                            FragmentTabs.showBackTitle(title);
                            FragmentTabs.pushTitle(title);

                            // Replaces the current content and records the step on the back stack,
                            // so Back returns to these rows.
                            FragmentTransaction transaction  = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, f);
                            transaction.setTransition(4099);
                            transaction.addToBackStack((String) null);
                            transaction.commit();
                        }
                    });
                }
            });

            rowViews.add(rowContainer);
            root.addView(rowContainer);
        }
    }

    /**
     * Builds a new BookDetailFragment and DeepLinkRouter for each tap and gives the router the
     * URL, then the display mode, then the row list and the selected index.
     */
    private void openWidgetList(String url, String title, List<WidgetInfo> widgets, int selected) {
        BookDetailFragment fragment = new BookDetailFragment();
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, fragment);
        router.handleUri(url, title);
        router.setDisplayMode(type);
        router.setWidgets(widgets, selected);
    }

    /**
     * Each entry of the result's sub-widget list becomes one row.
     */
    public WidgetListFragment(int type, WidgetRequestResult result, CompleteCallback listener) {
        this.type = type;
        this.listener = listener;
        this.result = result;
        this.widgets = result.getResult().getSubListSubwidgets();
    }

    public void refresh()
    {
        renderRows();
    }

    /**
     * Replaces the rows and rebuilds them at once, so the view must already exist.
     */
    public void setWidgets(List<WidgetInfo> widgets)
    {
        this.widgets = widgets;
        this.loaded = false;
        renderRows();
    }

    private View rootView;
    private List<View> rowViews = new ArrayList<View>();


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilding picks up the items_per_row value for the new configuration.
        renderRows();
    }
}
