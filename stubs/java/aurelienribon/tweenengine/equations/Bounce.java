/* Stand-in for the Universal Tween Engine's Bounce easing (aurelienribon.tweenengine.equations). */
package aurelienribon.tweenengine.equations;

import aurelienribon.tweenengine.TweenEquation;

/**
 * toString is Object's default in this stub; the library's equations return names such as
 * Bounce.OUT.
 */
public abstract class Bounce extends TweenEquation {

	static float out(float t) {
		if (t < 1 / 2.75f) {
			return 7.5625f * t * t;
		} else if (t < 2 / 2.75f) {
			t -= 1.5f / 2.75f;
			return 7.5625f * t * t + 0.75f;
		} else if (t < 2.5f / 2.75f) {
			t -= 2.25f / 2.75f;
			return 7.5625f * t * t + 0.9375f;
		}
		t -= 2.625f / 2.75f;
		return 7.5625f * t * t + 0.984375f;
	}

	public static final Bounce IN = new Bounce() {
		@Override
		public float compute(float t) {
			return 1 - out(1 - t);
		}
	};

	public static final Bounce OUT = new Bounce() {
		@Override
		public float compute(float t) {
			return out(t);
		}
	};

	public static final Bounce INOUT = new Bounce() {
		@Override
		public float compute(float t) {
			return t < 0.5f ? (1 - out(1 - t * 2)) * 0.5f : out(t * 2 - 1) * 0.5f + 0.5f;
		}
	};
}
