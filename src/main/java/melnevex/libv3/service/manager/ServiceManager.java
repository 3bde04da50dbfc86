package melnevex.libv3.service.manager;

import android.content.Context;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.Session2;
import melnevex.lib.ookbeeme.service.account.device.DeviceListResponse;

/**
 * A screen's link to the services: its own request manager, started and stopped with the screen,
 * and the session whose account the requests are made for.
 */
public class ServiceManager {

    private final ApiSpiceService spiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    private Session2<ServiceHub> session;

    public void start(Context context) {
        spiceManager.start(context);
    }

    public void stop() {
        spiceManager.shouldStop();
    }

    public ApiSpiceService getSpiceManager() {
        return spiceManager;
    }

    public void cancelRequests() {
        spiceManager.cancelAllRequests();
    }

    public void setSession(Session2<ServiceHub> session) {
        this.session = session;
    }

    /** The devices signed in to the session's account. */
    public void loadDevices(RequestListener<DeviceListResponse> listener) {
        spiceManager.execute(session.getValue().getDataService().getDevices(session.getAccount().getToken()), listener);
    }
}
