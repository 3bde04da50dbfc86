/*
 * Declares a single no-argument callback, onAction, for implementers.
 */
package melnevex.lib.ui.bookmark;

public interface ActionListener {
    void onAction();
}
