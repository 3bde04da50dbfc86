/*
 * Holds app-wide static settings: service base URLs, user and session state, UI flags and menu
 * labels, a shopping cart, and the external-storage folders the app writes to. configure() must
 * run first, because it sets appFolderName and calls initPaths(), which builds
 * <root>/melnevex/App/<appFolderName>. loadStorage(context) may then move the root to a path saved
 * in the private file "storage". It keeps the old root so getPreviousAppDir() can still reach
 * files under it. The cart is four parallel lists plus a running total, and addToCart() and
 * removeItem() keep them aligned.
 */
package melnevex.lib.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import melnevex.lib.FileUtils;

public class AppConfig {
    /**
     * Set through setPlatformType(), which also forces storeMode to 1 when the value is 2.
     */
    public static int platformType;

    /**
     * Read by isGooglePlayBuild(), which is true only for value 1. It stays 0 unless something
     * assigns it or calls setPlatformType(2).
     */
    public static int storeMode;

    /**
     * Computed once when the class loads; the helper also prints a line to standard output.
     */
    public static final boolean isHoneycomb = isHoneycombDevice();

    /**
     * configure() replaces bookServiceUrl, paymentServiceUrl and storeServiceUrl with any non-null
     * argument, and leaves accountServiceUrl and checkoutUrl as they are.
     */
    public static String bookServiceUrl    = "http://bookservice.example/bookservice.asmx/";
    public static String paymentServiceUrl = "http://payservice.example/service.asmx/";
    public static String accountServiceUrl = "http://accountservice.example/services/accountservice.svc/json/";
    public static String storeServiceUrl   = "http://storeservice.example/BookstoreShopService.svc/json/";

    public static String checkoutUrl = "http://shop.example/CheckOutEx.aspx";

    /** Carrier billing (DirectChargeApi); the system property melnevex.directChargeUrl overrides it. */
    public static String directChargeUrl = System.getProperty("melnevex.directChargeUrl",
            "https://203.0.113.10/ais/directcharging.asmx/");

    /**
     * Null until configure() sets it. initPaths() and loadStorage() pass it as the child name to
     * new File(parent, child), which throws NullPointerException for a null child.
     */
    public static String appFolderName;

    public static String appKey = "";

    public static boolean loginRequired = false;

    public static boolean premiumEnabled = false;

    public static int zoomLevel = 0;
    public static int fontSizeIndex = 0;

    public static int bookListMode = 0;
    public static int bookListSort = 0;

    public static boolean debugMode = false;
    public static boolean offlineMode = false;
    public static boolean autoSync = true;
    public static boolean notificationsEnabled = true;
    public static boolean showAds = false;
	public static boolean loggedIn = false;
    public static boolean vibrateEnabled = false;

    /**
     * Session and identity fields start as empty strings, not null, so callers can call String
     * methods on them before anyone logs in.
     */
    public static String sessionToken = "";

    public static String userId = "";
    public static String userEmail = "";

    public static String deviceId = "";

    public static String bundlePrefix = "melnevex.ais";
    public static String versionName = "";
    public static String languageCode = "";
    public static String countryCode = "";
    public static String currencyCode = "";

    public static String pushToken = "";

    public static boolean syncEnabled = false;
    public static String  coverImageUrl = "";
    public static String  promoCode = "";

    public static String accountName;

    public static String defaultLanguage;
    /**
     * Null until something assigns it; nothing in this class fills it.
     */
    public static StorageOption[] providers;

    /** The device id the account service knows this device by. */
    public static String machineId = "";

    /** The price method whose prices the store lists show. */
    public static String paymentMethod = "PAYSBUY";

    /** The payment methods offered for the cart, one for each payment type code that PaymentMethodDialog handles. */
    public static StorageOption[] paymentOptions = {
            paymentOption(0, "Credit card", 32),
            paymentOption(1, "Counter service", 16),
            paymentOption(2, "Card (payment gateway)", 64),
            paymentOption(3, "Other payment (payment gateway)", 48),
            paymentOption(4, "PayPal", 144),
            paymentOption(5, "Smart airtime", 80),
            paymentOption(6, "Sun airtime", 96),
            paymentOption(7, "TalkNText airtime", 112),
            paymentOption(8, "First News", 128),
            paymentOption(9, "Web checkout", 176),
            paymentOption(10, "Web checkout in the browser", 160)
    };

