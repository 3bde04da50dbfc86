/*
 * Binds an API response whose payload is a ProductList; unknown JSON keys are ignored.
 */
package melnevex.lib.ookbeeme.service.product;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductListResult extends ApiResponse<ProductList> {

}
