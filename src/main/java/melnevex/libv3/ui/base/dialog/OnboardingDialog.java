/*
 * Hosts the onboarding pages in a DialogFragment whose FrameLayout root holds one inflated layout,
 * picked by device class and orientation. On start and on a configuration change, setupLayout
 * binds that layout's pager, dot row and buttons. It then ties page changes to the dots and to the
 * next or skip buttons. Pages are StartPage fragments built by PageAdapter; they can advance the
 * pager through nextPageListener or close the dialog. currentPage links the dots to the pager and
 * is kept across rebinding, so the same page comes back after setup runs again.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;

import melnevex.libv3.R;
import melnevex.libv3.utilities.AppContextHolder;

/**
 * Onboarding pager with two modes, chosen by comparing the app folder name with
 * AppConfig.appFolderName. A match shows preview pages with a next button on the last page. Any
 * other name shows tutorial pages with a skip button.
 */
public class OnboardingDialog extends android.support.v4.app.DialogFragment {

    private Button skipButton, nextButton;
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private List<ImageView> dotViews = new ArrayList<ImageView>();
    private FrameLayout rootLayout;
    private View currentView;

    /**
     * Starts as the preview count; getCount replaces it with the tutorial count when the folder
     * names differ.
     */
    private int pageCount = HowToFragment.previewImageIds.length;
    /**
     * Index of the selected dot, and the page the pager is moved back to each time setup runs.
     */
    private int currentPage = 0;
    private PagerAdapter pagerAdapter;
    /**
     * getOrientation stores only portrait or landscape here; on tablets onConfigurationChanged
     * overwrites it from the new configuration.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    private boolean isTablet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = AppConfig.isTablet;

        // Phones get a frameless style themed by SDK level: the classic dialog theme below 11,
        // otherwise Holo Light. setStyle only takes effect before the dialog is created, hence
        // onCreate. Tablets keep the default dialog style.
        if (!isTablet) {
            if (Build.VERSION.SDK_INT < 11)
                setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
            else
                setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated content goes into a plain FrameLayout so a configuration change can swap it
        // without replacing the fragment's root view.
        rootLayout = new FrameLayout(getActivity());
        orientation = getOrientation();
        inflateLayout();
        rootLayout.addView(currentView);

        // Window features must be requested before the dialog's content is set, which
        // DialogFragment does after this method returns.
        if (isTablet && getDialog() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return rootLayout;
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a tablet in landscape gets the tablet layout; phones and portrait tablets share the
        // standard one.
        if (!isTablet) {
            currentView = inflater.inflate(R.layout.onboarding_layout, null);
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                currentView = inflater.inflate(R.layout.onboarding_tablet_layout, null);
            else
                currentView = inflater.inflate(R.layout.onboarding_layout, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; createIndicators empties the dot row first, so repeated setup does
        // not pile up duplicate dots.
        setupLayout();
    }

    private void setupLayout() {
        if (AppContextHolder.getStringRes(getActivity(), R.string.appFolderNameKey).equals(AppConfig.appFolderName))
            setupViewPager();
        else
            setupSkipViewPager();
    }

    private void setupViewPager() {
        viewPager = (ViewPager) currentView.findViewById(R.id.viewPagerId);
        indicatorLayout = (LinearLayout) currentView.findViewById(R.id.indicatorLayoutId);
        nextButton = (Button) currentView.findViewById(R.id.nextButtonId);

        // Tablets stretch the dialog window to the full screen; phones rely on the style set in
        // onCreate.
        if (isTablet && getDialog() != null)
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        pagerAdapter = new PageAdapter(getChildFragmentManager());
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, so every page stays created while the pager is shown.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On the last page, for example index 3 of 4, the dots hide and the next button
                // slides in; moving off it slides the button out again.
                if (position == (pagerAdapter.getCount() - 1)) {
                    indicatorLayout.setVisibility(View.INVISIBLE);
                    selectDot(position);
                    showNextButton();
                } else {
                    if (nextButton.getVisibility() == View.VISIBLE)
                        hideNextButton();

                    // A landscape tablet leaves the dot row as it is; in every other case it is
                    // shown again off the last page.
                    if (!(isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        indicatorLayout.setVisibility(View.VISIBLE);
                    }
                    selectDot(position);
                }
            }
        });

        // Dots must exist before selectDot; selecting currentPage and moving the pager there
        // restores the page that was showing before a rebind.
        createIndicators();
        selectDot(currentPage);
        viewPager.setCurrentItem(currentPage);

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupSkipViewPager() {
        viewPager = (ViewPager) currentView.findViewById(R.id.viewPagerId);
        indicatorLayout = (LinearLayout) currentView.findViewById(R.id.indicatorLayoutId);
        skipButton = (Button) currentView.findViewById(R.id.skipButtonId);
        nextButton = (Button) currentView.findViewById(R.id.nextButtonId);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Skip mode starts with skip shown and next hidden; the page listener below changes them
        // as pages turn.
        nextButton.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pressing skip on the last page changes nothing, because ViewPager clamps the
                // index to its page count.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        if (isTablet && getDialog() != null)
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        pagerAdapter = new PageAdapter(getChildFragmentManager());
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int currentOrientation = orientation;
                if (!isTablet) // phones always use the portrait layout
                    currentOrientation = Configuration.ORIENTATION_PORTRAIT;

                // Phones and portrait tablets: the last page slides in the next button without
                // touching the dot row, and other pages show the dots and hide next.
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (position == (pagerAdapter.getCount() - 1))
                        showNextButton();
                    else {
                        indicatorLayout.setVisibility(View.VISIBLE);

                        if (nextButton.getVisibility() == View.VISIBLE)
                            hideNextButton();

                        if (isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE)
                            return;
                    }

                    selectDot(position);
                } else {
                    // Landscape tablets never show next here; skip is shown only on the first
                    // page, visible at index 0 and hidden from index 1 on.
                    indicatorLayout.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);

                    if (position == 0)
                        skipButton.setVisibility(View.VISIBLE);
                    else
                        skipButton.setVisibility(View.INVISIBLE);

                    selectDot(position);
                }
            }
        });

        createIndicators();
        selectDot(currentPage);
        viewPager.setCurrentItem(currentPage);
    }

    private void createIndicators() {
        // Clearing both the row and the list keeps dotViews index-aligned with the pages after a
        // rebuild.
        indicatorLayout.removeAllViews();
        dotViews.clear();

        int count = pagerAdapter.getCount();

        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getActivity());
            // Each dot is a dotSize square padded by dotPadding on all four sides.
            dot.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dotSize), getResources().getDimensionPixelSize(R.dimen.dotSize)));

            int dp_5 = (int) getResources().getDimension(R.dimen.dotPadding);
            dot.setPadding(dp_5, dp_5, dp_5, dp_5);
            dot.setScaleType(ImageView.ScaleType.FIT_CENTER);

            dot.setImageResource(R.drawable.dot_indicator);
            indicatorLayout.addView(dot);
            dotViews.add(dot);
        }
    }

    private void selectDot(int n) {
        // Deselect runs before select, so when n equals currentPage that dot stays selected. Both
        // indices must lie inside dotViews; going from 0 to 2 turns dot 0 off, turns dot 2 on and
        // sets currentPage to 2.
        dotViews.get(currentPage).setSelected(false);
        dotViews.get(n).setSelected(true);
        currentPage = n;
    }

    private void showNextButton() {
        // A landscape tablet never shows next; otherwise the button slides in and becomes visible
        // only when the animation ends.
        if (isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE)
            nextButton.setVisibility(View.INVISIBLE);
        else {
            Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);

            slideIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    nextButton.setVisibility(View.VISIBLE);
                }
            });
            nextButton.startAnimation(slideIn);
        }
    }

    private void hideNextButton() {
        // Hiding is split the same way: landscape tablets turn the button invisible at once,
        // others slide it out and hide it when the animation ends.
        if (isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE)
            nextButton.setVisibility(View.INVISIBLE);
        else {
            Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);

            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            });
            nextButton.startAnimation(slideOut);
        }
    }

    /**
     * Called only when the activity handles configuration changes itself. Tablets re-inflate for
     * the new orientation, while phones keep the same view. Both rebind through setupLayout, which
     * builds a new adapter and dot row.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isTablet) {
            rootLayout.removeAllViews();
            orientation = newConfig.orientation;
            inflateLayout();
            rootLayout.addView(currentView);
        }
        setupLayout();
    }

    private int getOrientation() {
        // Any value other than landscape, such as an undefined orientation, is treated as
        // portrait.
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
            return Configuration.ORIENTATION_PORTRAIT;
        return orientation;
    }


    private class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // For a 600x1000 page at position 0.1 the scale is 0.9, with margins of 50 vertical
            // and 30 horizontal. So translationX is -30+25 = -5 and alpha is 0.5 + 0.05/0.15*0.5 ≈
            // 0.67. From |position| 0.15 outward the scale stays at 0.85 and alpha at 0.5. Beyond
            // ±1 the page is fully transparent.
            if (position < -1)
                view.setAlpha(0);
            else if (position <= 1) {
                float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;

                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setAlpha(0.5f + (scaleFactor - 0.85f) / (1 - 0.85f) * (1 - 0.5f));
            } else
                view.setAlpha(0);
        }
    }

    /**
     * Passed to every page so a page can move the pager one step forward.
     */
    private NextPageListener nextPageListener = new NextPageListener() {

        @Override
        public void onNextPage() {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);

        }
    };

    /** A page whose Start button closes the dialog; named and static, as the support library's fragment manager requires. */
    public static class StartPage extends HowToFragment {
        private final OnboardingDialog dialog;

        public StartPage(int page, int pageType, NextPageListener cb, OnboardingDialog dialog) {
            super(page, pageType, cb);
            this.dialog = dialog;
        }

        @Override
        public void onStartPressed() {
            dialog.dismiss();
        }
    }

    private class PageAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter asks for an item only when no fragment exists yet for that index.
         * Each page gets its index, the effective orientation, the shared next listener and this
         * dialog.
         */
        @Override
        public Fragment getItem(int index) {
            int currentOrientation = orientation;
            if (!isTablet) // phones always use the portrait layout
                currentOrientation = Configuration.ORIENTATION_PORTRAIT;

            Fragment f = new StartPage(index, currentOrientation, nextPageListener, OnboardingDialog.this);

            return f;
        }

        @Override
        public int getCount() {

            // As a side effect, switches pageCount to the tutorial count on a mismatch; otherwise
            // it keeps the preview count set when the field was initialised.
            if (!AppContextHolder.getStringRes(getActivity(), R.string.appFolderNameKey).equals(AppConfig.appFolderName))
                pageCount = HowToFragment.tutorialImageIds.length;

            return pageCount;
        }

    }

}
