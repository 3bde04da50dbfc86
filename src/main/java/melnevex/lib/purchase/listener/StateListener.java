/*
 * Callbacks that take a list position for selection and for removal, plus one for completion.
 */
package melnevex.lib.purchase.listener;

public interface StateListener {
    void onItemSelected(int position);

    void onItemRemoved(int position);

    void onFinished();
}
