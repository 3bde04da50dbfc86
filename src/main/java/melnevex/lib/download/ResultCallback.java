/*
 * Receives the single Result that a RequestTask delivers on its handler thread.
 */
package melnevex.lib.download;

public interface ResultCallback<E> {

	void onResult(Result<E> result);
}
