/*
 * Lets the tween engine read and write an ImageButton's x, y, both coordinates together, rotation
 * and alpha, chosen by tween type codes 1 to 5.
 */
package melnevex.lib.ui.dialog;

import aurelienribon.tweenengine.TweenAccessor;

import android.widget.ImageButton;

public class ImageButtonTweenAdapter implements TweenAccessor<ImageButton> {

	@Override
	public int getValues(ImageButton target, int tweenType, float[] returnValues) {
		switch (tweenType) {
		case 1: // x
			returnValues[0] = target.getX();
			return 1;
		case 2: // y
			returnValues[0] = target.getY();
			return 1;
		case 3: // x and y
			returnValues[0] = target.getX();
			returnValues[1] = target.getY();
			return 2;
		case 4: // rotation
			returnValues[0] = target.getRotation();
			return 1;
		case 5: // alpha
			returnValues[0] = target.getAlpha();
			return 1;
		default:
			assert false;
			return -1;
		}
	}

	@Override
	public void setValues(ImageButton target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case 1:
			target.setX(newValues[0]);
			break;
		case 2:
			target.setY(newValues[0]);
			break;
		case 3:
			target.setX(newValues[0]);
			target.setY(newValues[1]);
			break;
		case 4:
			target.setRotation(newValues[0]);
			break;
		case 5:
			target.setAlpha(newValues[0]);
			break;
		default:
			assert false;
		}

	}

}
