/*
 * A LinearLayout that inflates widget_list into itself, shows widgets in a sticky-header list and
 * offers a two-entry spinner. Row taps and spinner choices both go to a WidgetCallback.
 * bindWidgets wires the list, and setGroupType fills the spinner and attaches its handler. Both
 * handlers call the listener without a null check, so setListener must run before the user
 * interacts. selectedIndex links the two controls by sending the last spinner choice with each row
 * click.
 */
package melnevex.libv3.ui.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.FollowActionListener;
import melnevex.libv3.R;
import melnevex.libv3.callback.WidgetCallback;
import melnevex.libv3.service.shop.WidgetInfo;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WidgetSpinnerLayout extends LinearLayout implements
	AdapterView.OnItemClickListener,
	StickyListHeadersListView.OnHeaderClickListener,
	StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {
	
	private Context					context;
	private List<WidgetInfo>		widgets		= new ArrayList<WidgetInfo>();
	private FollowListAdapter		adapter;
	private SpiceManager			spiceManager	= new SpiceManager(JacksonSpringAndroidSpiceService.class);
	
	private View					rootView;
	private int						mode;
	
	private FollowActionListener	callback;
	private int						sortType;
	private WidgetCallback			listener;
	
	/**
	 * Static, so all instances share these arrays, and each constructor overwrites them. Each
	 * array pairs a mode-specific label with the common one.
	 */
	private static String[]			labelsPrimary;
	private static String[]			labelsSecondary;
	private Spinner					spinner;
	
	private int						selectedIndex;
	
	public void setListener(WidgetCallback listener) {
		this.listener = listener;
	}
	
	public WidgetSpinnerLayout(Context context, FollowActionListener callback, int mode, int sortType) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		labelsPrimary = new String[] {
			this.context.getResources().getString(R.string.label_primary),
			this.context.getResources().getString(R.string.label_common) };
		labelsSecondary = new String[] {
			this.context.getResources().getString(R.string.label_secondary),
			this.context.getResources().getString(R.string.label_common) };
		// attachToRoot is true, so the inflated children belong to this layout; that is why
		// setGroupType can find the spinner with this.findViewById.
		rootView = inflater.inflate(R.layout.widget_list, this, true);
		this.mode = mode;
		this.sortType = sortType;
		this.callback = callback;
	}
	
	/**
	 * Builds a new adapter on each call; the magazine flag reaches only the adapter.
	 */
	public void bindWidgets(List<WidgetInfo> widgets, boolean magazine) {
		this.widgets = widgets;
		adapter = new FollowListAdapter(getContext(), this.widgets, callback, mode, sortType, magazine);
		adapter.updateWidgets(this.widgets, mode, sortType);
		
		StickyListHeadersListView list = (StickyListHeadersListView) rootView.findViewById(R.id.widget_list_view);
		list.setOnItemClickListener(this);
		list.setOnHeaderClickListener((StickyListHeadersListView.OnHeaderClickListener) this);
		list.setOnStickyHeaderOffsetChangedListener((StickyListHeadersListView.OnStickyHeaderOffsetChangedListener) this);
		list.setEmptyView(rootView.findViewById(R.id.empty_view));
		list.setDrawingListUnderStickyHeader(true);
		list.setAreHeadersSticky(true);
		list.setAdapter(adapter);
	}
	
	/**
	 * Changes only the list that onItemClick indexes; the adapter is not rebound.
	 */
	public void setWidgets(List<WidgetInfo> widgets) {
		this.widgets = widgets;
	}
	
	public void setGroupType(int mode) {
		this.mode = mode;
		// The spinner is looked up here, so its selection handler exists only after setGroupType has
		// run.
		spinner = (Spinner) this.findViewById(R.id.widget_spinner);
		// Mode 1 uses the primary labels and any other mode the secondary ones; in both, position
		// 1 is the common label.
		if (this.mode == 1) {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, labelsPrimary);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			
		} else {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, labelsSecondary);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
		}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int selectedPos, long id) {
				
				selectedIndex = selectedPos;
				// The listener receives the spinner position along with the mode current at
				// selection time, since mode is read through the outer instance.
				listener.onSizeChanged(selectedPos, WidgetSpinnerLayout.this.mode);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
	}
	
	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int itemPosition) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// selectedIndex stays 0 until the spinner reports a selection.
		listener.onWidgetClick(this.widgets.get(position), this.mode, selectedIndex, position);
	}
}
