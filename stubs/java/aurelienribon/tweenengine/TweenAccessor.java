/* Stand-in for the Universal Tween Engine's accessor (aurelienribon.tweenengine; see BaseTween). */
package aurelienribon.tweenengine;

public interface TweenAccessor<T> {
	/** Writes the values of the given type into returnValues and returns how many. */
	int getValues(T target, int tweenType, float[] returnValues);

	void setValues(T target, int tweenType, float[] newValues);
}
