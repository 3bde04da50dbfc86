/*
 * Builds tracking and add-to-cart requests by appending query parameters to the service URL and
 * wrapping the result in a RawObjectRequest. Parameter values are appended as given; only the cart
 * item ids are URL-encoded.
 */
package melnevex.lib.ookbeeme.service.cart;

import android.net.Uri;

import melnevex.lib.ookbeeme.service.RawObjectRequest;
import melnevex.lib.ookbeeme.service.ServiceUrl;

import org.apache.commons.lang3.StringUtils;

public class CartRequestBuilder extends ServiceUrl {
    private String etc5Value;

    public CartRequestBuilder(String baseUrl, String merchant, String etc5Value) {
        super(baseUrl, merchant);
        this.etc5Value = etc5Value;
    }

    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<Object> createTrackingRequest(String itemId, String inflowCode, String userId) {
        String url = null;
        // The inflow parameter is added only for a non-null code; an empty code still yields
        // inflow= with nothing after it.
        if (inflowCode == null) {
            url = getUrl()
                    + "cid=CLIENT_ID&fc=i&"
                    + "iid=" + itemId
                    + "&uid=" + userId
                    + "&etc5=" + etc5Value
                    + "&alt=" + itemId;
        } else {
            url = getUrl()
                    + "cid=CLIENT_ID&fc=i&"
                    + "iid=" + itemId
                    + "&uid=" + userId
                    + "&etc5=" + etc5Value
                    + "&inflow=" + inflowCode
                    + "&alt=" + itemId;
        }

        return new RawObjectRequest(url);
    }

    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<Object> createAddToCartRequest(String[] itemIds, String userId) {

        if (itemIds == null || itemIds.length == 0) {
            new IllegalArgumentException("itemIds must be item");
        }

        // Ids are joined with / and encoded, and etc2 carries the count: [12, 34] gives
        // cart_item=12%2F34 and etc2=2.
        String encodedItems = encodeItemIds(itemIds);

        String url = getUrl()
                + "cid=CLIENT_ID&fc=c&"
                + "cart_item=" + encodedItems
                + "&etc2=" + itemIds.length
                + "&uid=" + userId
                + "&etc5=" + etc5Value;

        return new RawObjectRequest(url);
    }

    /**
     * Uri.encode also escapes the / separator, so the whole joined list travels as one parameter
     * value.
     */
    private String encodeItemIds(String[] itemIds) {
        return Uri.encode(StringUtils.join(itemIds, "/"));
    }
}
