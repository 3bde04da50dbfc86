/*
 * Caches one PaysbuyRequestBuilder built from baseUrl, so setBaseUrl must precede the first
 * getBuilder call.
 */
package melnevex.lib.download;

import java.net.URL;

public class PaysbuyRequestHolder {
	private URL					baseUrl;
	private PaysbuyRequestBuilder	builder;

	public void setBaseUrl (URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	public PaysbuyRequestBuilder getBuilder () {
		if (builder == null)
			builder = new PaysbuyRequestBuilder (baseUrl);
		return builder;
	}

}
