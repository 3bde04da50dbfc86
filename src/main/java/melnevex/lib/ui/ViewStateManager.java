/*
 * Keeps one process-wide interaction state for the viewer, and tryTransition decides whether a
 * requested gesture state may take over.
 */
package melnevex.lib.ui;

public class ViewStateManager {

	public enum ViewState {
		Idle,
		HoldonFling,
		FinishFling,
		ScrollPage,
		PlanScrollView,
		FlingPlanView,
		Zooming,
		Animate,
		InteractiveHolder
	}

	private static final ViewStateManager instance = new ViewStateManager();

	private ViewState state = ViewState.Idle;

	private ViewStateManager() {
	}

	public static ViewStateManager getInstance() {
		return instance;
	}

	public boolean isAnimating() {
		return state == ViewState.Animate;
	}

	public boolean isIdle() {
		return state == ViewState.Idle;
	}

	public void reset() {
		state = ViewState.Idle;
	}

	/**
	 * Animate is always accepted. Requesting the current state succeeds unless it is
	 * FlingPlanView. ScrollPage accepts only FlingPlanView. FlingPlanView stores HoldonFling but
	 * returns false, and returns true for ScrollPage without changing state. HoldonFling refuses
	 * everything else.
	 */
	public boolean tryTransition(ViewState newState) {
		if (newState == ViewState.Animate) {
			state = newState;
			return true;
		}
		if (state == newState) {
			if (newState == ViewState.FlingPlanView) {
				return false;
			} else {
				return true;
			}
		}
		if (!this.isIdle()) {
			if (state == ViewState.ScrollPage) {
				if (newState == ViewState.FlingPlanView) {
					state = newState;
					return true;
				} else {
					return false;
				}
			} else if (state == ViewState.FlingPlanView) {
				if (newState == ViewState.HoldonFling) {
					state = newState;
					return false;
				} else if (newState == ViewState.ScrollPage) {
					return true;
				}
			} else if (state == ViewState.HoldonFling) {
				return false;
			}
		}
		state = newState;
		return true;
	}

	public boolean isPlanScrollView() {
		return state == ViewState.PlanScrollView;
	}
}
