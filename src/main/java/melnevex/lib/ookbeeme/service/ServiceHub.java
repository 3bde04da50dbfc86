/*
 * Builds one instance of each API client at construction and hands out those same instances
 * through getters, several of which return one client under different names. Each client gets a
 * base URL and an empty group path; the URL given to the constructor is only passed to
 * ServiceBase.
 */
package melnevex.lib.ookbeeme.service;

import java.net.URL;

import melnevex.lib.ookbeeme.message.MessageApi;
import melnevex.lib.ookbeeme.service.account.UserRequestFactory;
import melnevex.lib.ookbeeme.service.audio.AudioService;
import melnevex.lib.ookbeeme.service.audio.LibraryService;
import melnevex.lib.ookbeeme.service.base.AppService;
import melnevex.lib.ookbeeme.service.catalogapi.CrossSaleApi;
import melnevex.lib.ookbeeme.service.product.PurchaseRequest;
import melnevex.lib.v3.app.AppConfig;

public class ServiceHub extends ServiceBase {

    private UserRequestFactory dataService;
    private AppService accountsService;


    private PurchaseRequest contentService;

    /**
     * User Services.
     */
    private LibraryService userService;

    /**
     * Catalog Services.
     */
    private AudioService profileService;




    private CrossSaleApi meService;
    private MessageApi libraryService;

    /**
     * Most base URLs are read from AppConfig when this runs, so AppConfig must be set up first;
     * two clients use fixed hosts.
     */
    public ServiceHub(URL url) {
        super(url);
        dataService = new UserRequestFactory(AppConfig.getInstance().getUserApiUrl(), "");
        accountsService = new AppService("http://accounts.example/", "");
        meService = new CrossSaleApi(AppConfig.getInstance().getMeCatalogUrl(),"");
        contentService = new PurchaseRequest(AppConfig.getInstance().getStoreSettings().getStoreUrl(), "");
        userService = new LibraryService("http://au-user.example/", "");
        profileService = new AudioService(AppConfig.getInstance().getAuCatalogUrl(), "");
        // MessageApi receives AppConfig's product key as its first argument in place of a URL.
        libraryService = new MessageApi(AppConfig.getInstance().getProductKey(), "");
    }

    /**
     * Returns the AudioService, which is what the catalogue getter serves.
     */
    public AudioService getCatalogService() {
        return profileService;
    }

    public LibraryService getUserService() {
        return userService;
    }

    public UserRequestFactory getDataService() {
        return dataService;
    }

    public CrossSaleApi getCatalogApi() { return meService; }

    /**
     * Same LibraryService instance as getUserService.
     */
    public LibraryService getLibraryService() {
        return userService;
    }

    public MessageApi getMessageService() {
        return libraryService;
    }

    // The names the callers use for the same clients.
    public AudioService getAudioService() { return profileService; }
    public AudioService getShareApi() { return profileService; }
    public LibraryService getWishListService() { return userService; }
    public LibraryService getPurchaseService() { return userService; }
    public UserRequestFactory getLibraryApi() { return dataService; }
    public UserRequestFactory getUserApi() { return dataService; }
    public UserRequestFactory getAccountService() { return dataService; }
    public UserRequestFactory getAccountApi() { return dataService; }
    public UserRequestFactory getSession() { return dataService; }
}
