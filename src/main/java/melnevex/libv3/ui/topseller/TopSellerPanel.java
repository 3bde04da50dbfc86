/*
 * Shows a list of widgets as one horizontally scrolling strip inside a vertical ListView.
 * setWidgets copies the given widgets, resets rows to a single ScrollPosition at (0, 0) and
 * attaches a fresh RowAdapter, so nothing is shown until it has been called. For each outer row,
 * RowAdapter inflates a TwoWayView, gives it a WidgetAdapter over the panel's widget list and
 * restores the saved scroll state; its scroll callback writes the state back into rows. Taps on an
 * item go to the listener set through setWidgetClickListener, which must be set before the first
 * tap.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.item.WidgetInfoAdapter;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.verticalhorizontallistview.ScrollPosition;
import melnevex.libv3.verticalhorizontallistview.TwoWayView;

public class TopSellerPanel extends LinearLayout {
    private ListView listView;
    /**
     * Holds one saved scroll state per outer row. setWidgets always leaves exactly one entry, so
     * the outer list has a single row.
     */
    private List<ScrollPosition> rows = new ArrayList<ScrollPosition>();
    private List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
    private ShopViewCallbacks listener;
    /**
     * Set only in the constructor. A value of 1 picks TopBookItemView and any other value picks
     * BookItemView, so recycled item views always match the cast in WidgetAdapter.getView.
     */
    private int layoutStyle;

    public void setWidgetClickListener(ShopViewCallbacks listener) {
        this.listener = listener;
    }

    class RowAdapter extends BaseAdapter implements TwoWayView.OnScrollListener {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new RowViewHolder();

                convertView = inflater.inflate(R.layout.base_row_listview, parent, false);
                viewHolder.listView = (TwoWayView) convertView.findViewById(R.id.list_first);
                // The adapter itself listens, so it can write each strip's scroll state into rows.
                viewHolder.listView.setOnScrollListener((TwoWayView.OnScrollListener) this);
                viewHolder.adapter = new WidgetAdapter();
                viewHolder.listView.setAdapter(viewHolder.adapter);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RowViewHolder) convertView.getTag();
            }

            // The row index is stored as the strip's tag. onScrollStateChanged reads it back to
            // find which ScrollPosition to update.
            viewHolder.listView.setTag(position);
            viewHolder.adapter.setWidgets(widgets);
            // Restores the saved first item and pixel offset. Without this, a recycled row view
            // would come back where the previous row was left rather than where this row was.
            viewHolder.listView.setSelectionFromOffset(rows.get(position).getPosition(), rows.get(position).getOffset());
            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Here position is the index inside the strip, shadowing the outer row
                    // position.
                    WidgetInfo info = (WidgetInfo) adapterView.getItemAtPosition(position);
                    listener.showMessage(info.getIdFromLinkURL());
                }
            });

            return convertView;
        }


        @Override
        public void onScrollStateChanged(TwoWayView twoWayView, int state) {
            // remember where the row was scrolled to, except while it is still flinging
            if (state != 2) {
                int firstVisibleItem = twoWayView.getFirstVisiblePosition();
                View view = twoWayView.getChildAt(0);
                // The strip scrolls sideways, so the left edge of the first child serves as the
                // offset, with 0 when there are no children. For example, a first child at left
                // -40 stores offset -40, and setSelectionFromOffset later puts it back 40 pixels
                // off the edge.
                int topY = view == null ? 0 : view.getLeft();
                rows.get((Integer) twoWayView.getTag()).setPosition(firstVisibleItem);
                rows.get((Integer) twoWayView.getTag()).setOffset(topY);
            }
        }

        @Override
        public void onScroll(TwoWayView twoWayView, int i, int i2, int i3) {

        }

        class RowViewHolder {
            TwoWayView listView;
            WidgetAdapter adapter;

        }
    }

    class WidgetAdapter extends BaseAdapter {
        private List<WidgetInfo> widgets = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Keeps the passed list rather than a copy, so this adapter reads the panel's own widget
         * list.
         */
        private void setWidgets(List<WidgetInfo> widgets) {
            this.widgets = widgets;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return widgets.size();
        }

        @Override
        public Object getItem(int position) {
            return widgets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseLinearView convertViewBase;
            if (convertView == null) {
                if (layoutStyle == 1) {
                    convertViewBase = new TopBookItemView(getContext());
                } else {
                    convertViewBase = new BookItemView(getContext());
                }

            } else {
                // Reused views are cast without a check. This holds because layoutStyle never
                // changes after construction.
                convertViewBase = (BaseLinearView) convertView;
            }

            // Each bind wraps the widget in a new WidgetInfoAdapter before handing it to the item
            // view.
            if (layoutStyle == 1) {
                ((TopBookItemView) convertViewBase).setBook(new WidgetInfoAdapter(widgets.get(position)));

            } else {
                ((BookItemView) convertViewBase).bind(new WidgetInfoAdapter(widgets.get(position)));
            }
            return convertViewBase;
        }


    }

    public TopSellerPanel(Context context, int layoutStyle) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.base_widget_list, this, true);

        this.layoutStyle = layoutStyle;
    }

    public void setWidgets(List<WidgetInfo> widgets) {
        // Copies into the panel's own list, so later changes to the caller's list are not seen.
        this.widgets.clear();
        this.widgets.addAll(widgets);

        rows.clear();
        rows.add(new ScrollPosition(0, 0));
        // A new RowAdapter is attached on every call, which drops earlier row views and their
        // scroll state.
        listView = (ListView) findViewById(R.id.listView);
        RowAdapter adapter = new RowAdapter();
        listView.setAdapter(adapter);
    }
}
