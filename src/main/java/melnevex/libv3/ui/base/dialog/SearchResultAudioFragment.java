/*
 * Grid of audio book search results that pages in more results as the user scrolls and fills in
 * their prices. Scrolling to the end calls onRangeChanged, whose results are appended and passed
 * to loadItems, which refreshes the grid and calls fetchPrices. fetchPrices groups books by
 * product id in priceGroups and asks AudioPriceService for those codes. applyPrices then sets each
 * group's price and refreshes the grid through the handler. isLoading keeps at most one page
 * request from the scroll listener in flight.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioBookResponse;
import melnevex.libv3.R;
import melnevex.libv3.callback.ItemCallback;
import melnevex.libv3.service.audio.AudioPriceService;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.audiobook.AudioBookListItemView;
import melnevex.libv3.ui.common.MagazineListFragment;

public class SearchResultAudioFragment extends MagazineListFragment<AudioBookInfo>
{
	private  AudioBookActionListener onItemActionListener;
	private Context context;
	
	/**
	 * Maps a product id to the books that share it. It is kept across fetchPrices calls so each
	 * price response can find its books.
	 */
	private Map<String,List<AudioBookInfo>> priceGroups = new HashMap<String,List<AudioBookInfo>>();
	
	/**
	 * Created with the fragment, so it posts to the thread that built it; applyPrices uses it for
	 * the adapter refresh.
	 */
	private Handler handler = new Handler();
	
	private String TAG = SearchResultAudioFragment.class.getSimpleName();
	
	public SearchResultAudioFragment(List<AudioBookInfo> hotInfo, int num, String title, ItemCallback callback, Context context)
	{
		super(hotInfo, num, title, callback);
		this.context = context;
		
		// Prices for the initial items are requested here, again in initViews, and after every new
		// page.
		fetchPrices(items);
	}
	
	public SearchResultAudioFragment(List<AudioBookInfo> hotInfo, int num, String title, ItemCallback callback,	AudioBookActionListener onItemActionListener, Context context)
	{
		super(hotInfo, num, title, callback);
		this.context = context;
		fetchPrices(items);
		// Set after fetchPrices; it is only read when grid rows are created in getView.
		this.onItemActionListener = onItemActionListener;
	}
	
	@Override
	protected void initViews()
	{
		GridView gridView = ((GridView)rootView.findViewById(R.id.grid_view));
		adapter = new ArrayAdapter<AudioBookInfo>(getActivity(), 0) {
			 
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				
				AudioBookListItemView audioBookListItemView;
				// Reuses the given row when there is one, else makes a new row wired to
				// onItemActionListener.
				audioBookListItemView = convertView == null ? new AudioBookListItemView(getContext(), onItemActionListener) : (AudioBookListItemView)convertView;
				audioBookListItemView.bind(items.get(position));
				return audioBookListItemView;
			}
 
			@Override
			public int getCount() {
				return items.size();
			}
		};
	
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick( AdapterView<?> paren,View view,int pos,long id ) 
			{
				selectionListener.onItemLoaded( items.get(pos).getLinkUrl(), items.get(pos));
			}
		});
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				int lastVisibleItem = firstVisibleItem + visibleItemCount;
				
				// Requests the next page when the last visible row is the last item and no request
				// is running; the non-zero check skips an empty grid. For example, first 10 with
				// 10 visible and a total of 20 gives 20 == 20, so 20 items are asked for from
				// position 20.
				if (lastVisibleItem != 0 && lastVisibleItem == totalItemCount && !isLoading) 
				{
					isLoading = true;
					onRangeChanged(totalItemCount,20);
				}
			}
		});
		fetchPrices(items);
	}
	
	@Override
	protected void loadItems() 
	{
		// Clearing isLoading here lets the next scroll to the end request another page.
		isLoading = false;
		this.adapter.notifyDataSetChanged();
		selectionListener.onCount(items.size());
		
		fetchPrices(items);
	}
	
	
	
	
	@Override
	protected void onRangeChanged(final int position,final int numPerPage)
	{
		// The fragment title is the search term, position is the offset and numPerPage is the page
		// size.
		SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getCatalogService().searchAudio(title, AppConfig.appFolderName, position, numPerPage);
		spiceManager.execute(request, new RequestListener<AudioBookResponse>() 
		{
			@Override
			public void onRequestSuccess(AudioBookResponse response) 
			{
				// An empty page returns without clearing isLoading, so scrolling never asks for
				// more once the results run out.
				if(response.getData().getWidgets().size() == 0)return;
				
				items.addAll(response.getData().getWidgets());
				loadItems();
			}
			
			@Override
			public void onRequestFailure(SpiceException spiceException) 
			{
				// Only the flag is reset on failure, so the next scroll to the end retries the
				// same range.
				isLoading = false;
			}
		});
	}
	
	@Override
	protected void refreshItems() {}
	
	
	private void fetchPrices(List<AudioBookInfo> items)
	{
		AudioPriceService priceService = new AudioPriceService(getActivity(), spiceManager);

		final List<PriceInfo> prices = new ArrayList<PriceInfo>();
		ArrayList<String> codes = new ArrayList<String>();
		
		/*grouping*/
		for (AudioBookInfo audioBook : items) 
		{
			String priceCode = audioBook.getPaysbuyProductId();
			// Books without a product id are left out of both the request and the groups. Codes
			// repeat when several books share an id.
			if(priceCode != null && !priceCode.isEmpty())
			{
				codes.add(priceCode);
				List<AudioBookInfo> list = priceGroups.get(priceCode);
				if(list == null)
				{
					list = new ArrayList<AudioBookInfo>();
					priceGroups.put(priceCode, list);
				}
				list.add(audioBook);
				Log.i(TAG, "Mapping : "+priceCode+" \n with : "+audioBook.getTitle()+" \n and Free value is "+audioBook.isFree());
			}
		}
		
		
		priceService.loadPrices(codes, new AudioPriceService.PriceCallback() 
		{
			@Override
			public void onSuccess(ArrayList<PriceInfo> price) 
			{
				prices.clear();
				prices.addAll(price);
				
				Log.i(TAG, "onRequestPriceSuccess : ");
				
				// Each returned price is applied to every book grouped under its code.
				applyPrices(price,priceGroups);
			}
			
			@Override
			public void onError() 
			{
				Log.i(TAG, "onRequestPriceFail");
			}
		});
	}		
	
	private void applyPrices(List<PriceInfo> priceInfoList,Map<String,List<AudioBookInfo>> priceGroups)
	{
		for(PriceInfo priceInfo : priceInfoList)
		{
			List<AudioBookInfo>  list = priceGroups.get(priceInfo.getCode());
			for(AudioBookInfo audioBook : list)
			{
				// All books sharing a product id receive the same converted price.
				audioBook.setPriceInfo(priceInfo.parseToolderPrice());
				Log.i(TAG, "onRequestPriceSuccess : price "+priceInfo.getPriceText());
			}
		}
		
		// Posted to the handler so notifyDataSetChanged runs on the fragment's creating thread,
		// whatever thread delivers the price callback.
		handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				adapter.notifyDataSetChanged();
			}
		});
	}
}
