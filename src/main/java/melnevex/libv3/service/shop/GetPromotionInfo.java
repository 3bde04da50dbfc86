/*
 * Holds one promotion record read from a JSON reply. Jackson fills the private fields by the
 * capitalised keys given in each @JsonProperty, and the getters hand those values back unchanged.
 * The class has no setters, so callers can only read a filled instance.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Keys this class does not map are dropped instead of failing the read, so the reply can carry
 * extra fields without breaking this type.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GetPromotionInfo implements Serializable
{
    /**
     * Fixes the version of the Java-serialized form; changing it stops copies serialized under the
     * old value from loading.
     */
    private static final long serialVersionUID = -1071727463689924607L;
    
    /**
     * The key text, not the field name, decides what is read, so a key changed here no longer
     * matches the reply.
     */
    @JsonProperty("AppCode")
    private String _appcode;
    
    /**
     * Dates arrive and stay as raw strings; nothing here parses them or checks their format.
     */
    @JsonProperty("CreatDate")
    private String _creatdate;
    
    @JsonProperty("Detail")
    private String _detail;
    
    @JsonProperty("ExpiredDate")
    private String _expireddate;
    
    /**
     * Numeric keys missing from the reply leave 0 in their int fields, while missing string keys
     * leave null.
     */
    @JsonProperty("ImageHeight")
    private int _imageheight;
    
    @JsonProperty("ImageUrl")
    private String _imageurl;
    
    @JsonProperty("ImageWidth")
    private int _imagewidth;
    
    @JsonProperty("LinkUrl")
    private String _linkurl;
    
    @JsonProperty("OrderId")
    private int _orderid;
    
    @JsonProperty("PromotionId")
    private int _promotionid;
    
    /**
     * The Spacial keys are matched exactly as spelled, so respelling them here would stop these
     * fields being read.
     */
    @JsonProperty("SpacialCaption")
    private String _spacialcaption;
    
    @JsonProperty("SpacialCenterSmallText")
    private String _spacialcentersmalltext;
    
    @JsonProperty("SpacialCenterText")
    private String _spacialcentertext;
    
    @JsonProperty("SpacialLeftImageUrl")
    private String _spacialleftimageurl;
    
    @JsonProperty("SpacialLinkUrl")
    private String _spaciallinkurl;
    
    @JsonProperty("SpacialRightImageUrl")
    private String _spacialrightimageurl;
    
    @JsonProperty("Subject")
    private String _subject;
    
    @JsonProperty("SubTitle")
    private String _subtitle;
    
    @JsonProperty("Title")
    private String _title;
    
    /**
     * Jackson uses this no-argument constructor to create the instance before it sets the
     * annotated fields.
     */
    public GetPromotionInfo()
    {
    }
    
    public String getAppcode()
    {
        return _appcode;
    }
    
    public String getCreatDate()
    {
        return _creatdate;
    }
    
    public String getDetail()
    {
        return _detail;
    }
    
    public String getExpiredDate()
    {
        return _expireddate;
    }
    
    public int getImageHeight()
    {
        return _imageheight;
    }
    
    public String getImageUrl()
    {
        return _imageurl;
    }
    
    public int getImageWidth()
    {
        return _imagewidth;
    }
    
    public String getLinkUrl()
    {
        return _linkurl;
    }
    
    public int getOrderId()
    {
        return _orderid;
    }
    
    public int getPromotionId()
    {
        return _promotionid;
    }
    
    public String getSpacialCaption()
    {
        return _spacialcaption;
    }
    
    public String getSpacialCenterSmallText()
    {
        return _spacialcentersmalltext;
    }
    
    public String getSpacialCenterText()
    {
        return _spacialcentertext;
    }
    
    public String getSpacialLeftImageUrl()
    {
        return _spacialleftimageurl;
    }
    
    public String getSpacialLinkUrl()
    {
        return _spaciallinkurl;
    }
    
    public String getSpacialRightImageUrl()
    {
        return _spacialrightimageurl;
    }
    
    public String getSubject()
    {
        return _subject;
    }
    
    public String getSubTitle()
    {
        return _subtitle;
    }
    
    public String getTitle()
    {
        return _title;
    }
}
