/*
 * Binds an API response whose payload is a LibraryPage; unknown JSON keys are ignored.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioLibraryResponse extends ApiResponse<LibraryPage> {

}
