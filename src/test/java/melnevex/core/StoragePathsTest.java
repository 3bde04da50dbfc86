/*
 * Checks the device paths that AppConfig and FileUtils build under Robolectric's external storage:
 * a "melnevex" root, an app folder named by appFolderName, and item folders chosen by magazine
 * type. Type 0 puts an issue under obmagazines and type 1 under obbooks, each then split by head
 * code and issue code.
 */
package melnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MagazineIssueInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where issues, covers and EPUB files are kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class StoragePathsTest {

	private static MagazineIssueInfo issue(int type) {
		MagazineIssueInfo issue = new MagazineIssueInfo("ISSUE1");
		issue.setHeadCode("MAG1");
		issue.setMagazineType(type);
		return issue;
	}

	@Test
	public void appAndIssueFoldersLiveUnderTheMelnevexRoot() {
		File root = new File(Environment.getExternalStorageDirectory(), "melnevex");
		assertEquals(root, AppConfig.getStorageRoot());
		assertEquals(new File(root, "App/" + AppConfig.appFolderName), AppConfig.getAppDir());
		// The .nomedia file already exists once the root is in use, so setting up the root also
		// creates it.
		assertTrue(new File(root, ".nomedia").exists());

		File magazine = FileUtils.getIssueDirectory(issue(0), 0);
		assertEquals(new File(root, "obmagazines/MAG1/ISSUE1"), magazine);
		// getIssueDirectory creates the folder as well as returning its path.
		assertTrue(magazine.isDirectory());
		// Here the item's type and the second argument are both 1, giving obbooks.
		assertEquals(new File(root, "obbooks/MAG1/ISSUE1"), FileUtils.getIssueDirectory(issue(1), 1));
	}

	@Test
	public void coversAndEpubsFollowTheItemType() {
		File root = AppConfig.getStorageRoot();
		// The cover is Cover.JPEG inside the issue's folder.
		assertEquals(new File(root, "obmagazines/MAG1/ISSUE1/Cover.JPEG"), FileUtils.getCoverFile(issue(0), 0));
		assertEquals(new File(root, "obbooks/MAG1/ISSUE1/Cover.JPEG"), FileUtils.getCoverFile(issue(1), 1));
		// EPUB folders add an "epub" level under obbooks, ahead of the head code and issue code.
		assertEquals(new File(root, "obbooks/epub/MAG1/ISSUE1"), FileUtils.getEpubDirectory(issue(1)));
	}
}
