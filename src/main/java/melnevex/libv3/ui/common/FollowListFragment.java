/*
 * Drives a grid of followed items with four sort tabs and a filter drop-down, leaving the actual
 * loading of items to subclass hooks such as loadPrimaryFollows, loadSecondaryFollows and
 * onTabSelected. On start, a logged-in session triggers loadFollowInfo plus one of the two list
 * loaders chosen by listType, while a signed-out session gets the empty-state panel. followList
 * feeds the top-seller popup, whose row actions go through onFollowClick to the current user's
 * data manager and come back through onFollowResult. BrowseEvents from the shared EventBus clear
 * or reload the list, and onStop undoes what onStart began.
 */
package melnevex.libv3.ui.common;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.Result;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.FollowCallback;
import melnevex.libv3.service.shop.GetUserFollowInfo;
import melnevex.libv3.service.shop.GetUserFollowRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.ui.topseller.TopSellerPopup;
import melnevex.libv3.utilities.FollowManager;

public abstract class FollowListFragment<T> extends Fragment implements Observer {
	/**
	 * These values are cache-key suffixes. clearWidgetCache removes "key_v3_melnevex_get_by_widget"
	 * plus each of them, so code that caches widget results must build its keys from the same
	 * values. They are static and non-final, so all instances share them.
	 */
	protected static String sortKeyDefault = "KEY_DEFAULT";
	protected static String sortKeyRank = "KEY_RANK";
	protected static String sortKeyInvertRank = "KEY_INVERTRANK";
	protected static String sortKeyDate = "KEY_DATE";
	protected static String sortKeyInvertDate = "KEY_INVERTDATE";
	protected static String sortKeyPrice = "KEY_PRICE";
	protected static String sortKeyInvertPrice = "KEY_INVERTPRICE";
	protected static String sortKeyTitle = "KEY_TITLE";
	protected static String sortKeyInvertTitle = "KEY_INVERTTITLE";

	/**
	 * Inflated once and then reused when the view is recreated; it is null until the first
	 * onCreateView, which is why refresh checks it.
	 */
	protected View rootView;
	protected ProgressBar progressBar;
	protected GridView gridView;

	protected Button firstTab;
	protected Button secondTab;
	protected Button thirdTab;
	protected Button fourthTab;

	protected FilterDropdown filterDropdown;
	protected TextView filterLabel;
	protected TopSellerPopup topSellerPopup;
	/**
	 * Size of followList captured just before the top-seller popup opens, compared with the new
	 * size when the popup is dismissed.
	 */
	protected int previousFollowCount;
    /**
     * A value of 1 selects the primary loader, the four-option filter and request rules 1, 3, 4;
     * any other value selects the secondary loader, three options and rules 2, 4.
     */
    protected int listType;
    protected FragmentCallback parentCallback;

	/**
	 * 0 means no tab pressed yet; 1 to 4 are the plain sorts of the four buttons and 5 to 8 their
	 * inverted forms, as set by sortTabClickListener and drawn by the tab style methods.
	 */
	protected int selectedTab = 0;
    protected String searchKeyword = "";
    protected boolean isLoading = false;
	/**
	 * Read by onStart and refreshData but not set anywhere in this class, so a subclass has to set
	 * it true once data arrives, or every onStart for a signed-in user loads again.
	 */
	protected boolean isDataLoaded = false;

	protected List<T> items = new ArrayList<T>();
	/**
	 * Rows currently shown; emptied on a TYPE_CLEAR event and when a popup dismissal leaves zero
	 * follows.
	 */
	protected List<T> displayedItems = new ArrayList<T>();
	/**
	 * Follows shown in the top-seller popup, filled by loadFollowInfo either from FollowManager's
	 * list with a type filter or from a network response.
	 */
	protected List<GetUserFollowInfo> followList = new ArrayList<GetUserFollowInfo>();
	protected String subtitle = "";
	/**
	 * Started in onStart and asked to stop in onStop, so requests executed through it belong to
	 * the window between those calls.
	 */
	protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
	protected ArrayAdapter<T> adapter;
	/**
	 * When set, onStop cancels it through releaseResources; this class itself never assigns it.
	 */
	protected CancelCallback followLoader;
	protected WidgetRequestResult widgetResult;

