/*
 * Process-wide holder of one CartRequestBuilder, created lazily on the first getInstance call.
 * getRequest returns null until init has run; each init call replaces the builder, always with an
 * empty merchant.
 */
package melnevex.lib.ookbeeme.service.cart;

public class CartRequestHolder {
    private static CartRequestHolder instance = null;
    private String baseUrl = "";
    private String inflowCode = "";
    private String etc5Value = "";
    private CartRequestBuilder request;

    private CartRequestHolder() {

    }

    public static CartRequestHolder getInstance() {
        if (instance == null) {
            instance = new CartRequestHolder();
        }
        return instance;
    }

    public void init(String baseUrl, String inflowCode, String etc5Value) {
        this.baseUrl = baseUrl;
        this.inflowCode = inflowCode;
        this.etc5Value = etc5Value;
        this.request = new CartRequestBuilder(baseUrl, "", etc5Value);
    }

    public CartRequestBuilder getRequest() {
        return request;
    }

}
