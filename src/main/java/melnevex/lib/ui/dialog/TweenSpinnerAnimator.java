package melnevex.lib.ui.dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import melnevex.lib.data.ui.TweenSpinnerInfo;

public class TweenSpinnerAnimator {
	private final String logTag = this.toString();

	private boolean animating = true;
	Context context;
	ArrayList<TweenSpinnerInfo> spinnerInfos;

	private float progress;
	private a.a.h engine;

	private ImageView anchorView;
	private ArrayList<ImageView> animatedViews = new ArrayList<ImageView>();

	public TweenSpinnerAnimator(Context context, a.a.h engine, ArrayList<TweenSpinnerInfo> spinnerInfos, ImageView anchorView) {
		this.context = context;
		this.spinnerInfos = spinnerInfos;
		this.engine = engine;
		this.anchorView = anchorView;
	}

	/**
	 * Clears animatedViews so the list holds only this build's views. Every view is made visible
	 * and placed on the anchor before its tweens are built.
	 */
	public a.a.c_2 buildExpand() {
		animatedViews.clear();
		int amount = this.spinnerInfos.size();

		a.a.c_2 mTimeline = a.a.c_2.p();
		for (int i = 0; i < amount; ++i) {

			TweenSpinnerInfo info = spinnerInfos.get(i);
			Log.i("hello", info.toString());

			ImageView mImgView = info.getmImgView();
			mImgView.setVisibility(View.VISIBLE);
			this.animatedViews.add(mImgView);

			float[] mTargetXY = info.getmTargetXY();

			// The anchor position is read for each item, so all views start from where the anchor
			// is at build time.
			float[] startXY = new float[] { anchorView.getX(), anchorView.getY() };
			mImgView.setX(startXY[0]);
			mImgView.setY(startXY[1]);

			// tween type 3 moves x and y together
			a.a.d_2 etTween = a.a.d_2.a(mImgView, 3, 0.55f)
					.a(a.a.a.a_2.b).a(mTargetXY[0], mTargetXY[1]);
					
			// The rotation delay grows with the index: 0.25 for item 0 and 0.41 for item 2.
			a.a.c_2 targetTweenTimeLine = a.a.c_2.p()
					.a(createRotateTween(180, 360, mImgView, 0.250f + (0.08f * i)))
					.a(createMoveTween(startXY[0], startXY[1], mImgView))
					.a(etTween);
			
			
			// The per-item offset grows by 0.08: item 0 gets 0 and item 3 gets 0.24.
			mTimeline = mTimeline.a(a.a.c_2.o().d(0.08f * i).a(targetTweenTimeLine));

		}

		this.setProgress(mTimeline.f());
		return mTimeline;

	}

	/**
	 * Views start at their targets and return to the anchor position. animatedViews is rebuilt so
	 * the end callback hides only these views.
	 */
	public a.a.c_2 buildCollapse() {
		animatedViews.clear();
		int amount = this.spinnerInfos.size();

		a.a.c_2 mTimeline = a.a.c_2.p();

		a.a.c_2 mStackTimeline = a.a.c_2.o();
		for (int i = 0; i < amount; ++i) {

			TweenSpinnerInfo info = spinnerInfos.get(i);
			Log.i("hello close", info.toString());

			ImageView mImgView = info.getmImgView();
			animatedViews.add(mImgView);

			float[] startXY = new float[] { anchorView.getX(), anchorView.getY() };
			float[] mTargetXY = info.getmTargetXY();

			mImgView.setX(mTargetXY[0]);
			mImgView.setY(mTargetXY[1]);

			a.a.d_2 etTween = a.a.d_2.a(mImgView, 3, 0.350f)
					.a(a.a.a.b_2.b).a(startXY[0], startXY[1]);

			a.a.c_2 rotateTimeLine = a.a.c_2.o()
					.a(createMoveTween(mTargetXY[0], mTargetXY[1], mImgView))
					.a(createRotateTween(360, 180, mImgView, 0.120f)).a(etTween);
			
			// Offsets run in reverse index order: with 4 items, item 3 gets 0.15 and item 0 gets
			// 0.15 + 0.06 × 3 = 0.33.
			mTimeline = mTimeline.a(a.a.c_2.o().d(0.150f + 0.060f * (amount - 1 - i)).a(rotateTimeLine)
					.a(createMoveTween(startXY[0], startXY[1], mImgView)));
		}

		mStackTimeline.a(mTimeline).a(
				// hides the animated views once everything is done
				a.a.d_2.b(tweenCallback));

		this.setProgress(mStackTimeline.f());
		
		return mStackTimeline;
	}
	

	/**
	 * Ignores type and source and hides every view collected by the latest build.
	 */
	private a.a.f tweenCallback = new a.a.f() {
		
		@Override
		public void a(int type, a.a.a_2<?> source) {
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

	public a.a.d_2 createRotateTween(int startAngle, int finishAngle, ImageView mImgView, float delay) {

		// tween type 4 is the rotation
		a.a.d_2 initTween = a.a.d_2.a(mImgView, 4).d(startAngle)
				.a(engine);

		initTween = a.a.d_2.a(mImgView, 4, delay).a(a.a.a.c_2.a)
				.d(finishAngle).a(engine);

		return initTween;
	}

	private a.a.d_2 createMoveTween(float x, float y, ImageView mImgView) {
		a.a.d_2 initTween = a.a.d_2.a(mImgView, 3).a(x, y);

		return initTween;
	}

}
