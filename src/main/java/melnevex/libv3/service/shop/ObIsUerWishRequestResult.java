/*
 * Reply of the wish-list check: one boolean per item kind, filled by Jackson.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <strong>Features</strong>  class wish <br>
 */
public class ObIsUerWishRequestResult {
    /**
     * A property missing from the reply leaves this false.
     */
    @JsonProperty("IsUserWishBookResult")
    private boolean _resultbook;

    public boolean getResultBook() {
        return _resultbook;
    }

    @JsonProperty("IsUserWishmagazineResult")
    private boolean _resultmagazine;

    public boolean getResultMagazine() {
        return _resultmagazine;
    }
}
