/*
 * Reads the widget list under "GetWidgetBackIssueMagazineResult"; with no initial value, getResult
 * returns null when that key is absent.
 */
package melnevex.libv3.service.shop;

import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetListRequestResult extends ResultHolder<List<WidgetInfo>> {
    @Override
    public List<WidgetInfo> getResult() {
        return _result;
    }

    @JsonProperty("GetWidgetBackIssueMagazineResult")
    private List<WidgetInfo> _result;
}
