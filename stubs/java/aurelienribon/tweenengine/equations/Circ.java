/* Stand-in for the Universal Tween Engine's Circ easing (aurelienribon.tweenengine.equations). */
package aurelienribon.tweenengine.equations;

import aurelienribon.tweenengine.TweenEquation;

/**
 * toString is Object's default here; the library returns names like Circ.IN.
 */
public abstract class Circ extends TweenEquation {

	public static final Circ IN = new Circ() {
		@Override
		public float compute(float t) {
			return (float) -Math.sqrt(1 - t * t) + 1;
		}
	};

	public static final Circ OUT = new Circ() {
		@Override
		public float compute(float t) {
			float u = t - 1;
			return (float) Math.sqrt(1 - u * u);
		}
	};

	public static final Circ INOUT = new Circ() {
		@Override
		public float compute(float t) {
			float u = t * 2;
			if (u < 1) {
				return -0.5f * ((float) Math.sqrt(1 - u * u) - 1);
			}
			u -= 2;
			return 0.5f * ((float) Math.sqrt(1 - u * u) + 1);
		}
	};
}
