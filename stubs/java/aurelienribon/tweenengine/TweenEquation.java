/* Stand-in for the Universal Tween Engine's easing base (aurelienribon.tweenengine; see BaseTween). */
package aurelienribon.tweenengine;

public abstract class TweenEquation {
	/** Maps progress t in [0, 1] to eased progress. */
	public abstract float compute(float t);
}
