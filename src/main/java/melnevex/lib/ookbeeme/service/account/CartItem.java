/*
 * One cart change for the server: a book code and id, an IsRemove flag and a timestamp string,
 * written to JSON under the capitalised names, and built only through its constructor.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class CartItem {

    @JsonProperty("BookCode") private String bookCode;

    @JsonProperty("IsRemove") private boolean isRemove;

    @JsonProperty("TimeStamp") private String timeStamp;

    @JsonProperty("BookId") private int bookId;

    public CartItem(String bookCode, boolean isRemove, String timeStamp, int bookId) {
        this.bookCode = bookCode;
        this.isRemove = isRemove;
        this.timeStamp = timeStamp;
        this.bookId = bookId;
    }

}
