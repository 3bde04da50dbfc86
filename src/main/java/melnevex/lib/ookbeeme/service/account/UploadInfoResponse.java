/*
 * Carries an UploadInfo as its data.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class UploadInfoResponse extends ApiResponse<UploadInfo>
{
}
