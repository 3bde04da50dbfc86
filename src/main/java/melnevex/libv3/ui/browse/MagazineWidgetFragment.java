/*
 * Mirrors the book variant for magazines: it wraps a supplied content view in the magazine_widget
 * layout and can show a WidgetDetailFragment above it. The inflated root is kept across view
 * recreation, so the content view is added only once. showSubWidgets opens the detail in
 * magazine_fragment_container and keeps a reference to it. onBackPressed and setFollowing act on
 * that reference only while a detail is open.
 */
package melnevex.libv3.ui.browse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import melnevex.libv3.FollowActionListener;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.WidgetInfo;

public class MagazineWidgetFragment extends Fragment {
	
	private View					rootView;
	private LinearLayout			container;
	private View					contentView;
	private WidgetDetailFragment	detailFragment;
	private FollowActionListener	callback;

	public MagazineWidgetFragment() {
	}
	
	/**
	 * This content view goes into content_container the first time a view is created; without it,
	 * onCreateView returns null.
	 */
	public MagazineWidgetFragment(View contentView) {
		this.contentView = contentView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (contentView != null) {
			// The cached root is detached from its previous parent first, because a view already
			// attached elsewhere cannot be returned for a new container.
			if (rootView != null) {
				if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
			} else {
				// attachToRoot is false because the fragment manager attaches the returned view
				// itself.
				rootView = inflater.inflate(R.layout.magazine_widget, container, false);
				initContainer();
			}
			return rootView;
		}
		
		return contentView;
	}
	
	private void initContainer() {
		container = (LinearLayout) rootView.findViewById(R.id.content_container);
		
		container.addView(this.contentView);
	}
	
	public void showSubWidgets(List<WidgetInfo> subWidgets, WidgetInfo mainWidget, String mainWidgetID, int viewType,
		int viewIndex, int position, FollowActionListener callback, WidgetInfo subWidget) {
		this.callback = callback;
		// Uses 2 and true where the book variant uses 1 and false; viewIndex and subWidget are not
		// passed on.
		detailFragment = new WidgetDetailFragment(subWidgets, mainWidget, mainWidgetID, 2, viewType, true, this.callback,
			position);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.magazine_fragment_container, detailFragment, "fragmentmagtag");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	/**
	 * Returns true only when this call closed an open detail fragment, and false when there was
	 * nothing to close.
	 */
	public boolean onBackPressed() {
		boolean isOpen = false;
		if (detailFragment != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(detailFragment);
			ft.commit();
			// After this, setFollowing is a no-op until showSubWidgets runs again.
			detailFragment = null;
			isOpen = true;
		}
		return isOpen;
	}
	
	public void setFollowing(boolean refreshing) {
		if (detailFragment != null) detailFragment.setFollowState(refreshing);
	}
	
}
