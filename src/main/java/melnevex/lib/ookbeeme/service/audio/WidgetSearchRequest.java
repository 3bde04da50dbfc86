/*
 * Runs a widget search GET through EtagCachedRequest. It fetches the address returned by
 * getCacheKey(), using a template from createRestTemplate(), and decodes an AudioBookResponse.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.EtagCachedRequest;

public class WidgetSearchRequest extends EtagCachedRequest {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchResult();
	}

	public WidgetSearchRequest(String url) {
		super(url, AudioBookResponse.class);
	}

	public AudioBookResponse fetchResult() throws Exception {
		return createRestTemplate().getForObject(getCacheKey(), AudioBookResponse.class, new Object[0]);
	}
}
