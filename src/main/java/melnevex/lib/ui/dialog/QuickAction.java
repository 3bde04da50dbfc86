/*
 * Builds a popup anchored to a view that lists tappable action rows and, in some layouts, holds a
 * segmented font-size picker and a screen-brightness slider. Callers construct it with a layout
 * type and add actions. They may call setFontSize before initFontSizeGroup, and may call
 * initBrightness, before calling showAt. showAt appends any pending action rows, measures the
 * content, places the popup above or below the anchor, points the arrow at the anchor and picks an
 * animation. Font-size changes go straight to the hosting EPUBActivity, while brightness changes
 * write the system setting and the activity window's brightness. For the three typed layouts,
 * dismissing the popup calls the ActionListener.
 */
package melnevex.lib.ui.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

import melnevex.lib.R;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.bookmark.ActionListener;

/**
 * Popup anchored to a view that lists actions and holds the font size and brightness controls.
 */
public class QuickAction extends BasePopup {
	/**
	 * Root of the inflated layout and the popup's content view; every view lookup in this class
	 * starts from it or from the scroller inside it.
	 */
	private final View contentView;
	/**
	 * The anchor's context; the font and brightness code casts it to EPUBActivity or Activity, so
	 * those features need the anchor to live in such an activity.
	 */
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Chooses the branch in applyAnimationStyle: 1 to 4 fix a style, 5 picks one from the arrow
	 * position; this class only ever assigns 5.
	 */
	private int animationMode;
	/**
	 * One arrow sits above the content and one below; showArrow makes one visible and hides the
	 * other.
	 */
	private final ImageView arrowTop;
	private final ImageView arrowBottom;

	private ScrollView scrollView;
	private ViewGroup actionContainer;
	private TextView titleView;
	/**
	 * Every action added so far, in order; the first shownActionCount of them already have rows in
	 * actionContainer.
	 */
	private ArrayList<MenuItem2> actions;
	/**
	 * Radio button id for the current font size, set by setFontSize and by the picker, and read by
	 * initFontSizeGroup.
	 */
	private int fontSizeId;
	/**
	 * Values of the constructor's layout argument; any other value inflates the plain layout and
	 * attaches no dismiss listener.
	 */
	private static int TYPE_TOP = 0;
	private static int TYPE_CENTER = 1;
	private static int TYPE_BOTTOM = 2;
	/**
	 * True if the system brightness mode was automatic when initBrightness read it; the slider
	 * then switches the mode to manual when a drag starts.
	 */
	private boolean autoBrightness;
	/**
	 * Starts as the system brightness, then holds the last slider value clamped to at least 20; it
	 * is committed when a drag ends.
	 */
	private int brightness;
	private ContentResolver contentResolver;
	private SeekBar brightnessSeekBar;
	private ActionListener callback;
	/**
	 * Number of actions that already have a row, so showAt only builds rows for newer ones.
	 */
	private int shownActionCount;
	/**
	 * Attached only for the typed layouts; it calls callback, so callback must be non-null for
	 * those layouts.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			callback.onAction();

		}
	};

	/**
	 * The layout argument picks the XML: TYPE_TOP 0, TYPE_CENTER 1 or TYPE_BOTTOM 2, and anything
	 * else gives the plain layout. Each layout must contain arrow_top, arrow_bottom and scroller,
	 * with action_container and quick_action_title inside the scroller. The dismiss listener is
	 * attached after super so that the base popup's window already exists.
	 */
	public QuickAction(View anchor, int layout, ActionListener callback) {
		super(anchor);
		this.callback = callback;
		actions = new ArrayList<MenuItem2>();
		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layout == TYPE_TOP) {
			contentView = (ViewGroup) inflater.inflate(R.layout.quick_action_top, null);
			attachDismissListener();
		} else if (layout == TYPE_BOTTOM) {
			contentView = (ViewGroup) inflater.inflate(R.layout.quick_action_bottom, null);
			attachDismissListener();
		} else if (layout == TYPE_CENTER) {
			contentView = (ViewGroup) inflater.inflate(R.layout.quick_action_center, null);
			attachDismissListener();
		} else
			contentView = (ViewGroup) inflater.inflate(R.layout.quick_action, null);

