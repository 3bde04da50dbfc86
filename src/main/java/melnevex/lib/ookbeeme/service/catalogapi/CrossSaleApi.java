/*
 * Makes cross-sale lookup requests for a book, returning a CrossSaleRequest aimed at a URL built
 * from the app code, book type and book id. The two methods at the end only forward to
 * createCrossSaleRequest.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ServiceUrl;
import melnevex.lib.v3.app.AppConfig;

public class CrossSaleApi extends ServiceUrl {

    /**
     * Computed when the class is first loaded, so AppConfig.getInstance() must be usable by then.
     */
    private static final String appPath = "app/" + AppConfig.getInstance().getClientKey();

    public CrossSaleApi(String merchantId, String hostName) {
        super(merchantId, hostName);
    }

    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<CrossSaleResponse> createCrossSaleRequest(String appCode, String bookType,
            String bookId) {
        // The inputs are joined unencoded: A1, book and 42 end the URL with
        // /app/A1/crosssale/book/42.
        String url = "http://catalog-api.example/app/" + appCode + "/crosssale/" + bookType + "/"
                + bookId;
        return new CrossSaleRequest(url);
    }

    // The names the callers use.
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<CrossSaleResponse> requestCrossSale(String appCode, String bookType, String bookId) { return createCrossSaleRequest(appCode, bookType, bookId); }
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<CrossSaleResponse> getCrossSale(String appCode, String bookType, String bookId) { return createCrossSaleRequest(appCode, bookType, bookId); }
}
