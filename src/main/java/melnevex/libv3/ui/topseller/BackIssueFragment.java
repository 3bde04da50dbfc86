/*
 * Shows back issues, either books or magazine issues, in a grid inside a fragment, and loads more
 * as the user scrolls to the end. When the last cell becomes visible, onScroll sets loading and
 * calls loadNextPage. That requests a page of meta entries: meta books for type 1, meta magazine
 * issues otherwise. A non-empty page leads to loadBookDetails, which fetches full info for those
 * codes and puts it in the order of the codes; appendBooks then adds it to books and refreshes the
 * adapter. All requests go through spiceManager, which runs from onStart to onStop. Tapping a cell
 * opens a PreviewDialog, and cell actions go to actionListener, which records a requestType and
 * passes the work to ShopActionHelper.
 */
package melnevex.libv3.ui.topseller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import melnevex.lib.tracking.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookRequestResult;
import melnevex.libv3.service.shop.MagazineIssueRequestResult;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.MetaBookRequestResult;
import melnevex.libv3.service.shop.MetaMagazineIssueInfo;
import melnevex.libv3.service.shop.MetaMagazineIssueRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PreviewDialog;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.BookInfoAdapter;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.utilities.ShopActionHelper;

public class BackIssueFragment extends Fragment
{

    private View rootView;
    /**
     * Books shown by the grid; the adapter reads its size and items straight from this list, and
     * appendBooks grows it. The constructor replaces it with the caller's list, so new pages are
     * added to that same list object.
     */
    private List<BookInfo> books = new ArrayList<BookInfo>();
    private ArrayAdapter<BookInfo> adapter;
    /**
     * Picks the data source: 1 pages through meta books and fetches book infos, and any other
     * value uses magazine issues. FeatureBookView, BookInfoAdapter and ShopActionHelper also
     * receive it.
     */
    private int type;
    /**
     * Passed to PreviewDialog, and to ShopActionHelper in openMagazine and openCategory; it stays
     * null when the no-argument constructor is used.
     */
    private MagazineRequestResult magazineResult;
    private static String metaCode;
    /**
     * metaCode is static, so it holds the code given to the most recently built instance.
     * pageMetaCode copies it when a fragment is created, which is how an instance made with the
     * no-argument constructor gets a code to page with.
     */
    private String pageMetaCode = metaCode;
    /**
     * Entries of the last page returned by loadMetaBooks or loadMetaMagazineIssues; each page
     * replaces the previous one, and loadBookDetails reads only their codes.
     */
    private List<MetaMagazineIssueInfo> metaIssues = new ArrayList<MetaMagazineIssueInfo>();
    /**
     * Set when a page request starts and cleared in appendBooks or when a request fails. This stops onScroll from
     * asking for the same page twice.
     */
    private boolean loading = false;
    /**
     * Every request of this fragment goes through this manager; it is started in onStart and asked
     * to stop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Reused by checkPurchased for every cell; only its issue code is set before it is handed to
     * the shelf tab.
     */
    private MagazineIssueInfo issueInfo;
    /**
     * Callback given to PreviewDialog. onDataLoaded is the only method with a body, and it opens a
     * PaymentMethodDialog that shares this fragment's spiceManager.
     */
    private ShopViewCallbacks itemListener = new ShopViewCallbacks() 
    {

		@Override
		public void onRefresh() {			
		}
		
		@Override
		public void onSettings() {
			
		}

		@Override
		public void onSearch() {
			
		}

		@Override
		public void onBookClicked(BookInfo book, int position) {
			
		}

		@Override
		public void onWidgetSelected(WidgetInfo widget, int position) {}

		@Override
		public void onBackPressed() {}

		@Override
		public void onResume() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onNetworkError() {
			
		}

		@Override
		public void onRetry() {
			
		}

		@Override
		public void onScrolledToEnd() {
			
		}

		@Override
		public void onStop() {
			
		}

		@Override
		public void onEmptyState() {
			
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			
		}

		@Override
		public void onLogin() {
			
		}

		@Override
		public void onLogout() {
			
		}

		@Override
		public void onDataLoaded() 
		{
			PaymentMethodDialog dialog = new PaymentMethodDialog(getActivity(), spiceManager);
			dialog.show(getFragmentManager(), "");
		}

		@Override
		public void setLoadingVisible(String tag, boolean visible) {
			
		}

		@Override
		public void showMessage(String message) {
			
		}

		@Override
		public void onHelp() {
			
		}

		@Override
		public void onNext() {
			
		}

		@Override
		public void onPrevious() {
			
		}

		@Override
		public void onPageChanged(int page) {
			
		}

		@Override
		public void onShelfItemClicked(View view, String bookCode,
				String bookPath, int positionInGridview) {
			
		}

		@Override
		public void onLinkOpened(String link, String title, int linkType) {
			
		}

		@Override
		public void onShelfItemLongClicked(View view, String bookCode,
				String activityName, int positionInGridview) {
			
		}

		@Override
		public void onShelfItemMenu(View view, String bookCode,
				String activityName, int positionInGridview) {
			
		}

		@Override
		public void onShelfItemFavorite(View view, String bookCode,
				String activityName, int positionInGridview) {
			
		}

		@Override
		public void onShelfItemRemoved(View view, String bookCode,
				String activityName, int positionInGridview) {
			
		}

		@Override
		public void onShelfItemDownloaded(View view, String bookCode,
				String activityName, int positionInGridview) {
			
		}

		@Override
		public void onShelfItemPreview(View view, String bookCode,
				String activityName, int positionInGridview) {
			
		}

		@Override
		public void onShelfItemDetails(View view, String bookCode,
				String activityName, int positionInGridview) {
			
		}

		@Override
		public void onClose() {
			
		}
   };
   
