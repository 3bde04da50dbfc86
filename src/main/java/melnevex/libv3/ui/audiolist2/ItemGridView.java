/*
 * Shows audio books in a grid inside a swipe-to-refresh layout, with a progress bar that takes the
 * grid's place while loading. The view keeps its own copy of the items, which an anonymous adapter
 * reads directly for both count and binding. Taps go to an ItemClickListener depending on the
 * book's widget list, and a finished swipe refresh is passed on to the callback given to
 * setRefreshListener.
 */
package melnevex.libv3.ui.audiolist2;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.ui.audiobook.AudioBookItemView;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class ItemGridView extends LinearLayout {
  /**
   * Backing list for the adapter; setItems replaces its contents in place so the adapter keeps
   * reading the same list.
   */
  private List<AudioBookInfo> items;
  private GridView gridView;
  private ArrayAdapter<AudioBookInfo> adapter;
  private SwipeRefreshHelper refreshHelper;
  private Context context;
  private ItemClickListener itemClickListener;
  private ProgressBar progressBar;

  private CompleteCallback refreshListener;

  private int pageType;


  public ItemGridView(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    items = new ArrayList<>();
    // Inflation must come before initGrid, initRefresh and the progress bar lookup, since each of
    // them finds a child of the inflated layout.
    inflater.inflate(R.layout.audio_item_grid, this, true);
    initGrid();
    initRefresh();
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
  }

  public void setItemClickListener(ItemClickListener listener) {
    itemClickListener = listener;
  }

  public void showLoading() {
    gridView.setVisibility(INVISIBLE);
    progressBar.setVisibility(VISIBLE);
  }

  public void hideLoading() {
    gridView.setVisibility(VISIBLE);
    progressBar.setVisibility(INVISIBLE);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopRefresh();
  }

  public void setRefreshListener(CompleteCallback listener) {
    this.refreshListener = listener;
  }

  private void initRefresh() {
    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
    // refreshCallback is a field initializer, so it is already set by the time the constructor
    // reaches this call.
    refreshHelper = new SwipeRefreshHelper(getContext(), refreshLayout, refreshCallback);
  }


  public void startRefresh() {
    if (refreshHelper != null) {
      // Both end the refresh indicator. The flag asks for the "Refresh Success." toast, which
      // only startRefresh shows.
      refreshHelper.finishRefresh(true);
    }
  }

  public void stopRefresh() {
    if (refreshHelper != null) {
      refreshHelper.finishRefresh(false);
    }
  }


  private void initGrid() {
    gridView = (GridView) findViewById(R.id.grid_view);
    // The adapter's own storage stays empty: count and rows come from items, and resource 0 goes
    // unused because getView builds the views itself.
    adapter = new ArrayAdapter<AudioBookInfo>(getContext(), 0) {

      @Override
      public int getCount() {
        return items.size();
      }

      @Override
      public View getView(int position, View v, ViewGroup parent) {
        // Recycled views are rebound, so every visual state below is set on each call and not only
        // on new views.
        if (v == null) {
          v = new AudioBookItemView(getContext());
        }
        AudioBookItemView audioItem = (AudioBookItemView) v;
        audioItem.bind(items.get(position));
        audioItem.setPosition(pageType);
        if (Build.VERSION.SDK_INT > 10) {
          // Alternating background shades
          if (AppConfig.alternateRowColors) {
            // Shades go in pairs: positions 0 and 1 are light, 2 and 3 dark, so position 5 (5 % 4
            // = 1) is light and 6 is dark.
            if (position % 4 == 0 || position % 4 == 1) {
              v.setBackgroundColor(Color.parseColor("#fff5f5f5"));
            } else {
              v.setBackgroundColor(Color.parseColor("#ffe2e2e2"));
            }
          } else {
            // Here each position alternates on its own: even positions are light, odd ones dark.
            if (position % 2 == 0) {
              v.setBackgroundColor(Color.parseColor("#fff5f5f5"));
            } else {
              v.setBackgroundColor(Color.parseColor("#ffe2e2e2"));
            }
          }
        }
        if (items.get(position).isWidgetsIncluded()) {
          audioItem.showPlayIcon();
        } else {
          audioItem.hidePlayIcon();
        }
        return v;
      }
    };
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
          // A non-null, non-empty widget list opens the nested items; a null or empty one asks for
          // the detail.
          if (items.get(position).getWidgetList() != null) {

            if (items.get(position).getWidgetList().size() != 0) {
              itemClickListener.onItemSelected(items.get(position));
            } else {
              itemClickListener.onItemDetail(items.get(position));
            }
          } else {
            itemClickListener.onItemDetail(items.get(position));
          }
        } catch (Exception e) {

        }

      }
    });
  }

  public void setItems(List<AudioBookInfo> audioItems) {
    // Checked before the clear: a grid that was empty is invalidated, and one that had items gets
    // a change notice.
    boolean hasItem = items.size() != 0;
    items.clear();
    // audioItems must not be null. Its elements are copied, so later changes to the caller's list
    // do not reach the grid.
    items.addAll(audioItems);

    if (hasItem) {
      adapter.notifyDataSetChanged();
    } else {
      adapter.notifyDataSetInvalidated();
    }


  }

  private CompleteCallback refreshCallback = new CompleteCallback() {
    @Override
    public void onComplete() {
      // Throws if no refresh listener was set before a swipe finishes.
      refreshListener.onComplete();
    }
  };

  public void setPageType(int pageType) {
    this.pageType = pageType;
  }

}