    /**
     * Builds one payment entry: order is its position, paymentType is used both as id and as
     * paymentType, and path is null. For example, paymentOption(0, "Credit card", 32) gives order
     * 0, id 32, paymentType 32 and iconRes 0.
     */
    private static StorageOption paymentOption(int order, String label, int paymentType) {
        StorageOption option = new StorageOption(order, label, paymentType, null);
        // The constructor has no paymentType parameter, so the field is set after construction.
        option.paymentType = paymentType;
        return option;
    }

    /**
     * A labelled choice for a list. label, id, path and order are fixed at construction; iconRes
     * and paymentType can change and are used by payment entries. toString() returns the label, so
     * a spinner or ArrayAdapter shows it directly.
     */
    public static class StorageOption {
        public final String label;
        public final int id;
        public final String path;
        public final int order;
        /** Payment options only: the icon (0 for none) and the payment type code. */
        public int iconRes;
        public int paymentType;

        /**
         * id is an Integer unboxed into the int field, so a null id throws NullPointerException.
         */
        public StorageOption(int order, String label, Integer id, String path) {
            this.label = label;
            this.id = id;
            this.path = path;
            this.order = order;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    private static File storageRoot;
    private static File previousStorageRoot;
    private static File appDir;
    private static File previousAppDir;

    /**
     * Store build predicate: true when the app sells through Google Play (storeMode 1, which platform type 2 forces).
     */
    public static boolean isGooglePlayBuild() {
        return storeMode == 1;
    }

    /**
     * Only pt 2 changes storeMode. Any other value leaves it as it was, so a 1 set earlier stays
     * after the platform is switched.
     */
    public static void setPlatformType(int pt) {
        if (pt == 2) {
            storeMode = 1;
        }
        platformType = pt;
    }

    public static void setAccountName(String accountName)
    {
        AppConfig.accountName = accountName;
    }


    /**
     * app always replaces appFolderName, while a null service, payment or store keeps the current
     * URL. initPaths() runs last so the folders use the new app name, and it creates folders on
     * external storage as a side effect.
     */
    public static void configure(String app, String service, String payment, String store)
    {
        appFolderName = app;
        if (service != null) {
            bookServiceUrl = service;
        }
        if (payment != null) {
            paymentServiceUrl = payment;
        }
        if (store != null) {
            storeServiceUrl = store;
        }
		initPaths();
    }

	/**
	 * Builds <external storage>/melnevex/App/<appFolderName>. Only the "App" parent is created here;
	 * getAppDir() creates the last folder when it is first asked for. previousAppDir is set only
	 * once loadStorage() has moved the root.
	 */
	private static void initPaths()
	{
        // Passing null makes the root the default external storage directory.
        storageRoot = prepareStorageRoot(null);

        File melnevexDir = new File(prepareAppDir(storageRoot), appFolderName);
        appDir = melnevexDir;

        // Only true after loadStorage() has moved the root. In that case the previous app folder
        // is rebuilt under the new app name as well.
        if (previousStorageRoot != null) {
            previousAppDir = new File(prepareAppDir(previousStorageRoot), appFolderName);
        }
	}

    /**
     * Reads the whole private file "storage" as a root path, decoded with the platform default
     * charset. With the content "/mnt/extsd", the root becomes /mnt/extsd/melnevex and the app
     * folder /mnt/extsd/melnevex/App/<appFolderName>, while the former root moves to
     * previousStorageRoot. A missing file is printed and changes nothing. Call this after
     * configure(), since it needs appFolderName.
     */
    public static void loadStorage(Context context)
    {
        try {
            FileInputStream fis = context.openFileInput("storage");
            byte[] a = FileUtils.readBytes(fis);
            fis.close();
            if (a != null) {
                String	path = new String(a);

                // The old root is saved before it is replaced. A second call makes the root set by
                // the first call the previous one.
                previousStorageRoot = storageRoot;
                storageRoot = prepareStorageRoot(new File(path));

                File melnevexDir = new File(prepareAppDir(storageRoot), appFolderName);
                appDir = melnevexDir;

                if (previousStorageRoot != null) {
                    previousAppDir = new File(prepareAppDir(previousStorageRoot), appFolderName);
                }
            }

        } catch (FileNotFoundException e) {
            // no configuration
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the root, where a null customRoot means external storage. It creates a melnevex
     * folder there with an empty .nomedia file inside. It ignores whether mkdir() or
     * createNewFile() succeed and returns the melnevex folder either way.
     */
    private static File prepareStorageRoot(File customRoot)
    {
        File sdCardDir = Environment.getExternalStorageDirectory();
        if (customRoot == null) {
            customRoot = sdCardDir;
        }

        File melnevexDir = new File(customRoot, "melnevex");
        if (!melnevexDir.exists()) {
            // mkdir() makes only the last level, so customRoot itself must already exist for this
            // to succeed.
            melnevexDir.mkdir();
        }
        File libDir = new File(melnevexDir, ".nomedia");   // make Media Store not to scan/show media in app folder
        if (!libDir.exists()) {
            try {
                libDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return melnevexDir;
    }

    public static File getStorageRoot()
    {
        return storageRoot;
    }

    public static File getPreviousStorageRoot()
    {
        return previousStorageRoot;
    }

    /**
     * Creates App under the given root if it is missing, ignoring the mkdir() result, and returns
     * it.
     */
    private static File prepareAppDir(File storageRoot)
    {
        File appDir = new File(storageRoot, "App");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        return appDir;
    }

    /**
     * Creates the app folder on first use. appDir is null until configure() has run, so calling
     * this earlier throws NullPointerException.
     */
    public static File getAppDir()
    {
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        return appDir;
    }

    /**
     * The app folder under the root used before loadStorage() moved it; with no earlier root, the
     * current app folder.
     */
    public static File getPreviousAppDir()
    {
        if (previousAppDir != null && !previousAppDir.exists()) {
            previousAppDir.mkdir();
        }
        return previousAppDir != null ? previousAppDir : getAppDir();
    }

    public static void setDebugMode(boolean flag)
    {
        debugMode = flag;
    }

    /**
     * checkNetwork is the result when no connected or connecting network is found, so passing true
     * always yields true. With no active network and checkNetwork false, the result is false. A
     * null context or a missing ConnectivityManager also falls back to checkNetwork.
     */
    public static boolean isNetworkAvailable(Context context, boolean checkNetwork)
    {
        boolean  result = checkNetwork;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * True only when SDK_INT is 11, 12 or 13. Both branches print a line to standard output.
     */
    private static final boolean isHoneycombDevice()
    {
        boolean	flag;
        if ((Build.VERSION.SDK_INT > 10)&&(Build.VERSION.SDK_INT <14)) {
            System.out.println("HoneyComb");
            flag = true;
        } else {
            System.out.println("mobile");
            flag = false;
        }
        return flag;
    }

    // The shopping cart. Entry i of cartItems, prices, currencyTexts and payItems belongs to the same item.
    public static java.util.List<melnevex.libv3.service.shop.BookInfo> cartItems = new java.util.ArrayList<>();
    public static java.util.List<melnevex.libv3.service.shop.PriceInfo> prices = new java.util.ArrayList<>();
    public static java.util.List<String> currencyTexts = new java.util.ArrayList<>();
    public static java.util.List<melnevex.lib.data.PayItemInfo> payItems = new java.util.ArrayList<>();
    /**
     * Running sum of getPrice() over the cart. Only addToCart() and removeItem() adjust it and it
     * is never recomputed, so editing the public lists directly leaves it out of step.
     */
    public static double totalPrice = 0.0;

    /** Adds one item to the cart; paymentRef is the label its price row showed. */
    public static void addToCart(melnevex.libv3.service.shop.PriceInfo price, String paymentRef,
                                 melnevex.libv3.service.shop.BookInfo book, melnevex.lib.data.PayItemInfo payItem) {
        // All four lists are appended in the same order, so index i still names one item in each.
        cartItems.add(book);
        prices.add(price);
        currencyTexts.add(paymentRef);
        payItems.add(payItem);
        totalPrice += price.getPrice();
    }

    /** Removes the cart entry at index and takes its price off the total. */
    public static void removeItem(int index) {
        // The price is read before anything is removed, so an out-of-range index throws
        // IndexOutOfBoundsException here and leaves the cart and total unchanged. Example: with
        // items at 100.0 and 50.0 the total is 150.0; removeItem(0) leaves a total of 50.0 and
        // moves the second item to index 0.
        totalPrice -= prices.get(index).getPrice();
        cartItems.remove(index);
        prices.remove(index);
        currencyTexts.remove(index);
        payItems.remove(index);
    }

    // List screens: layout switches, audio widget ids and the labels of the item menus.
    public static boolean useSpinnerLayout = false;
    public static boolean isTablet = false;
    /** Run-time state of the main screen (FragmentTabs and its tabs). */
    public static boolean tabletMode = false;
    public static boolean syncActive = false;
    public static boolean needUpdateMenu = false;
    public static boolean needReloadOfflineBooks = false;
    public static boolean refreshLibrary = false;
    public static boolean listTabEnabled = false;
    public static boolean purchaseVerified = false;

    /**
     * Returns tabletMode, not the isTablet flag that init() sets; the two are kept separately.
     */
    public static boolean isTabletMode() {
        return tabletMode;
    }

    /** Records whether this device has a large screen, which isTablet reports. */
    public static void init(Context context) {
        // Masking screenLayout keeps only the size class. The size constants rise with size, so
        // LARGE and XLARGE pass the >= test while SMALL and NORMAL do not.
        int size = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        isTablet = size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    public static boolean largeScreen = false;
    public static boolean isTwoColumn = false;
    public static boolean alternateLayout = false;
    public static boolean useAlternateTheme = false;
    public static boolean darkTheme = false;
    public static boolean alternateRowColors = false;
    public static boolean disableListAnimation = false;
    public static boolean enabled = true;
    public static boolean isAlternateFlavor = false;
    public static boolean newTabStyle = false;
    public static String baseUrl = "http://shop.example/widget";
    public static String audioWidgetId = "0.audio.feature";
    /** Names of the remote settings in the audio widget package; each value is the entry's linkUrl. */
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_COVER_IMAGE_URL = "coverImageUrl";
    public static final String KEY_COUNTRY_CODE = "countryCode";
    public static final String KEY_PUSH_TOKEN = "pushToken";
    public static final String KEY_LOGIN_REQUIRED = "loginRequired";
    public static String audioWidgetUrl = "0.audio.feature";
    public static String wantToReadWidgetId = "0.audio.wanttoread";
    public static String staffPickWidgetId = "0.audio.staffpick";
    public static String allBooksWidgetId = "0.audio.all";
    public static String addFavoriteLabel = "Add to favorites";
    /**
     * Copies addFavoriteLabel's value when the class loads, so reassigning addFavoriteLabel later
     * does not change it. labelInfoPrimary below works the same way with labelInfo.
     */
    public static String defaultFavoriteLabel = addFavoriteLabel;
    public static String variantFavoriteLabel = "Favorites";
    public static String hideLabel = "Hide";
    public static String unhideLabel = "Unhide";
    public static String moreLabel = "More";
    public static String inLibraryLabel = "Open in library";
    public static String addToLibraryLabel = "Add to library";
    public static String addToPlaylistLabel = "Add to playlist";
    public static String reviewLabel = "Write a review";
    public static String reportLabel = "Report";
    public static String deleteLabel = "Delete";
    public static String labelBookLists = "Book lists";
    public static String labelBookListsSample = "Book lists (sample)";
    public static String labelInfo = "Details";
    public static String labelInfoLibrary = "Details in library";
    public static String labelInfoPrimary = labelInfo;
    public static String labelEdit = "Edit";
    public static String labelRemove = "Remove from library";
    public static String labelMove = "Move";
    public static String labelShare = "Share";
    public static String labelRate = "Rate";
    // Labels of the shop item menus (top charts and featured rows).
    public static String readBookLabel = "Read";
    public static String readMagazineLabel = "Read";
    public static String readOtherLabel = "Open";
    public static String filterLabel = "Filter this";
    public static String detailLabel = "Detail";
    public static String openLabel = "Open";
    public static String type4Label = "Listen";
    /**
     * plainPurchaseLabel copies this value at class load, so changing purchaseLabel afterwards
     * makes the two differ.
     */
    public static String purchaseLabel = "Buy";
    /** The purchase row whose label equals this buys the item itself; another label buys its variant. */
    public static String plainPurchaseLabel = purchaseLabel;
    public static String memberLabel = "Member";
    public static String artsLabel = "Arts";
    public static String photoshopLabel = "Photoshop";
    public static String changeIdLabel = "Change ID";
    public static String emoticonLabel = "Emoticons";
    /** Text put after a list price, e.g. "120.50" + " THB". */
    public static String currencySuffix = " THB";

    /**
     * Returns the current suffix with its leading space, so callers append it directly to a price
     * string.
     */
    public static String getCurrencySuffix() {
        return currencySuffix;
    }
}
