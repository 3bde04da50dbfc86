/*
 * Holds one message about an item as read from a JSON reply: when it was made, which item, who
 * sent it, the text, a purchase flag, the subject, and the sender's id and type. Jackson fills the
 * private fields by their keys, and each getter returns its value unchanged.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ItemChatInfo implements Serializable
{
    /**
     * Changing this value stops Java-serialized copies made under the old value from loading.
     */
    private static final long serialVersionUID = -4451170163473309248L;
    
    /**
     * CreateDate stays a raw string; nothing here parses it as a date.
     */
    @JsonProperty("CreateDate")
    private String _createDate;
    
    @JsonProperty("ItemName")
    private String _itemName;

    @JsonProperty("Messager")
    private String _messager;

    @JsonProperty("MessageText")
    private String _messageText;

    /**
     * The key must stay spelled "MelnevexVeriflyPurchase". If it is absent, the flag reads false.
     */
    @JsonProperty("MelnevexVeriflyPurchase")
    private boolean _melnevexVeriflyPurchase;

    @JsonProperty("Subject")
    private String _subject;

    /**
     * UserId and UserType are plain ints, so both read 0 when the reply leaves them out.
     */
    @JsonProperty("UserId")
    private int _userId;

    @JsonProperty("UserType")
    private int _userType;
    
    public ItemChatInfo()
    
    {
    }

    public String getCreateDate()
    {
        return _createDate;
    }

    public String getItemName()
    {
        return _itemName;
    }

    public String getMessager()
    {
        return _messager;
    }

    public String getMessageText()
    {
        return _messageText;
    }

    public boolean isMelnevexVeriflyPurchase()
    {
        return _melnevexVeriflyPurchase;
    }

    public String getSubject()
    {
        return _subject;
    }

    public int getUserId()
    {
        return _userId;
    }

    public int getUserType()
    {
        return _userType;
    }
    

}
