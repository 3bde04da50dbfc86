/*
 * Shows a vertical list of audiobook widget rows inside a swipe-to-refresh container, each row
 * drawn as a carousel, a horizontal list or a book grid according to the item's type. The
 * constructor inflates the layout, then builds the ListView adapter and the SwipeRefreshHelper.
 * Callers then push data through setItems, replaceItems or updateItems, which copy it into one
 * list that the inner adapter reads directly. Taps inside rows are forwarded to the
 * AudioBookActionListener given by setListener.
 */
package melnevex.libv3.ui.audiobook;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.utilities.SwipeRefreshHelper;
import melnevex.libv3.verticalhorizontallistview.TwoWayView;

/**
 * An audio widget list
 */
public class AudioWidgetListView extends LinearLayout {
    /**
     * Owned by this view and read directly by WidgetAdapter. The setters copy the caller's
     * elements in, so adding to or removing from the caller's list afterwards is not seen here.
     */
    private List<AudioBookInfo> items = new ArrayList<>();
    private ListView listView;
    private WidgetAdapter adapter;
    private SwipeRefreshHelper refresher;
    /**
     * May be null until setListener runs. Carousels get it on every bind and click handlers read
     * it at tap time. Each grid row's AudioBookCatalogAdapter, however, receives the value current
     * when that row is first inflated, so set the listener before the list is shown.
     */
    private AudioBookActionListener listener;

    public void setListener(AudioBookActionListener listener) {
        this.listener = listener;
    }