		arrowTop = (ImageView) contentView.findViewById(R.id.arrow_top);
		arrowBottom = (ImageView) contentView.findViewById(R.id.arrow_bottom);

		setContentView(contentView);
		scrollView = (ScrollView) contentView.findViewById(R.id.scroller);
		actionContainer = (ViewGroup) scrollView.findViewById(R.id.action_container);
		titleView = (TextView) scrollView.findViewById(R.id.quick_action_title);
		// Mode 5 lets the arrow's horizontal position on screen choose the animation.
		animationMode = 5;
	}

	/**
	 * Maps a point size to its radio button id. Only 14, 16, 18, 20, 22 and 24 are recognised; any
	 * other value leaves fontSizeId unchanged. Call it before initFontSizeGroup, which reads the
	 * id.
	 */
	public void setFontSize(int fontSize) {
		Log.i("Quickaction curFontsize", fontSize + "");
		switch (fontSize) {
		case 14:
			fontSizeId = R.id.font_size_14;
			break;
		case 16:
			fontSizeId = R.id.font_size_16;
			break;
		case 18:
			fontSizeId = R.id.font_size_18;
			break;
		case 20:
			fontSizeId = R.id.font_size_20;
			break;
		case 22:
			fontSizeId = R.id.font_size_22;
			break;
		case 24:
			fontSizeId = R.id.font_size_24;
			break;
		}
	}

	/**
	 * Checks the stored button first and attaches the listener afterwards, so the initial check
	 * does not call changeFontSize. Each later selection asks the activity to apply that size and
	 * records the new id.
	 */
	public void initFontSizeGroup() {
		final SegmentedGroup fontGroup = (SegmentedGroup) contentView.findViewById(R.id.font_size_group);
		fontGroup.check(fontSizeId);
		fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Casting context to EPUBActivity throws ClassCastException if the anchor belongs
				// to another activity.
				if (group == fontGroup) {
					if (checkedId == R.id.font_size_14) {
						((EPUBActivity) context).changeFontSize(14);
						fontSizeId = R.id.font_size_14;
					} else if (checkedId == R.id.font_size_16) {
						((EPUBActivity) context).changeFontSize(16);
						fontSizeId = R.id.font_size_16;
					} else if (checkedId == R.id.font_size_18) {
						((EPUBActivity) context).changeFontSize(18);
						fontSizeId = R.id.font_size_18;
					} else if (checkedId == R.id.font_size_20) {
						((EPUBActivity) context).changeFontSize(20);
						fontSizeId = R.id.font_size_20;
					} else if (checkedId == R.id.font_size_22) {
						((EPUBActivity) context).changeFontSize(22);
						fontSizeId = R.id.font_size_22;
					} else if (checkedId == R.id.font_size_24) {
						((EPUBActivity) context).changeFontSize(24);
						fontSizeId = R.id.font_size_24;
					}
				}
			}
		});

	}

	/**
	 * Reads the system brightness and mode, sets the slider to that brightness and wires the
	 * slider to update both the system setting and this window. If a setting is missing, the
	 * exception is printed and brightness or autoBrightness keeps its previous value, which is 0
	 * or false on the first call.
	 */
	public void initBrightness() {
		brightnessSeekBar = (SeekBar) contentView.findViewById(R.id.brightness_seek_bar);
		contentResolver = context.getContentResolver();
		brightnessSeekBar.getProgressDrawable().setColorFilter(Color.parseColor("#22000000"), PorterDuff.Mode.SRC_IN);
		// 255 matches the range of SCREEN_BRIGHTNESS, so the slider's progress can be written to
		// the setting directly.
		brightnessSeekBar.setMax(255);
		try {
			brightness = android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
			if (android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				autoBrightness = true;
			} else
				autoBrightness = false;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		brightnessSeekBar.setProgress(brightness);
		// The same params object is changed and reapplied on every update; screenBrightness takes
		// a fraction from 0 to 1, hence the division by 255.
		final WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps the slider to the clamped value and commits it, so a drag that ends
				// between multiples of ten is still applied. For example, releasing at 7 leaves
				// brightness at 20, so the slider, the setting and the window all become 20, and
				// the window gets 20/255, about 0.078.
				seekBar.setProgress(brightness);
				android.provider.Settings.System.putInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
				layoutParams.screenBrightness = (float) brightness / 255;
				((Activity) context).getWindow().setAttributes(layoutParams);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				// autoBrightness is not cleared here, so each later drag writes manual mode again.
				if (autoBrightness) {
					android.provider.Settings.System.putInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// apply only every tenth step; the window never goes below 20
				if (progress % 10 == 0) {
					// The setting gets the raw progress while the window value is clamped:
					// progress 10 writes 10 to the setting and 20/255 to the window.
					android.provider.Settings.System.putInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
					layoutParams.screenBrightness = (float) (progress < 20 ? 20 : progress) / 255;
					((Activity) context).getWindow().setAttributes(layoutParams);
				}
				// Tracks the clamped value on every step, including steps that were not applied,
				// for onStopTrackingTouch to commit.
				if (progress < 20)
					brightness = 20;
				else
					brightness = progress;

			}
		});
	}

	/**
	 * Set listener on window dismissed.
	 */

	private void attachDismissListener() {
		// Called from the constructor, and only for the three typed layouts.
		popupWindow.setOnDismissListener(dismissListener);
	}

	/**
	 * Add action item
	 * 
	 * @param action {@link MenuItem2}
	 */
	public void addAction(MenuItem2 action) {
		// Only stored here; its row is built on the next showAt.
		actions.add(action);
	}

	/**
	 * Show popup window. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void showAt() {
		// Positions and shows the popup. Horizontally it is right-aligned to the anchor if it
		// would run off screen, centred on an anchor wider than itself, and otherwise
		// left-aligned. Vertically it goes above the anchor when there is more room above and
		// below it otherwise; the scroll view is shrunk when the content does not fit.
		onPrepare();

		int[] location = new int[2];

		anchorView.getLocationOnScreen(location);

		// Anchor bounds in screen coordinates, used for both axes.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());

		// Only actions not yet shown are appended, so repeated calls add no duplicate rows.
		addActionViews();

		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// get on measure
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = contentView.getMeasuredHeight();

		int rootWidth = contentView.getMeasuredWidth();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		int xPos, yPos;

		// x position

		if (anchorRect.left + rootWidth > screenWidth) {
			// The popup's right edge lines up with the anchor's: with anchor left 900, anchor
			// width 100, popup width 300 and a 1080-wide screen, 900 + 300 exceeds 1080, so xPos =
			// 900 - (300 - 100) = 700.
			xPos = anchorRect.left - (rootWidth - anchorView.getWidth());
		} else {
			// An anchor wider than the popup centres it: for an anchor from 100 to 500 and a
			// 200-wide popup, xPos = 300 - 100 = 200.
			if (anchorView.getWidth() > rootWidth)
				xPos = anchorRect.centerX() - (rootWidth / 2);
			else
				xPos = anchorRect.left;
		}

		int topMargin = anchorRect.top;
		int bottomMargin = screenHeight - anchorRect.bottom;

		// When the space above and below is equal, the popup goes below.
		boolean onTop = (topMargin > bottomMargin ? true : false);

		if (onTop) {
			// If the content is taller than the space above, the popup is pinned at y 15 and the
			// scroll view is limited to topMargin minus the anchor height, so the rows scroll
			// instead of covering the anchor.
			if (rootHeight > topMargin) {
				yPos = 15;
				ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
				layoutParams.height = topMargin - anchorView.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// Below the anchor the popup starts at its bottom edge, and the scroll view is capped
			// at the height left below it.
			yPos = anchorRect.bottom;

			if (rootHeight > bottomMargin) {
				ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
				layoutParams.height = bottomMargin;
			}
		}

		// The arrow faces the anchor: the bottom arrow when the popup is above, the top arrow when
		// it is below. Its offset is the anchor centre measured from the popup's left edge.
		showArrow(((onTop) ? R.id.arrow_bottom : R.id.arrow_top), anchorRect.centerX() - xPos);

		applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
	 */
	private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// Screen x of the arrow's left edge: the anchor centre minus half the bottom arrow's
		// measured width.
		int arrowCenter = requestedX - arrowBottom.getMeasuredWidth() / 2;

		switch (animationMode) {
		case 1:
			popupWindow.setAnimationStyle((onTop) ? R.style.anim_up_left : R.style.anim_down_left);
			break;

		case 2:
			popupWindow.setAnimationStyle((onTop) ? R.style.anim_up_right : R.style.anim_down_right);
			break;

		case 3:
			popupWindow.setAnimationStyle((onTop) ? R.style.anim_up_center : R.style.anim_down_center);
			break;

		case 4:
			popupWindow.setAnimationStyle((onTop) ? R.style.anim_up_reflect : R.style.anim_down_reflect);
			break;

		case 5:
			// pick the style from where the arrow sits on the screen
			if (arrowCenter <= screenWidth / 4) {
				popupWindow.setAnimationStyle((onTop) ? R.style.anim_up_left : R.style.anim_down_left);
			} else if (arrowCenter > screenWidth / 4 && arrowCenter < 3 * (screenWidth / 4)) {
				popupWindow.setAnimationStyle((onTop) ? R.style.anim_up_center : R.style.anim_down_center);
			} else {
				popupWindow.setAnimationStyle((onTop) ? R.style.anim_up_right : R.style.anim_down_right);
			}

			break;
		}
	}

	/**
	 * Add action views to actionContainer
	 */
	private void addActionViews() {
		// Starts at shownActionCount so only actions added since the last call get rows; rows
		// already in the container are kept.
		for (int i = shownActionCount; i < actions.size(); i++) {
			String title = actions.get(i).getLabel();
			Drawable icon = actions.get(i).getIcon();
			View.OnClickListener listener = actions.get(i).getClickListener();
			View container = createActionView(title, icon, actions.get(i).getTextColor(), listener);

			container.setFocusable(true);
			container.setClickable(true);

			actionContainer.addView(container);
		}
		shownActionCount = actions.size();

	}

	/**
	 * Inflates one row. A null icon or title leaves the layout's default, and color -1 keeps the
	 * layout's text colour. Titles equal to Sans-Serif, Sans-Serif-Light or Serif, ignoring case,
	 * are drawn in that typeface.
	 */
	private View createActionView(String title, Drawable icon, int color, View.OnClickListener listener) {
		View container = (LinearLayout) inflater.inflate(R.layout.action_item, null);
		ImageView img = (ImageView) container.findViewById(R.id.action_icon);
		TextView text = (TextView) container.findViewById(R.id.action_title);
		if (icon != null) {
			img.setImageDrawable(icon);
		}
		if (title != null) {
			text.setText(title);
			if (title.equalsIgnoreCase("Sans-Serif")) {
				text.setTypeface(Typeface.SANS_SERIF);
			} else if (title.equalsIgnoreCase("Sans-Serif-Light")) {
				text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			} else if (title.equalsIgnoreCase("Serif")) {
				text.setTypeface(Typeface.SERIF);
			}
		}
		if (color != -1) {
			text.setTextColor(color);
		}
		if (listener != null)
			container.setOnClickListener(listener);
		return container;
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * @param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_bottom) ? arrowBottom : arrowTop;
		final View hideArrow = (whichArrow == R.id.arrow_bottom) ? arrowTop : arrowBottom;

		// The bottom arrow's width is used for either arrow, as in applyAnimationStyle.
		final int arrowWidth = arrowBottom.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// Centres the arrow on requestedX: requestedX 150 with a 40-wide arrow gives a left margin
		// of 130.
		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE rather than GONE, so the hidden arrow still takes up its space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

}
