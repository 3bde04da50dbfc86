/*
 * Holds one value, fixed at construction, for passing into tasks.
 */
package melnevex.lib.download;

public class DataHolder<E> {
	private E value;

	public E getValue() {
		return value;
	}
	
	public DataHolder(E value) {
		this.value = value;
	}
}
