package melnevex.lib.ookbeeme.service.audio;

import org.a.a.a.i;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Returned by LibraryService.getDownloadLink for both token versions.
 */
@i(ignoreUnknown = true)
public class LibraryItemListResponse  extends ApiResponse<LibraryItemList> {
}
