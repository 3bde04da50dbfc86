/*
 * Before each test, signs up a new user and also signs them into the older book-service session,
 * so ApiClient tasks run as that user; after each test it signs them out. The first test grants
 * issue 3003, lists its pages, then builds a request for page file "0" as PDF. It downloads that
 * file with FileListDownloader in page mode, waits for the sink to receive the saved FileInfo, and
 * reads the file back through FileUtils. The second test shows an issue that was not granted fails
 * for "Libraries" but returns two pages for "Sample".
 */
package melnevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.FileUtils;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.download.ApiClient;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.FileListDownloader;
import melnevex.lib.download.Result;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ui.interactive.FileSelectListener;

/** An issue's pages from the stand-in book service and a page file from its file host, through ApiClient. */
@RunWith(RobolectricTestRunner.class)
public class IssuePagesServerTest {

    private ApiSpiceService spice;
    private String email;

    @Before
    public void start() throws Exception {
        spice = ServerCalls.startSpice();
        email = ServerCalls.newEmail();
        // The token from the spice login is handed to the book-service session, which is where the
        // ApiClient calls read the signed-in state.
        AppTasks.signIn(email, ServerCalls.signUpAndIn(spice, email));
    }

    @After
    public void stop() {
        // Signing out before stopping resets the shared singletons to a guest, so the next test
        // does not start signed in.
        AppTasks.signOut();
        spice.shouldStop();
    }

    @Test
    public void ownedIssueListsEveryPageAndItsFirstPageDownloadsAsAPdf() throws Exception {
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"3003\"}");
        ApiClient api = AppSession.getInstance().getApiClient();

        List<PageInfo> pages = AppTasks.run(api.getBookPages("3003", "Libraries")).getValue();
        // Six pages, and the last one, at position 5, has source index 5.
        assertEquals(6, pages.size());
        assertEquals(5, pages.get(5).getSourcePageIndex());

        // Each issue gets its own directory under the app's files directory, created before the
        // downloader writes into it.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issue3003");
        dir.mkdirs();
        List<JSONObject> request = Collections.singletonList(
                api.buildFileRequest(Collections.singletonList("0"), "PDF", "PAGE", 8898));
        FileListDownloader downloader = new FileListDownloader(api.getAssetFiles("3003", request), dir, null, 0);
        downloader.enablePageMode();
        final List<FileInfo> saved = new ArrayList<FileInfo>();
        downloader.setSink(new FileSelectListener() {
            @Override
            public void onFileSelected(FileInfo selection) {
                saved.add(selection);
            }
        });
        // run waits for the downloader's result, but the sink is a separate callback, so the wait
        // below makes sure a file has actually been delivered.
        AppTasks.run(downloader);
        ServerCalls.awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !saved.isEmpty();
            }
        });

        // The page is read back through FileUtils, so the bytes checked are what the app's own
        // file reading returns.
        byte[] page = ServerCalls.read(FileUtils.openFileStream(new File(saved.get(0).getFilePath()), false));
        assertTrue(new String(page, "ISO-8859-1").startsWith("%PDF-"));
        // The saved file is named page_0.ob inside the issue directory, the same naming the reader
        // fixture uses for its pages.
        assertEquals(new File(dir, "page_0.ob").getPath(), saved.get(0).getFilePath());
    }

    @Test
    public void issueNotOwnedOffersOnlyItsSamplePages() throws Exception {
        ApiClient api = AppSession.getInstance().getApiClient();

        // Issue 3003 was the only one granted in this class, and only in the other test, so 3012
        // is not owned and its full page list is refused.
        assertFalse(AppTasks.run(api.getBookPages("3012", "Libraries")).isSuccess());
        Result<List<PageInfo>> sample = AppTasks.run(api.getBookPages("3012", "Sample"));
        assertEquals(2, sample.getValue().size());
    }
}
