/*
 * Carries the issue meta records found under the GetMetaMagazineIssueInfosResult key; keys the
 * class does not map are ignored.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaMagazineIssueRequestResult extends ResultHolder<List<MetaMagazineIssueInfo>>
{
    
    @JsonProperty("GetMetaMagazineIssueInfosResult")
    private List<MetaMagazineIssueInfo> _result;

    public MetaMagazineIssueRequestResult()
    {
        // Starting empty means a reply without the key gives an empty list rather than null.
        _result = new ArrayList<MetaMagazineIssueInfo>();
    }
    

    @Override
    public List<MetaMagazineIssueInfo> getResult()
    {
        return _result;
    }
}
