/*
 * Typed response whose data payload is a NotificationList; unknown JSON keys are ignored.
 */
package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationListResponse extends ApiResponse<NotificationList> {
}
