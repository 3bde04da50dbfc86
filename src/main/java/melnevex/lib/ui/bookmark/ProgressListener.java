/*
 * Declares two update callbacks, one with no arguments and one taking a long when value.
 */
package melnevex.lib.ui.bookmark;

public interface ProgressListener {
    void onUpdate();
    void onUpdateAt(long when);
}
