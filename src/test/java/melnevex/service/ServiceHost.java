/*
 * Test helper with two parts. An instance wraps a JDK HttpServer on a free localhost port; it
 * records every request as a Call and answers from a path-to-JSON map. The static helpers bind a
 * RoboSpice service inside Robolectric and pump the main looper until a result list fills. Tests
 * create a host, point their config at url(), run a request, await, then read calls in arrival
 * order; stop frees the port.
 */
package melnevex.service;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.ookbeeme.service.ApiSpiceService;

/** What these tests need around the service layer: RoboSpice's bound service and a server that records calls. */
final class ServiceHost {

    /**
     * One recorded request; the handler fills all four fields before adding it to calls.
     */
    static final class Call {
        String method;
        String path;
        Headers headers;
        String body;
    }

    /**
     * In arrival order, so calls.get(0) is the first request the host received.
     */
    final List<Call> calls = new ArrayList<Call>();
    private final HttpServer server;

    /** Serves the given JSON replies by path, 404 for any other path. */
    ServiceHost(final Map<String, String> replies) throws IOException {
        // Port 0 lets the system pick a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Call call = new Call();
                call.method = exchange.getRequestMethod();
                // Only the path is kept, without the query, so reply keys are plain paths.
                call.path = exchange.getRequestURI().getPath();
                call.headers = exchange.getRequestHeaders();
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the whole body in 1 KB chunks until read stops returning bytes.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                call.body = body.toString("UTF-8");
                calls.add(call);
                String reply = replies.get(call.path);
                // An unknown path gets "{}" with status 404, so a wrong URL fails the call instead
                // of hanging.
                byte[] bytes = (reply == null ? "{}" : reply).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The body length is known, so it is sent as a fixed-length response.
                exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    String url() {
        // Ends with "/", so callers append a relative path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    /** Robolectric hands a bound service null unless told which binder to return (BUILD.md "Running"). */
    static ApiSpiceService startSpice() {
        Application app = RuntimeEnvironment.getApplication();
        JacksonSpringAndroidSpiceService service = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JacksonSpringAndroidSpiceService.class), service.onBind(new Intent()));
        // With this off, unbinding in shouldStop does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ApiSpiceService spice = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
        spice.start(app);
        return spice;
    }

    /** Lets the request threads run and their results reach the main looper. */
    static void await(List<?> results) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep plus 10 ms of looper time, about two seconds or more;
        // on timeout it returns quietly and the caller's get(0) fails.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
