/*
 * Points the direct-charge service at a local ServiceHost that answers only the CheckNumber path,
 * runs the checkNumber task, and checks both sides of the call. One side is the request the host
 * recorded; the other is the result handed to the task's listener. Setup writes static AppConfig
 * fields, so they are in place before DirectChargeApi is built in the test.
 */
package melnevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import melnevex.lib.config.AppConfig;
import melnevex.lib.download.DirectChargeApi;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.download.StringTaskResult;

/** Carrier billing: the service address comes from the setting, the number is sent as 66..., "d" is read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarrierBillingTest {

    private ServiceHost host;

    @Before
    public void serve() throws Exception {
        // The reply uses the ASMX "d" envelope: ResultCode 0 is success and MessageKey "2" is the
        // value the result carries back. Any other path gets a 404 from ServiceHost.
        host = new ServiceHost(Collections.singletonMap("/ais/directcharging.asmx/CheckNumber",
                "{\"d\":{\"ResultCode\":0,\"MessageKey\":\"2\",\"Message\":\"ok\"}}"));
        AppConfig.appFolderName = "APP";
        AppConfig.directChargeUrl = host.url() + "ais/directcharging.asmx/";
    }

    @After
    public void shutDown() {
        host.stop();
    }

    @Test
    public void checkNumberPostsTheRewrittenNumberToTheConfiguredService() throws Exception {
        RequestTask<StringTaskResult> task = new DirectChargeApi().getService().checkNumber("0812345678");
        final List<Result<StringTaskResult>> results = new ArrayList<Result<StringTaskResult>>();
        // The listener is attached before start2, so a result that arrives quickly is still
        // caught.
        task.setListener(new ResultCallback<StringTaskResult>() {
            @Override
            public void onResult(Result<StringTaskResult> result) {
                results.add(result);
            }
        });
        task.start2(RuntimeEnvironment.getApplication());
        // Polls the main looper until the listener has added a result or about two seconds pass.
        ServiceHost.await(results);
        assertEquals("POST", host.calls.get(0).method);
        JSONObject body = new JSONObject(host.calls.get(0).body);
        // The leading 0 of 0812345678 is replaced with 66, giving 66812345678.
        assertEquals("66812345678", body.getString("msisdn"));
        assertEquals("APP", body.getString("appCode"));
        assertTrue(results.get(0).isSuccess());
        // The outer getValue is the StringTaskResult; its own getValue is the MessageKey "2" from
        // the reply.
        assertEquals("2", results.get(0).getValue().getValue());
    }
}
