package melnevex.lib.ookbeeme.service.audio;

import org.a.a.a.i;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Returned by LibraryService.getChapters for both token versions.
 */
@i(ignoreUnknown = true)
public class ChapterListResponse extends ApiResponse<ChapterList> {
}
