/*
 * Carries the list of magazine issues, as BookInfo entries, found under the
 * GetMagazineIssueInfosResult key; unmapped keys in the reply are ignored.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MagazineIssueRequestResult extends ResultHolder<List<BookInfo>>
{
    @JsonProperty("GetMagazineIssueInfosResult")
    private List<BookInfo> _result;

    public MagazineIssueRequestResult()
    {
        // Empty by default, so a reply without the key still gives a non-null list.
        _result = new ArrayList<BookInfo>();
    }

    @Override
    public List<BookInfo> getResult()
    {
        return _result;
    }
    
}
