/*
 * Reply of the item-URL request: Jackson copies GetItemURLResult into _url and skips any other
 * property.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <strong>Features</strong> get url of item<br>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObItemUrlCore {

    @JsonProperty("GetItemURLResult")
    private String _url;

    public String getUrl(){
        return _url;
    }
}
