/*
 * Holds one product's code, purchase code, numeric price, currency code and display price text,
 * bound from JSON with unknown keys ignored. It is Serializable, so instances can be written with
 * Java serialization.
 */
package melnevex.lib.ookbeeme.service.product;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductInfo implements Serializable {
	@JsonProperty("productCode")
	private String productCode;

	@JsonProperty("purchaseCode")
	private String purchaseCode;

	/**
	 * Stored as a double; a missing price key leaves it at 0.0.
	 */
	@JsonProperty("price")
	private double price;

	@JsonProperty("currencyCode")
	private String currencyCode;

	@JsonProperty("priceText")
	private String priceText;

	/**
	 * @return the productCode
	 */
	public String getProductCode() {
		return productCode;
	}

	/**
	 * @return the purchaseCode
	 */
	public String getPurchaseCode() {
		return purchaseCode;
	}

	/**
	 * @return the price
	 */
	public double getPrice() {
		return price;
	}

	/**
	 * @return the currencyCode
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * @return the priceText
	 */
	public String getPriceText() {
		return priceText;
	}

}
