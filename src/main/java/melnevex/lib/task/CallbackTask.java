/*
 * A Runnable whose run does nothing, with a public isCallBack flag starting true.
 */
package melnevex.lib.task;

public class CallbackTask implements Runnable {
	public boolean	isCallBack	= true;

	@Override
	public void run () {
	}

}
