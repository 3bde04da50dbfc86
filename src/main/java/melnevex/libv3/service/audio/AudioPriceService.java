/*
 * Fetches store prices for a list of product codes and hands them to a PriceCallback. loadPrices
 * runs a PriceRequest on the SpiceManager given to the constructor. The request builds its JSON
 * body from the shared service context's data token and the codes. The listener turns a failed
 * request, an empty reply or a reply without the result field into onError, and anything else into
 * onSuccess with the list.
 */
package melnevex.libv3.service.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.AuthorizedRequest;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;

/**
 * Loads the store prices of audiobooks by their Paysbuy product ids: POST
 * <storeServiceUrl>GetPriceInfos {tokenContext, productCodes:[...]}, reply
 * {"GetPriceInfosResult":[PriceInfo...]}.
 */
public class AudioPriceService {

    /**
     * Exactly one of the two methods is called per loadPrices call, from the request listener.
     */
    public interface PriceCallback {
        void onSuccess(ArrayList<PriceInfo> prices);

        void onError();
    }

    private final SpiceManager spiceManager;

    /** The prices load on the given manager, which the caller starts and stops. */
    public AudioPriceService(Context context, SpiceManager spiceManager) {
        this.spiceManager = spiceManager;
    }

    public void loadPrices(List<String> productCodes, final PriceCallback callback) {
        // The endpoint is the store service base URL with the method name appended, so
        // storeServiceUrl must end with its path separator.
        spiceManager.execute(new PriceRequest(AppConfig.storeServiceUrl + "GetPriceInfos", productCodes),
                new RequestListener<PriceResult>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        callback.onError();
                    }

                    @Override
                    public void onRequestSuccess(PriceResult result) {
                        // A parsed reply without GetPriceInfosResult leaves prices null, so
                        // onSuccess is never handed null; an empty array still counts as success.
                        if (result == null || result.prices == null) {
                            callback.onError();
                        } else {
                            // The list is copied into an ArrayList because the callback's
                            // signature asks for one.
                            callback.onSuccess(new ArrayList<PriceInfo>(result.prices));
                        }
                    }
                });
    }

    /**
     * Extra fields in the reply are skipped rather than failing the parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PriceResult {
        @JsonProperty("GetPriceInfosResult")
        private List<PriceInfo> prices;
    }

    static class PriceRequest extends AuthorizedRequest<PriceResult> {

        private final List<String> productCodes;

        PriceRequest(String url, List<String> productCodes) {
            super(PriceResult.class, url, AppConfig.appFolderName);
            this.productCodes = productCodes;
        }

        @Override
        public PriceResult loadDataFromNetwork() throws Exception {
            Map<String, Object> body = new HashMap<String, Object>();
            // The token is read from the shared context when the request runs, not when it is
            // created.
            body.put("tokenContext", ObServiceContext.getInstance().getDataTokenContext());
            body.put("productCodes", productCodes);
            return getRestTemplate().postForObject(getUrl(), body, PriceResult.class);
        }
    }
}
