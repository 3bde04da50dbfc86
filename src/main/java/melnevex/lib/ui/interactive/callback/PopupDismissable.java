package melnevex.lib.ui.interactive.callback;

/**
 * A popup that can be closed from outside.
 */
public interface PopupDismissable {
	void dismissPopup();
}
