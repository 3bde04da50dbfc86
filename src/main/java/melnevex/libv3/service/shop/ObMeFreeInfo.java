/*
 * Describes one free book or magazine item as decoded by Jackson from JSON: each field is filled
 * from the property named in its annotation, unknown properties are skipped, and the getters only
 * return the stored values. It serves as the payload of ObMeFreeRequestResult, and being
 * Serializable it can be written with Java serialization.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <strong>Features</strong>		book info.<br>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObMeFreeInfo implements Serializable {
	/**
	 * Fixed so that serialized copies stay readable while this value is unchanged, even after
	 * fields are added.
	 */
	private static final long serialVersionUID = -7470980293041095121L;

	@JsonProperty("code")
	private String _code;
	
	@JsonProperty("title")
	private String _title;
	
	@JsonProperty("coverImageUrl")
	private String _coverImageUrl;
	
	@JsonProperty("permissionLevel")
	private int _permissionLevel;
	
	@JsonProperty("digitalFormat")
	private String _digitalFormat;
	
	@JsonProperty("digitalInteractiveSizeDisplayText")
	private String _digitalInteractiveSizeDisplayText;
	
	/**
	 * Byte counts are int, so they cover values up to 2,147,483,647 only.
	 */
	@JsonProperty("digitalInteractiveSizeByteCount")
	private int _digitalInteractiveSizeByteCount;
	
	@JsonProperty("digitalSizeDisplayText")
	private String _digitalSizeDisplayText;
	
	@JsonProperty("digitalSizeByteCount")
	private int _digitalSizeByteCount;

    @JsonProperty("digitalPageCount")
    private int _digitalPageCount;

    /**
     * Dates stay as the server's strings; no parsing happens here.
     */
    @JsonProperty("availableDate")
    private String _availableDate;

    @JsonProperty("releaseDate")
    private String _releaseDate;

    @JsonProperty("paperPrintLength")
    private int _paperPrintLength;

	@JsonProperty("magazineName")
	private String _magazineName;

    @JsonProperty("issueName")
    private String _issueName;

    @JsonProperty("magazineCode")
    private String _magazineCode;

    /**
     * A property missing from the reply leaves its int field 0 and its String field null, so
     * callers see those values rather than an error.
     */
    public int getPaperPrintLength(){
        return _paperPrintLength;
    }

    public String getReleaseDate(){
        return _releaseDate;
    }

    public String getAvailableDate(){
        return _availableDate;
    }

    public int getDigitalPageCount(){
        return _digitalPageCount;
    }

    public int getDigitalSizeByteCount() {
		return _digitalSizeByteCount;
	}
	
	public String getDigitalSizeDisplayText() {
		return _digitalSizeDisplayText;
	}
	
	public int getDigitalInteractiveSizeByteCount() {
		return _digitalInteractiveSizeByteCount;
	}
	
	public String getDigitalInteractiveSizeDisplayText() {
		return _digitalInteractiveSizeDisplayText;
	}
	
	public String getDigitalFormat() {
		return _digitalFormat;
	}
	
	public int getPermissionLevel() {
		return _permissionLevel;
	}
	
	public String getTitle() {
		return _title;
	}

    public String geIssueName() { return _issueName; }
	
	public String getMagazineName() {
		return _magazineName;
	}

    public String getMagazineCode() { return _magazineCode; }
	
	public String getCoverImageUrl() {
		return _coverImageUrl;
	}
	
	public String getCode() {
		return _code;
	}
}
