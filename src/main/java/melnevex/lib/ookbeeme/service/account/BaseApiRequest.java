/*
 * Fetches a magazine library with a GET to the given URL. The constructor puts the access token
 * (token version 2) and the app code on the inherited request, and loadDataFromNetwork hands off
 * to execute.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.purchase.request.AuthenticatedRequest;

public class BaseApiRequest
		extends AuthenticatedRequest
{
	@Override
	public Object loadDataFromNetwork() throws Exception
	{
		return this.execute();
	}

	public BaseApiRequest(String url, String appCode, String accessToken)
	{
		super(url, MagazineLibraryResponse.class);
		this.setToken(accessToken);
		this.setTokenVersion(2);
		this.setAppCode(appCode);
	}

	public MagazineLibraryResponse execute()
			throws Exception
	{
		// The response body is mapped straight into MagazineLibraryResponse by the template, and
		// any failure is thrown to the caller.
		return this.createRestTemplate().getForObject(this.getUrl(), MagazineLibraryResponse.class, new Object[0]);
	}
}
