package melnevex.lib;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede, ECB, PKCS5 padding) for texts sent Base64-encoded with a pass phrase, such as
 * an archive's password: the 24-byte key is the MD5 of the UTF-8 pass phrase followed by its first
 * 8 bytes.
 */
public class TripleDesDecryptor {

	private final String passPhrase;

	public TripleDesDecryptor(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	public String decrypt(String base64Text) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key());
		return new String(cipher.doFinal(Base64Decoder.decode(base64Text)), "UTF-8");
	}

	private SecretKeySpec key() throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(passPhrase.getBytes("UTF-8"));
		byte[] key = new byte[24];
		System.arraycopy(md5, 0, key, 0, 16);
		System.arraycopy(md5, 0, key, 16, 8);
		return new SecretKeySpec(key, "DESede");
	}
}
