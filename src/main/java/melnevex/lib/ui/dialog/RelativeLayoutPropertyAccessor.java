/*
 * Lets the Universal Tween Engine animate a RelativeLayout by reading and writing its properties
 * through a float array, with the tween type choosing which properties: 1 is x, 2 is y, 3 is x and
 * y, 4 is rotation and 5 is alpha. getValues fills the buffer and returns how many slots it used.
 * setValues writes the interpolated values back in the same order.
 */
package melnevex.lib.ui.dialog;

import android.widget.RelativeLayout;

import aurelienribon.tweenengine.TweenAccessor;

public class RelativeLayoutPropertyAccessor implements TweenAccessor<RelativeLayout> {
  @Override public int getValues(RelativeLayout relativeLayout, int propertyMask, float[] buffer) {
    final int propertyCount;
    switch (propertyMask) {
      case 1: // x
        buffer[0] = relativeLayout.getX();
        propertyCount = 1;
        break;
      case 2: // y
        buffer[0] = relativeLayout.getY();
        propertyCount = 1;
        break;
      case 3: // x and y
        buffer[0] = relativeLayout.getX();
        buffer[1] = relativeLayout.getY();
        propertyCount = 2;
        break;
      case 4: // rotation
        buffer[0] = relativeLayout.getRotation();
        propertyCount = 1;
        break;
      case 5: // alpha
        buffer[0] = relativeLayout.getAlpha();
        propertyCount = 1;
        break;
      default:
        // For an unknown type the assertion fires only when assertions are enabled; otherwise
        // getValues returns -1 and setValues does nothing.
        assert false;
        propertyCount = -1;
    }
    return propertyCount;
  }

  @Override public void setValues(RelativeLayout relativeLayout, int propertyMask, float[] values) {
    switch (propertyMask) {
      case 1:
        relativeLayout.setX(values[0]);
        break;
      case 2:
        relativeLayout.setY(values[0]);
        break;
      case 3:
        relativeLayout.setX(values[0]);
        relativeLayout.setY(values[1]);
        break;
      case 4:
        relativeLayout.setRotation(values[0]);
        break;
      case 5:
        relativeLayout.setAlpha(values[0]);
        break;
      default:
        assert false;
    }
  }
}
