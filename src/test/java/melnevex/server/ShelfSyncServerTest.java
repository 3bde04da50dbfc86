/*
 * Signs a fresh account up and in against the test server before each test and signs it out after.
 * The test grants that account two items through the server's control call and runs the app's
 * library loader task through AppTasks. It then checks what the sync left on the device rather
 * than what the server replied: the shelf in the local database and a cover file for each issue.
 */
package melnevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TreeSet;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.FileUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.MagazineLibraryLoader;
import melnevex.lib.download.Result;
import melnevex.lib.ookbeeme.service.ApiSpiceService;

/** Shelf sync against the stand-in book and store services: ApiClient's library list, item records and covers. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSyncServerTest {

    private ApiSpiceService spice;
    private String email;

    @Before
    public void start() throws Exception {
        spice = ServerCalls.startSpice();
        email = ServerCalls.newEmail();
        // signUpAndIn returns the new account's token, and signIn hands it to the app session, so
        // the later AppSession.getInstance() calls see this user.
        AppTasks.signIn(email, ServerCalls.signUpAndIn(spice, email));
    }

    @After
    public void stop() {
        AppTasks.signOut();
        spice.shouldStop();
    }

    @Test
    public void syncFillsTheShelfWithTheUsersLibraryAndTheirCovers() throws Exception {
        // Each grant adds one item code to this user's library on the server, so the sync should
        // bring back exactly these two codes.
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"3001\"}");
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"3002\"}");
        Application app = RuntimeEnvironment.getApplication();
        MagazineLibraryLoader loader = new MagazineLibraryLoader(AppSession.getInstance());
        // The loader gets its context before createTask builds the task that AppTasks.run executes
        // and waits on for a Result.
        loader.setContext(app);

        Result<List<MagazineIssueInfo>> result = AppTasks.run(loader.createTask(loader.getResult()));

        assertTrue(result.getMessage(), result.isSuccess());
        // The database is opened under the signed-in user's name, so the shelf read back is the
        // one this sync wrote.
        List<MagazineIssueInfo> shelf = new OrmDatabaseManager(app, AppSession.getInstance().getCurrentUser().getUserName())
                .getListsOfMagazineFromLib();
        // TreeSet sorts the codes, so the final check does not depend on the order the database
        // returns rows; "[3001, 3002]" is its sorted toString form.
        TreeSet<String> codes = new TreeSet<String>();
        for (MagazineIssueInfo issue : shelf) {
            codes.add(issue.getMagazineIssueCode());
            // The first cover of each issue must exist on disk with some bytes in it; the failure
            // message is the issue code.
            assertTrue(issue.getMagazineIssueCode(), FileUtils.getCoverFile(issue, 0).length() > 0);
        }
        assertEquals("[3001, 3002]", codes.toString());
    }
}
