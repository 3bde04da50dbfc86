/*
 * Carries a book id and code under the JSON names BookId and BookCode; it has no getters and no
 * no-argument constructor, so it is built in code to be written out, not read.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class BookRef {

    @JsonProperty("BookId") private int bookId;

    @JsonProperty("BookCode") private String bookCode;

    public BookRef(String bookCode, int bookId) {
        this.bookCode = bookCode;
        this.bookId = bookId;
    }

}
