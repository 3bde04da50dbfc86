/*
 * Orders ListItems by an ItemComparator's pick, either into a new list or in place within the
 * caller's list.
 */
package melnevex.libv3.ui.base.list;

import java.util.ArrayList;
import java.util.List;

public class ListSorter<T>
{
	// insertion sort; the comparator returns whichever of two items comes first
	public List<ListItem<T>> sort( List<ListItem<T>> items, ItemComparator<T> comparable )
	{
		if (items.size() < 2)
			return items;

		List<ListItem<T>> sortedItems = new ArrayList<ListItem<T>>( );
		sortedItems.add( items.get(0) );

		int index = 1;
		while (sortedItems.size() < items.size() )
		{
			ListItem<T> item = items.get(index);
			
			for (int i = 0; i <= sortedItems.size(); i++) {
				if (i == sortedItems.size() ) {
					sortedItems.add( item );

					break;
				}
				
				ListItem<T> sortedItem = sortedItems.get(i);
				
				
				// An item goes before the first sorted entry it is picked over, or at the end. For
				// example, titles C, A, B under A to Z give [C], then [A, C], then [A, B, C].
				if (item.getItem() == comparable.pick( item.getItem(), sortedItem.getItem() ))  {
					sortedItems.add( i, item );
					break;
				} //if
			} //for

			index += 1;
		} //while

		return sortedItems;
	}
	
	public void sortInPlace( List<ListItem<T>> items, ItemComparator<T> comparable )
	{
		// The copy is needed because sort returns the input list itself when it has fewer than two
		// items, and clearing items would otherwise empty the result too.
		List<ListItem<T>> sortedList = new ArrayList<ListItem<T>>( this.sort( items, comparable ) );
		
		while (items.size() > 0) 
		{
			items.remove( 0 );
		} //while
		while (sortedList.size() > 0) 
		{
			items.add( sortedList.remove(0) );
		} //while
	}
}
