package melnevex.lib.data.ui;

import android.widget.ImageView;

/**
 * One button of the reader's share spinner: the button, its angle and radius around the spinner,
 * and the positions it moves to (target) and from (source).
 */
public class TweenSpinnerInfo {

	private ImageView mImgView;
	private int mAngle;
	private float mRadius;
	private float[] mTargetXY;
	private float[] mSourceXY;

	public TweenSpinnerInfo(ImageView imgView, int angle, float radius, float[] targetXY, float[] sourceXY) {
		mImgView = imgView;
		mAngle = angle;
		mRadius = radius;
		mTargetXY = targetXY;
		mSourceXY = sourceXY;
	}

	public ImageView getmImgView() {
		return mImgView;
	}

	public float[] getmTargetXY() {
		return mTargetXY;
	}

	@Override
	public String toString() {
		return "TweenSpinnerInfo angle=" + mAngle + " radius=" + mRadius + " target=" + mTargetXY[0] + "," + mTargetXY[1]
				+ " source=" + mSourceXY[0] + "," + mSourceXY[1];
	}
}
