package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.purchase.request.DataResponse;

import org.a.a.a.i;

/**
 * Response whose data holds the magazine library item list.
 */
@i(ignoreUnknown = true)
public class MagazineLibraryResponse
		extends DataResponse<MagazineLibraryList>
{
}
