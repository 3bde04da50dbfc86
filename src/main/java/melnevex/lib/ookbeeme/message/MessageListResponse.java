/*
 * Typed response whose data payload is a MessageList; unknown JSON keys are ignored.
 */
package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageListResponse extends ApiResponse<MessageList> {
	
}
