package melnevex.lib.ookbeeme.service.account.device;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * The device list reply, {"data":{"items":[DeviceInfo...]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceListResponse extends ApiResponse<DeviceList> {
}
