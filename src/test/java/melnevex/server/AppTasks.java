package melnevex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import melnevex.lib.download.AppSession;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;

/** The book service's tasks (lib/download) run as the app runs them, for a user signed in as the login dialog does. */
public final class AppTasks {

    private AppTasks() {
    }

    /** The signed-in state that the old book-service calls read: the session account and the ApiClient's token. */
    public static void signIn(String email, AccessToken token) {
        SessionManager.getInstance().setAccount(new UserAccount(email), token);
        AppSession.getInstance().setLoggedIn(true);
    }

    public static void signOut() {
        AppSession.getInstance().setLoggedIn(false);
        SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
    }

    /** Starts the task on the main looper and waits for its result. */
    public static <E> Result<E> run(RequestTask<E> task) throws Exception {
        final List<Result<E>> results = new ArrayList<Result<E>>();
        task.setListener(new ResultCallback<E>() {
            @Override
            public void onResult(Result<E> result) {
                results.add(result);
            }
        });
        task.start2(RuntimeEnvironment.getApplication());
        ServerCalls.awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.get(0);
    }
}
