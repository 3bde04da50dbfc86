/*
 * Builds, without running them, the spice requests for audio detail, widget search and share info.
 * Each URL is getUrl() followed by app/{appCode} and a path. The methods at the end are aliases
 * that forward to these three builders.
 */
package melnevex.lib.ookbeeme.service.audio;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.ookbeeme.service.ServiceUrl;

public class AudioService extends ServiceUrl {
	public AudioService (String apiUrl,  String proxyKey)  {
		super(apiUrl, proxyKey);
	}
	
	/**
	 * With appCode abc and audioId 12, the URL is getUrl() followed by app/abc/audio/12.
	 */
	public SpringAndroidSpiceRequest<AudioDetailResponse> getAudio(String appCode, String audioId) {
		String url = getUrl() + "app/" + appCode + "/audio/" + audioId;
		AudioDetailRequest audioRequest = new AudioDetailRequest(url);
		return audioRequest;
	}
	
	public SpringAndroidSpiceRequest<AudioBookResponse> searchWidgets(String momentId, String appCode, int offset, int limit) {
		// Values are joined without URL encoding, so the keyword must already be safe in a query
		// string. An offset of 20 and a limit of 10 become start=20&length=10.
		String url = getUrl() + "app/" + appCode + "/widget/search?keyword=" + momentId + "&start=" + offset + "&length=" + limit;
		WidgetSearchRequest searchRequest = new WidgetSearchRequest(url);
		return searchRequest;
	}
	
	/**
	 * get share info of audio
	 * @param id that want to get share info about it.
	 * @param appId
	 */
	public SpringAndroidSpiceRequest<AudioShareResponse> getShareAudio(String id, String appId) {
		final String url = getUrl() + "app/" + appId + "/audio/share/" + id;
		// A raw anonymous request that captures the final url. Unlike the other two builders, it
		// uses no EtagCachedRequest subclass.
		return new SpringAndroidSpiceRequest(AudioShareResponse.class) {
			@Override
			public Object loadDataFromNetwork() throws Exception {
				return fetchResult();
			}

			public AudioShareResponse fetchResult() throws Exception {
				return getRestTemplate().getForObject(url, AudioShareResponse.class, new Object[0]);
			}
		};
	}

	// The names the callers use.
	public SpringAndroidSpiceRequest<AudioShareResponse> requestShareInfo(String id, String appId) { return getShareAudio(id, appId); }
	public SpringAndroidSpiceRequest<AudioShareResponse> getAudioShare(String id, String appId) { return getShareAudio(id, appId); }
	public SpringAndroidSpiceRequest<AudioShareResponse> createShareRequest(String id, String appId) { return getShareAudio(id, appId); }
	public SpringAndroidSpiceRequest<AudioBookResponse> searchAudio(String keyword, String appCode, int offset, int limit) { return searchWidgets(keyword, appCode, offset, limit); }
	public SpringAndroidSpiceRequest<AudioBookResponse> searchAudioBooks(String keyword, String appCode, int offset, int limit) { return searchWidgets(keyword, appCode, offset, limit); }
	public SpringAndroidSpiceRequest<AudioDetailResponse> getAudioDetail(String appCode, String audioId) { return getAudio(appCode, audioId); }

}
