/* Stand-in for the Universal Tween Engine's timeline (aurelienribon.tweenengine; see BaseTween). */
package aurelienribon.tweenengine;

import java.util.ArrayList;
import java.util.List;

public final class Timeline extends BaseTween<Timeline> {

	private final boolean sequence;
	private final List<BaseTween<?>> children = new ArrayList<BaseTween<?>>();

	private Timeline(boolean sequence) {
		this.sequence = sequence;
	}

	public static Timeline createSequence() {
		return new Timeline(true);
	}

	public static Timeline createParallel() {
		return new Timeline(false);
	}

	/**
	 * Pushing after the timeline has started is accepted here, whereas the engine throws once the
	 * timeline is started.
	 */
	public Timeline push(BaseTween<?> tween) {
		children.add(tween);
		return this;
	}

	public List<BaseTween<?>> getChildren() {
		return children;
	}

	@Override
	protected void build() {
		duration = 0;
		for (BaseTween<?> child : children) {
			child.build();
			duration = sequence ? duration + child.getFullDuration() : Math.max(duration, child.getFullDuration());
		}
	}

	@Override
	protected void initializeOverride() {
	}

	@Override
	protected void updateOverride(float localTime) {
		float offset = 0;
		for (BaseTween<?> child : children) {
			child.updateTo(localTime - offset);
			if (sequence) {
				offset += child.getFullDuration();
			}
		}
	}
}
