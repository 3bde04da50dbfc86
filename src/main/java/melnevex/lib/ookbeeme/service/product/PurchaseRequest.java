package melnevex.lib.ookbeeme.service.product;

import melnevex.lib.ookbeeme.service.ServiceUrl;

/**
 * Only forwards serviceUrl and productCode to ServiceUrl and adds no behaviour.
 */
public class PurchaseRequest extends ServiceUrl {

	/**
	 * PurchaseRequest
	 * 
	 * @param serviceUrl
	 *            Service Url
	 * @param productCode
	 *            Product Code
	 */
	public PurchaseRequest(String serviceUrl, String productCode) {
		super(serviceUrl, productCode);
	}
}
