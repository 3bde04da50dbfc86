/*
 * Holds one page of a book read from JSON: its file name, presentation index, source index and
 * revision. All four are exposed through read-only getters, and unknown keys are ignored.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown  =true)
public class BookPageInfo implements Serializable {
	private static final long serialVersionUID = 760099194454119430L;

	@JsonProperty("FileName")
	private String _filename;
	
	@JsonProperty("PresentationPageIndex")
	private int _presentationpageindex;
	
	@JsonProperty("Revision")
	private int _revision;
	
	@JsonProperty("SourcePageIndex")
	private int _sourcepageindex;
	
	public String getFileName() {
		return _filename;
	}
	
	public int getPresentationPageIndex() {
		return _presentationpageindex;
	}
	
	public int getRevision() {
		return _revision;
	}
	
	public int getSourcePageIndex() {
		return _sourcepageindex;
	}
}
