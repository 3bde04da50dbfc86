/*
 * Stand-in for f2prateek's ProgressButton (com.f2prateek.progressbutton, not served by any
 * registry): a pin button that draws its progress as a pie. Plain: the called members only.
 */
package com.f2prateek.progressbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class ProgressButton extends CompoundButton {

	private int max = 100;
	private int progress;
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private Drawable pinnedDrawable;
	private Drawable unpinnedDrawable;

	public ProgressButton(Context context) {
		this(context, null);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		progressPaint.setColor(Color.DKGRAY);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		if (max <= 0 || max < progress) {
			throw new IllegalArgumentException(String.format("Max (%d) must be > 0 and >= %d", max, progress));
		}
		this.max = max;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		if (progress > max || progress < 0) {
			throw new IllegalArgumentException(String.format("Progress (%d) must be between %d and %d", progress, 0, max));
		}
		this.progress = progress;
		invalidate();
	}

	public void setProgressColor(int progressColor) {
		progressPaint.setColor(progressColor);
		invalidate();
	}

	public boolean isPinned() {
		return isChecked();
	}

	public void setPinned(boolean pinned) {
		setChecked(pinned);
		invalidate();
	}

	public void setPinnedDrawable(Drawable pinnedDrawable) {
		this.pinnedDrawable = pinnedDrawable;
		invalidate();
	}

	public void setUnpinnedDrawable(Drawable unpinnedDrawable) {
		this.unpinnedDrawable = unpinnedDrawable;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = isChecked() ? pinnedDrawable : unpinnedDrawable;
		if (d != null) {
			d.setBounds(0, 0, getWidth(), getHeight());
			d.draw(canvas);
		}
		oval.set(0, 0, getWidth(), getHeight());
		canvas.drawArc(oval, -90, 360f * progress / max, true, progressPaint);
	}
}
