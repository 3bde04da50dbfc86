/*
 * Base for tappable page widgets. The constructor stores the scale, an icon resource and the frame
 * taken from the widget info. Subclasses implement setupContent. buildView adds a clickable
 * container at the scaled frame, holding an optional icon and a highlight image that blinks once.
 * The first click notifies the listener, marks the widget active and brings it to the front. Later
 * clicks do nothing until setActive(false) is called, so subclasses overriding setActive must
 * still call the super method to keep this flag in step.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import melnevex.lib.R;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ui.interactive.callback.PopupLifecycleListener;

public abstract class InteractiveWidget extends RelativeLayout {
	protected PopupLifecycleListener listener;

	private RectF frame;
	private boolean selected = false;
	private float scale = 1f;
	
	private WidgetInfo info;
	private int iconResId;

	public InteractiveWidget(Context context, WidgetInfo info, float scale, int iconResid) {
		super(context);
		this.info = info;
		this.scale = scale;
		// The frame is read once here, so later changes to the info's frame do not move an already
		// built widget.
		frame = info.getButtonProterty().getFrame();
		iconResId = iconResid;
	}

	public void setListener(PopupLifecycleListener listener) {
		this.listener = listener;
	}

	public float getScale() {
		return scale;
	}

	public void setActive(boolean value) {
		this.selected = value;
	}

	public boolean isActive() {
		return selected;
	}

	protected abstract void setupContent();

	/**
	 * The first two arguments become the width and height, and the last two become the left and
	 * top margins.
	 */
	protected RelativeLayout.LayoutParams createLayoutParams(int l, int t, int x, int y) {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(l, t);
		p.leftMargin = x;
		p.topMargin = y;

		return p;
	}

	protected void buildView() {
		// Every frame value is multiplied by the scale and truncated. For example, a frame (10,
		// 20, 110, 70) at scale 2 gives a 200 by 100 container with margins 20 and 40.
		RelativeLayout c = createWidgetLayout(info, (int) (frame.width() * scale), (int) (frame.height() * scale), (int) (frame.left * scale), (int) (frame.top * scale), iconResId);
		c.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called before the widget is marked active, so it sees the widget
				// still inactive.
				if (!isActive()) {
					if (listener != null) {
						listener.onShown(InteractiveWidget.this);
					}

					InteractiveWidget.this.setActive(true);
					InteractiveWidget.this.bringToFront();
				}
			}
		});
		addView(c);
	}

	/**
	 * Creates layout for the widget.
	 * 
	 * @param widgetInfo
	 *            trigger information.
	 * @param width
	 *            width of the widget.
	 * @param height
	 *            height of the widget.
	 * @param offsetX
	 *            x origin.
	 * @param offsetY
	 *            y origin.
	 * @param iconResid
	 *            icon shown when the widget's icon is visible.
	 * @return widget's container {@link RelativeLayout} instance.
	 */
	protected RelativeLayout createWidgetLayout(WidgetInfo widgetInfo, int width, int height, int offsetX, int offsetY, int iconResid) {
		RelativeLayout c = new RelativeLayout(getContext());
		c.setLayoutParams(createLayoutParams(width, height, offsetX, offsetY));

		// The icon and the highlight get the same parameters, so both fill the container at its
		// full size.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);

		// The icon is added first, which puts the highlight above it in drawing order.
		if (widgetInfo.getButtonProterty().isIconVisible()) {
			ImageView vi = new ImageView(getContext());
			vi.setScaleType(ImageView.ScaleType.FIT_CENTER);
			vi.setImageResource(iconResid);
			vi.setLayoutParams(p);
			c.addView(vi);
		}

		ImageView vi = new ImageView(getContext());
		vi.setScaleType(ImageView.ScaleType.FIT_CENTER);
		vi.setImageResource(R.drawable.button_highlight);
		vi.setLayoutParams(p);
		c.addView(vi);

		// Blink shadow button effect animation
		AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
		// The fade-in and the delayed fade-out combine into a single show-and-hide blink.
		// Fill-after keeps the set's last frame rather than snapping back to full opacity.
		AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
		animation1.setDuration(200);
		animation2.setDuration(200);
		animation2.setStartOffset(200);
		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(animation1);
		animation.addAnimation(animation2);
		animation.setDuration(400);
		animation.setFillAfter(true);
		vi.startAnimation(animation);

		return c;
	}
}
