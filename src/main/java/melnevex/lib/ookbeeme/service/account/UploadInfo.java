package melnevex.lib.ookbeeme.service.account;

import org.a.a.a.i;
import org.a.a.a.m;

/**
 * Holds the upload post URL and upload key read from the server response.
 */
@i(ignoreUnknown = true)
public class UploadInfo
{
	@m(value = "uploadPostUrl")
	private String uploadPostUrl;

	@m(value = "uploadKey")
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
