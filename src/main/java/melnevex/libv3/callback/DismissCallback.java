package melnevex.libv3.callback;

/**
 * Asks the caller to close itself, for example when a payment page has been opened.
 */
public interface DismissCallback {
    void onDismiss();
}
