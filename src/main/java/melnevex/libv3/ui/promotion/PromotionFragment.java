/*
 * Lists promotions in a staggered grid, loads them with a RoboSpice SpiceManager, and opens a
 * tapped promotion's link through DeepLinkRouter. onStart starts the spice service and runs the
 * first load of nine items, keyed by begin or end date according to sortType. Scrolling to the end
 * then appends pages of 20, using the current item count as the offset. Swipe-to-refresh and a
 * sort change both reuse loadPromotions, and the refreshing flag decides whether the list is
 * replaced and the swipe indicator finished. The promotions list is shared with the adapter, so
 * every change to it is followed by notifyDataSetChanged.
 */
package melnevex.libv3.ui.promotion;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.shop.GetPromotionInfo;
import melnevex.libv3.service.shop.GetPromotionRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.ui.promotion.adapter.PromotionAdapter;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.SwipeRefreshHelper;

/*
 * Fragment listing promotions
 * 
 */
public class PromotionFragment extends Fragment implements AdapterView.OnItemClickListener, PromotionClickListener {

	private View rootView;
	private RecyclerView recyclerView;
	private TextView emptyView;
	/**
	 * Set once a first load returns a non-null list; after that onStart skips the initial load and
	 * keeps what is shown.
	 */
	private boolean loaded = false;
	/**
	 * Lets only one page request run at a time from the scroll listener; loadPage clears it on
	 * both success and failure.
	 */
	private boolean loadingMore;
	private PromotionAdapter adapter;
	/**
	 * 1 sorts by begin date and 2 by end date; the values match the dropdown option ids and choose
	 * the sort key sent with every request.
	 */
	private int sortType = 1;
	protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
	/**
	 * Backing list handed to the adapter; it is changed in place and never replaced, so the
	 * adapter always sees the current contents.
	 */
	private List<GetPromotionInfo> promotions = new ArrayList<GetPromotionInfo>();
	/**
	 * Keeps scroll paging off until a first loadPromotions response succeeds; a failed first load
	 * leaves it true.
	 */
	private boolean firstLoad = true;
	private LoadingDialogHelper loadingDialog;
	private PromotionMarker marker = new PromotionMarker() {};
	/**
	 * True only between refresh() and its response; it makes loadPromotions skip the loading
	 * dialog and replace the list instead of appending.
	 */
	private boolean refreshing;
	private TextView sortLabel;
	private SwipeRefreshHelper refreshHelper;
	private FragmentCallback host;


