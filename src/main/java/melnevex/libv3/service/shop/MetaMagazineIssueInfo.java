/*
 * Holds a light record for one magazine issue from a JSON reply: a code, a hash, a revision, a
 * sort index and the total result length. MetaBookRequestResult, MetaMagazineIssueRequestResult
 * and MetaMagazineRequestResult all read their list entries as this type.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaMagazineIssueInfo  implements Serializable
{
    private static final long serialVersionUID = 2653666814948736688L;
    
    @JsonProperty("Code")
    private String _code;
    
    @JsonProperty("Hash")
    private String _hash;
    
    /**
     * Revision and Hash are taken as sent; nothing here compares them with any stored value.
     */
    @JsonProperty("Revision")
    private int _revision;
    
    @JsonProperty("SortIndex")
    private int _sortindex;
    
    @JsonProperty("TotalResultLength")
    private int _totalresultlength;
    
    public MetaMagazineIssueInfo()
    {
    }
    
    public String getCode()
    {
        return _code;
    }
    
    public String getHash()
    {
        return _hash;
    }
    
    public int getRevision()
    {
        return _revision;
    }
    
    public int getSortIndex()
    {
        return _sortindex;
    }
    
    public int getTotalResultLength()
    {
        return _totalresultlength;
    }
}
