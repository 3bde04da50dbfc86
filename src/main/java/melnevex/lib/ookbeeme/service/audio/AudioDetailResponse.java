/*
 * An ApiResponse whose payload is one AudioBookDetail, the result of the audio detail request.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class AudioDetailResponse extends ApiResponse<AudioBookDetail> {
}
