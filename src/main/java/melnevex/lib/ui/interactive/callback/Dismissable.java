package melnevex.lib.ui.interactive.callback;

/**
 * A page widget that stops and hides what it shows when the page is cleared.
 */
public interface Dismissable {
	void dismiss();
}
