/* Stand-in for the Universal Tween Engine's Back easing (aurelienribon.tweenengine.equations). */
package aurelienribon.tweenengine.equations;

import aurelienribon.tweenengine.TweenEquation;

/**
 * The overshoot is fixed here, unlike the library's Back, whose s(float) sets it.
 */
public abstract class Back extends TweenEquation {
	private static final float S = 1.70158f;

	public static final Back IN = new Back() {
		@Override
		public float compute(float t) {
			return t * t * ((S + 1) * t - S);
		}
	};

	public static final Back OUT = new Back() {
		@Override
		public float compute(float t) {
			float u = t - 1;
			return u * u * ((S + 1) * u + S) + 1;
		}
	};

	public static final Back INOUT = new Back() {
		@Override
		public float compute(float t) {
			float s = S * 1.525f;
			float u = t * 2;
			if (u < 1) {
				return 0.5f * (u * u * ((s + 1) * u - s));
			}
			u -= 2;
			return 0.5f * (u * u * ((s + 1) * u + s) + 2);
		}
	};
}
