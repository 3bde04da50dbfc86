/*
 * Carries untyped data from an API reply. Unknown JSON properties are ignored.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectResponse extends ApiResponse<Object>
{

}
