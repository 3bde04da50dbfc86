/*
 * Hosts a dialog with a tabbed pager of settings screens: profile, contact, a purchase tab in
 * tablet mode, subscriptions, storage and devices. onCreateView builds the pager once, creates
 * each child fragment, and passes them with their titles to TabPagerAdapter under the child
 * fragment manager, keeping every page alive offscreen. A SpiceManager owned here is started in
 * onStart, stopped in onStop and shared with the purchase tab. In tablet mode onStart and
 * onConfigurationChanged size the window to a fraction of the screen; otherwise onCreate picks a
 * frameless style by API level.
 */
package melnevex.libv3.ui.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;

import melnevex.lib.MiscUtils;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.dialog.UserProfileDialog;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.base.tabs.TabPagerAdapter;
import melnevex.libv3.ui.custom.FixedViewPager;
import melnevex.libv3.utilities.AppContextHolder;

/**
 * This fragment is a main view for setting dialog
 */
public class TabbedDialogFragment extends DialogFragment {

    /**
     * Passed in by the constructor and handed to the profile tab when it is built.
     */
    private FragmentCallback mainSource;
    private View rootView;
    private FixedViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;


    private UserProfileDialog dialogFragment;
    private InAppPurchaseFragment extraFragment;
    private StorageUsageFragment secondaryFragment;
    private SubscriptionFragment subscriptionFragment;
    private DeviceListFragment deviceListFragment;
    private ContactFragment contactFragment;
    /**
     * Shared with InAppPurchaseFragment; its start and stop follow this dialog's onStart and
     * onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Set as the profile tab's close listener, so its onComplete refreshes this dialog through
     * refreshContent.
     */
    private Callback refreshListener = new Callback() {
        @Override
        public void onComplete() {
            refreshContent();
        }

    };

    public TabbedDialogFragment(FragmentCallback mainSource) {
        super();
        this.mainSource = mainSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside tablet mode the dialog gets a frameless style: Theme_Dialog below Honeycomb (API
        // 11), Theme_Holo_Light from there on; tablet mode keeps the default style.
        if (!AppConfig.tabletMode) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
            } else {
                this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped, including the superclass call; OK results go
        // first to the profile tab, when it exists.
        if (resultCode == Activity.RESULT_OK) {
            if (dialogFragment != null) {
                dialogFragment.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView doubles as the build-once flag; building again would create a second set of
        // child fragments.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_tabbed_dialog, container, false);

            if (AppConfig.tabletMode) {
                // requestFeature has to come before the window's content is set, so it is done
                // here during view creation, and only when the fragment is shown as a dialog.
                if (this.getDialog() != null) {
                    this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                }
            } else {
                ((TextView) this.rootView.findViewById(R.id.text_title_tablet)).setVisibility(View.GONE);
                ((TextView) this.rootView.findViewById(R.id.text_title_phone)).setVisibility(View.VISIBLE);
            }

            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();

            Resources rr = AppContextHolder.getResourcesFor(getActivity());

            // The profile tab gets the activity and mainSource, and a reference back to this
            // fragment through setLoginFragment.
            dialogFragment = new UserProfileDialog(this.getActivity(), mainSource, true);
            dialogFragment.setLoginFragment(this);
            dialogFragment.setOnCloseListener(refreshListener);
            fragments.add(dialogFragment);
            titles.add(rr.getString(R.string.tab_profile));

            contactFragment = new ContactFragment();
            fragments.add(contactFragment);
            titles.add(rr.getString(R.string.tab_contact));


            // The purchase tab exists only in tablet mode, so every later tab moves by one:
            // subscriptions is at index 2 on phones and 3 on tablets.
            if (AppConfig.isTabletMode()) {
                extraFragment = new InAppPurchaseFragment(spiceManager);
                fragments.add(extraFragment);
                titles.add(rr.getString(R.string.tab_purchase));
            }

            subscriptionFragment = new SubscriptionFragment();
            fragments.add(subscriptionFragment);
            titles.add(rr.getString(R.string.tab_subscription));

            secondaryFragment = new StorageUsageFragment();
            fragments.add(secondaryFragment);
            titles.add(rr.getString(R.string.tab_storage));


            deviceListFragment = new DeviceListFragment();
            fragments.add(deviceListFragment);
            titles.add(rr.getString(R.string.tab_devices));

            tabStrip = (PagerSlidingTabStrip) this.rootView.findViewById(R.id.tab_strip);
            viewPager = (FixedViewPager) this.rootView.findViewById(R.id.view_pager);
            // fragments and titles are parallel lists, so each add pair above must stay together
            // or titles end up on the wrong pages.
            pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager(), fragments, titles, this.getActivity());
            viewPager.setAdapter(pagerAdapter);
            // The limit equals the tab count (5 on phones, 6 in tablet mode), so no page is
            // destroyed when switching tabs and each keeps its cached view.
            viewPager.setOffscreenPageLimit(titles.size());
            int selectColor = rr.getColor(R.color.tab_indicator);
            tabStrip.setIndicatorColor(selectColor);
            // The strip is attached after the adapter is set so it can read the page titles from
            // it.
            tabStrip.setViewPager(viewPager);

            return this.rootView;
        } else {
            // On reuse the cached root is removed from its old parent before being returned, since
            // a view can have only one parent.
            if (this.rootView.getParent() != null) ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);

            return this.rootView;
        }
    }

    private void refreshContent() {
        // Called through refreshListener when the profile tab reports completion.
        DialogUtils.refresh(getActivity(), this.getDialog());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (AppConfig.tabletMode && this.getDialog() != null) {
            // set width and height
            int width = MiscUtils.dpToPx((int) (MiscUtils.getSmallestScreenDp(getActivity()) * 0.98f), getActivity());
            // Fractions are applied in dp and truncated before conversion to px: a 600 dp smallest
            // width gives 588 dp wide, and an 800 dp screen height gives 720 dp tall.
            int height = MiscUtils.dpToPx((int) (MiscUtils.getScreenHeightDp((Context) getActivity()) * 0.90f), getActivity());

            this.getDialog().getWindow().setLayout(width, height);
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Started before the purchase tab can issue requests through it.
        spiceManager.start(this.getActivity());

        // Same sizing as in onConfigurationChanged, applied on every start so the window takes
        // this size each time the dialog is shown.
        if (AppConfig.tabletMode && this.getDialog() != null) {
            // set width and height
            int width = MiscUtils.dpToPx((int) (MiscUtils.getSmallestScreenDp(getActivity()) * 0.98f), getActivity());
            int height = MiscUtils.dpToPx((int) (MiscUtils.getScreenHeightDp((Context) getActivity()) * 0.90f), getActivity());

            this.getDialog().getWindow().setLayout(width, height);

        }
    }

    @Override
    public void onStop() {
        // Pairs with the start call in onStart.
        spiceManager.shouldStop();
        super.onStop();
    }

}