   /**
    * Last action code set by actionListener, -1 until an action runs. ShopActionHelper receives
    * whatever value is current, so each action sets it before building the helper.
    */
   private int requestType = -1;
   
   /**
    * Handed to every FeatureBookView cell. Methods with a body set requestType and pass the work
    * to a new ShopActionHelper; the rest do nothing.
    */
   private ShopActions actionListener = new ShopActions() {
       @Override
       public void openWidget(WidgetInfo widget, String title) {
       }

       @Override
       public void openLink(String link, String title) {
       }

       @Override
       public void showDialog(String code, FilterDropdown dropdown) {
           // Uses the fragment type and whatever requestType the previous action left, since this
           // method sets none.
           new ShopActionHelper(getActivity(), type, requestType, spiceManager).fetchWishState(code, dropdown);
       }

       @Override
       public void openCollection(String collectionCode) {
       }

       @Override
       public void openWidgetSubList(WidgetInfo widget, String title, WidgetInfo parent, int orientation) {
       }

       @Override
       public void openDeepLink(String link) {
       }

       @Override
       public void openTag(String code) {
       }

       @Override
       public void openAuthor(String code) {
       }

       @Override
       public void openIssue(String code) {
       }

       @Override
       public void openMagazine(String tag) {
           requestType = 5;
           // The helper type is fixed at 2 here whatever the fragment type, and magazineResult is
           // set on the helper before loadMagazineIssue runs.
           ShopActionHelper action = new ShopActionHelper(getActivity(), 2, requestType, spiceManager);
           action.setMagazineResult(magazineResult);
           action.loadMagazineIssue(tag);
       }

       @Override
       public void openCategory(String category) {
           requestType = 6;
           ShopActionHelper action = new ShopActionHelper(getActivity(), 2, requestType, spiceManager);
           action.setMagazineResult(magazineResult);
           action.loadMagazineIssue(category);
       }

       @Override
       public void openFilterPage(String code, FilterDropdown dropdown, int displayType) {
           requestType = 4;
           // type 1 removes the code from the library; any other type deletes the book through a
           // type 2 helper.
           if (type == 1) {
               new ShopActionHelper(getActivity(), 1, requestType, spiceManager).removeFromLibrary(code);
           } else {
               new ShopActionHelper(getActivity(), 2, requestType, spiceManager).deleteBook(code);
           }
       }

       @Override
       public void openFilter(String code, FilterDropdown dropdown) {
           requestType = 3;
           // type 1 adds the code to the library; any other type downloads the book through a type
           // 2 helper.
           if (type == 1) {
               new ShopActionHelper(getActivity(), 1, requestType, spiceManager).addToLibrary(code);
           } else {
               new ShopActionHelper(getActivity(), 2, requestType, spiceManager).downloadBook(code);
           }
       }

       @Override
       public void onBookClick(final BookInfo book) {
           // The four book actions differ only in the requestType they record before openBook.
           requestType = 7;
           openBook(book);
       }

       @Override
       public void onBookShare(final BookInfo book) {
           requestType = 8;
           openBook(book);
       }

       @Override
       public void onBookBuy(final BookInfo book) {
           requestType = 9;
           openBook(book);
       }

       @Override
       public void onBookDownload(final BookInfo book) {
           requestType = 10;
           openBook(book);
       }
   };

