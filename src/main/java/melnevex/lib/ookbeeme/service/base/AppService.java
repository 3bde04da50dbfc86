/*
 * A ServiceUrl subclass whose static appPath is computed once, when the class loads, from the v3
 * AppConfig client key.
 */
package melnevex.lib.ookbeeme.service.base;

import melnevex.lib.ookbeeme.service.ServiceUrl;
import melnevex.lib.v3.app.AppConfig;

public class AppService extends ServiceUrl {
	
	private final static String appPath = "/app/" + AppConfig.getInstance().getClientKey();
	
	public AppService (String apiUrl, String proxyKey) {
		super(apiUrl, proxyKey);
	}
}
