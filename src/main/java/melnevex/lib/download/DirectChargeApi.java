/*
 * Holds one shared instance that parses the direct-charge URL from AppConfig and lazily creates a
 * single PurchaseApi for it.
 */
package melnevex.lib.download;

import java.net.MalformedURLException;
import java.net.URL;

public class DirectChargeApi {

	private URL							baseUrl;
	private PurchaseApi					service;
	private static DirectChargeApi		instance	= new DirectChargeApi ();

	public DirectChargeApi() {
		try {
			baseUrl = new URL (melnevex.lib.config.AppConfig.directChargeUrl);
		}
		catch (MalformedURLException e) {
			e.printStackTrace ();
		}
	}

	public PurchaseApi getService () {
		if (service == null)
			service = new PurchaseApi (baseUrl);
		return service;
	}

	public static DirectChargeApi getInstance () {
		return instance;
	}

}
