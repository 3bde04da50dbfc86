/*
 * Binds an API response whose payload stays untyped as Object; unknown JSON keys are skipped.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioChapterListResponse extends ApiResponse<Object> {
}
