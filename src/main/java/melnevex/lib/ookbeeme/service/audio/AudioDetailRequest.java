/*
 * Requests one audio detail with a GET through EtagCachedRequest. The address fetched is the value
 * of getCacheKey(), so the cache key must be the full request URL.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.EtagCachedRequest;

public class AudioDetailRequest extends EtagCachedRequest {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchResult();
	}

	public AudioDetailRequest(String url) {
		super(url, AudioDetailResponse.class);
	}

	public AudioDetailResponse fetchResult() throws Exception {
		return getRestTemplate().getForObject(getCacheKey(), AudioDetailResponse.class, new Object[0]);
	}
}
