/*
 * Pairs the book and audio cross-sale entries of a reply; either getter returns null when its key
 * is absent from the JSON.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class CrossSaleData {

    @JsonProperty("book") private BookCrossSaleInfo book;
    @JsonProperty("audio") private AudioCrossSaleInfo audio;

    public AudioCrossSaleInfo getAudio() {
        return audio;
    }

    public BookCrossSaleInfo getBook() {
        return book;
    }

}
