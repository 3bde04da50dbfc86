package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * response with the share info of an audio
 */
public class AudioShareResponse extends ApiResponse<AudioShare> {
}