	public PromotionFragment(FragmentCallback host) {
		super();
		this.host = host;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps rootView, adapter and promotions across activity
		// recreation, which the reuse checks in onCreateView and onActivityCreated depend on.
		setRetainInstance(true);
		createLoadingDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained rootView is reused after being detached from its old parent, because a view
		// can have only one parent and inflating again would drop the loaded list.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_promotion, container, false);
			setupSortMenu();
			setupRefresh(refreshListener);
		} else {
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		recyclerView = (RecyclerView) getView().findViewById(R.id.promotion_list);
		emptyView = (TextView) getView().findViewById(R.id.empty_text);
		emptyView.setVisibility(View.GONE);

		// The adapter is built once around the shared list and only rebound to each new
		// RecyclerView.
		if (adapter == null) {
			adapter = new PromotionAdapter(promotions, getActivity());
			adapter.setOnItemClickListener(this);
		}

		recyclerView.setAdapter(adapter);
		final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
				getResources().getInteger(R.integer.grid_columns), StaggeredGridLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(layoutManager);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

				int visibleItemCount = layoutManager.getChildCount();

				// Example: with 6 children, first visible position 14 in span 0 and 20 items, 6 +
				// 14 >= 20, so loadPage(20, 20) runs. Only the first span's position is checked.
				int[] firstVisibleItem = new int[layoutManager.getSpanCount()];
				layoutManager.findFirstVisibleItemPositions(firstVisibleItem);
				// load the next page once the end of the list is reached
				if (!firstLoad && !loadingMore && ((visibleItemCount + firstVisibleItem[0]) >= layoutManager.getItemCount())) {
					loadingMore = true;
					loadPage(layoutManager.getItemCount(), 20);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests can only run between this start and shouldStop in onStop.
		spiceManager.start(getActivity());
		if (!loaded) {
			loadPromotions();
		}
	}

	@Override
	public void onStop() {
		// Ends any running swipe indicator with false before the spice service stops, since
		// pending callbacks may not arrive.
		hideRefresh();
		spiceManager.shouldStop();
		// Frees decoded bitmaps that ImageLoader holds in memory while the fragment is not
		// visible.
		ImageLoader.getInstance().clearMemoryCache();
		super.onStop();
	}

	private void setupRefresh(CompleteCallback listener) {
		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		refreshHelper = new SwipeRefreshHelper(getActivity(), refreshLayout, listener);
	}

	/**
	 * Completion callback of the swipe gesture; it starts a refresh load.
	 */
	private CompleteCallback refreshListener = new CompleteCallback() {
		@Override
		public void onComplete() {
			refresh();

		}
	};

	private void hideRefresh() {
		if (refreshHelper != null) {
			refreshHelper.finishRefresh(false);
		}

	}

	private void loadPromotions() {
		if (!refreshing) {
			// A refresh shows the swipe indicator instead, so the dialog appears only for the
			// first load and sort changes.
			loadingDialog.show(false, getActivity().getString(R.string.loading));
		}
		// The first page always starts at offset 0 with 9 items; later pages come from loadPage.
		final String sort = sortType == 1 ? "0.promotions.begindate" : "0.promotions.enddate";
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetPromotionInfo(
				sort, 0,
				9);
		spiceManager.execute(request, new RequestListener() {

			@Override
			public void onRequestFailure(SpiceException arg0) {
				// On failure loaded stays false, so the next onStart retries, and firstLoad stays
				// true, so paging stays off.
				loadingDialog.hide();
				refreshing = false;
				hideRefresh();
			}

			@Override
			public void onRequestSuccess(Object result) {
				handleResult((GetPromotionRequestResult) result);

			}

			// A null list or an exception from it is ignored. An empty list during a refresh
			// clears the old items. A non-empty list is sorted by order id and then either
			// replaces the list (refresh) or is appended.
			public void handleResult(GetPromotionRequestResult result) {
				firstLoad = false;
				if (hasResult(result)) {
					loadingDialog.hide();
					loaded = true;
					if (result.getResult().size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						if (refreshing) {
							promotions.clear();
							adapter.notifyDataSetChanged();
							refreshing = false;
							showRefresh();
						}
					} else {
						emptyView.setVisibility(View.GONE);
						sortPromotions(result);
						if (refreshing) {
							promotions.clear();
							appendPromotions(result.getResult());
							refreshing = false;
							// The refresh path finishes the indicator with true, while the failure
							// path and onStop use false.
							showRefresh();
						} else {
							loadingDialog.hide();
							appendPromotions(result.getResult());

						}
					}
				}
			}
		});

	}

	/**
	 * Must run after rootView is inflated, since sortLabel is looked up in it. Option ids 1 and 2
	 * match sortType; picking the current sort returns early, otherwise the label changes and the
	 * list reloads from offset 0 with the new key.
	 */
	private void setupSortMenu() {
		final FilterOption option1 = new FilterOption(1, getActivity().getResources().getString(R.string.sort_begin_date), null);
		final FilterOption option2 = new FilterOption(2, getActivity().getResources().getString(R.string.sort_end_date),
				null);

		final FilterDropdown dropdown = new FilterDropdown(getActivity(), 1);
		dropdown.addOption(option1);
		dropdown.addOption(option2);
		dropdown.setListener(new FilterDropdown.PopupMenuListener() {
			@Override
			public void onItemSelected(FilterDropdown filterDropdown, int position, int id, List<FilterOption> selectedOptions) {
				if (id == 1) {
					if (sortType == 1) {
						return;
					}
					sortType = 1;
					sortLabel.setText(getActivity().getResources().getString(R.string.sort_begin_date));
				} else if (id == 2) {
					if (sortType == 2) {
						return;
					}
					sortType = 2;
					sortLabel.setText(getActivity().getResources().getString(R.string.sort_end_date));
				}
				// Cleared here because loadPromotions appends when it is not refreshing, which
				// would mix old and new orderings.
				promotions.clear();
				adapter.notifyDataSetChanged();
				loadPromotions();
			}
		});
		sortLabel = (TextView) rootView.findViewById(R.id.sort_label);
		sortLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdown.show(v);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A new layout manager re-reads grid_columns, so the column count follows the resource for
		// the new configuration.
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.grid_columns),
				StaggeredGridLayoutManager.VERTICAL));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sorts the response list in place by ascending order id, e.g. ids 3, 1, 2 become 1, 2, 3.
	 * Each page is sorted on its own; a later page is not merged with earlier ones.
	 */
	private void sortPromotions(final GetPromotionRequestResult result) {
		Collections.sort(result.getResult(), new Comparator() {
			public int compare(Object item, Object item2) {
				int compareByOrder = compareByOrder((GetPromotionInfo) item, (GetPromotionInfo) item2);
				return compareByOrder;
			}

			private int compareByOrder(GetPromotionInfo item, GetPromotionInfo item2) {
				return item.getOrderId() == item2.getOrderId() ? 0 : item.getOrderId() > item2.getOrderId() ? 1 : -1;
			}
		});
	}

	private void appendPromotions(List<GetPromotionInfo> result) {
		promotions.addAll(result);
		adapter.notifyDataSetChanged();
	}

	// ------------refresh-----------------------------
	private void refresh() {
		refreshing = true;
		loadPromotions();
	}

	private void showRefresh() {
		if (refreshHelper != null) {
			refreshHelper.finishRefresh(true);
		}

	}

	private void createLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialogHelper(getActivity());
		}
	}

	/**
	 * Returns true for any non-null list, empty or not, and shows emptyView as a side effect;
	 * handleResult then sets the final visibility. An exception while reading the list counts as
	 * no result.
	 */
	private boolean hasResult(GetPromotionRequestResult result) {
		try {
			if (result.getResult() != null) {
				emptyView.setVisibility(View.VISIBLE);
				return true;
			}
		} catch (Exception ex) {

		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes the shared list, so it relies on the adapter showing items in the
		// same order.
		openLink(promotions.get(position).getLinkUrl(), promotions.get(position).getTitle(), null, 0);
	}

	@Override
	public void onPromotionClick(View view, int position) {
		Log.d("Promotion.Click", "Click on " + position + " that are " + promotions.get(position).getLinkUrl());
		openLink(promotions.get(position).getLinkUrl(), promotions.get(position).getTitle(), null, 0);
	}

	/**
	 * Unlike loadPromotions, this does not touch firstLoad or refreshing. A failure only clears
	 * loadingMore, so the next scroll tries the same offset again.
	 */
	private void loadPage(int start, int count) {
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetPromotionInfo(sortType == 1 ? "0.promotions.begindate" : "0.promotions.enddate", start,
				count);

		spiceManager.execute(request, new RequestListener() {

			@Override
			public void onRequestFailure(SpiceException arg0) {
				loadingMore = false;
			}

			@Override
			public void onRequestSuccess(Object result) {
				handleResult((GetPromotionRequestResult) result);

			}

			public void handleResult(GetPromotionRequestResult result) {
				sortPromotions(result);
				appendPromotions(result.getResult());
				loadingMore = false;
				loadingDialog.hide();
			}
		});

	}
	/**
	 * A fresh BookDetailFragment is passed as the router's target for each tap. Display mode and
	 * widgets are set after handleUri has been called with the link and title.
	 */
	private void openLink(String uri, String text, List<WidgetInfo> widgets, int index) {
		BookDetailFragment bookDetailFragment = new BookDetailFragment();
		DeepLinkRouter router = new DeepLinkRouter(getActivity(),spiceManager , bookDetailFragment);
		router.handleUri(uri, text);
		router.setDisplayMode(1);
		router.setWidgets(widgets, index);
	}
}
