package melnevex.libv3.callback;

/**
 * Asks a list to reload after a pull to refresh or a change that invalidates it.
 */
public interface CompleteCallback {
    void onComplete();
}
