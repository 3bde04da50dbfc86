/*
 * Declares a single no-argument callback, onComplete, for implementers.
 */
package melnevex.lib.ui.bookmark;

public interface CompletionListener {
    void onComplete();
}
