/*
 * Builds a request signature for a social login: getSignature joins the secret code, access token
 * and salt, then hashes the result with SHA-256.
 */
package melnevex.lib.data;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import melnevex.lib.Base64Decoder;
import melnevex.lib.download.ApiClient;

public class SocialAuthenInfo {
	private String _salt;
	private String _accessToken;
	private String _secretCode;
	private ApiClient.LoginType _loginType;

	public SocialAuthenInfo(String salt, String accessToken, String secretCode, ApiClient.LoginType loginType)
	{
		_salt = salt;
		_accessToken = accessToken;
		_secretCode = secretCode;
		_loginType = loginType;
	}

	/**
	 * The order is secret code, access token, salt, separated by '|'. A null part becomes the text
	 * "null".
	 */
	private String getFullDetail() {						
		return String.format("%s|%s|%s", _secretCode, _accessToken, _salt);
	}

	public String getAccessToken(){
		return _accessToken;
	}
	
	public String getSecretCode(){
		return _secretCode;
	}
	
	/**
	 * The UTF-8 bytes are hashed with SHA-256 and the digest is passed to Base64Decoder.encode. If
	 * the algorithm or the charset is unavailable, the stack trace is printed and an empty string
	 * is returned.
	 */
	private String computeHash(String message) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(message.getBytes("UTF-8"));			
			return Base64Decoder.encode(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	public String getSignature() {
		return computeHash(getFullDetail());
	}
}
