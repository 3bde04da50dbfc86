/*
 * Holds the single boolean value field of a reply; getValue and isSuccess both return it, and
 * setValue lets it be set outside JSON parsing.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class FlagResult {

    public FlagResult() {
    }

    @JsonProperty("value") private boolean value;

    public boolean getValue() {
        return value;
    }

    public boolean isSuccess() { return value; }

    public void setValue(boolean value) {
        this.value = value;
    }

}
