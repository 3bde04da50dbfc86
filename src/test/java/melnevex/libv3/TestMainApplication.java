package melnevex.libv3;

import com.parse.ParseHost;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as Robolectric runs it (it takes "Test" + the manifest's application class when there is
 * one): each test starts a new application in the same JVM, where a device starts a new process.
 * Parse takes one initialize per process, so its state is dropped after each test.
 */
public class TestMainApplication extends MainApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseHost.reset();
    }
}
