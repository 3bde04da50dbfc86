/* Stand-in for the Universal Tween Engine's Cubic easing (aurelienribon.tweenengine.equations). */
package aurelienribon.tweenengine.equations;

import aurelienribon.tweenengine.TweenEquation;

/**
 * toString is Object's default here; the library returns names like Cubic.IN.
 */
public abstract class Cubic extends TweenEquation {

	public static final Cubic IN = new Cubic() {
		@Override
		public float compute(float t) {
			return t * t * t;
		}
	};

	public static final Cubic OUT = new Cubic() {
		@Override
		public float compute(float t) {
			float u = t - 1;
			return u * u * u + 1;
		}
	};

	public static final Cubic INOUT = new Cubic() {
		@Override
		public float compute(float t) {
			float u = t * 2;
			if (u < 1) {
				return 0.5f * u * u * u;
			}
			u -= 2;
			return 0.5f * (u * u * u + 2);
		}
	};
}
