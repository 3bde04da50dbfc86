/*
 * Shows one widget's title and cover, a grid of its child items, and a follow button. The grid
 * reads the shared widgets list directly. Scrolling to the end requests the next page through
 * spiceManager, and each page is appended to that list. Taps on a grid item, and the actions of
 * each item view through actionListener, become deep-link or ShopActionHelper loads. The follow
 * button only reports to followListener and shows a spinner. The caller must then call
 * setFollowState to hide the spinner, update the label and record the new state in widgetInfo.
 * initViews must run before updateWidgets or setFollowState.
 */
package melnevex.libv3.ui.browse;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.FollowActionListener;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;

public class WidgetDetailFragment extends Fragment {

	private RelativeLayout followContainer;
	private ProgressBar progressBar;
	private TextView followLabel, titleView;
	private ImageView coverImage;
	private GridView gridView;
	private View rootView;
	private ArrayAdapter<WidgetInfo> widgetAdapter;
	/**
	 * The list the grid draws from. getCount and getView read this field directly, so a page
	 * appended by loadSubWidgets or a list set by updateWidgets is what changes the grid. The
	 * ArrayAdapter's own item list stays empty.
	 */
	private List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions = MainApplication.getRoundedOptions(10, R.drawable.default_cover);
    /**
     * Shared by page loading, every FeatureBookView, ShopActionHelper and DeepLinkRouter. It is
     * started in onStart and asked to stop in onStop, so requests run only while the fragment is
     * started.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
	private String widgetId;
	/**
	 * requestType is -1 until a ShopActions callback stores its action code here. The helpers that
	 * callback creates receive that code, and it keeps the last value afterwards. position is
	 * passed back unchanged to followListener.
	 */
	private int contentType, sourceType, position, requestType;
	private boolean showFollow, loadingMore;
	private WidgetInfo widgetInfo;
	private FollowActionListener followListener;

	public WidgetDetailFragment() {
		loadingMore = false;
		requestType = -1;
	}
	
