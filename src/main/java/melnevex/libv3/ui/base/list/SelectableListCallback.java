/*
 * Hooks a selectable list uses to describe items, report clicks and run batch actions.
 * AudioLibraryFragment has methods with these exact signatures, and the names from getActions are
 * the ones passed back to onAction.
 */
package melnevex.libv3.ui.base.list;

import android.view.View;

import java.util.List;

public interface SelectableListCallback<T>
{
	List<T> getSubItems( T item );
	String getTitle( T item );
	boolean isSelectable( T item );
    boolean hasSubItems( T item );
	String getSubtitle( T item );
	String getImageUrl( T item );
	void onItemClick( View view, int position, ListItem<T> item );
	List<String> getActions();
	boolean onAction( String action, List<ListItem<T>> items );
}
