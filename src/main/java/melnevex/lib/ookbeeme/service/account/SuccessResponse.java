/*
 * Carries a SuccessData as its data.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class SuccessResponse extends ApiResponse<SuccessData>
{
}
