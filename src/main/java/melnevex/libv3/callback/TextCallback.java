package melnevex.libv3.callback;

/**
 * Receives the title of the entry chosen in a popup list, to be shown as the current selection.
 */
public interface TextCallback {
    void onValue(String text);
}
