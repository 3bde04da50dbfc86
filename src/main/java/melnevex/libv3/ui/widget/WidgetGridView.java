/*
 * Shows a grid of FollowWidget cells with a progress bar and a swipe-to-refresh layout, all
 * inflated from widget_grid. The view keeps its own copy of the WidgetInfo list, and the anonymous
 * ArrayAdapter reads that copy by position for both the count and cell binding. A tap on a cell
 * goes to the WidgetCallback as selected or long-selected, depending on whether it has children. A
 * tap on its follow button goes out as clicked or long-clicked, depending on its follow flag,
 * after a login check. A pull to refresh is forwarded to the refresh listener, so both listeners
 * must be set before the user can interact.
 */
package melnevex.libv3.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.WidgetCallback;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.follow.FollowWidget;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class WidgetGridView extends LinearLayout {

    /**
     * Built with resource 0 and no backing array; getView and getCount are overridden to read the
     * items field instead.
     */
    private ArrayAdapter<WidgetInfo> adapter;
    private GridView gridView;
    /**
     * Owned copy: setItems copies into it, so later changes to the caller's list do not reach the
     * grid.
     */
    private List<WidgetInfo> items = new ArrayList<>();
    /**
     * Passed to every cell through setIndex and to the follow callbacks.
     */
    private int categoryId;
    private WidgetCallback listener;
    private ProgressBar progressBar;
    private CompleteCallback refreshListener;
    private Context context;
    private SwipeRefreshHelper refreshHelper;
    /**
     * Forwards a swipe refresh straight to refreshListener, so setRefreshListener must be called
     * before the user can pull to refresh.
     */
    private CompleteCallback refreshCallback = new CompleteCallback() {
        @Override
        public void onComplete() {
            refreshListener.onComplete();
        }
    };

    public WidgetGridView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;

        // attachToRoot is true, so the layout's children join this LinearLayout; the findViewById
        // calls that follow depend on this inflate running first.
        inflater.inflate(R.layout.widget_grid, this, true);
        initGridView();
        initRefresh();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    public void setListener(WidgetCallback listener) {
        this.listener = listener;
    }

    /**
     * INVISIBLE rather than GONE, so the grid keeps its layout space while the progress bar covers
     * it.
     */
    public void showProgress() {
        gridView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        gridView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends any running refresh indicator once the view leaves the window.
        hideRefresh();
    }

    public void setRefreshListener(CompleteCallback refreshListener) {
        this.refreshListener = refreshListener;
    }

    private void initRefresh() {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshHelper = new SwipeRefreshHelper(getContext(), refreshLayout, refreshCallback);
    }

    public void showRefresh() {
        // refreshHelper is set in the constructor; the null checks guard only calls made before
        // that point.
        if (refreshHelper != null) {
            refreshHelper.finishRefresh(true);
        }
    }

    public void hideRefresh() {
        if (refreshHelper != null) {
            refreshHelper.finishRefresh(false);
        }
    }

    private void initGridView() {
        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new ArrayAdapter<WidgetInfo>(getContext(), 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled views are cast without a check, which holds because this adapter only
                // ever creates FollowWidget cells.
                convertView = convertView == null ? new FollowWidget(getContext()) : convertView;
                final FollowWidget widget = (FollowWidget) convertView;
                widget.bind(items.get(position));
                // Receives the category id, not the position.
                widget.setIndex(categoryId);

                //set background
                if(android.os.Build.VERSION.SDK_INT > 10){
                    // Two columns shade in pairs of positions: 0 and 1 get the first color, 2 and
                    // 3 the second, so position 6 gives 6 % 4 = 2 and the second color. One column
                    // alternates on every position. Runs only on API 11 and later.
                    if (AppConfig.isTwoColumn) {
                        if (position % 4 == 0 || position % 4 == 1)
                            convertView.setBackgroundColor(Color.parseColor("#fff5f5f5"));
                        else
                            convertView.setBackgroundColor(Color.parseColor("#ffe2e2e2"));
                    } else {
                        if (position % 2 == 0)
                            convertView.setBackgroundColor(Color.parseColor("#fff5f5f5"));
                        else
                            convertView.setBackgroundColor(Color.parseColor("#ffe2e2e2"));
                    }
                }

                // A null sublist throws here and is caught, so a null or empty sublist shows the
                // button and a non-empty one shows the icon.
                try {
                    if (items.get(position).getSubListSubwidgets().size() != 0)
                        widget.showIcon();
                    else
                        widget.showButton();
                } catch (Exception e) {
                    widget.showButton();
                }

                View button = convertView.findViewById(R.id.followButton);
                // Rebound on every getView because cells are recycled; position and widget are
                // captured from this bind.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                            Toast.makeText(getContext(), "Please login first.", Toast.LENGTH_SHORT).show();
                            ShopManager.getInstance().getNavigator().showLogin();
                        } else {
                            // Taps on a cell that is already loading are dropped, so one cell
                            // never sends a second request while the first is pending.
                            if (widget.getState() == FollowWidget.STATE_LOADING)
                                return;
                            toggleFollow(items.get(position), position);
                            widget.startLoading();
                        }
                    }
                });
                return convertView;
            }

            @Override
            public int getCount() {
                return items.size();
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A non-empty sublist means selected; a null or empty one means long-selected. Any
                // exception thrown here is ignored.
                try {
                    if (items.get(position).getSubListSubwidgets() != null) {
                        if (items.get(position).getSubListSubwidgets().size() != 0)
                            listener.onWidgetSelected(items.get(position));
                        else {
                            listener.onWidgetLongSelected(items.get(position));
                        }
                    } else {
                        listener.onWidgetLongSelected(items.get(position));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void setItems(List<WidgetInfo> items) {
        // If the list was empty before the call, the adapter is invalidated; otherwise it reports
        // a change. For example, the first call with 5 items invalidates, and a later one with 3
        // items notifies a change.
        boolean isDataChanged = this.items.size() != 0;
        this.items.clear();
        this.items.addAll(items);
        if (isDataChanged)
            adapter.notifyDataSetChanged();
        else
            adapter.notifyDataSetInvalidated();
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    private void toggleFollow(WidgetInfo widgetInfo, int position) {
        // A followed item is sent as long-clicked and an unfollowed one as clicked; the listener
        // decides what each means.
        if (widgetInfo.getIsFollow())
            listener.onWidgetLongClicked(categoryId, widgetInfo, position);
        else
            listener.onWidgetClicked(categoryId, widgetInfo, position);
    }

    public void updateFollowState(int position, boolean isFollow) {
        // Changes the flag on the stored object. The remove and add then put that same object back
        // at the same index, so the list order does not change.
        items.get(position).setIsFollow(isFollow);

        WidgetInfo tempWidgetInfo = new WidgetInfo();
        tempWidgetInfo = items.get(position);

        items.remove(position);
        items.add(position, tempWidgetInfo);

        adapter.notifyDataSetChanged();
    }

    /**
     * Rebinds every visible cell from items without changing the list.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

}
