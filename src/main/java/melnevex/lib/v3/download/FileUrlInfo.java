/*
 * Plain data holder that Jackson fills from a JSON response, binding the FileId and PrimaryUrl
 * properties to a file id and its URL.
 */
package melnevex.lib.v3.download;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Properties other than the two mapped ones are skipped, so a response carrying extra fields still
 * binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileUrlInfo {
    /**
     * There are no setters, so these private fields are written only through the annotations
     * during deserialization and stay null otherwise.
     */
    @JsonProperty("FileId")
    private String fileId;
    @JsonProperty("PrimaryUrl")
    private String primaryUrl;

    public String getFileId() {
        return fileId;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }
}
