/*
 * Declares three no-argument calls: onLoad, onUnload and onReset.
 */
package melnevex.lib.ui.bookmark;

public interface PageControls {
    void onLoad();
    void onUnload();
    void onReset();
}
