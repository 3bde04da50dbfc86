/*
 * An ApiResponse whose payload is AudioBookInfo; widget search and wishlist requests decode into
 * it.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class AudioBookResponse extends ApiResponse<AudioBookInfo> {
}
