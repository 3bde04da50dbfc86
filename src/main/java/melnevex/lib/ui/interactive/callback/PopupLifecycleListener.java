package melnevex.lib.ui.interactive.callback;

import melnevex.lib.ui.interactive.InteractiveWidget;

/**
 * Told when a page widget opens and closes, so a page keeps one popup open at a time.
 */
public interface PopupLifecycleListener {
	void onShown(InteractiveWidget widget);

	void onHidden(InteractiveWidget widget);
}
