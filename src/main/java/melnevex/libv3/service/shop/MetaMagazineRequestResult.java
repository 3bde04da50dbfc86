/*
 * Carries the magazine meta records found under the GetMetaMagazineInfosResult key, reading each
 * entry as a MetaMagazineIssueInfo.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaMagazineRequestResult extends ResultHolder<List<MetaMagazineIssueInfo>>
{
    
   @JsonProperty("GetMetaMagazineInfosResult")
   private List<MetaMagazineIssueInfo>  _result;

    public MetaMagazineRequestResult()
    {
        // Empty by default, so getResult stays non-null when the key is missing.
        _result= new ArrayList<MetaMagazineIssueInfo>();
    }

    @Override
    public List<MetaMagazineIssueInfo> getResult()
    {
        return _result;
    }
   
}
