/*
 * Typed response whose data payload is a ReadResult, built by MarkReadRequest.
 */
package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class MarkReadResponse extends ApiResponse<ReadResult> {

}
