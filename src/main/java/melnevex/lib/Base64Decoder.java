/*
 * Thin wrappers over android.util.Base64; decode turns the platform's unchecked failure into a
 * checked IOException.
 */
package melnevex.lib;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, padded); encode writes one line.
 */
public class Base64Decoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws IOException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// The cause is kept, so the decoder's own message stays readable.
			throw new IOException("bad base64", e);
		}
	}
}
