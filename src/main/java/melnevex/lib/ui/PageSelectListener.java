/*
 * A callback that reports the position of a newly selected page to a listener.
 */
package melnevex.lib.ui;

public interface PageSelectListener {
	public void onPageSelected(int position);
}
