/*
 * Wraps a list entry with UI state: a selected flag and a progress value measured against
 * maxValue, which stays 100. A new item starts unselected at progress 0, and AudioLibraryFragment
 * moves it to 50 and then 100 during a download.
 */
package melnevex.libv3.ui.base.list;

public class ListItem<T>
{
	private T item;
	private boolean selected;
	private int maxValue 	= 100;
	private int progress 	= 0;
	private int offset 		= 0;

	public ListItem( T item ) {
		super();
		this.item = item;
		this.selected = false;
	}

	public T getItem() {
		return item;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress( int progress ) {
		this.progress = progress;
	}

	public int getOffset() {
		return this.offset;
	}
}