    /**
     * The layout must be inflated into this view before setupList and setupRefresh, since both
     * look up child views by id. type becomes the adapter's row type, and refresher is handed to
     * the swipe helper.
     */
    public AudioWidgetListView(Context context, int type, CompleteCallback refresher) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.audio_widget_list, this, true);

        setupList(type);
        setupRefresh(refresher);
    }

    /**
     * Ends refreshing through the helper with finishRefresh(false) when the view leaves the
     * window.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRefreshing();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void hideProgress() {
        ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
        bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Used for the first fill: hides the progress bar, replaces the contents and redraws the rows.
     */
    public void setItems(List<AudioBookInfo> items) {
        hideProgress();
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Like setItems but leaves the progress bar alone, and notifies the adapter once with the list
     * empty and again after refilling.
     */
    public void replaceItems(List<AudioBookInfo> items) {
        this.items.clear();
        adapter.notifyDataSetChanged();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    private void setupList(int type) {
        listView = (ListView) findViewById(R.id.listView);
        adapter = new WidgetAdapter(type);
        listView.setAdapter(adapter);
    }

    private void setupRefresh(CompleteCallback callback) {
        SwipeRefreshLayout swipeEventNews = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        refresher = new SwipeRefreshHelper(getContext(), swipeEventNews, callback);
    }

    /**
     * Passes true to finishRefresh, where stopRefreshing passes false; both do nothing while the
     * helper is absent.
     */
    private void startRefreshing() {
        if (refresher != null) refresher.finishRefresh(true);
    }

    private void stopRefreshing() {
        if (refresher != null) refresher.finishRefresh(false);
    }

    /**
     * Calls startRefreshing first, then swaps in the new contents and redraws the rows.
     */
    public void updateItems(List<AudioBookInfo> items) {
        startRefreshing();
        if (this.items != null) this.items.clear();
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each entry of items to one of three row views. The outer ListView recycles rows per
     * view type, so a convertView handed to getView came from the same type and its tag holds the
     * matching WidgetViewHolder.
     */
    class WidgetAdapter extends BaseAdapter implements TwoWayView.OnScrollListener {
        /**
         * Grid column count for the screen width, worked out once when the adapter is built.
         */
        private int columnCount = 0;
        /**
         * Row type given to the view's constructor, handed on to every grid row's catalog adapter.
         */
        private int rowType;
        /**
         * The carousel row most recently bound in getView.
         */
        private View cachedView;
        LayoutInflater inflater;

        @Override
        public Object getItem(int position) {
            return getWidget(position);
        }

        public WidgetAdapter(int rowType) {
            this.rowType = rowType;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            columnCount = computeColumnCount();
        }

        /**
         * Divides the screen width by one card plus its margin and caps the result at 4. Example:
         * 1080 px over a 300 px cell gives 3; 2560 px gives 8, which is capped to 4.
         */
        private int computeColumnCount() {
            int width = getResources().getDisplayMetrics().widthPixels;
            int cellWidth = (int) (getResources().getDimension(R.dimen.card_width) + getResources().getDimension(R.dimen.card_margin));
            int columns = width / cellWidth;

            // force the columns equal or less than 4
            if (columns <= 4) {
                return columns;
            }

            return 4;
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        public AudioBookInfo getWidget(int position) {
            return items.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Maps the item's own type to a view type below getViewTypeCount. Item type 2 becomes the
         * carousel (0), 3 the horizontal list (1) and 1 the grid (2); any other value falls back
         * to 0, the carousel.
         */
        @Override
        public int getItemViewType(int position) {
            int type = items.get(position).getType();
            int v = 0;
            switch (type) {
                case 1:
                    v = 2;
                    break;
                case 2:
                    v = 0;
                    break;
                case 3:
                    v = 1;
                    break;
            }
            return v;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override public View getView(final int position, View view, ViewGroup parent) {

            // Positions past the end of items get a plain platform row instead of indexing out of
            // range.
            if (position >= items.size()) {
                view = inflater.inflate(android.R.layout.test_list_item, parent, false);
            } else {
                final WidgetViewHolder holder;
                final int type = this.getItemViewType(position);
                // Carousel rows reuse the recycled view only when it already is an
                // AudioBookCarousel. They are rebound with the row's books and the current
                // listener on every call.
                if (type == 0) {
                    AudioBookCarousel carousel = (view instanceof AudioBookCarousel)
                            ? (AudioBookCarousel) view : new AudioBookCarousel(getContext());
                    carousel.setBooks(items.get(position).getWidgetList());
                    carousel.setListener(listener);
                    cachedView = carousel;
                    view = cachedView;
                } else {
                    // The holder and child views are built once per inflated row; a recycled row
                    // gets its holder back from the tag.
                    if (view == null) {

                        holder = new WidgetViewHolder();

                        if (type != 0) {
                            if (type == 1) {
                                view = inflater.inflate(R.layout.item_audio_book_list, parent, false);
                                if (Build.VERSION.SDK_INT > 10) {
                                    view.setBackgroundResource(R.drawable.bg_center_item);
                                }
                                holder.list = (TwoWayView) view.findViewById(R.id.list);
                                holder.list.setOnScrollListener(this);
                                holder.carouselAdapter = new AudioBookListAdapter(
                                        getContext());
                                holder.list.setAdapter(holder.carouselAdapter);
                            } else if (type == 2) {
                                view = inflater.inflate(R.layout.item_audio_book_grid, parent, false);
                                if (Build.VERSION.SDK_INT > 10) {
                                    view.setBackgroundResource(R.drawable.bg_center_item);
                                }
                                holder.list = (TwoWayView) view.findViewById(R.id.list);
                                holder.list.setOnScrollListener(this);
                                holder.grid = (GridView) view.findViewById(R.id.grid);
                                holder.gridContainer = (LinearLayout) view.findViewById(R.id.containerGrid);
                                holder.image = (ImageView) view.findViewById(R.id.imageLink);
                                holder.title = (TextView) view.findViewById(R.id.textTitle);
                                // The grid keeps the screen column count set here; the column
                                // figure for each binding goes to the catalog adapter instead.
                                holder.grid.setNumColumns(columnCount);
                                holder.innerAdapter = new AudioBookCatalogAdapter(getContext(), listener);
                                holder.grid.setAdapter(holder.innerAdapter);
                            }
                        }
                        view.setTag(holder);
                    } else {
                        holder = (WidgetViewHolder) view.getTag();
                    }

                    // tag the list with its row position
                    holder.list.setTag(position);

                    // bind the row by its view type
                    if (type != 0) {
                        if (type == 1) {
                            // Every bind installs a new click listener, so the handler captures
                            // this row's position and type and reads items again at tap time.
                            holder.carouselAdapter.setBooks(items.get(position).getWidgetList());
                            holder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                                    AudioBookInfo book = (AudioBookInfo) parent.getItemAtPosition(itemPosition);
                                    AudioBookInfo widget = items.get(position);
                                    String title = widget.getTitle();
                                    if (title == null) title = book.getTitle();
                                    // Inside a list row type is 1, so a tap reports onBookClicked.
                                    // The title is the widget's, or the book's own title when the
                                    // widget has none.
                                    if (type == 2) {
                                        listener.onBookMoved(book, title, widget, itemPosition);
                                    } else {
                                        listener.onBookClicked(book, title);
                                    }
                                }
                            });
                        } else if (type == 2) {

                            holder.list.setVisibility(View.GONE);
                            holder.grid.setVisibility(View.VISIBLE);

                            int numCols = 0;
                            // Rows with more than eight books get twice the columns and a
                            // container that wraps its content; smaller rows keep the screen
                            // column count and the fixed grid_min_height. Example: with 3 columns,
                            // a row of 10 books passes 6 to setData, while a row of 8 passes 3.
                            if (items.get(position).getWidgetList().size() > 8) {
                                numCols = columnCount * 2;
                                ViewGroup.LayoutParams layoutParams = holder.gridContainer.getLayoutParams();
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                holder.gridContainer.setLayoutParams(layoutParams);
                            } else {
                                numCols = columnCount;
                                ViewGroup.LayoutParams layoutParams = holder.gridContainer.getLayoutParams();
                                layoutParams.height = (int) getResources().getDimension(R.dimen.grid_min_height);
                                holder.gridContainer.setLayoutParams(layoutParams);
                            }

                            holder.innerAdapter.setData(items.get(position).getWidgetList(), rowType, numCols);
                            AudioBookInfo widget = items.get(position);
                            TextView mTextTitle = (TextView) view.findViewById(R.id.textTitle);
                            mTextTitle.setText(widget.getTitle());
                            TextView mTextLink = (TextView) view.findViewById(R.id.textLink);
                            mTextLink.setOnClickListener(new OnClickListener() {
                                @Override public void onClick(View v) {
                                    // The list may have been replaced since binding, so the
                                    // position is checked again before reading it.
                                    if (position < items.size()) {
                                        AudioBookInfo widget = items.get(position);
                                        listener.onLabel(widget.getLinkUrl(), widget.getTitle());
                                    }
                                }
                            });
                            ImageView mImageLink = (ImageView) view.findViewById(R.id.imageLink);
                            // The link text and image show only when the widget has a link URL;
                            // INVISIBLE keeps their space in the layout.
                            if (widget.getLinkUrl() != null) {
                                mTextLink.setVisibility(View.VISIBLE);
                                mImageLink.setVisibility(View.VISIBLE);

                            } else {
                                mTextLink.setVisibility(View.INVISIBLE);
                                mImageLink.setVisibility(View.INVISIBLE);
                            }
                            holder.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int itemPosition,
                                                        long id) {
                                    // Taps on grid cells past this row's book list are ignored.
                                    // Inside a grid row type is 2, so a tap reports onBookMoved
                                    // with the book, title, widget and cell index.
                                    if (itemPosition >= items.get(position).getWidgetList().size()) return;
                                    AudioBookInfo book = (AudioBookInfo) parent.getItemAtPosition(itemPosition);
                                    AudioBookInfo widget = items.get(position);
                                    String title = widget.getTitle();
                                    if (title == null) title = book.getTitle();
                                    if (type == 2) {
                                        listener.onBookMoved(book, title, widget, itemPosition);
                                    } else {
                                        listener.onBookClicked(book, title);
                                    }
                                }
                            });

                        }
                    }

                }
            }
            return view;
        }

        @Override public void onScrollStateChanged(TwoWayView view, int scrollState) {
            switch (scrollState) {
                default:
                    break;
            }

        }

        @Override public void onScroll(TwoWayView view, int first, int visibleCount, int totalCount) {

        }

        /**
         * Holds child views per inflated row. list is set for both list and grid rows,
         * carouselAdapter only for list rows, and grid, gridContainer, innerAdapter, title and
         * image only for grid rows.
         */
        class WidgetViewHolder {
            TextView title;
            GridView grid;
            TwoWayView list;
            LinearLayout gridContainer;
            AudioBookCatalogAdapter innerAdapter;
            AudioBookListAdapter carouselAdapter;
            ImageView image;
        }
    }
}
