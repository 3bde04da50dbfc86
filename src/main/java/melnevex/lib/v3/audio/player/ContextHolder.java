/*
 * Keeps the Android Context passed to its constructor in a private field.
 */
package melnevex.lib.v3.audio.player;

import android.content.Context;

public class ContextHolder {
	private Context context;

	public ContextHolder(Context ctx) {
		this.context = ctx;
	}
}
