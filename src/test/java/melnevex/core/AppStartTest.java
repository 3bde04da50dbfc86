package melnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startConfiguresServicesAndImageLoading() {
		Application app = RuntimeEnvironment.getApplication();
		// The application is the manifest's MainApplication, so its start-up code has already run
		// before the asserts below.
		assertTrue(app instanceof MainApplication);
		// Each AppConfig static must equal its string resource, so start-up copies these values
		// from resources.
		assertEquals(app.getString(R.string.app_code), AppConfig.appFolderName);
		assertEquals(app.getString(R.string.book_service_url), AppConfig.bookServiceUrl);
		assertEquals(app.getString(R.string.store_service_url), AppConfig.storeServiceUrl);
		assertTrue(ImageLoader.getInstance().isInited());

		// A null parent is enough here: the check is only that the layout resolves and contains
		// the confirm button id.
		View bar = LayoutInflater.from(app).inflate(R.layout.button_bar, null);
		assertNotNull(bar.findViewById(R.id.button_bar_confirm));
	}

	@Test
	public void encryptedCoverLoadsThroughTheImageLoader() {
		MagazineIssueInfo issue = new MagazineIssueInfo("ISSUE1");
		issue.setHeadCode("MAG1");
		// Width 4 and height 6 differ, so the final height check shows the decoded image kept its
		// own dimensions.
		Bitmap cover = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		cover.compress(Bitmap.CompressFormat.PNG, 100, png);
		// writeCoverFile reports success as a boolean; index 0 is the same value passed to
		// getCoverFile below, so both name one file.
		assertTrue(FileUtils.writeCoverFile(issue, png.toByteArray(), 0));

		Bitmap loaded = ImageLoader.getInstance().loadImageSync("enfile://" + FileUtils.getCoverFile(issue, 0).getPath());
		assertNotNull(loaded);
		assertEquals(6, loaded.getHeight());
	}
}
