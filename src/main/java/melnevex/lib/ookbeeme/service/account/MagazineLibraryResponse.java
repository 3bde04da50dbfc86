/*
 * Carries a MagazineLibraryList as its data. Unknown JSON properties are ignored.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.purchase.request.DataResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MagazineLibraryResponse
		extends DataResponse<MagazineLibraryList>
{
}
