/*
 * Fixed-size byte buffer that appends incoming chunks at a running position. getData returns the
 * whole backing array, so bytes past getPosition are still zero.
 */
package melnevex.lib.v3.audio.player;

import android.util.Log;

public class AudioInputBuffer {
	
	private byte[] data;
	private int position;

	public AudioInputBuffer(int bufferSize) {
		Log.d("LYu.Audio.Input", "create data");
		data = new byte[bufferSize];
		position = 0;
	}

	public byte[] getData() {
		return data;
	}

	public int getPosition() {
		return this.position;
	}

	public int getCapacity() {
		return this.data.length;
	}

	/**
	 * Copies byte by byte. Once position reaches getCapacity, the next byte throws
	 * ArrayIndexOutOfBoundsException, and the earlier bytes of that chunk stay written.
	 */
	public void write(byte[] readData) {
		for (byte b:readData)
		{
			data[position] = b;
			position++;
		}
	}

}
