/*
 * Carries the item messages found under the reply's GetItemMessageResult key.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonProperty;

public class ItemChatRequestResult extends ResultHolder<List<ItemChatInfo>>
{
    @JsonProperty("GetItemMessageResult")
    private List<ItemChatInfo> _result;
    
    public ItemChatRequestResult()
    {
        // Empty by default, so a missing key gives an empty list, not null.
        _result = new ArrayList<ItemChatInfo>();
    }

    @Override
    public List<ItemChatInfo> getResult()
    {
        return _result;
    }
   
}
