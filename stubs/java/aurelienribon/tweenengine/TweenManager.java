/* Stand-in for the Universal Tween Engine's manager (aurelienribon.tweenengine; see BaseTween). */
package aurelienribon.tweenengine;

import java.util.ArrayList;
import java.util.List;

public class TweenManager {

	private final List<BaseTween<?>> objects = new ArrayList<BaseTween<?>>();

	public TweenManager add(BaseTween<?> object) {
		if (!objects.contains(object)) {
			objects.add(object);
		}
		if (!object.isStarted()) {
			object.start();
		}
		return this;
	}

	/** Advances every managed tween by delta seconds and drops the finished ones. */
	public void update(float delta) {
		for (BaseTween<?> tween : new ArrayList<BaseTween<?>>(objects)) {
			tween.update(delta);
		}
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).isFinished()) {
				objects.remove(i);
			}
		}
	}

	public void killAll() {
		for (BaseTween<?> tween : objects) {
			tween.kill();
		}
		objects.clear();
	}

	public int size() {
		return objects.size();
	}
}
