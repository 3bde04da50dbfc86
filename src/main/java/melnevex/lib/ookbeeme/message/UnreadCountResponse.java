/*
 * Typed response whose data payload is an UnreadCount.
 */
package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class UnreadCountResponse extends ApiResponse<UnreadCount> {
	
}
