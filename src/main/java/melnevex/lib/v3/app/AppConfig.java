package melnevex.lib.v3.app;

import java.io.File;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import melnevex.lib.v3.util.LibraryManager;

/**
 * Settings of the v3 services, held by one instance. The app code, key, version and store URL
 * come from the static melnevex.lib.config.AppConfig when asked for, so configure() there still
 * applies; the service hosts are fixed here like the other hosts of the code.
 */
public class AppConfig {

    private static AppConfig instance;

    /** Base of the account API (UserRequestFactory): nonce, login, register, profile, devices. */
    private String userApiUrl = "http://userapi.example/";
    /** Base of the "Me" catalog (CrossSaleApi). */
    private String meCatalogUrl = "http://me-catalog.example/";
    /** Base of the audio catalog (AudioService). */
    private String auCatalogUrl = "https://au-catalog.example/";
    /** Base of the message API (MessageApi). */
    private String productKey = "http://messages.example/";
    /** Sent as Melnevex-Me-Rest-API-Key when set; the header is left out while this is null. */
    private String clientSecret;

    private final StoreSettings storeSettings = new StoreSettings();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** The app code the account and audio APIs know this app by. */
    public String getClientKey() {
        return melnevex.lib.config.AppConfig.appFolderName;
    }

    /** The id of the app build; equal to the client key only in the app the Me API is for. */
    public String getAppId() {
        return melnevex.lib.config.AppConfig.appKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /** Sent as Melnevex-Me-App-Version. */
    public String getAppName() {
        return melnevex.lib.config.AppConfig.versionName;
    }

    public String getUserApiUrl() {
        return userApiUrl;
    }

    public String getMeCatalogUrl() {
        return meCatalogUrl;
    }

    public String getAuCatalogUrl() {
        return auCatalogUrl;
    }

    public String getProductKey() {
        return productKey;
    }

    public StoreSettings getStoreSettings() {
        return storeSettings;
    }

    public Context getContext() {
        return LibraryManager.appContext;
    }

    public File getAppDir() {
        return melnevex.lib.config.AppConfig.getAppDir();
    }

    /** Options for covers and profile pictures: cached in memory and on disk. */
    public DisplayImageOptions.Builder getImageOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }

    public static class StoreSettings {
        public String getStoreUrl() {
            return melnevex.lib.config.AppConfig.storeServiceUrl;
        }
    }
}
