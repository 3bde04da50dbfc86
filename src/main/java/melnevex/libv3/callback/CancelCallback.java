package melnevex.libv3.callback;

/**
 * Tells the holder that a page finished or gave up loading, so it can hide its loading dialog.
 */
public interface CancelCallback {
    void onCancel();
}
