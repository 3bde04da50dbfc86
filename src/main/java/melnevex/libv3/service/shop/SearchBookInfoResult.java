/*
 * Unwraps the "SearchBookInfoResult" property of a book search reply into SearchInfo entries. It
 * has no default list, so getResult returns null when the property is absent.
 */
package melnevex.libv3.service.shop;

import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchBookInfoResult extends ResultHolder<List<SearchInfo>> {
    @JsonProperty("SearchBookInfoResult")
    private List<SearchInfo> _result;
    @Override
    public List<SearchInfo> getResult() {
        return _result;
    }
}
