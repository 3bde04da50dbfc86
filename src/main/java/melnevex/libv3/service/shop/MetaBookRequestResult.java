/*
 * Carries the list found under the GetMetaBookInfosResult key and reads each of its entries as a
 * MetaMagazineIssueInfo record.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaBookRequestResult extends ResultHolder<List<MetaMagazineIssueInfo>>
{
    @JsonProperty("GetMetaBookInfosResult")
    private List<MetaMagazineIssueInfo> _result;

    public MetaBookRequestResult()
    {
        // Empty by default, so a reply missing the key yields an empty list rather than null.
        _result = new ArrayList<MetaMagazineIssueInfo>();
    }

    @Override
    public List<MetaMagazineIssueInfo> getResult()
    {
        return _result;
    }
    
}
