/*
 * Holds the reply to a follow or wish-list submission as Jackson reads it: each JSON key named in
 * an @JsonProperty is written into the matching private field, and the getters only hand those
 * values back. Keys not listed here are skipped, and the class can also be Java-serialized.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

//-------------------------------------------------------------------------------------------------
//| class : SubmitFollowInfo
//|
//------------------------------------------------------------------------------------------------
//
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitFollowInfo implements Serializable {
    //----- STATIC VARIABLES --------------------------------------
    private static final long serialVersionUID = 7160218458529859010L;

    //----- MEMBER VARIABLES --------------------------------------
    @JsonProperty("__type")
    private String _type;

    /**
     * A primitive, so a reply without "ResultCode" leaves it at 0 rather than null.
     */
    @JsonProperty("ResultCode")
    private int _resultcode;

    @JsonProperty("Message")
    private String _message;

    /**
     * AttachData and AttachData2 are kept as raw strings; nothing here parses them.
     */
    @JsonProperty("AttachData")
    private String _attachdata;

    @JsonProperty("AttachData2")
    private String _attachdata2;

    /**
     * Also a primitive: a missing "IsFollow" reads as false.
     */
    @JsonProperty("IsFollow")
    private boolean _isfollow;

    //---------------------------------------------------------------------------------------------
    //	public : Apis
    //----------------------------------------------------------------------------------------------
    //

    public String getType() {
        return _type;
    }

    public int getResultCode() {
        return _resultcode;
    }

    public String getMessage() {
        return _message;
    }

    public String getAttachData() {
        return _attachdata;
    }

    public String getAttachData2() {
        return _attachdata2;
    }

    public boolean getIsFollow() {
        return _isfollow;
    }
}
