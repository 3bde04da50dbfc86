/*
 * Lists widgets in a sticky-header list and, when a row is tapped, fetches that widget over the
 * network and opens a WidgetDetailFragment for it. A tap sets selectedPosition and starts
 * loadWidget. When viewType is 2 and subType is 0, the fetched widget is shown directly after a
 * magazine lookup is started; otherwise a second fetch loads its first sub-widget, and showDetail
 * lists that widget's sub-widgets. Every listener captures the selection at launch and drops its
 * result once the selection has moved on, so only the latest tap opens a detail. The SpiceManager
 * is started in onStart and stopped in onStop, which ties requests to the fragment's visible
 * lifetime.
 */
package melnevex.libv3.ui.browse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.FollowActionListener;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WidgetListFragment2 extends Fragment implements AdapterView.OnItemClickListener,
	StickyListHeadersListView.OnHeaderClickListener,
	StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {
	
	private List<WidgetInfo>		widgets		= new ArrayList<WidgetInfo>();
	private FollowListAdapter		adapter;
	private int						viewType;
	private int						subType;
	private WidgetDetailFragment	detailFragment;
	
	private SpiceManager			spiceManager	= new SpiceManager(JacksonSpringAndroidSpiceService.class);
	private String					widgetId		= "";
	private LoadingDialogHelper		loadingDialog;
	/**
	 * -1 means no row is selected, either at start or after setData; the listeners treat it as "no
	 * newer request owns the dialog".
	 */
	private int						selectedPosition	= -1;
	private FollowActionListener	callback;
	private View rootView;
	
	/**
	 * setData can later replace the widgets, types and callback passed here.
	 */
	public WidgetListFragment2(List<WidgetInfo> widgets, int viewType, int subType, FollowActionListener callback) {
		this.widgets = widgets;
		this.viewType = viewType;
		this.subType = subType;
		
		this.callback = callback;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		spiceManager.start(getActivity());
	}
	
	@Override
	public void onStop() {
		spiceManager.shouldStop();
		ImageLoader.getInstance().clearMemoryCache();
		super.onStop();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created in onCreate, where getActivity() is available; loadWidget assumes the dialog
		// already exists.
		createDialog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.widget_list, container, false);
		
		adapter = new FollowListAdapter(getActivity(), widgets, callback, viewType, subType, false);
		adapter.updateWidgets(widgets, viewType, subType);
		
		StickyListHeadersListView list = (StickyListHeadersListView) rootView.findViewById(R.id.widget_list_view);
		list.setOnItemClickListener(this);
		list.setOnHeaderClickListener((StickyListHeadersListView.OnHeaderClickListener) this);
		list.setOnStickyHeaderOffsetChangedListener((StickyListHeadersListView.OnStickyHeaderOffsetChangedListener) this);
		list.setEmptyView(rootView.findViewById(R.id.empty_view));
		list.setDrawingListUnderStickyHeader(true);
		list.setAreHeadersSticky(true);
		list.setAdapter(adapter);
		
		return rootView;
	}
	
	private void loadWidget(WidgetInfo widgetInfo) {
		widgetId = widgetInfo.getId();
		// Captured so the response can tell whether it is still current. For example, tap row 3
		// and then row 5: when row 3's result arrives, position 3 differs from selectedPosition 5,
		// so it is ignored.
		final int position = selectedPosition;
		loadingDialog.show(false, (getActivity().getString(R.string.loading)));
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(
			widgetInfo.getId());
		spiceManager.execute(request, new RequestListener() {
			
			@Override
			public void onRequestSuccess(Object result) {
				onWidgetLoaded((WidgetRequestResult) result);
			}
			
			
			@Override
			public void onRequestFailure(SpiceException exception) {
				// A failure of a stale request leaves the dialog up, because the newer request
				// still needs it. It hides the dialog only if this request is current or setData
				// has reset the selection.
				if (position == selectedPosition || selectedPosition == -1)
					loadingDialog.hide();
			}

			
			public void onWidgetLoaded(WidgetRequestResult result) {
				if (position != selectedPosition) {
					// If setData reset the selection, no later request will hide the dialog, so
					// the stale result hides it here.
					if (selectedPosition == -1)
						loadingDialog.hide();
					return;
				}
				// Magazine path: the magazine request is only started, and the detail is shown
				// without waiting for it.
				if (viewType == 2 && subType == 0) {
					loadingDialog.hide();
					loadMagazine(result);
					
					showDetail(result);
				} else {
					// With no sub-widgets there is nothing to open, so only the dialog is closed.
					if (result.getResult().getSubListSubwidgets().isEmpty()) {
						loadingDialog.hide();
						return;
					}
					// Otherwise the detail comes from the first sub-widget, and widgetId is
					// overwritten with that sub-widget's id.
					loadWidgetById(result.getResult().getSubListSubwidgets().get(0).getId());
				}
			}
		});
	}

	private void loadWidgetById(String id) {
		widgetId = id;
		// Captured after the first response has already been checked as current, so the value
		// normally equals the tapped row.
		final int position = selectedPosition;
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(id);
		// Responses are cached per id with an expiry of 7200000 ms, which is two hours.
		spiceManager.execute(request, "key_v3_melnevex_get_by_widget" + id, 7200000L,
			new RequestListener() {
				
				@Override
				public void onRequestSuccess(Object result) {
					onWidgetLoaded((WidgetRequestResult) result);
				}
				
				
				@Override
				public void onRequestFailure(SpiceException exception) {
					if (position == selectedPosition || selectedPosition == -1)
						loadingDialog.hide();
				}
				
				
				public void onWidgetLoaded(WidgetRequestResult result) {
					if (position != selectedPosition) {
						if (selectedPosition == -1)
							loadingDialog.hide();
						return;
					}
					loadingDialog.hide();
					
					showDetail(result);
				}
			});
	}
	private void loadMagazine(WidgetRequestResult result) {
		// the magazine id is everything after "?id=" in the link
		String link = result.getResult().getLinkUrl();
		// For a link ending in "?id=42", the id is "42". Without the marker, indexOf gives -1 and
		// the id starts at the link's fourth character.
		int index = link.indexOf("?id=");
		String id = link.substring(index + "?id=".length(), link.length());
		
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineInfo(id);
		spiceManager.execute(request, "key_v3_melnevex_page_detial" + id, 7200000L,
			new RequestListener() {
				
				@Override
				public void onRequestSuccess(Object result) {
					onMagazineLoaded((MagazineRequestResult) result);
				}
				
				
				@Override
				public void onRequestFailure(SpiceException exception) {
				}
				
				
				public void onMagazineLoaded(MagazineRequestResult result) {
				}
			});
		
	}

	private void showDetail(WidgetRequestResult result) {
		List<WidgetInfo> widgets = result.getResult().getSubListSubwidgets();
		// The main widget is the tapped row. widgetId is the last fetched id: the tapped widget on
		// the magazine path, or the first sub-widget otherwise.
		detailFragment = new WidgetDetailFragment(widgets, this.widgets.get(selectedPosition), widgetId, viewType, subType,
			false, callback, selectedPosition);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// viewType 1 goes to the book container; any other value goes to the magazine container.
		if (viewType == 1)
			ft.replace(R.id.book_detail_container, detailFragment);
		else
			ft.replace(R.id.magazine_detail_container, detailFragment);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the row that is already selected starts no new fetch.
		if (selectedPosition != position) {
			selectedPosition = position;
			loadWidget(this.widgets.get(position));
		}
	}
	
	
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long
		headerId, boolean currentlySticky) {
	}

	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int itemPosition) {
	}
	
	private void createDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialogHelper(getActivity());
		}
	}
	
	/**
	 * Needs onCreateView to have run, since the adapter is used. Resetting the selection lets any
	 * row load again and makes in-flight results stale.
	 */
	public void setData(List<WidgetInfo> widgets, int contentType, int index) {
		this.widgets = widgets;
		this.viewType = contentType;
		this.subType = index;
		
		selectedPosition = -1;
		
		adapter.updateWidgets(this.widgets, this.viewType, this.subType);
	}
	
	/**
	 * Unlike setData, this neither refreshes the adapter nor resets the selection; onItemClick and
	 * showDetail index into the new list.
	 */
	public void setWidgets(List<WidgetInfo> widgets) {
		this.widgets = widgets;
	}
	
	public void setRefreshing(boolean refreshing) {
		if (detailFragment != null) detailFragment.setFollowState(refreshing);
	}

}
