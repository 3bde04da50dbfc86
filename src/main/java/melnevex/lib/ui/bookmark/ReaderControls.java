/*
 * Declares three no-argument calls: onShow, onHide and onClear.
 */
package melnevex.lib.ui.bookmark;

public interface ReaderControls {
    void onShow();
    void onHide();
    void onClear();
}
