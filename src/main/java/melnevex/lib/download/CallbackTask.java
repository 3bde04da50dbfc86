/*
 * Adds a listener that receives typed results and progress, with typed results delivered through
 * the handler given at start.
 */
package melnevex.lib.download;

import android.os.Handler;

import melnevex.lib.download.ChangeLog.ChangeType;

public class CallbackTask<E> extends RequestTask<E> {

	private Handler handler;
	
	private ProgressListener<E> listener2;

	@Override
	protected void onStart(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onCancel() {

	}
	
	/**
	 * Sets both the inherited listener and the typed copy, so plain results and progress calls
	 * reach the same object.
	 */
	public void setListener(ProgressListener<E> listener) {
		this.listener = listener;
		this.listener2 = listener;
	}
	
	protected void notifyResult(final E value, final ChangeType changeType) {
		// handler is set only in onStart, so this must run after the task has started.
		handler.post(new Runnable() {
			public void run() {
				if (listener2 != null) {
					listener2.onResult(value, changeType);
				}
			}
	    });
	}

	/**
	 * Unlike notifyResult, this calls the listener directly on the calling thread.
	 */
	public void reportPercent(double percent) {
		if (listener2 != null) {
			listener2.onPercent(percent);
		}
	}

	public void reportProgress(int current, int total) {
		if (listener2 != null) {
			listener2.onProgress(current, total);
		}
	}
}
