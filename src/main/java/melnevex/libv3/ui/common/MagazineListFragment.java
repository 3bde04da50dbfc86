/*
 * Holds a list of items handed in by its constructor, together with a column count, title and
 * selection callback, inflates one layout, and leaves view setup, paging and loading to four
 * abstract methods. Two request managers are started in onStart and asked to stop in onStop, so
 * subclass requests belong to the window between those calls.
 */
package melnevex.libv3.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.libv3.R;
import melnevex.libv3.callback.ItemCallback;
import melnevex.libv3.service.shop.MetaMagazineIssueInfo;

public abstract class MagazineListFragment<T> extends Fragment {
	/**
	 * title belongs to each instance and is set by its constructor.
	 */
	protected String title;

	/**
	 * Inflated again on every onCreateView, so initViews runs on each view creation.
	 */
	protected View rootView;
    protected ItemCallback selectionListener;
	protected List<T> items = new ArrayList<T>();
	protected boolean isLoading = false;
	protected int columnCount;
	
    protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Private, so subclasses cannot reach it; this class only starts and stops it.
     */
    private ApiSpiceService magazineLoader = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    
	protected ArrayAdapter<T> adapter;
	protected List<MetaMagazineIssueInfo> issues = new ArrayList<MetaMagazineIssueInfo>();
	protected List<String> issueIds = new ArrayList<String>();
	
	
    // Constructor
    public MagazineListFragment(List<T> data, int colCount, String aTitle, ItemCallback listener) {
    	// Keeps the caller's list reference, replacing the empty list created at declaration.
    	items = data;
    	columnCount = colCount;
    	title = aTitle;
    	selectionListener = listener;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_magazine_list, container, false);
		
		initViews();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

    	spiceManager.start(getActivity());
    	magazineLoader.start(getActivity());
	}

	@Override
	public void onStop() {
    	spiceManager.shouldStop();
    	magazineLoader.shouldStop();
    	
		// Clear the image loader memory cache when the fragment stops
		ImageLoader.getInstance().clearMemoryCache();

		super.onStop();
	}

	// =========================================================
	// ABSTRACT // Required OVERRIDE
	// =========================================================
	// Override in sub-class to perform initial view set up
	protected abstract void initViews();
	 
	protected abstract void onRangeChanged(int currentPage, int totalPage);
	
	protected abstract void loadItems();
	
	protected abstract void refreshItems();
}
