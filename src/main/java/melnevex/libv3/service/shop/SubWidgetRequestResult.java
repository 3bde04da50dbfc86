/*
 * Holds the "GetSubWidgetInfoResult" list from the reply that ObSubWidgetInfoRequest maps into
 * this class.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubWidgetRequestResult extends ResultHolder<List<WidgetInfo>> {
    @JsonProperty("GetSubWidgetInfoResult")
    private List<WidgetInfo> _result = new ArrayList<WidgetInfo>();

    @Override
    public List<WidgetInfo> getResult() {
        return _result;
    }
}
