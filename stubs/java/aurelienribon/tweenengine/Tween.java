/*
 * Stand-in for the Universal Tween Engine's tween (aurelienribon.tweenengine; see BaseTween): moves
 * the values an accessor reads from a target towards the target values along an easing equation.
 */
package aurelienribon.tweenengine;

import java.util.HashMap;
import java.util.Map;

public final class Tween extends BaseTween<Tween> {

	private static final Map<Class<?>, TweenAccessor<?>> registeredAccessors = new HashMap<Class<?>, TweenAccessor<?>>();

	private static final TweenEquation QUAD_INOUT = new TweenEquation() {
		@Override
		public float compute(float t) {
			return t < 0.5f ? 2 * t * t : -2 * t * t + 4 * t - 1;
		}
	};

	private Object target;
	private TweenAccessor<Object> accessor;
	private int type;
	private TweenEquation equation = QUAD_INOUT;
	private final float[] startValues = new float[8];
	private final float[] targetValues = new float[8];
	private final float[] buffer = new float[8];
	private int combinedAttrsCnt;

	private Tween() {
	}

	public static void registerAccessor(Class<?> someClass, TweenAccessor<?> defaultAccessor) {
		registeredAccessors.put(someClass, defaultAccessor);
	}

	public static TweenAccessor<?> getRegisteredAccessor(Class<?> someClass) {
		return registeredAccessors.get(someClass);
	}

	public static Tween to(Object target, int tweenType, float duration) {
		Tween tween = new Tween();
		tween.setup(target, tweenType, duration);
		return tween;
	}

	public static Tween set(Object target, int tweenType) {
		return to(target, tweenType, 0);
	}

	/** A tween that only calls the callback when it starts. */
	public static Tween call(TweenCallback callback) {
		Tween tween = new Tween();
		tween.setup(null, -1, 0);
		tween.setCallback(callback);
		tween.setCallbackTriggers(TweenCallback.START);
		return tween;
	}

	@SuppressWarnings("unchecked")
	private void setup(Object target, int tweenType, float duration) {
		if (duration < 0) {
			throw new RuntimeException("Duration can't be negative");
		}
		this.target = target;
		this.type = tweenType;
		this.duration = duration;
		// Only registered classes and their superclasses are searched here; the engine also
		// accepts a target that itself implements TweenAccessor.
		if (target != null) {
			Class<?> c = target.getClass();
			while (c != null && !registeredAccessors.containsKey(c)) {
				c = c.getSuperclass();
			}
			if (c == null) {
				throw new RuntimeException("No TweenAccessor was found for the target");
			}
			accessor = (TweenAccessor<Object>) registeredAccessors.get(c);
		}
	}

	public Tween ease(TweenEquation easeEquation) {
		this.equation = easeEquation;
		return this;
	}

	public Tween target(float targetValue) {
		targetValues[0] = targetValue;
		return this;
	}

	public Tween target(float targetValue1, float targetValue2) {
		targetValues[0] = targetValue1;
		targetValues[1] = targetValue2;
		return this;
	}

	public Object getTarget() {
		return target;
	}

	public int getType() {
		return type;
	}

	public float[] getTargetValues() {
		return targetValues;
	}

	@Override
	protected void build() {
	}

	@Override
	protected void initializeOverride() {
		if (target != null) {
			// The returned count is not checked here; the engine throws past its
			// combined-attributes limit, three by default.
			combinedAttrsCnt = accessor.getValues(target, type, startValues);
		}
	}

	@Override
	protected void updateOverride(float localTime) {
		if (target == null || combinedAttrsCnt <= 0) {
			return;
		}
		float t = duration <= 0 ? 1 : equation.compute(localTime / duration);
		for (int i = 0; i < combinedAttrsCnt; i++) {
			buffer[i] = startValues[i] + t * (targetValues[i] - startValues[i]);
		}
		accessor.setValues(target, type, buffer);
	}
}
