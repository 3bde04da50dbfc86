/*
 * Jackson binds the reply's "items" array into DeviceInfo entries, ignoring any other keys.
 */
package melnevex.lib.ookbeeme.service.account.device;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceList {

    @JsonProperty("items")
    private List<DeviceInfo> items;

    public List<DeviceInfo> getItems() {
        // Null when the reply has no "items" key.
        return items;
    }
}
