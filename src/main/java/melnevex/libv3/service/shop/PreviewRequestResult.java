/*
 * Wraps the JSON property "d", a list of FileUrlInfo entries, as the result of a preview request.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.v3.download.FileUrlInfo;
import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PreviewRequestResult  extends ResultHolder<List<FileUrlInfo>> {
    @JsonProperty("d")
    private List<FileUrlInfo> _result = new ArrayList<FileUrlInfo>();
    @Override
    public List<FileUrlInfo> getResult() {
        return _result;
    }
}
