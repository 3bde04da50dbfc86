package melnevex.libv3.ui.base.list;

import android.view.View;

import java.util.List;

/**
 * Supplies per-item data and handlers to a selectable list. onAction returns true when it handled
 * the named action.
 */
public interface SelectableListCallback<T>
{
	List<T> getItemChildren( T item );
	String getItemTitle( T item );
	boolean isItemAvailable( T item );
    boolean isItemExpandable( T item );
	String getItemAuthor( T item );
	String getItemImageUrl( T item );
	void onItemClick( View view, int position, ListItem<T> item );
	List<String> getActions();
	boolean onAction( String action, List<ListItem<T>> items );
}
