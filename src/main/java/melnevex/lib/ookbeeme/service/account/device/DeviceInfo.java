package melnevex.lib.ookbeeme.service.account.device;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A device signed in to the account: its name, the machine id it reported, and the app and
 * entry id that removing it takes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {

    @JsonProperty("name")
    private String name;
    @JsonProperty("deviceId")
    private String deviceId;
    @JsonProperty("appId")
    private String appId;
    @JsonProperty("id")
    private int id;

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppId() {
        return appId;
    }

    public int getId() {
        return id;
    }
}
