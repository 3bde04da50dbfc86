/*
 * Reads one WidgetInfo from the key "GetWidgetInfoResult"; getInfo returns it, or null when the
 * key is absent.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetCore {

    public WidgetInfo getInfo() {
        return _info;
    }

    @JsonProperty("GetWidgetInfoResult")
    private WidgetInfo _info;
}
