/*
 * Wraps a single WidgetInfo read from "GetWidgetInfoResult", the same key WidgetCore reads;
 * getResult returns it, or null when the key is absent, and other keys are ignored.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

//-------------------------------------------------------------------------------------------------
//| class : WidgetRequestResult
//|
//------------------------------------------------------------------------------------------------
//
@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetRequestResult extends ResultHolder<WidgetInfo> {
    @Override
    public WidgetInfo getResult() {
        return _result;
    }

    @JsonProperty("GetWidgetInfoResult")
    private WidgetInfo _result;
}
