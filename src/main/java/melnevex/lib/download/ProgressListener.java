/*
 * Callback for typed results plus percent and count progress, extending ResultCallback.
 */
package melnevex.lib.download;

import melnevex.lib.download.ChangeLog.ChangeType;

public interface ProgressListener<E> extends ResultCallback<E> {
	
	void onResult(E result, ChangeType changeType);
	
	void onPercent(double percent);

	void onProgress(int pos, int total);

}
