/*
 * Carries the magazine list found under the GetMagazineInfosExResult key, each entry a full
 * MagazineInfo; other keys are skipped.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MagazineRequestResult extends ResultHolder<List<MagazineInfo>>
{
    @JsonProperty("GetMagazineInfosExResult")
    private List<MagazineInfo> _result;

    public MagazineRequestResult()
    {
        // Starting empty keeps getResult from returning null when the key is absent.
        _result = new ArrayList<MagazineInfo>();
    }

    @Override
    public List<MagazineInfo> getResult()
    {
        return _result;
    }
    
}
