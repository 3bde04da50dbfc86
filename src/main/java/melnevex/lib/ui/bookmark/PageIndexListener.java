/*
 * Declares one callback that receives a selected integer index.
 */
package melnevex.lib.ui.bookmark;

public interface PageIndexListener {
    void onIndexSelected(int index);
}
