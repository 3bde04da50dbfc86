/*
 * Holds the post URL and the upload key that the server returns for an upload.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadInfo
{
	@JsonProperty(value = "uploadPostUrl")
	private String uploadPostUrl;

	@JsonProperty(value = "uploadKey")
	private String uploadKey;

	public String getUploadPostUrl()
	{
		return uploadPostUrl;
	}

	public String getUploadKey()
	{
		return uploadKey;
	}
}
