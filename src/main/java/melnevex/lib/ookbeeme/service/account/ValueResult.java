/*
 * Read-only holder of a reply's boolean value field; isSuccess and getValue return the same value.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonProperty;

public class ValueResult {

    public ValueResult() {
    }

    @JsonProperty("value") private boolean value;

    public boolean isSuccess() { return value; }

    public boolean getValue() {
        return value;
    }

}
