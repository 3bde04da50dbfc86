package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.a.a.a.i;

@i(ignoreUnknown = true)
public class MessageListResponse extends ApiResponse<MessageList> {
	
}
