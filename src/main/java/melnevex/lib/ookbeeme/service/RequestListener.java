/*
 * Callback pair through which ApiSpiceService delivers either a result or a ServiceError.
 */
package melnevex.lib.ookbeeme.service;

public interface RequestListener<T> {

	public void onSuccess(T value);
	
	public void onError(ServiceError error);
}
