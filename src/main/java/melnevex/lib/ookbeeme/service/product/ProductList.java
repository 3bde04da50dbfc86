/*
 * Holds products from the JSON key items; the constructor starts with an empty list, so getItems
 * returns a non-null list when that key is absent.
 */
package melnevex.lib.ookbeeme.service.product;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("serial")
public class ProductList {
	@JsonProperty("items")
	private List<ProductInfo> items;

	public ProductList() {
		items = new ArrayList<ProductInfo>();
	}

	/**
	 * @return the items
	 */
	public List<ProductInfo> getItems() {
		return items;
	}
}
