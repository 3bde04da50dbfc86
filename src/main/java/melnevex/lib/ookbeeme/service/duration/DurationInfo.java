package melnevex.lib.ookbeeme.service.duration;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Fields keep "0", "day" and 0 when the reply omits them. This class has no ignoreUnknown setting.
 */
public class DurationInfo {

    public DurationInfo() {

    }

    @JsonProperty("valueText") private String valueText = "0";
    @JsonProperty("valueUnitText") private String valueUnitText = "day";

    @JsonProperty("value") private int value = 0;

    /** Back to the defaults, as for an account that has no duration yet. */
    public void clear() {
        valueText = "0";
        valueUnitText = "day";
        value = 0;
    }
}
