/*
 * An ApiResponse carrying a ChapterList, the result type of LibraryService.getChapters.
 */
package melnevex.lib.ookbeeme.service.audio;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import melnevex.lib.ookbeeme.service.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChapterListResponse extends ApiResponse<ChapterList> {
}
