/*
 * Declares a single no-argument method, onComplete, for callers to implement.
 */
package melnevex.libv3.ui.base.fragment;

public interface Callback {
    public void onComplete();
}
