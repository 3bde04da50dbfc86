/*
 * One search hit read from JSON. It has 19 properties, all strings except the int ItemType. Values
 * are exposed through read-only getters, and toString prints every field.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchInfo implements Serializable {
    @JsonProperty("DefaultSort")    private String DefaultSort;
    @JsonProperty("Description")      private  String Description;
    @JsonProperty("HeadImageUrl")  private  String HeadImageUrl;
    @JsonProperty("Id")                       private  String Id;
    @JsonProperty("ImageUrl")            private  String ImageUrl;
    @JsonProperty("ItemCode")         private String ItemCode;
    /**
     * The only int property; it reads as 0 when the JSON omits it.
     */
    @JsonProperty("ItemType")            private int ItemType;
    @JsonProperty("LinkUrl")               private String LinkUrl;
    /**
     * The only key starting in lower case. It is held and returned as a string, not a boolean.
     */
    @JsonProperty("isFollow")             private String    isFollow;
    /**
     * OptionalParams, Price and Subwidgets are kept as raw strings; any structure in them must be
     * parsed by callers.
     */
    @JsonProperty("OptionalParams")     private String OptionalParams;
    @JsonProperty("OrderWidget")          private String OrderWidget;
    @JsonProperty("ParentId")                private String  ParentId;
    @JsonProperty("ParentPredefinedId")  private String ParendPredefinedId;
    @JsonProperty("PredefinedId")            private String PredefiendId;
    @JsonProperty("Price")                      private String Price;
    @JsonProperty("Subwidgets")           private String Subwidgets;
    @JsonProperty("Title")                       private String Title;
    @JsonProperty("TitleLC")                 private String TitleLC;
    @JsonProperty("WidgetCacheId")     private String WidgetCacheId;


    public String getDefaultSort(){
        return DefaultSort ;
    }
    public String getDescription(){

        return Description ;
    }
    public String getHeadImageUrl(){
        return HeadImageUrl ;
    }
    public String getId(){
        return Id ;
    }
    public String getImageUrl(){
        return ImageUrl ;
    }
    public String getIsFollow(){
        return isFollow ;
    }
    public String getItemCode(){
        return ItemCode ;
    }
    /**
     * Every getter returns its field unchanged: null for a missing string property, 0 for
     * ItemType.
     */
    public int getItemType(){
        return ItemType ;
    }
    public String getLinkUrl(){
        return LinkUrl ;
    }
    public String getOptionalParams(){
        return OptionalParams ;
    }
    public String getOrderWidget(){
        return OrderWidget ;
    }
    public String getParentId(){
        return ParentId ;
    }
    public String getParendPredefinedId(){
        return ParendPredefinedId ;
    }
    public String getPredefiendId(){
        return PredefiendId ;
    }
    public String  getPrice(){
        return Price ;
    }
    public String getSubwidgets(){
        return Subwidgets ;
    }
    public String getTitle(){
        return Title ;
    }
    public String getTitleLC(){
        return TitleLC ;
    }
    public String getWidgetCacheId(){
        return WidgetCacheId ;
    }

    @Override
    public String toString() {
        // Missing values print as "null". The label reads SearchBookInfo even for magazine search
        // results, which use this same class.
        return "SearchBookInfo{" +
                "DefaultSort='" + DefaultSort + '\'' +
                ", Description='" + Description + '\'' +
                ", HeadImageUrl='" + HeadImageUrl + '\'' +
                ", Id='" + Id + '\'' +
                ", ImageUrl='" + ImageUrl + '\'' +
                ", isFollow='" + isFollow + '\'' +
                ", ItemCode='" + ItemCode + '\'' +
                ", ItemType='" + ItemType + '\'' +
                ", LinkUrl='" + LinkUrl + '\'' +
                ", OptionalParams='" + OptionalParams + '\'' +
                ", OrderWidget='" + OrderWidget + '\'' +
                ", ParentId='" + ParentId + '\'' +
                ", ParendPredefinedId='" + ParendPredefinedId + '\'' +
                ", PredefiendId='" + PredefiendId + '\'' +
                ", Price='" + Price + '\'' +
                ", Subwidgets='" + Subwidgets + '\'' +
                ", Title='" + Title + '\'' +
                ", TitleLC='" + TitleLC + '\'' +
                ", WidgetCacheId='" + WidgetCacheId + '\'' +
                '}';
    }

}
