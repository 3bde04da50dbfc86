/*
 * Describes one downloadable content file: its id, size, primary and secondary URLs, pixel size,
 * local path, owning issue code, request id, and an optional pair of strings that are set
 * together. Jackson fills it through the no-argument constructor, mapping contentId and contentUrl
 * onto the id and primary URL and skipping unknown keys.
 */
package melnevex.lib.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {
	@JsonProperty("contentId")
	private String _fileId;
	private int _fileSize;
	@JsonProperty("contentUrl")
	private String _primaryUrl;
	private String _secondUrl;
	private boolean _isAndroidOnly;
	
	private String _magazineIssueCode;
	private String _requestId;	
	private int _width;
	private int _height;
	private String _filePath;
	private String _pp;
	private String _ps;
	
	public FileInfo(){}
	
	public FileInfo(String fileId){
		_fileId = fileId;
		
		// Ids tagged for Android are normalised: every "_android" occurrence is removed and the
		// flag is set, so "p12_android" becomes "p12" with isAndroidOnly true. Objects built by
		// Jackson skip this step.
		if(_fileId.contains("_android")){
			_fileId = _fileId.replace("_android", "");
			_isAndroidOnly = true;
		}
	}
	
	public String getFileId(){
		return _fileId;
	}
	
	public void setFileSize(int size){
		_fileSize = size;
	}
	
	public int getFileSize(){
		return _fileSize;
	}
	
	public void setPrimaryUrl(String url){
		_primaryUrl = url;
	}
	
	public String getPrimaryUrl(){
		return _primaryUrl;
	}
	
	
	public void setMagazineIssueCode(String code){
		_magazineIssueCode = code;
	}
	
	public String getMagazineIssueCode(){
		return _magazineIssueCode;
	}
	
	public void setSecondUrl(String url){
		_secondUrl = url;
	}
	
	public String getSecondUrl(){
		return _secondUrl;
	}
	
	public void setWidth(int width){
		_width = width;
	}
	
	public int getWidth(){
		return _width;
	}
	
	public void setHeight(int height){
		_height = height;
	}
	
	public int getHeight(){
		return _height;
	}
	
	public void setRequestId(String requestId){
		_requestId = requestId;
	}
	
	public String getRequestId(){
		return _requestId;
	}
	
	public void setFilePath(String path){
		_filePath = path;
	}
	
	public String getFilePath(){
		return _filePath;
	}
	
	public boolean isAndroidOnly(){
		return _isAndroidOnly;
	}
	
	public String getPP(){
		return _pp;
	}
	
	public String getPS(){
		return _ps;
	}
	
	/**
	 * Both values are replaced together, so passing null for one of them clears that value.
	 */
	public void setPPPS(String pp, String ps){
		_pp = pp;
		_ps = ps;
	}
}
