/*
 * Fetches an AudioStatusResponse, whose payload holds one boolean value, with a GET to the given
 * URL, after the constructor has stored app code, token and token version in the inherited state.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class AudioProgressRequest extends AuthenticatedRequest {

	public AudioProgressRequest(String pUrl,String appCode, String mServerTokenVersion,int tokenVersion) {
		super(pUrl, AudioStatusResponse.class);
		setAppCode(appCode);
		setToken(mServerTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchProgress();
	}

	public AudioStatusResponse fetchProgress() throws Exception {
		AudioStatusResponse mResult = createRestTemplate().getForObject(getUrl(), AudioStatusResponse.class, new Object[0]);
		return mResult;
	}

}
