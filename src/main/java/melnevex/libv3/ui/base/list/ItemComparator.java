/*
 * pick returns the earlier of two items, and getName labels the sort option.
 */
package melnevex.libv3.ui.base.list;

public interface ItemComparator<T> {

	T pick( T first, T second );
	String getName();
}
