/*
 * Binds an API response whose payload is an AudioStatusValue holding one boolean; unknown keys are
 * ignored.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioStatusResponse extends ApiResponse<AudioStatusValue> {

}
