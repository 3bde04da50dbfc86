/*
 * Holds the bookCode of a cross-sale book; getBookCode returns an empty string when the key was
 * absent.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class BookCrossSaleInfo {

    @JsonProperty("bookCode") private String bookCode;

    public String getBookCode() {
        return (bookCode == null) ? "" : bookCode;
    }

}
