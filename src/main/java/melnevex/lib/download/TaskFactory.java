/*
 * getDataHolder builds a new holder on each call; createTask returns null unless overridden.
 */
package melnevex.lib.download;

public abstract class TaskFactory<T> {
	
	protected abstract DataHolder<T> createDataHolder();
	
	public CallbackTask<T> createTask(DataHolder<T> holder) {
		return null;
	}

	public DataHolder<T> getDataHolder() {
		return createDataHolder();
	}
}
