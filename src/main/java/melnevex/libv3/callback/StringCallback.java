package melnevex.libv3.callback;

/**
 * Receives the entry chosen in a category popup: the "All" entry through {@link #onResult(String, boolean)},
 * with whether it was chosen on the top level, and every other entry's id or link through {@link #onError(String)}.
 */
public interface StringCallback {
    void onResult(String value, boolean isTopLevel);

    void onError(String value);
}
