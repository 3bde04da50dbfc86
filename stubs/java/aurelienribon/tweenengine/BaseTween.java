/*
 * Stand-in for the Universal Tween Engine (aurelienribon.tweenengine, no registry serves it): the
 * base of tweens and timelines. A tween is driven by its elapsed time since start (delay included);
 * a timeline drives its children by the same clock.
 */
package aurelienribon.tweenengine;

public abstract class BaseTween<T> {

	protected float delay;
	protected float duration;
	private float elapsed;
	private boolean started;
	private boolean begun;
	private boolean finished;
	private boolean killed;
	private TweenCallback callback;
	private int callbackTriggers = TweenCallback.COMPLETE;

	@SuppressWarnings("unchecked")
	public T delay(float delay) {
		this.delay += delay;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setCallback(TweenCallback callback) {
		this.callback = callback;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setCallbackTriggers(int flags) {
		this.callbackTriggers = flags;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T start() {
		build();
		elapsed = 0;
		started = true;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T start(TweenManager manager) {
		manager.add(this);
		return (T) this;
	}

	public void kill() {
		killed = true;
	}

	public float getDelay() {
		return delay;
	}

	public float getDuration() {
		return duration;
	}

	public float getFullDuration() {
		return delay + duration;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isFinished() {
		return finished || killed;
	}

	/** Advances the clock of a tween run by a manager. */
	public void update(float delta) {
		if (!started || isFinished()) {
			return;
		}
		elapsed += delta;
		updateTo(elapsed);
	}

	/** Brings the tween to the state it has {@code time} seconds after its start (delay included). */
	void updateTo(float time) {
		if (killed || finished) {
			return;
		}
		float local = time - delay;
		if (local < 0) {
			return;
		}
		if (!begun) {
			begun = true;
			callCallback(TweenCallback.BEGIN);
			initializeOverride();
			callCallback(TweenCallback.START);
		}
		updateOverride(Math.min(local, duration));
		if (local >= duration) {
			finished = true;
			callCallback(TweenCallback.END);
			callCallback(TweenCallback.COMPLETE);
		}
	}

	protected void callCallback(int type) {
		if (callback != null && (callbackTriggers & type) > 0) {
			callback.onEvent(type, this);
		}
	}

	protected abstract void build();

	protected abstract void initializeOverride();

	protected abstract void updateOverride(float localTime);
}
