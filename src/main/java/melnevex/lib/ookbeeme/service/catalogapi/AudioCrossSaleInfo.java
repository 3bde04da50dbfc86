/*
 * Holds the audioId of a cross-sale audio item; a missing key leaves it at 0.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class AudioCrossSaleInfo {

    @JsonProperty("audioId") private int audioId;

    public int getAudioId() {
        return audioId;
    }

}
