/*
 * Shows widgets as one horizontally scrolling strip inside a vertical ListView and lets the user
 * mark one item as selected. setWidgets keeps the caller's list, resets rows to a single
 * ScrollPosition at (0, 0) and attaches a new SelectableRowAdapter. Each row's TwoWayView gets a
 * SelectableWidgetAdapter over that list; its scroll state is restored on bind and saved when
 * scrolling settles. A tap reports the widget and its index through onWidgetSelected and marks
 * that index as selected in the row's adapter, so the listener must be set before the first tap.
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
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.verticalhorizontallistview.ScrollPosition;
import melnevex.libv3.verticalhorizontallistview.TwoWayView;

public class TopSellerSelectPanel extends LinearLayout {
    private ListView listView;
    private List<ScrollPosition> rows = new ArrayList<>();
    private List<WidgetInfo> widgets = new ArrayList<>();
    private ShopViewCallbacks listener;
    /**
     * Set only in the constructor. A value of 1 picks SelectableGridItemView and any other value
     * picks SelectableItemView, which keeps the unchecked casts on recycled views valid.
     */
    private int layoutStyle;

    public void setWidgetClickListener(ShopViewCallbacks listener) {
        this.listener = listener;
    }

    class SelectableRowAdapter extends BaseAdapter implements TwoWayView.OnScrollListener {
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
            SelectableRowViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new SelectableRowViewHolder();

                convertView = inflater.inflate(R.layout.base_row_listview, parent, false);
                viewHolder.listView = (TwoWayView) convertView.findViewById(R.id.list_first);
                // The adapter writes each strip's scroll state into rows from its own scroll
                // callback.
                viewHolder.listView.setOnScrollListener((TwoWayView.OnScrollListener) this);
                viewHolder.adapter = new SelectableWidgetAdapter();
                viewHolder.listView.setAdapter(viewHolder.adapter);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SelectableRowViewHolder) convertView.getTag();
            }

            // The row index is stored as the tag so that onScrollStateChanged can find this row's
            // ScrollPosition.
            viewHolder.listView.setTag(position);
            viewHolder.adapter.setWidgets(widgets);
            // Restores the saved first item and offset, so a recycled row view shows its own row's
            // scroll position.
            viewHolder.listView.setSelectionFromOffset(rows.get(position).getPosition(), rows.get(position).getOffset());
            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    WidgetInfo info = (WidgetInfo) adapterView.getItemAtPosition(position);
                    // Here position is the index inside the strip, not the outer row index.
                    listener.onWidgetSelected(info,position);
                    // Selection belongs to this row's adapter. Notifying a change redraws every visible
                    // item so only the tapped one appears selected.
                    viewHolder.adapter.setSelectedPosition(position);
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
                // The strip scrolls sideways, so the first child's left edge is taken as the
                // offset, or 0 when the strip has no children. For example, a first child at left
                // -25 saves offset -25, which setSelectionFromOffset reapplies on the next bind.
                int topY = view == null ? 0 : view.getLeft();
                rows.get((Integer) twoWayView.getTag()).setPosition(firstVisibleItem);
                rows.get((Integer) twoWayView.getTag()).setOffset(topY);
            }
        }

        @Override
        public void onScroll(TwoWayView twoWayView, int i, int i2, int i3) {

        }

        class SelectableRowViewHolder {
            TwoWayView listView;
            SelectableWidgetAdapter adapter;

        }
    }

    class SelectableWidgetAdapter extends BaseAdapter {
        private List<WidgetInfo> widgets = new ArrayList<>();
        /**
         * A value of -1 means nothing has been selected yet. It is not reset when setWidgets hands
         * the adapter a new list.
         */
        private int selectedPosition = -1;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        /**
         * Keeps a reference to the panel's list rather than a copy.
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
                    convertViewBase = new SelectableGridItemView(getContext());
                } else {
                    convertViewBase = new SelectableItemView(getContext());
                }

            } else {
                convertViewBase = (BaseLinearView) convertView;
            }

            if (layoutStyle == 1) {
                ((SelectableGridItemView) convertViewBase).setWidget(widgets.get(position));
                // While nothing is selected, neither showSelected nor showUnselected is called, so
                // the item view keeps the state it was built or last bound with.
                if (selectedPosition != -1) {
                    if ((selectedPosition) == position) {
                        ((SelectableGridItemView) convertViewBase).showSelected();
                    } else {
                        ((SelectableGridItemView) convertViewBase).showUnselected();
                    }
                }
            } else {
                ((SelectableItemView) convertViewBase).setWidget(widgets.get(position));
                if (selectedPosition != -1) {
                    if ((selectedPosition) == position) {
                        ((SelectableItemView) convertViewBase).showSelected();
                    } else {
                        ((SelectableItemView) convertViewBase).showUnselected();
                    }
                }
            }
            return convertViewBase;


        }


    }

    public TopSellerSelectPanel(Context context, int layoutStyle) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.base_widget_list, this, true);

        this.layoutStyle = layoutStyle;
    }

    public void setWidgets(List<WidgetInfo> widgets) {
        // Keeps the caller's list itself, so later changes the caller makes to it appear on the
        // next redraw.
        this.widgets = widgets;

        rows.clear();
        rows.add(new ScrollPosition(0, 0));
        listView = (ListView) findViewById(R.id.listView);
        // A new adapter on every call drops earlier row views, their scroll state and any
        // selection.
        SelectableRowAdapter adapter = new SelectableRowAdapter();
        listView.setAdapter(adapter);
    }
}
