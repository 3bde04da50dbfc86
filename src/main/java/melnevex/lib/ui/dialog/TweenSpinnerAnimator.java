/*
 * Builds tween engine timelines that fan spinner image views out from an anchor view to their
 * targets and pull them back in. Durations are in the engine's time units. Both build methods
 * refill the shared animatedViews list from spinnerInfos. The collapse timeline ends with a
 * callback that hides every view in that list. The returned timelines are not started here, but
 * each rotation's start angle is pushed onto the engine during the build.
 */
package melnevex.lib.ui.dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Bounce;
import aurelienribon.tweenengine.equations.Circ;

import melnevex.lib.data.ui.TweenSpinnerInfo;

public class TweenSpinnerAnimator {
	private final String logTag = this.toString();

	private boolean animating = true;
	Context context;
	ArrayList<TweenSpinnerInfo> spinnerInfos;

	private float progress;
	private TweenManager engine;

	private ImageView anchorView;
	private ArrayList<ImageView> animatedViews = new ArrayList<ImageView>();

	public TweenSpinnerAnimator(Context context, TweenManager engine, ArrayList<TweenSpinnerInfo> spinnerInfos, ImageView anchorView) {
		this.context = context;
		this.spinnerInfos = spinnerInfos;
		this.engine = engine;
		this.anchorView = anchorView;
	}

	/**
	 * Each view is made visible at the anchor, rotates from 180 to 360 over 0.25 + 0.08·i, snaps
	 * to the anchor, then moves to its target over 0.55 with Back.OUT. The outer sequence runs the
	 * items one after another. For example, item 0 takes 0.80; item 1 then waits 0.08 and takes
	 * 0.33 + 0.55 = 0.88.
	 */
	public Timeline buildExpand() {
		animatedViews.clear();
		int amount = this.spinnerInfos.size();

		Timeline mTimeline = Timeline.createSequence();
		for (int i = 0; i < amount; ++i) {

			TweenSpinnerInfo info = spinnerInfos.get(i);
			Log.i("hello", info.toString());

			ImageView mImgView = info.getmImgView();
			mImgView.setVisibility(View.VISIBLE);
			this.animatedViews.add(mImgView);

			float[] mTargetXY = info.getmTargetXY();

			float[] startXY = new float[] { anchorView.getX(), anchorView.getY() };
			mImgView.setX(startXY[0]);
			mImgView.setY(startXY[1]);

			// tween type 3 moves x and y together
			Tween etTween = Tween.to(mImgView, 3, 0.55f)
					.ease(Back.OUT).target(mTargetXY[0], mTargetXY[1]);
					
			Timeline targetTweenTimeLine = Timeline.createSequence()
					.push(createRotateTween(180, 360, mImgView, 0.250f + (0.08f * i)))
					.push(createMoveTween(startXY[0], startXY[1], mImgView))
					.push(etTween);
			
			
			mTimeline = mTimeline.push(Timeline.createParallel().delay(0.08f * i).push(targetTweenTimeLine));

		}

		this.setProgress(mTimeline.getFullDuration());
		return mTimeline;

	}

	/**
	 * Views start at their targets, and for each one a 0.12 rotation from 360 to 180 runs in
	 * parallel with a 0.35 Bounce.OUT move back to the anchor. Delays follow reverse order, 0.15 +
	 * 0.06·(amount − 1 − i): with three items, i = 0 waits 0.27, i = 1 waits 0.21 and i = 2 waits
	 * 0.15.
	 */
	public Timeline buildCollapse() {
		animatedViews.clear();
		int amount = this.spinnerInfos.size();

		Timeline mTimeline = Timeline.createSequence();

		Timeline mStackTimeline = Timeline.createSequence();
		for (int i = 0; i < amount; ++i) {

			TweenSpinnerInfo info = spinnerInfos.get(i);
			Log.i("hello close", info.toString());

			ImageView mImgView = info.getmImgView();
			animatedViews.add(mImgView);

			float[] startXY = new float[] { anchorView.getX(), anchorView.getY() };
			float[] mTargetXY = info.getmTargetXY();

			mImgView.setX(mTargetXY[0]);
			mImgView.setY(mTargetXY[1]);

			Tween etTween = Tween.to(mImgView, 3, 0.350f)
					.ease(Bounce.OUT).target(startXY[0], startXY[1]);

			Timeline rotateTimeLine = Timeline.createParallel()
					.push(createMoveTween(mTargetXY[0], mTargetXY[1], mImgView))
					.push(createRotateTween(360, 180, mImgView, 0.120f)).push(etTween);
			
			mTimeline = mTimeline.push(Timeline.createParallel().delay(0.150f + 0.060f * (amount - 1 - i)).push(rotateTimeLine)
					.push(createMoveTween(startXY[0], startXY[1], mImgView)));
		}

		mStackTimeline.push(mTimeline).push(
				// hides the animated views once everything is done
				Tween.call(tweenCallback));

		this.setProgress(mStackTimeline.getFullDuration());
		
		return mStackTimeline;
	}
	

	/**
	 * Reads animatedViews at the moment it fires, so building another timeline before then changes
	 * which views get hidden.
	 */
	private TweenCallback tweenCallback = new TweenCallback() {
		
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			Log.i(logTag, "mArrImageview Callback");
			
			for (ImageView arrImageview : animatedViews) {
				arrImageview.setVisibility(View.INVISIBLE);
				Log.i(logTag, "mArrImageview invisible :" + arrImageview.toString());
			}
								   
		}
		
	};

	private void setProgress(float progress) {
		this.progress = progress;
	}

	/**
	 * The set to startAngle is started on the engine right away instead of being part of the
	 * returned tween; the last argument is the rotation's duration.
	 */
	public Tween createRotateTween(int startAngle, int finishAngle, ImageView mImgView, float delay) {

		// tween type 4 is the rotation
		Tween initTween = Tween.set(mImgView, 4).target(startAngle)
				.start(engine);

		initTween = Tween.to(mImgView, 4, delay).ease(Circ.IN)
				.target(finishAngle);

		return initTween;
	}

	/**
	 * Builds an instant set of both coordinates, which snaps a view to a point inside a timeline.
	 */
	private Tween createMoveTween(float x, float y, ImageView mImgView) {
		Tween initTween = Tween.set(mImgView, 3).target(x, y);

		return initTween;
	}

}
