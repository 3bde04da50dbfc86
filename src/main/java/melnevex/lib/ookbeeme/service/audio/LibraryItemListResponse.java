/*
 * An ApiResponse carrying a LibraryItemList, the result type of LibraryService.getDownloadLink.
 */
package melnevex.lib.ookbeeme.service.audio;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import melnevex.lib.ookbeeme.service.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryItemListResponse  extends ApiResponse<LibraryItemList> {
}
