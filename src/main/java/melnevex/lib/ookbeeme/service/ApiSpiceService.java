/*
 * Wraps a RoboSpice SpiceManager so callers get results through the library's own RequestListener,
 * with each failure turned into a ServiceError first. Both execute variants adapt the caller's
 * listener, and toServiceError picks the error by the type of the exception's cause.
 */
package melnevex.lib.ookbeeme.service;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiSpiceService extends com.octo.android.robospice.SpiceManager {

    public ApiSpiceService(Class<? extends com.octo.android.robospice.SpiceService> clazz) {
        super(clazz);
    }

    @Override
    public void cancelAllRequests() {
    }

    /**
     * Runs the request uncached; a failure whose mapped error has code -2 (cancelled) is dropped,
     * so the listener hears nothing for cancelled requests.
     */
    public <T> void execute(com.octo.android.robospice.request.SpiceRequest<T> request,
                            final RequestListener<T> listener) {
        execute(request, new com.octo.android.robospice.request.listener.RequestListener<T>() {

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                ServiceError error = toServiceError(spiceException);
                if (!error.isCancelled()) {
                    listener.onError(error);
                }
            }

            @Override
            public void onRequestSuccess(final T result) {
                listener.onSuccess(result);
            }
        });
    }


    /**
     * Cached variant: the cache key and duration go to SpiceManager, and unlike execute every
     * error, cancelled ones included, reaches onError.
     */
    public <T> void executeCached(com.octo.android.robospice.request.SpiceRequest<T> request,
                            Object cacheKey,
                            long duration,
                            final RequestListener<T> listener) {
        execute(request, cacheKey, duration, new com.octo.android.robospice.request.listener.RequestListener<T>() {

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                listener.onError(toServiceError(spiceException));
            }

            @Override
            public void onRequestSuccess(final T result) {
                listener.onSuccess(result);
            }
        });
    }

    /**
     * A 4xx cause has its body parsed into a ServiceError, a cancel cause maps to the shared
     * cancelled error and a 5xx cause to the shared 503 error. If the body is not JSON, jsonObj
     * stays null and the ServiceError constructor throws on it; the outer catch absorbs that, as
     * it does a body without an "error" object, and the method falls through to the exception
     * message with code 991. Any other cause also ends there.
     */
    private ServiceError toServiceError(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
        try {
            if (spiceException.getCause() instanceof org.springframework.web.client.HttpClientErrorException) {
                String content = ((org.springframework.web.client.HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString();

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ServiceError error = new ServiceError(jsonObj);
                return error;
            } else if (spiceException.getCause() instanceof com.octo.android.robospice.exception.RequestCancelledException) {
                return ServiceError.getCancelled();
            } else if (spiceException.getCause() instanceof org.springframework.web.client.HttpServerErrorException) {
                return ServiceError.getInvocation();
            }
        } catch (Exception e) {
        }
        ServiceError err = new ServiceError(spiceException.getMessage(), 991);
        return err;
    }
}
