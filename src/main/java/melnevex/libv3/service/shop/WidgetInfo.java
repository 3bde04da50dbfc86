/*
 * Describes one shop widget read from JSON, with child widgets of the same type in Subwidgets, so
 * a reply can form a tree. Rating, saving, review count and highlight text and colour are not
 * top-level keys but entries in the OptionalParams list; their getters scan that list for a fixed
 * key and keep what they find in plain fields. Those fields are filled only when the getters run.
 * Strings that may be null, such as the id, price and default sort, come back as "" from their
 * getters.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

//-------------------------------------------------------------------------------------------------
//| class : WidgetInfo
//|
//------------------------------------------------------------------------------------------------
//
@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetInfo implements Serializable {

    /**
     * Cache for getHightLightText; it is public, so a value set here from outside is returned
     * as-is and the OptionalParams list is never scanned.
     */
    public String _hightlightText;
    public String _hightlistColor;
    //----- STATIC VARIABLES --------------------------------------
    private static final long serialVersionUID = 5297679326099715314L;
    /**
     * Keys matched against OptionalParams entries with equals, so case must match exactly.
     */
    private static final String AVARAGE_RATEING = "AverageRating";
    private static final String NUMBEROFREVIEW = "NumberOfReview";
    private static final String SAVE = "Save";
    private static final String HIGHTLIGHT_TEXT = "HighlightedText";
    private static final String HIGHTLIGHT_COLOR = "HighlightedColor";
    //----- MEMBER VARIABLES --------------------------------------
    @JsonProperty("Description")
    private String _description;

    @JsonProperty("HeadImageUrl")
    private String _headImageUrl;

    @JsonProperty("Id")
    private String _id;

    @JsonProperty("ImageUrl")
    private String _imageUrl;

    @JsonProperty("IsFollow")
    private boolean _isfollow;

    @JsonProperty("ItemCode")
    private String _itemCode;

    @JsonProperty("ItemType")
    private int _itemType;

    @JsonProperty("LinkUrl")
    private String _linkUrl;

    @JsonProperty("OrderWidget")
    private int _orderWidget;

    @JsonProperty("ParentId")
    private int _parentId;

    @JsonProperty("ParentPredefinedId")
    private String _parentPredefinedId;

    @JsonProperty("PredefinedId")
    private String _predefinedId;

    @JsonProperty("Price")
    private String _price;

    @JsonProperty("Title")
    private String _title;

    @JsonProperty("Type")
    private int _type;

    /**
     * Defaults to "" when the key is absent; getDefaultSort still guards against an explicit JSON
     * null.
     */
    @JsonProperty("DefaultSort")
    private String _defaultSort = "";

    /**
     * The empty default means an absent key gives an empty list, so callers can iterate it without
     * a null check in that case.
     */
    @JsonProperty("Subwidgets")
    private List<WidgetInfo> _sublistSubwidgets = new ArrayList<>();

    @JsonProperty("OptionalParams")
    private List<OptionalParams> _sublistOptionalParams = new ArrayList<>();

    /**
     * -1 marks the rating as not yet found; getRate scans only while the value is -1.
     */
    private double rate = -1;
    private String _save;
    private String _numberofreview;

    //---------------------------------------------------------------------------------------------
    //	public : Apis
    //----------------------------------------------------------------------------------------------
    //

    public double getRate() {
        try {
            // Scanning repeats on each call while rate stays -1, which is what happens for an
            // empty OptionalParams list, since the loop body never runs.
            if (rate == -1) {
                for (OptionalParams optionalParams : _sublistOptionalParams) {
                    if (optionalParams.getKey().equals(AVARAGE_RATEING)) {
                        rate = Double.parseDouble(optionalParams.getValue());

                        break;
                    }
                    // Reached for each entry that is not the rating key, so a rating found later
                    // overrides this 0. Example: keys [Save, AverageRating "4.5"] set 0, then 4.5,
                    // and 4.5 is returned and kept. With no rating entry the result is 0, and
                    // later calls return 0 without scanning.
                    rate = 0;
                }
            }

        } catch (Exception e) {
        }

        // A value that does not parse, or an entry with a null key, ends the scan through the
        // empty catch; rate then keeps what it held before, 0 or -1.
        return rate;
    }

    public String getSave() {
        try {
            // Rescans on every call; with no "Save" entry _save keeps its previous value, null on
            // first use.
            for (OptionalParams optionalParams : _sublistOptionalParams)
                if (optionalParams.getKey().equals(SAVE)) {
                    _save = optionalParams.getValue();
                    break;
                }
        } catch (Exception e) {
        }
        return _save;
    }

    public String getNumberofreview() {
        try {
            // Same lookup as getSave, for the "NumberOfReview" entry; the value stays a string.
            for (OptionalParams optionalParams : _sublistOptionalParams)
                if (optionalParams.getKey().equals(NUMBEROFREVIEW)) {
                    _numberofreview = optionalParams.getValue();
                    break;
                }
        } catch (Exception e) {
        }
        return _numberofreview;
    }

    public String getHightLightText() {
        try {
            // Any non-null cached value, including "", ends the lookup, so an entry added to
            // OptionalParams after the first call is not seen.
            if (_hightlightText != null)
                return _hightlightText;
            for (OptionalParams optionalParams : _sublistOptionalParams)
                if (optionalParams.getKey().equals(HIGHTLIGHT_TEXT)) {
                    _hightlightText = optionalParams.getValue();
                    if (_hightlightText == null)
                        _hightlightText = "";
                    break;
                }
        } catch (Exception e) {
            // A failing scan, such as one that meets an entry with a null key, leaves the text as
            // "".
            _hightlightText = "";
        }
        // No matching entry leaves the field null; it becomes "" here, and that "" is then cached
        // for later calls.
        if (_hightlightText == null) {
            _hightlightText = "";
        }
        return _hightlightText;
    }

    public String getHighLightColor() {
        try {
            if (_hightlistColor != null)
                return _hightlistColor;
            for (OptionalParams optionalParams : _sublistOptionalParams)
                if (optionalParams.getKey().equals(HIGHTLIGHT_COLOR)) {
                    // A matched colour is lower-cased before it is cached, e.g. "#FF00AA" becomes
                    // "#ff00aa"; null and missing values become "", as in getHightLightText.
                    _hightlistColor = optionalParams.getValue();
                    if (_hightlistColor == null)
                        _hightlistColor = "";
                    else
                        _hightlistColor = _hightlistColor.toLowerCase();
                    break;
                }
        } catch (Exception e) {
            _hightlistColor = "";
        }
        if (_hightlistColor == null)
            _hightlistColor = "";
        return _hightlistColor;
    }

    public String getDescription() {
        return _description;
    }

    public String getHeadImageUrl() {
        return _headImageUrl;
    }

    public String getId() {
        // A null id comes back as "", so callers can compare or concatenate without a null check;
        // the field itself stays null.
        return _id == null ? "" : _id;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public boolean getIsFollow() {
        return _isfollow;
    }

    /**
     * Changes only this object's flag; nothing here contacts a server.
     */
    public void setIsFollow(boolean is) {
        _isfollow = is;
    }

    public String getItemCode() {
        return _itemCode;
    }

    public int getItemType() {
        return _itemType;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public int getOrderWidget() {
        return _orderWidget;
    }

    public int getParentId() {
        return _parentId;
    }

    public String getParentPredefinedId() {
        return _parentPredefinedId;
    }

    public String getPredefinedId() {
        return _predefinedId;
    }

    public String getPrice() {
        return _price == null ? "" : _price;
    }

    public String getTitle() {
        return _title;
    }

    public int getType() {
        return _type;
    }

    public String getDefaultSort() {
        return _defaultSort == null ? "" : _defaultSort;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setPrice(String price) {
        this._price = price;
    }

    /**
     * Returns the live list, so changes made through it change this widget.
     */
    public List<WidgetInfo> getSubListSubwidgets() {
        return _sublistSubwidgets;
    }

    public List<OptionalParams> getSublistOptionalParams() {
        return _sublistOptionalParams;
    }

    public String getIdFromLinkURL() {
        // Returns everything after the first "?id=": "shop/item?id=42" gives "42". A URL without
        // "?id=" gives "". The link URL must be non-null.
        int idIndex = getLinkUrl().indexOf("?id=");
        if (idIndex < 0)
            return "";
        // The substring keeps everything after the marker, further parameters included:
        // "item?id=42&p=1" gives "42&p=1".
        return getLinkUrl().substring(idIndex + ("?id=").length(), getLinkUrl().length());
    }

    @Override
    public String toString() {
        // Prints the cached rating, saving and review fields as they stand, so rate shows -1 and
        // _save null until their getters have run.
        return "WidgetInfo{" +
                "_hightlightText='" + _hightlightText + '\'' +
                ", _hightlistColor='" + _hightlistColor + '\'' +
                ", _description='" + _description + '\'' +
                ", _headImageUrl='" + _headImageUrl + '\'' +
                ", _id='" + _id + '\'' +
                ", _imageUrl='" + _imageUrl + '\'' +
                ", _isfollow=" + _isfollow +
                ", _itemCode='" + _itemCode + '\'' +
                ", _itemType=" + _itemType +
                ", _linkUrl='" + _linkUrl + '\'' +
                ", _orderWidget=" + _orderWidget +
                ", _parentId=" + _parentId +
                ", _parentPredefinedId='" + _parentPredefinedId + '\'' +
                ", _predefinedId='" + _predefinedId + '\'' +
                ", _price='" + _price + '\'' +
                ", _title='" + _title + '\'' +
                ", _type=" + _type +
                ", _sublistSubwidgets=" + _sublistSubwidgets +
                ", _sublistOptionalParams=" + _sublistOptionalParams +
                ", rate=" + rate +
                ", _save='" + _save + '\'' +
                ", _numberofreview='" + _numberofreview + '\'' +
                '}';
    }
}
