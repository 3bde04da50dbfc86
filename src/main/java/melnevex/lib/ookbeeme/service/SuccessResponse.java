/*
 * Response whose data is an ApiStatus; success() builds one locally with the success flag set and
 * no error, so isSuccess is true.
 */
package melnevex.lib.ookbeeme.service;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class SuccessResponse extends ApiResponse<ApiStatus> {

    public static SuccessResponse success() {
        ApiStatus status = new ApiStatus();
        status.setSuccess(true);

        SuccessResponse success = new SuccessResponse();
        success.setData(status);
        return success;
    }
}
