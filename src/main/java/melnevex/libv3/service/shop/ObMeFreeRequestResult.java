/*
 * Wraps one ObMeFreeInfo: Jackson fills it from the "data" property and the version text from
 * "apiVersion", and getResult hands the item to code working through ResultHolder.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <strong>Features</strong>		result holding a single free item info.<br>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObMeFreeRequestResult extends ResultHolder<ObMeFreeInfo> {
    @JsonProperty("data")
    private ObMeFreeInfo _result;
    @JsonProperty("apiVersion")
    private String _apiVersion;

    @Override
    public ObMeFreeInfo getResult() {
        return _result;
    }

    public String getApiVersion(){ return _apiVersion; }

}
