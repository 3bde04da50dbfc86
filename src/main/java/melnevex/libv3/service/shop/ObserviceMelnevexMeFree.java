/*
 * Fetches the free-items data with a plain GET to the stored URL, sending no body or token
 * context, and maps the reply to ObMeFreeRequestResult.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.AuthorizedRequest;

public class ObserviceMelnevexMeFree extends AuthorizedRequest<ObMeFreeRequestResult>{

    public ObserviceMelnevexMeFree(String url, String AppCode) {
        super(ObMeFreeRequestResult.class, url, AppCode);
    }

    @Override
    public ObMeFreeRequestResult loadDataFromNetwork() throws Exception {

        return getRestTemplate().getForObject(getUrl(),ObMeFreeRequestResult.class);
    }
}
