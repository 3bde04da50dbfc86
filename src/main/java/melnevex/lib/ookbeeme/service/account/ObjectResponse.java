package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.a.a.a.i;

/**
 * Response with untyped data, used for purchase verification replies.
 */
@i(ignoreUnknown = true)
public class ObjectResponse extends ApiResponse<Object>
{

}
