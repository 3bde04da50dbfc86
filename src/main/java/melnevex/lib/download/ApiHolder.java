package melnevex.lib.download;

import java.net.URL;

/**
 * Class that holds the base URL and ApiClient instance
 */
public class ApiHolder {
	
	private ApiClient api;
	
	private URL baseUrl;
	
	public void setBaseUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Get the ApiClient instance
	 * @return ApiClient
	 */
	public ApiClient getApi() {
		// Created once, on the first call. Set baseUrl before then; later changes never reach it.
		if(api == null) {	
			// Create an instance of ApiClient
			api = new ApiClient(baseUrl);
		}
		
		return api;
	}


}
