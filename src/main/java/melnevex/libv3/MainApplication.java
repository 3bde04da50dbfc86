package melnevex.libv3;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.parse.Parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;

/**
 * The application. At start it configures the app code, the service URLs, the languages, the
 * switches and the store flavour from the settings in res/values (core_strings.xml, core_bools.xml,
 * core_integers.xml), starts Parse (push) with the app's keys and starts Universal Image Loader,
 * which also opens the app's encrypted local images ("enfile://" + path). Its static options are
 * the image display options of the store screens.
 */
public class MainApplication extends Application {

	private static final String SCHEME_ENCRYPTED_FILE = "enfile://";

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.configure(getString(R.string.app_code), getString(R.string.book_service_url),
				getString(R.string.payment_service_url), getString(R.string.store_service_url));
		AppConfig.setAccountName(getString(R.string.store_account));
		AppConfig.defaultLanguage = getString(R.string.default_language);
		AppConfig.languageCode = getString(R.string.language_code);
		AppConfig.syncEnabled = getResources().getBoolean(R.bool.sync_enabled);
		AppConfig.premiumEnabled = getResources().getBoolean(R.bool.premium_enabled);
		AppConfig.setPlatformType(getResources().getInteger(R.integer.platform_type));
		try {
			AppConfig.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Parse.initialize(this, getString(R.string.parse_application_id), getString(R.string.parse_client_key));
		AppConfig.machineId = melnevex.lib.FileUtils.getDevaFolder();
		melnevex.lib.download.AppSession.init();
		initImageLoader(this);
		melnevex.lib.config.DisplayUtil.init(this);
	}

	private static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(getDisplayOptions())
				.imageDownloader(new EncryptedFileDownloader(context))
				.build();
		ImageLoader.getInstance().init(config);
	}

	/** Covers and banners: cached, shown as they are. */
	public static DisplayImageOptions getDisplayOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** Audio items: cached; the view is cleared before a new image loads. */
	public static DisplayImageOptions getImageOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();
	}

	/** Rounded corners of radius px; the placeholder stands in when there is no image or it fails. */
	public static DisplayImageOptions getRoundedOptions(int radius, int placeholderRes) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageForEmptyUri(placeholderRes).showImageOnFail(placeholderRes)
				.displayer(new RoundedBitmapDisplayer(radius)).build();
	}

	/** Same as getRoundedOptions, with the placeholder also shown while loading. */
	public static DisplayImageOptions getStubRoundedOptions(int radius, int placeholderRes) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(placeholderRes).showImageForEmptyUri(placeholderRes).showImageOnFail(placeholderRes)
				.displayer(new RoundedBitmapDisplayer(radius)).build();
	}

	/** Opens "enfile://" images, which the app stores encrypted with the resource key. */
	static class EncryptedFileDownloader extends BaseImageDownloader {

		EncryptedFileDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			if (imageUri.startsWith(SCHEME_ENCRYPTED_FILE)) {
				InputStream in = FileUtils.openFileStream(new File(imageUri.substring(SCHEME_ENCRYPTED_FILE.length())), false);
				if (in == null) {
					throw new FileNotFoundException(imageUri);
				}
				return in;
			}
			return super.getStreamFromOtherSource(imageUri, extra);
		}
	}
}