    /**
     * Used when the screen is opened from code: sets the shown list, the data type, the meta code
     * and the magazine result. The meta code goes both to the static field and to this instance's
     * pageMetaCode.
     */
    public BackIssueFragment(List<BookInfo> books, int type, String metaCode, MagazineRequestResult magazineResult)
    {
    	super();
        this.books = books;
        this.type = type;
        BackIssueFragment.metaCode = metaCode;
        this.pageMetaCode = metaCode;
        this.magazineResult = magazineResult;
    }

    /**
     * Android recreates fragments through this constructor. books is then empty, type is 0, and
     * pageMetaCode comes from the static metaCode.
     */
    public BackIssueFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Records the screen name each time the fragment is created.
        Analytics.setValue("Current_Screen", "See All Back Issue");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated fresh for each view creation, and setupGrid builds a new adapter
        // against this rootView.
        rootView = inflater.inflate(R.layout.back_issue_page, container, false);       
        setupGrid();
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Scrolling and cell actions both send requests through this manager, so it is started
        // when the fragment becomes visible.
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop()
    {
        // Stops the request manager and frees the cover images held in memory once the fragment is
        // no longer visible.
        spiceManager.shouldStop();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    private void setupGrid()
    {
        final GridView gridView = (GridView) rootView.findViewById(R.id.back_issue_grid);
        // Resource id 0 is never inflated because getView builds FeatureBookView cells itself.
        // getCount reads books, so the ArrayAdapter's own item store stays empty.
        adapter = new ArrayAdapter<BookInfo>(getActivity(), 0) 
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                View root = convertView;

                // A recycled cell is only rebound; a missing one is created with this fragment's
                // spiceManager, actionListener and type. Every bind also runs checkPurchased for
                // the book.
                if (root == null)
                {                   
                    root = new FeatureBookView(getContext(), spiceManager, actionListener, type);                    
                }
                ((FeatureBookView) root).bindBookInfo(books.get(position), checkPurchased(books.get(position)));
                ((FeatureBookView) root).bind(new BookInfoAdapter(books.get(position), type));
                return root;
            }

            @Override
            public int getCount()
            {
                return books.size();              
            }

            
        };
        gridView.setAdapter(adapter);     
        // A tap opens the preview for the book at that position in books.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
                showDetail(books.get(position));
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Example: first visible item 20, 10 visible and 30 in total give lastIndex 30,
				// equal to the total, so loadNextPage(30, 29) is called.
				int lastIndex = firstVisibleItem + visibleItemCount;
				int maxCount = totalItemCount;
				int totalLoad = 29;
				// lastIndex != 0 keeps an empty grid (0 + 0 == 0) from firing, and loading blocks
				// repeat requests while a page is in flight.
				if(lastIndex != 0 && lastIndex == maxCount && !loading)
				{
					loading = true;
					loadNextPage(totalItemCount, totalLoad);
				}
			}
		});

    }

    private void showDetail(BookInfo book)
    {
    	PreviewDialog dialog = new PreviewDialog(getActivity(), getActivity(), book, getFragmentManager(), magazineResult);
    	// itemListener is set before show, so callbacks from the dialog reach it.
    	dialog.setCallback(itemListener);
    	dialog.show();
    }

    private void appendBooks(List<BookInfo> books)
    {
        // New items go after the existing ones, so the next onScroll sees a larger totalItemCount
        // and asks for the following page. loading is cleared only after the adapter has been
        // notified.
        this.books.addAll(books);
        adapter.notifyDataSetChanged();
        loading = false;
    }
    
	/**
	 * type 1 pages through meta books and any other type through meta magazine issues. Both feed
	 * loadBookDetails.
	 */
	private void loadNextPage(int index, int total)
	{
		
		if(type == 1)
			loadMetaBooks(pageMetaCode, index, total);
		else
			loadMetaMagazineIssues(pageMetaCode, index, total);
	}
	
	private void loadBookDetails()
	{
		// Codes are collected in page order, and the result handlers below restore that order.
		final List<String> codes = new ArrayList<String>();
		codes.clear();

		for(int i=0; i < metaIssues.size(); i++)
			codes.add(metaIssues.get(i).getCode());

		// No codes means no request, and loading then stays set.
		if(codes.size() == 0) return;
		if(type == 1)
		{
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBookInfos(codes);
			// The cache key is the prefix plus the code list's text, and results expire after
			// 7200000 ms (two hours). The same list of codes requested within that time can
			// therefore be served from the cache.
			spiceManager.execute(request, "key_v3_melnevex_page_detial"+codes, 7200000L, new com.octo.android.robospice.request.listener.RequestListener()
			{

				@Override
				public void onRequestSuccess(Object o)
				{
					BookRequestResult result = (BookRequestResult)o;
					handleResult(result);
				}

				@Override
				public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {

					// Clearing loading lets the next scroll to the end try the page again.
					loading = false;
				}
				public void handleResult(BookRequestResult result)
				{
					List<BookInfo> dummy = new ArrayList<BookInfo>();
					List<BookInfo> dummy1 = new ArrayList<BookInfo>();
					dummy.clear();
					dummy1.clear();
					// Example: codes [A, B, C] with results [C, A] give [A, C]. A code with no
					// result is dropped, and each match is removed from dummy1 so a repeated code
					// takes the next matching entry.
					dummy1 = result.getResult();
					// keep the order of the requested codes
					for(int i=0; i < codes.size(); i++)
					{
						for(int j=0; j < dummy1.size(); j++)
						{
							if(dummy1.get(j).getCode().equals(codes.get(i)))
							{
								dummy.add(dummy1.get(j));
								dummy1.remove(j);
								break;
							}
						}
					}
					appendBooks(dummy);
				}
			});
		}else{
			// Same flow as the book branch, for magazine issues, with the same key prefix and
			// expiry.
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineIssueInfo(codes);
			spiceManager.execute(request, "key_v3_melnevex_page_detial"+codes, 7200000L, new com.octo.android.robospice.request.listener.RequestListener()
			{
				@Override
				public void onRequestSuccess(Object o) 
				{

					MagazineIssueRequestResult result = (MagazineIssueRequestResult)o;
					handleResult(result);

				}

				@Override
				public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {

					loading = false;
				}

				public void handleResult(MagazineIssueRequestResult result)
				{
					List<BookInfo> dummy = new ArrayList<BookInfo>();
					List<BookInfo> dummy1 = new ArrayList<BookInfo>();
					dummy.clear();
					dummy1.clear();
					dummy1 = result.getResult();
					// keep the order of the requested codes
					for(int i=0; i < codes.size(); i++)
					{
						for(int j=0; j < dummy1.size(); j++)
						{
							if(dummy1.get(j).getCode().equals(codes.get(i)))
							{
								dummy.add(dummy1.get(j));
								dummy1.remove(j);
								break;
							}
						}
					}
					appendBooks(dummy);
				}
			});
		}


	}

	
    

    
	private void loadMetaMagazineIssues(String metaCode, int start, int total)
	{
		// Unlike loadBookDetails, no cache key or expiry is passed for page requests.
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMetaMagazineIssue(metaCode, start, total);
		spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener()
		{
			@Override
			public void onRequestSuccess(Object o) 
			{
				MetaMagazineIssueRequestResult result = (MetaMagazineIssueRequestResult)o;
				handleResult(result);
			}

			@Override
			public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {

				loading = false;
			}
			public void handleResult(MetaMagazineIssueRequestResult result)
			{
				// Replaces the previous page. An empty page stops here without clearing loading,
				// so later scrolls request no further pages.
				metaIssues = result.getResult();
				if(metaIssues.size() != 0)
					loadBookDetails();
			}

		});
	}


	private void loadMetaBooks(String metaCode, int start, int total)
	{
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMetaBook(metaCode, start, total);
		spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() 
		{
			@Override
			public void onRequestSuccess(Object o) {
				MetaBookRequestResult result = (MetaBookRequestResult)o;
				handleResult(result);
			}

			@Override
			public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {

				loading = false;
			}
			public void handleResult(MetaBookRequestResult result)
			{
				// Handled the same way as magazine issues: a non-empty page goes on to
				// loadBookDetails, and an empty one leaves loading set.
				metaIssues = result.getResult();  
				if(metaIssues.size() != 0)			
					loadBookDetails();
			}

		});
	}
	
	
	/**
	 * Runs for every bound cell. A logged-out user always gets false. Otherwise the result is what
	 * the shelf tab's addToSecondTab returns for the book's code, or false when no fragment has
	 * the shelf tab tag.
	 */
	private boolean checkPurchased(BookInfo book)
	{
	
		if(issueInfo == null)
			issueInfo = new MagazineIssueInfo();
		
		// The shared issueInfo is overwritten on each call, so the shelf tab sees only the current
		// code.
		issueInfo.setMagazineIssueCode(book.getCode());
		if(SessionManager.getInstance().getSession().isLoggedIn())
		{
			ShelfSyncFragment tab2 = (ShelfSyncFragment)getActivity().getSupportFragmentManager()
					.findFragmentByTag(getResources().getString(R.string.shelf_tab_tag));
			if(tab2 != null && tab2.addToSecondTab(issueInfo))
				return true;
			return false;
		}
		return false;
	}

    private void openBook(final BookInfo book) {
        // The helper type is always 2 here, whatever the fragment type.
        new ShopActionHelper(getActivity(), 2, requestType, spiceManager)
                .handleBookAction(book);
    }
}