	/**
	 * A null list keeps the empty list built at the field, so getCount returns 0 instead of
	 * failing.
	 */
	public WidgetDetailFragment(List<WidgetInfo> widgets, WidgetInfo widgetInfo, String widgetId, int contentType, int sourceType, boolean showFollow, FollowActionListener followListener, int position) {
		if (widgets != null) {
			this.widgets = widgets;
		}
		this.widgetInfo = widgetInfo;
		this.widgetId = widgetId;
		this.contentType = contentType;
		this.sourceType = sourceType;
		this.showFollow = showFollow;
		this.followListener = followListener;
		this.position = position;
		loadingMore = false;
		requestType = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_widget_detail, container, false);
		initViews();
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		spiceManager.start(getActivity());
	}
	
	@Override
	public void onStop() {
		spiceManager.shouldStop();
		// ImageLoader is a singleton, so this drops cached images held for other screens as well.
		ImageLoader.getInstance().clearMemoryCache();
	    super.onStop();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void initViews() {
		titleView = (TextView) rootView.findViewById(R.id.widget_title);
		coverImage = (ImageView) rootView.findViewById(R.id.widget_image);
		gridView = (GridView) rootView.findViewById(R.id.widget_grid);
		followContainer = (RelativeLayout) rootView.findViewById(R.id.follow_button);
		followLabel = (TextView) rootView.findViewById(R.id.follow_text);
		progressBar = (ProgressBar) rootView.findViewById(R.id.follow_progress);
		titleView.setText(widgetInfo.getTitle());
		// A null URL shows the bundled default cover and skips loading.
		if (widgetInfo.getImageUrl() == null) {
			coverImage.setImageResource(R.drawable.default_cover);
		} else {
			imageLoader.displayImage(widgetInfo.getImageUrl(), coverImage, imageOptions);
		}
		// Built with resource 0 and no items; getView and getCount are overridden, so neither is
		// used.
		widgetAdapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Every view this adapter returns is a FeatureBookView, so a recycled convertView
				// can be cast back and rebound. Each new view gets actionListener, so its actions
				// call back into this fragment.
				FeatureBookView bookView = (FeatureBookView) (convertView == null ? new FeatureBookView(getContext(), spiceManager, actionListener, contentType) : convertView);
				bookView.bind(new WidgetInfoAdapter(widgets.get(position), contentType));
				return bookView;
			}
			@Override
			public int getCount() {
				return widgets.size();
			}
		};
		gridView.setAdapter(widgetAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item's own link is routed, but with the parent widget's title rather than
				// the item's.
				openWidgetLink(widgets.get(position).getLinkUrl(), widgetInfo.getTitle());
			}
		});
		gridView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 12 and visibleItemCount 8 give 20. If totalItemCount
				// is also 20, the next page is requested from offset 20.
				int lastPosition = firstVisibleItem + visibleItemCount;
				// With nothing visible the sum is 0, so an empty grid never requests a page.
				if (lastPosition != 0) {
					if (lastPosition == totalItemCount && !loadingMore) {
						// Blocks repeat requests while scrolling continues. Only updateWidgets
						// or a failed request clears it, so an empty page leaves it set and no
						// further pages are requested.
						loadingMore = true;
						loadSubWidgets(totalItemCount, 60);
					}
				}
			}
		});
		// The follow button is hidden only for contentType 2 with sourceType 0; every other
		// combination shows it.
		if (contentType == 2) {
			if (sourceType == 0) {
				followContainer.setVisibility(View.GONE);
			} else {
				followContainer.setVisibility(View.VISIBLE);
			}
		} else {
			followContainer.setVisibility(View.VISIBLE);
		}
		if (AppConfig.enabled) {
			// The button's initial look comes from widgetInfo's follow flag. Afterwards only
			// setFollowState changes it.
			if (widgetInfo.getIsFollow()) {
				if (Build.VERSION.SDK_INT >= 16) {
					followContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_unfollow));
				} else {
					followContainer.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_unfollow));
				}
				followLabel.setText("Unfollow");
			} else {
				if (Build.VERSION.SDK_INT >= 16) {
					followContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_follow));
				} else {
					followContainer.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_follow));
				}
				followLabel.setText("Follow");
			}
		} else {
			if (widgetInfo.getIsFollow()) {
				if (Build.VERSION.SDK_INT >= 16) {
					followContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_unfollow));
				} else {
					followContainer.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_unfollow));
				}
				followLabel.setText("Unfollow");
			} else {
				if (Build.VERSION.SDK_INT >= 16) {
					followContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_follow));
				} else {
					followContainer.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_follow));
				}
				followLabel.setText("Follow");
			}
		}
		rootView.findViewById(R.id.follow_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggleFollow picks follow or unfollow from the current flag. The spinner stays
				// visible until the caller answers through setFollowState.
				toggleFollow(widgetInfo, position);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setFollowBackground(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Needs widgetAdapter from initViews. A null list keeps the current one but still refreshes
	 * the grid and clears loadingMore, which allows the next page request.
	 */
	public void updateWidgets(List<WidgetInfo> widgets) {
		if (widgets != null) {
			this.widgets = widgets;
		}
		widgetAdapter.notifyDataSetChanged();
		loadingMore = false;
	}
	
	private void openLink(String linkUrl) {
		// The id is everything after "?id=". For example, "shop/book?id=42" gives "42".
		int idIndex = linkUrl.indexOf("?id=");
		String id = linkUrl.substring(idIndex + "?id=".length(), linkUrl.length());
		if (contentType == 1) {
			new ShopActionHelper(getActivity(), 1, requestType, spiceManager).loadBook(id);
		} else {
			ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, requestType, spiceManager);
			// The path is the text after "magazine" plus one separator character. For example,
			// "shop/magazine/issue?id=7" gives "issue?id=7", which takes the issue branch with
			// "7". A path without "issue" loads the magazine by the id taken from the whole URL.
			int magazineIndex = linkUrl.indexOf("magazine");
			String path = linkUrl.substring(magazineIndex + "magazine".length() + 1);
			if (path.contains("issue")) {
				int issueId = path.indexOf("?id=");
				String issueIds = path.substring(issueId + "?id=".length());
				helper.loadMagazineIssue(issueIds);
			} else {
				helper.loadMagazine(id);
			}
		}
	}
	
	private void openWidgetLink(String linkUrl, String title) {
		BookDetailFragment details = new BookDetailFragment();
		// The router gets a fresh BookDetailFragment. The display mode is set only after handleUri
		// returns.
		final DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, details);
		router.handleUri(linkUrl, title);
		router.setDisplayMode(contentType);
	}
	
	private void loadSubWidgets(int offset, int limit) {
		// offset is the number of items already in the grid, so each page continues where the list
		// ends; at most 60 items are asked for.
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(widgetId, offset, limit);
		spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
			@Override
			public void onRequestSuccess(Object resultback) {
				handleResult((SubWidgetRequestResult) resultback);
			}
			@Override
			public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
				// Clearing the flag lets the next scroll to the end retry the same offset.
				loadingMore = false;
			}
			public void handleResult(SubWidgetRequestResult response) {
				if (response.getResult().size() != 0) {
					// addAll changes the list the adapter already reads. updateWidgets gets the
					// same list back, so its job here is the refresh and clearing loadingMore.
					widgets.addAll(response.getResult());
					updateWidgets(widgets);
				}
			}
		});
	}
	
	private void toggleFollow(WidgetInfo widgetInfo, int position) {
		// followListener must not be null once the button is clicked. position and both type codes
		// are passed back for the caller to locate this widget.
		if (widgetInfo.getIsFollow()) {
			followListener.onUnfollow(contentType, sourceType, widgetInfo, position);
		} else {
			followListener.onFollow(contentType, sourceType, widgetInfo, position);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setFollowState(boolean state) {
		// Besides restyling the button and hiding the spinner from the click, this writes the
		// state into widgetInfo. As a result, the next click calls the opposite listener method.
		if (state) {
			if (Build.VERSION.SDK_INT >= 16) {
				followContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_unfollow));
			} else {
				followContainer.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_unfollow));
			}
			progressBar.setVisibility(View.INVISIBLE);
			followLabel.setText("Unfollow");
			widgetInfo.setIsFollow(state);
		} else {
			if (Build.VERSION.SDK_INT >= 16) {
				followContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_follow));
			} else {
				followContainer.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_follow));
			}
			progressBar.setVisibility(View.INVISIBLE);
			followLabel.setText("Follow");
			widgetInfo.setIsFollow(state);
		}
	}
	
	/**
	 * Handed to every FeatureBookView in the grid. Each routing callback stores its own
	 * requestType code, then goes through openLink, which chooses a book or magazine load from
	 * contentType.
	 */
	private ShopActions actionListener = new ShopActions() {
		@Override
		public void openDeepLink(String linkUrl) {
			requestType = 0;
			WidgetDetailFragment.this.openLink(linkUrl);
		}
		@Override
		public void openCategory(String linkUrl) {
			requestType = 5;
			WidgetDetailFragment.this.openLink(linkUrl);
		}
		@Override
		public void openMagazine(String linkUrl) {
			requestType = 6;
			WidgetDetailFragment.this.openLink(linkUrl);
		}
		@Override
		public void openIssue(String linkUrl) {
			requestType = 7;
			WidgetDetailFragment.this.openLink(linkUrl);
		}
		@Override
		public void openAuthor(String linkUrl) {
			requestType = 8;
			WidgetDetailFragment.this.openLink(linkUrl);
		}
		@Override
		public void openTag(String linkUrl) {
			requestType = 9;
			WidgetDetailFragment.this.openLink(linkUrl);
		}
		@Override
		public void openCollection(String linkUrl) {
			requestType = 10;
			WidgetDetailFragment.this.openLink(linkUrl);
		}
		@Override
		public void openFilter(String linkUrl, FilterDropdown filter) {
			requestType = 3;
			int index = linkUrl.indexOf("?id=");
			String linkId = linkUrl.substring(index + "?id=".length(), linkUrl.length());
			if (contentType == 1) {
				new ShopActionHelper(getActivity(), 1, requestType, spiceManager).loadBook(linkId);
			} else {
				new ShopActionHelper(getActivity(), 2, requestType, spiceManager).loadMagazine(linkId);
			}
		}
		@Override
		public void showDialog(String linkUrl, FilterDropdown filter) {
			requestType = 2;
			int index = linkUrl.indexOf("?id=");
			String linkId = linkUrl.substring(index + "?id=".length(), linkUrl.length());
			// Unlike the other callbacks, this passes contentType itself as the helper's content
			// code and hands the filter on to checkWishState.
			new ShopActionHelper(getActivity(), contentType, requestType, spiceManager).checkWishState(linkId, filter);
		}
		@Override
		public void openFilterPage(String linkUrl, FilterDropdown filter, int chapterCount) {
			requestType = 4;
			int index = linkUrl.indexOf("?id=");
			String linkId = linkUrl.substring(index + "?id=".length(), linkUrl.length());
			if (contentType == 1) {
				new ShopActionHelper(getActivity(), 1, requestType, spiceManager).loadBook(linkId);
			} else {
				new ShopActionHelper(getActivity(), 2, requestType, spiceManager).loadMagazine(linkId);
			}
		}
		@Override
		public void onBookClick(BookInfo bookInfo) {
		}
		@Override
		public void openWidget(final WidgetInfo widgetInfo, final String tabLabel) {
		}
		@Override
		public void openLink(String linkUrl, String title) {
		}
		@Override
		public void openWidgetSubList(WidgetInfo widgetInfo, String tabLabel, WidgetInfo subWidgetInfo, int position) {
		}
		@Override
		public void onBookBuy(BookInfo bookInfo) {
		}
		@Override
		public void onBookShare(BookInfo bookInfo) {
		}
		@Override
		public void onBookDownload(BookInfo bookInfo) {
		}
	};

}