	/**
	 * Id of the chosen filter option, 1 to 4; it starts at 1, the All option, so picking All first
	 * does nothing.
	 */
	protected int currentFilter = 1;
	
    // Constructors
    public FollowListFragment(int type, FragmentCallback callback) {
    	// Only stores its arguments; the view, the dialog and the request manager come later in
    	// the lifecycle.
    	listType = type;
    	parentCallback = callback;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here pairs with removal in onDestroy, so update also receives events while
		// the fragment is stopped.
		EventBus.getInstance().addObserver(this);
		// Built once here because showLoadingMessage and releaseResources use the dialog without a
		// null check.
		initLoadingDialog();
	}
	
	@Override
	public void onDestroy() {
		EventBus.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment kept on the back stack gets onCreateView again; reusing rootView keeps the
		// tabs, listeners and loaded grid instead of rebuilding them.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_follow_list, container, false);
			
			firstTab = (Button) rootView.findViewById(R.id.tab_first);
			secondTab = (Button) rootView.findViewById(R.id.tab_second);
			thirdTab = (Button) rootView.findViewById(R.id.tab_third);
			fourthTab = (Button) rootView.findViewById(R.id.tab_fourth);
			filterLabel = (TextView) rootView.findViewById(R.id.filter_label);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
			// setupTabs reads filterLabel and rootView, so it has to come after these lookups.
			setupTabs();

			firstTab.setOnClickListener(sortTabClickListener);
			secondTab.setOnClickListener(sortTabClickListener);
			thirdTab.setOnClickListener(sortTabClickListener);
			fourthTab.setOnClickListener(sortTabClickListener);

			// Subclass hook that runs only on the first inflation, not when the cached view is
			// handed back.
			onViewReady();
			return rootView;
		} else {
			// Detach the cached view from its previous parent, if it still has one
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				// A view can have only one parent; returning it still attached to the old
				// container would make the framework throw when it adds it again.
				parent.removeView(rootView);
			}
			return rootView;
		}
	}
	
	protected void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	protected void hideProgress() {
		// INVISIBLE rather than GONE, so the bar keeps its layout space and the views around it do
		// not shift.
		progressBar.setVisibility(View.INVISIBLE);
	}	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Start the SPICE manager
    	spiceManager.start(getActivity());

    	// Check if user has logged in
		if (SessionManager.getInstance().getSession().isLoggedIn() == true) {
	    	// Check if this is the first access of the loaded data
			if (isDataLoaded == false) {
				// Show the progress bar
				showProgress();

				// Load the follow info
				loadFollowInfo();
				// loadFollowInfo returns once its request is queued, so the list loader starts
				// without waiting for follow info.
				loadFollows();
            }
        } else {
			showEmptyState();
        }
	}

	/**
	 * Undoes onStart in order: the loading dialog and any followLoader are dealt with before the
	 * request manager is asked to stop, and the image loader is a shared instance, so its memory
	 * cache is dropped for every screen, not only this list.
	 */
	@Override
	public void onStop() {
    	// Release necessary resources
		releaseResources();

		// Stop SPICE manager 
    	spiceManager.shouldStop();
    	
		// Clear the image loader memory cache when the fragment stops
		ImageLoader.getInstance().clearMemoryCache();
		
		super.onStop();
	}

    // ==========================================
    // Overridable - SPICE
    // ==========================================	
	protected void onWidgetResult(WidgetRequestResult data) {}
	
    // ==========================================
    // Overridable - OBSERVER ==> Override only if the class makes use of it
    // ==========================================//
	public void onDataUpdated() {
		// Do nothing if it is not overridden
	}

	/** The tabs call this on every resume; before this fragment's own view exists there is nothing to reload. */
	public void refresh() { if (rootView != null) refreshData(); }

	/**
	 * clearWidgetCache runs before the reload so that a load going through the cache keys listed
	 * there fetches again instead of reusing a cached result.
	 */
	protected void refreshData() {
    	// Show the progress spinner
    	showProgress();
    	
    	// Clear the WidgetRequestResult cache
    	clearWidgetCache();

    	// Reload the current tab; a list that has loaded nothing yet (its user signed in after it
    	// started) first loads its follows, as onStart does for a signed-in user
    	if (isDataLoaded) {
    		reloadCurrentTab();
    	} else {
    		loadFollows();
    	}

		// Refresh the follow info
		loadFollowInfo();
	}

	/** The list of this fragment's type: the primary follows for type 1, the secondary ones otherwise. */
	private void loadFollows() {
		if (this.listType == 1) {
			loadPrimaryFollows();
		} else {
			loadSecondaryFollows();
		}
	}

    // ==========================================
    // Overridable
    // ==========================================
	// Sub-class can use the function defined below
	protected void loadPrimaryFollows() {
		// Do nothing if it is not overridden
	}

	protected void loadSecondaryFollows() {
		// Do nothing if it is not overridden
	}

	/**
	 * Uses FollowManager's shared list when it has entries and only filters it; when that list is
	 * empty it both sends this fragment's own rule-based request and asks FollowManager to fetch
	 * its copy.
	 */
	protected void loadFollowInfo() {
		List<GetUserFollowInfo> info = FollowManager.getInstance().getFollows();

		// If there is no data, request it
		if (info.size() == 0) {
			// Create the rule list
			List<Byte> rules = new ArrayList<Byte>();
			// Rule bytes sent with the request; add with indexes 0, 1, 2 on an empty list simply
			// appends them in that order.
			if (listType == 1) {
				rules.add(0, (byte) 1);
				rules.add(1, (byte) 3);
				rules.add(2, (byte) 4);
			} else {
				rules.add(0, (byte) 2);
				rules.add(1, (byte) 4);
			}

			// Request follow info
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest followRequest = ObServiceContext
					.getInstance().requestGetUserFollowInfo(rules);

			spiceManager.execute(followRequest, new RequestListener<GetUserFollowRequestResult>() {
				@Override
				public void onRequestSuccess(GetUserFollowRequestResult data) {
					// On success followList becomes the response's list as returned, without the
					// type filter that the cached branch applies.
					followList = data.getResult();
				}

				// A failed request leaves followList as it was and shows nothing to the user.
				@Override
				public void onRequestFailure(SpiceException e) {
				}
			});

			// Runs right after the request above is queued, whatever that request's outcome.
			FollowManager.getInstance().fetchFollowInfo(spiceManager);
		} else {
			// Clearing first keeps repeated calls from piling up duplicate entries.
			followList.clear();
			
			// If it is a primary follow list, show it only if type is not 2
			if (listType == 1) {
				// Example: cached types 1, 2, 3, 4 give 1, 3, 4 here and 2, 4 in the other branch,
				// so type 4 appears in both lists.
				for (GetUserFollowInfo item : info) {
					if (item.getType() != 2)
						followList.add(item);
				}
			} else {
				for (GetUserFollowInfo item : info) {
					if (item.getType() == 2 || item.getType() == 4)
						followList.add(item);
				}
			}

		}
	}

	
	/**
	 * True only when both the result and its sub-widget list are non-null; a null argument raises
	 * a NullPointerException that the catch turns into false, as does any other exception from the
	 * getters.
	 */
	protected boolean hasSubWidgets(WidgetRequestResult result) {
		boolean valid = false;

		try {
			valid = result.getResult() != null && result.getResult().getSubListSubwidgets() != null;
		} catch (Exception e) {
			valid = false;
		}

		return valid; 
	}
	

    // ==========================================
    // Tab related
    // ==========================================
    protected void setupTabs() {
		// Option ids 1 to 4 are what filterSelectionListener receives as itemId and stores in
		// currentFilter.
		String tabAll = getResources().getString(R.string.filter_all);
		String tabCat = getResources().getString(R.string.filter_categories);
		String tabAuthor = getResources().getString(R.string.filter_author);
		String tabPublisher = getResources().getString(R.string.filter_publisher);
		
		// Create the data item for tabs
		FilterOption optionAll = new FilterOption(1, tabAll, null);
		FilterOption optionCat = new FilterOption(2, tabCat, null);
		FilterOption optionAuthor = new FilterOption(3, tabAuthor, null);
		FilterOption optionPublisher = new FilterOption(4, tabPublisher, null);

		// Create the drop down
		filterDropdown = new FilterDropdown(getActivity(), 1);

		// Add tab item
		if (this.listType == 1) {
			filterDropdown.addOption(optionAll);
			filterDropdown.addOption(optionCat);
			filterDropdown.addOption(optionAuthor);
			filterDropdown.addOption(optionPublisher);
	
			// Subscribe
			filterDropdown.setListener(filterSelectionListener);
		} else {
			// The secondary list leaves out the author option, so this dropdown never offers
			// itemId 3 there.
			filterDropdown.addOption(optionAll);
			filterDropdown.addOption(optionCat);
			filterDropdown.addOption(optionPublisher);
	
			// Subscribe
			filterDropdown.setListener(filterSelectionListener);
		}

		// Subscribe
		filterLabel.setOnClickListener(headerClickListener);
		
		// Both labels share headerClickListener, which tells them apart by view id.
		TextView topSellerLabel = (TextView) rootView.findViewById(R.id.top_seller_label);
		// Subscribe
		topSellerLabel.setOnClickListener(headerClickListener);
    }
    
    protected View.OnClickListener headerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatch is by id, so a view with any other id that uses this listener does nothing.
			if (v.getId() == R.id.filter_label) {
				// Show the drop down
				filterDropdown.show(v);
				
			} else if (v.getId() == R.id.top_seller_label) {
				showTopSellerPopup(v);
				
			}
		}
	};
	
	protected void showTopSellerPopup(View v) {
		// Update the previous follow count
		previousFollowCount = followList.size();
		
		// Create the popup
		if (topSellerPopup == null) {
			// The popup is built once on first use and kept, so this dismiss listener stays
			// attached; previousFollowCount is refreshed before every show so the comparison
			// covers only the latest opening.
			topSellerPopup = new TopSellerPopup(v, R.layout.popup_top_seller, false);
			topSellerPopup.setFollowListener(followActionListener);
	        topSellerPopup.setOnDismissListener(
	        		new PopupWindow.OnDismissListener() {
	        			@Override
    					public void onDismiss() {
	        				// Get the latest follow count
	        				int followedCount = followList.size(); 
	        				
	        				// Only act if the follow count has changed
	        				if (previousFollowCount != followedCount) {
		        				// Example: open with 3 follows and remove all 3; 3 differs from 0,
		        				// so the grid is emptied, the empty panel shown, then the login
		        				// prompt. A change to any other count still reaches the prompt but
		        				// leaves the grid as it is.
		        				if (followedCount == 0) {
			        				displayedItems.clear();
							    	
			        				// Show the empty result panel
							    	showEmptyState();
		        				}
		        				
		        				FollowManager.getInstance().showLoginPrompt();
	        				}
	        			}
	        		});
		}
		
		// Update the list
		topSellerPopup.setFollowList(followList);

		// Show the popup
		topSellerPopup.show2();
	}

	/**
	 * Each branch returns early when the chosen id is already current, so picking the same filter
	 * twice shows no dialog and reloads nothing; an id outside 1 to 4 matches no branch and still
	 * reloads.
	 */
	protected FilterDropdown.PopupMenuListener filterSelectionListener = new FilterDropdown.PopupMenuListener() {
		@Override
		public void onItemSelected(FilterDropdown source, int position, int itemId, List<FilterOption> menuItems) {
			if (itemId == 1) {
				// Do nothing if the selection does not change
				if (currentFilter == 1)
					return;

				currentFilter = 1;
				// The label uses fixed English text while the options themselves come from string
				// resources.
				filterLabel.setText("ALL");
			} else if (itemId == 2) {
				// Do nothing if the selection does not change
				if (currentFilter == 2)
					return;

				currentFilter = 2;
				filterLabel.setText("Categories");
			} else if (itemId == 3) {
				// Do nothing if the selection does not change
				if (currentFilter == 3)
					return;

				currentFilter = 3;
				filterLabel.setText("Author");
			} else if (itemId == 4) {
				// Do nothing if the selection does not change
				if (currentFilter == 4)
					return;

				currentFilter = 4;
				filterLabel.setText("Publisher");
			}

			// Show the loading dialog
			showLoadingMessage("");
			
			// Reload the current tab
			reloadCurrentTab();
		}
	};

	/**
	 * Handed to the popup in showTopSellerPopup; forwards each row action and its row index to
	 * onFollowClick.
	 */
	protected FollowCallback followActionListener = new FollowCallback() {
		@Override
		public void onFollowResult(GetUserFollowInfo data, int position) {
			onFollowClick(data, position);
		}
	};

	// Pressing a selected tab again switches it to its inverted sort (tab + 4)
	protected View.OnClickListener sortTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The spinner is shown on every press, and this listener never hides it again; that is
			// left to whatever onTabSelected starts.
			showProgress();

			if (v.getId() == R.id.tab_first) {
				// Example: from selectedTab 0 a press on the first tab gives 1, the next press 5,
				// the one after that 1 again, since 5 is not 1.
				if (selectedTab != 1) {
					selectedTab = 1;
					// Styles are applied before onTabSelected so the highlighted tab already
					// matches selectedTab while the subclass loads.
					applyThemedTabStyles();
					onTabSelected(1);
				} else {
					selectedTab = 5;
					applyThemedTabStyles();
					onTabSelected(5);
				}
			} else if (v.getId() == R.id.tab_second) {
				if (selectedTab != 2) {
					selectedTab = 2;
					applyThemedTabStyles();
					onTabSelected(2);
				} else {
					selectedTab = 6;
					applyThemedTabStyles();
					onTabSelected(6);
				}
			} else if (v.getId() == R.id.tab_third) {
				if (selectedTab != 3) {
					selectedTab = 3;
					applyThemedTabStyles();
					onTabSelected(3);
				} else {
					selectedTab = 7;
					applyThemedTabStyles();
					onTabSelected(7);
				}
			} else if (v.getId() == R.id.tab_fourth) {
				if (selectedTab != 4) {
					selectedTab = 4;
					applyThemedTabStyles();
					onTabSelected(4);
				} else {
					selectedTab = 8;
					applyThemedTabStyles();
					onTabSelected(8);
				}
			}
		}
	};

	/**
	 * Unfollows the item by its type: 1 book category, 2 magazine category, 3 author, 4 publisher. The
	 * session must have a logged-in user, because its profile is read without a check.
	 */
	protected void onFollowClick(GetUserFollowInfo followItem, int position) {
		final int userId = SessionManager.getInstance().getSession().getCurrentUser().getProfile().getUserId();
		final String code = followItem.getCode();

    	int itemType = followItem.getType();

		// Any type outside 1 to 4 matches no branch, so no request is sent and the popup row is
		// left as it is.
		if (itemType == 1) {
			// Follow the item
			followItem(followItem, position, code, userId);
		} else if (itemType == 2) {
			// UnFollow the item
			unfollowItem(followItem, position, code, userId);
		} else if (itemType == 4) {
			// Block the item
			blockItem(followItem, position, code, userId);
		} else if (itemType == 3) {
			// Subscribe the item
			subscribeItem(followItem, position, code, userId);
		}
	}
    
    /**
     * Example key: "key_v3_melnevex_get_by_widget" + "KEY_RANK" gives
     * "key_v3_melnevex_get_by_widgetKEY_RANK". A new sort key has to be added here, or its cached
     * result survives a refresh.
     */
    protected void clearWidgetCache() {
    	// Clear the cache for the widget list request.
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyDefault);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyRank);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyInvertRank);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyDate);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyInvertDate);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyPrice);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyInvertPrice);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyTitle);
    	spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + FollowListFragment.sortKeyInvertTitle);
	}
    
    /**
     * Besides swapping the grid for the message, this is the one place in this class that assigns
     * the gridView field, and unlike showGrid it also hides the spinner.
     */
    protected void showEmptyState() {
    	// Retrieve the views
        gridView = (GridView) rootView.findViewById(R.id.grid_view);
    	TextView emptyResult = (TextView) rootView.findViewById(R.id.empty_result);
    	
    	// Retrieve the resources
    	Resources res = getActivity().getResources();
    	
    	// Construct the message
    	StringBuilder builder = new StringBuilder();
		// Html.fromHtml turns the tags into styled text, so markup characters inside these
		// resource strings are parsed as well.
		builder.append("<h1>").append(res.getString(R.string.empty_title)).append("</h1><br>");
		builder.append("<font>").append(res.getString(R.string.empty_message)).append("</font>");
		
		emptyResult.setText(Html.fromHtml(builder.toString()));
    	
    	// Show the empty view
    	gridView.setVisibility(View.GONE);
    	emptyResult.setVisibility(View.VISIBLE);
    	
    	// Hide the progress bar
    	hideProgress();
    }

    /**
     * Looks the grid up locally instead of using the gridView field, and leaves the progress bar
     * to the caller.
     */
    protected void showGrid() {
    	// Retrieve the views
        GridView grid = (GridView) rootView.findViewById(R.id.grid_view);
    	TextView emptyResult = (TextView) rootView.findViewById(R.id.empty_result);
    	
    	// Show the grid
        grid.setVisibility(View.VISIBLE);
        emptyResult.setVisibility(View.GONE);
    }

	/**
	 * With selectedTab still 0 this passes 0, so onTabSelected has to cope with the case where no
	 * tab was pressed.
	 */
	protected void reloadCurrentTab() {
        onTabSelected(selectedTab);
	}

	/**
	 * Receives 1 to 8 from the tabs, with 5 to 8 the inverted sorts, or 0 before any press; empty
	 * here.
	 */
	protected void onTabSelected(int position) {
	}
	
	protected void onKeywordChanged(String keyword) {
	}

	protected void onViewReady() {
	}
	
	protected void onPageLoaded(int position, int pageSize) {
		
	}
	
	/**
	 * Replaces the list reference, notifies the adapter and clears isLoading; adapter has to be
	 * set before the first call.
	 */
	protected void setDisplayedItems(List<T> data) {
		displayedItems = data;
	    adapter.notifyDataSetChanged();
	    isLoading = false;
	}
	
	/**
	 * Resets all four buttons to the plain style, then highlights the one matching selectedTab;
	 * with selectedTab 0 every tab stays plain.
	 */
	protected void applyTabStyles() {
    	// Update the tab styles
		firstTab.setBackgroundResource(R.drawable.tab_background);
		firstTab.setTextAppearance(getActivity(), R.style.TabText);
		firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		secondTab.setBackgroundResource(R.drawable.tab_background);
		secondTab.setTextAppearance(getActivity(), R.style.TabText);
		secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		thirdTab.setBackgroundResource(R.drawable.tab_background);
		thirdTab.setTextAppearance(getActivity(), R.style.TabText);
		thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		fourthTab.setBackgroundResource(R.drawable.tab_background);
		fourthTab.setTextAppearance(getActivity(), R.style.TabText);
		fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		// Tabs 1 and 2 show the primary indicator for the plain sort and the secondary for the
		// inverted one, tabs 3 and 4 the opposite; for example selectedTab 7 highlights the third
		// tab with the primary indicator.
		switch(selectedTab) {
			case 1:
				firstTab.setBackgroundResource(R.drawable.tab_background_selected);
				firstTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
			case 2:
				secondTab.setBackgroundResource(R.drawable.tab_background_selected);
				secondTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
			case 3:
				thirdTab.setBackgroundResource(R.drawable.tab_background_selected);
				thirdTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 4:
				fourthTab.setBackgroundResource(R.drawable.tab_background_selected);
				fourthTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 5:
				firstTab.setBackgroundResource(R.drawable.tab_background_selected);
				firstTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 6:
				secondTab.setBackgroundResource(R.drawable.tab_background_selected);
				secondTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 7:
				thirdTab.setBackgroundResource(R.drawable.tab_background_selected);
				thirdTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
			case 8:
				fourthTab.setBackgroundResource(R.drawable.tab_background_selected);
				fourthTab.setTextAppearance(getActivity(), R.style.TabText_Selected);
				fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
		}
		
    }
	
	/**
	 * Same states as applyTabStyles with the Themed text styles, so the two switches have to stay
	 * in step when a tab state changes.
	 */
	protected void applyThemedTabStyles() {
		if (AppConfig.useAlternateTheme == false) {
			// Apply the default themed tab styles
			this.applyTabStyles();
			return;
		}
		
    	// Update the tab styles
		firstTab.setBackgroundResource(R.drawable.tab_background);
		firstTab.setTextAppearance(getActivity(), R.style.TabText_Themed);
		firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		secondTab.setBackgroundResource(R.drawable.tab_background);
		secondTab.setTextAppearance(getActivity(), R.style.TabText_Themed);
		secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		thirdTab.setBackgroundResource(R.drawable.tab_background);
		thirdTab.setTextAppearance(getActivity(), R.style.TabText_Themed);
		thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		fourthTab.setBackgroundResource(R.drawable.tab_background);
		fourthTab.setTextAppearance(getActivity(), R.style.TabText_Themed);
		fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		switch(selectedTab) {
			case 1:
				firstTab.setBackgroundResource(R.drawable.tab_background_selected);
				firstTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
			case 2:
				secondTab.setBackgroundResource(R.drawable.tab_background_selected);
				secondTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
			case 3:
				thirdTab.setBackgroundResource(R.drawable.tab_background_selected);
				thirdTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 4:
				fourthTab.setBackgroundResource(R.drawable.tab_background_selected);
				fourthTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 5:
				firstTab.setBackgroundResource(R.drawable.tab_background_selected);
				firstTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 6:
				secondTab.setBackgroundResource(R.drawable.tab_background_selected);
				secondTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_secondary, 0);
				break;
			case 7:
				thirdTab.setBackgroundResource(R.drawable.tab_background_selected);
				thirdTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
			case 8:
				fourthTab.setBackgroundResource(R.drawable.tab_background_selected);
				fourthTab.setTextAppearance(getActivity(), R.style.TabText_Themed_Selected);
				fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sort_indicator_primary, 0);
				break;
		}
		
	}
	
	/**
	 * Maps filter ids 1 to 4 to a dot-prefixed suffix and returns null for any other id, including
	 * 0 and the inverted values 5 to 8.
	 */
	protected String getTabSuffix(int tabId) {
		if (tabId == 1) {
			return ".all";
		} else if (tabId == 2) {
			return ".category";
		} else if (tabId == 3) {
			return ".author";
		} else if (tabId == 4) {
			return ".publisher";
		} else {
			return null;
		}
	}
	

	protected LoadingDialogHelper loadingDialog;
	/**
	 * Guarded so a second call keeps the existing dialog.
	 */
	protected void initLoadingDialog() {
		if (loadingDialog == null)
			loadingDialog = new LoadingDialogHelper(getActivity());
	}
	
	protected void showLoadingMessage(String message) {
		// A detached fragment has no activity for the string lookup, so the request is dropped.
		if (getActivity() == null)
			return;

		// An empty message selects the default loading text from resources; a null message throws
		// here.
		if (message.equals(""))
			loadingDialog.show(false, getActivity().getString(R.string.loading_message));
		else
			loadingDialog.show(false, message);
	}
	
	// Release the resources when stopping
	protected void releaseResources() {
		// Hides the dialog and cancels any pending follow load so nothing reports back into a
		// stopped screen.
		loadingDialog.hide();
		
		if (followLoader != null) {
			followLoader.onCancel();
		}
	}


	protected void onSearchSubmitted(String keyword) {
	}

	protected void onSectionLoaded(String keyword, String sectionId, List<T> items, int totalCount) {
	}

	
	// =========================================================
	// INTERFACE => Observer
	// =========================================================	
	@Override
	public void update(Observable observable, Object data) {
		// Only BrowseEvent payloads are handled: RELOAD and REFRESH both run refreshData, CLEAR
		// empties the shown rows and swaps in the empty panel, and any other type or payload is
		// ignored.
		if (data instanceof BrowseEvent) {
			BrowseEvent event = (BrowseEvent) data;

			if (event.getType() == BrowseEvent.TYPE_CLEAR) {
				displayedItems.clear();
				
				// Show the empty state
	    		showEmptyState();
			} else if (event.getType() == BrowseEvent.TYPE_RELOAD) {
				// Refresh the data list
				refreshData();
			} else if (event.getType() == BrowseEvent.TYPE_REFRESH) {
				// Refresh the data list
				refreshData();
			} else {
				//Do nothing
			}
		}
	}	
	
	
	// =========================================================
	// WORKER
	// =========================================================
	// Handle the callback from the follow data manager
	protected void onFollowResult(Result<UserFollowInfo> result, GetUserFollowInfo item, int position) {
		// position is the row index the popup reported. Every unfollow kind removes
		// the row on success. topSellerPopup exists here, because these calls start from its
		// listener.
		if (result.isSuccess())
		{
        	// Remove the item from the follow list
        	topSellerPopup.removeFollow(position);
        	
    		// Update the FollowManager
    		FollowManager.getInstance().updateFollow(item, this.listType, false);
		} else {
        	// Refresh the popup and show the message
        	topSellerPopup.refresh();
        	// On failure the popup is redrawn and the result's message is toasted; FollowManager
        	// is updated only on success.
        	Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends unfollowBookCategory for type 1 items; the callback captures item and position so
	 * onFollowResult can remove that popup row.
	 */
	protected void followItem(final GetUserFollowInfo item, final int position, final String code, final int userId) {
		final UserDataManager dataManager = AppSession.getInstance().getCurrentUser();
		UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
			@Override
			public void onResult(Result<UserFollowInfo> result) {
				// Handle the callback result
				onFollowResult(result, item, position);
			}
		};

		// The result arrives later through the callback, and onFollowResult removes by index, so
		// position must still point at the same row by then.
		dataManager.unfollowBookCategory(getActivity(), callback, code, userId);
	}

	/**
	 * Sends unfollowMagazineCategory for type 2 items, reading the current user's data manager at
	 * call time.
	 */
	protected void unfollowItem(final GetUserFollowInfo item, final int position, final String code, final int userId) {
		final UserDataManager dataManager = AppSession.getInstance().getCurrentUser();
		UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
			@Override
			public void onResult(Result<UserFollowInfo> result) {
				// Handle the callback result
				onFollowResult(result, item, position);
			}
		};

		dataManager.unfollowMagazineCategory(getActivity(), callback, code, userId);
	}
	
	/**
	 * Sends unfollowAuthor for type 3 items; the result takes the same path through
	 * onFollowResult.
	 */
	protected void subscribeItem(final GetUserFollowInfo item, final int position, final String code, final int userId) {
		final UserDataManager dataManager = AppSession.getInstance().getCurrentUser();
		UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
			@Override
			public void onResult(Result<UserFollowInfo> result) {
				// Handle the callback result
				onFollowResult(result, item, position);
			}	
		};

		dataManager.unfollowAuthor(getActivity(), callback, code, userId);
	}

	/**
	 * Sends unfollowPublisher for type 4 items; the result takes the same path through
	 * onFollowResult.
	 */
	protected void blockItem(final GetUserFollowInfo item, final int position, final String code, final int userId) {
		final UserDataManager dataManager = AppSession.getInstance().getCurrentUser();
		UserDataManager.Callback<UserFollowInfo> callback = new UserDataManager.Callback<UserFollowInfo>() {
			@Override
			public void onResult(Result<UserFollowInfo> result) {
				// Handle the callback result
				onFollowResult(result, item, position);
			}	
		};

		dataManager.unfollowPublisher(getActivity(), callback, code, userId);
	}
}
