/*
 * Holds one user's identity, lazily built loaders and caches, and request helpers. The provider
 * getters create each loader on first use and reuse it afterwards, and epub loaders are kept one
 * per issue. Subscriptions are fetched once and then served from memory behind a loaded flag.
 * Every wish-list, follow and sync method builds its request through the ApiClient of the
 * AppSession singleton and passes it to fetchCallback or fetchListCallback, which attach the
 * caller's callback and start the request.
 */
package melnevex.lib.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.data.AccountInfo;
import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.data.UserSubscriptionInfo;
import melnevex.lib.data.UserSyncBookMarkInfo;
import melnevex.lib.data.UserSyncLastPageInfo;
import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.purchase.cache.OfflineListCache;
import melnevex.lib.ui.callback.issue.IssueItem;

public class UserDataManager {
    private AppSession session;
    private String userName;
    private int userType;
    private boolean loggedIn;

    /**
     * Per-user load state; only the subscription flags are read or written here.
     */
    private Flags flags;


    /**
     * Built eagerly for each manager. fetchSubscriptions uses the current user's instance from
     * AppSession instead of reading this field directly.
     */
    private UserSubscriptionLoader accountService = new UserSubscriptionLoader();
    private BookSampleCache settingProvider;
    private MagazineBookLoader bookProvider;
    private MagazineLibraryLoader sessionProvider;

    /**
     * Built eagerly. Its createDataHolder reads the file of the user currently set in AppSession,
     * not necessarily this manager's userName.
     */
    private AccountInfoLoader accountLoader = new AccountInfoLoader();

    private List<Object> wishBookItems = new ArrayList<Object>();
    private List<Object> wishMagazineItems = new ArrayList<Object>();
    private List<PageListLoader> pageLoaders = new ArrayList<PageListLoader>();
    private List<EpubInfoLoader> epubLoaders = new ArrayList<EpubInfoLoader>();

    private List<Object> followItems = new ArrayList<Object>();

    private List<Object> syncItems = new ArrayList<Object>();
    private List<Object> syncLastPageItems = new ArrayList<Object>();

    private List<UserSubscriptionInfo> subscriptions = new ArrayList<UserSubscriptionInfo>();
    private AccountInfo accountInfo;

    /**
     * Indexed in pairs by type: 0 and 1 are remove, 2 and 3 are complete, 4 and 5 are readed, with
     * the first of each pair for type 0.
     */
    private OfflineListCache[] offlineCaches = new OfflineListCache[]{
            new OfflineListCache(0, "remove"),
            new OfflineListCache(1, "remove"),
            new OfflineListCache(0, "complete"),
            new OfflineListCache(1, "complete"),
            new OfflineListCache(0, "readed"),
            new OfflineListCache(1, "readed")};
    private CategoryLoader[] categoryLoaders = new CategoryLoader[4];


    /**
     * The session is kept for building the library loader. Name, type and login state have no
     * setters here, so they stay fixed for this manager's lifetime.
     */
    public UserDataManager(AppSession session, String userName, int userType, boolean loggedIn) {
        this.session = session;
        this.userName = userName;
        this.userType = userType;
        this.loggedIn = loggedIn;
        this.flags = new Flags();
    }

    public boolean isSubscriptionsLoaded() {
        return flags.subscriptionsLoaded;
    }

    public boolean isSubscriptionsSynced() {
        return flags.subscriptionsSynced;
    }

    /**
     * One-way: nothing here resets the synced flag.
     */
    public void markSubscriptionsSynced() {
        flags.subscriptionsSynced = true;
    }

    public void setSubscriptionsLoaded(boolean b) {
        flags.subscriptionsLoaded = b;
    }

    /**
     * Cancels the current library loader's task and drops the loader, so the next
     * getSessionProvider builds a fresh one.
     */
    public void releaseSessionProvider() {
        if (sessionProvider != null) {
            sessionProvider.cancelTask();
        }
        this.sessionProvider = null;
    }

    /**
     * The context is refreshed on every call, so the reused loader works with the latest caller's
     * context.
     */
    public MagazineLibraryLoader getSessionProvider(Context context) {
        if (sessionProvider == null) {
            sessionProvider = new MagazineLibraryLoader(session);
        }
        sessionProvider.setContext(context);
        return sessionProvider;
    }

    /**
     * tag, query, page and pageSize take effect only when the loader is first created. Later calls
     * return the existing loader with its original arguments and only update its context.
     */
    public MagazineBookLoader getBookProvider(Context context, String tag, String query, int page, int pageSize) {
        if (bookProvider == null) {
            bookProvider = new MagazineBookLoader(this, tag, query, page, pageSize);
        }
        bookProvider.setContext(context);
        return bookProvider;
    }

    /**
     * Created on first request; no context is needed.
     */
    public BookSampleCache getSettingProvider() {
        if (settingProvider == null) {
            settingProvider = new BookSampleCache();
        }
        return settingProvider;
    }

    /**
     * Searches the list for a loader whose isSameIssue matches. If none matches, a new one is
     * created and kept, so each issue gets one shared loader.
     */
    public EpubInfoLoader getEpubInfoLoader(IssueItem state) {
        for (EpubInfoLoader loader : epubLoaders) {
            if (loader.isSameIssue(state)) {
                return loader;
            }
        }
        EpubInfoLoader loader = new EpubInfoLoader(state);
        epubLoaders.add(loader);
        return loader;
    }

    /**
     * Type 0 gives the first cache and any other value gives the second; for example, type 2 still
     * maps to index 1.
     */
    public OfflineListCache getRemoveCache(int type) {
        return type == 0 ? offlineCaches[0] : offlineCaches[1];
    }

    /**
     * Same mapping as getRemoveCache, shifted to indexes 2 and 3.
     */
    public OfflineListCache getCompleteCache(int type) {
        return type == 0 ? offlineCaches[2] : offlineCaches[3];
    }

    public UserSubscriptionLoader getAccountService() {
        return accountService;
    }

    public String getUserName() {
        return userName;
    }

    /** Each user's shelf database is named after the user, as MagazineLibraryLoader opens it. */
    public String getDatabaseName() {
        return userName;
    }

    public int getUserType() {
        return userType;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Returns the live list. fetchSubscriptions replaces it on load, so a reference taken earlier
     * keeps the old contents.
     */
    public List<UserSubscriptionInfo> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Empties the list but keeps the loaded flag, so fetchSubscriptions answers with the empty
     * list until setSubscriptionsLoaded(false) is called.
     */
    public void clearSubscriptions() {
        subscriptions.clear();
    }

    /**
     * When subscriptions are already loaded, this answers at once, on the calling thread, from
     * memory. Otherwise it starts one request and, on success only, stores the list, sets the flag
     * and notifies the listener. A failed request reaches no listener.
     */
    public void fetchSubscriptions(Context context, final UserSubscriptionListener listener) {
        final UserSubscriptionLoader subscriptionLoader = AppSession.getInstance().getCurrentUser().getAccountService();

        if (flags.subscriptionsLoaded) {
            listener.onUserSubscriptions(subscriptions);
        } else {
            // The task is built from the loader's current data holder.
            RequestTask<List<UserSubscriptionInfo>> requestTask = subscriptionLoader.createTask(subscriptionLoader.getDataHolder());
            requestTask.setListener(new ResultCallback<List<UserSubscriptionInfo>>() {
                @Override
                public void onResult(Result<List<UserSubscriptionInfo>> result) {
                    if (result.isSuccess()) {
                        setSubscriptionsLoaded(true);
                        // Assigned after the flag is set; both happen on the request's handler
                        // thread.
                        subscriptions = result.getValue();
                        if (listener != null) {
                            listener.onUserSubscriptions(subscriptions);
                        }
                    }
                }
            });
            requestTask.start2(context);
        }
    }

    /**
     * Load-state flags, all false for a new manager.
     */
    private class Flags {
        boolean subscriptionsLoaded = false;
        boolean accountLoaded = false;
        boolean settingsLoaded = false;
        boolean subscriptionsSynced = false;

        boolean bookFlagsLoaded = false;
        boolean magazineFlagsLoaded = false;
        boolean wishListLoaded = false;
        boolean followLoaded = false;
        boolean syncLoaded = false;
    }

    /**
     * Callback for single-value results. ListCallback instead carries a Result whose value is a
     * list.
     */
    public interface Callback<T> {
        void onResult(Result<T> result);
    }

    public interface ListCallback<T> {
        void onResult(Result<List<T>> result);
    }

    /**
     * Stores the account info as given; no load flag is changed.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * Each wrapper below only picks the ApiClient call. Results reach the callback unchanged,
     * including failures.
     */
    public void submitWishBook(Context context, Callback<UserWishListInfo> callback, String issueCode) {
        RequestTask<UserWishListInfo> requestTask = AppSession.getInstance().getApiClient().submitWishBook(issueCode);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void submitWishMagazine(Context context, Callback<UserWishListInfo> callback, String issueCode) {
        RequestTask<UserWishListInfo> requestTask = AppSession.getInstance().getApiClient().submitWishMagazine(issueCode);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void removeWishBook(Context context, Callback<UserWishListInfo> callback, String issueCode) {
        RequestTask<UserWishListInfo> requestTask = AppSession.getInstance().getApiClient().removeWishBook(issueCode);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void removeWishMagazine(Context context, Callback<UserWishListInfo> callback, String issueCode) {
        RequestTask<UserWishListInfo> requestTask = AppSession.getInstance().getApiClient().removeWishMagazine(issueCode);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    /**
     * The follow and unfollow wrappers pass issueCode and categoryId straight to the matching
     * ApiClient call.
     */
    public void submitFollowBookCategory(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().submitFollowBookCategory(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void submitFollowMagazineCategory(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().submitFollowMagazineCategory(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void submitFollowAuthor(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().submitFollowAuthor(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void submitFollowPublisher(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().submitFollowPublisher(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void unfollowBookCategory(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().unfollowBookCategory(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }


    public void unfollowMagazineCategory(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().unfollowMagazineCategory(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void unfollowAuthor(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().unfollowAuthor(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void unfollowPublisher(Context context, Callback<UserFollowInfo> callback, String issueCode, int categoryId) {
        RequestTask<UserFollowInfo> requestTask = AppSession.getInstance().getApiClient().unfollowPublisher(issueCode, categoryId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    /**
     * Single-value sync calls go through fetchCallback. getSyncBookMarks below is the one
     * list-valued call and uses fetchListCallback.
     */
    public void getSyncLastPage(Context context, Callback<UserSyncLastPageInfo> callback, String issueCode) {
        RequestTask<UserSyncLastPageInfo> requestTask = AppSession.getInstance().getApiClient().getSyncLastPage(issueCode);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void submitSyncLastPage(Context context, Callback<UserWishListInfo> callback, String issueCode, int pageNumber) {
        RequestTask<UserWishListInfo> requestTask = AppSession.getInstance().getApiClient().submitSyncLastPage(issueCode, pageNumber);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    public void getSyncBookMarks(Context context, ListCallback<UserSyncBookMarkInfo> callback, String issueCode) {
        RequestTask<List<UserSyncBookMarkInfo>> requestTask = AppSession.getInstance().getApiClient().getSyncBookMarks(issueCode);
        fetchListCallback(context, callback, issueCode, requestTask);
    }

    public void submitSyncBookMark(Context context, Callback<UserWishListInfo> callback, String issueCode, int pageNumber, int bookMarkType, int index, String title) {
        RequestTask<UserWishListInfo> requestTask = AppSession.getInstance().getApiClient().submitSyncBookMark(issueCode, pageNumber, bookMarkType, index, title);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    /**
     * Only bookMarkId reaches the request; issueCode goes only to fetchCallback.
     */
    public void removeSyncBookMark(Context context, Callback<UserWishListInfo> callback, String issueCode, int bookMarkId) {
        RequestTask<UserWishListInfo> requestTask = AppSession.getInstance().getApiClient().removeSyncBookMark(bookMarkId);
        fetchCallback(context, callback, issueCode, requestTask);
    }

    /**
     * Replaces any listener already on the task and starts the task with the given context. A null
     * callback lets the result be discarded, and start2 does nothing if the task is already
     * running.
     */
    public <E> void fetchListCallback(Context context, final ListCallback<E> callback, final String issueCode, RequestTask<List<E>> requestTask) {
        requestTask.setListener(new ResultCallback<List<E>>() {
            @Override
            public void onResult(Result<List<E>> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        requestTask.start2(context);
    }

    /**
     * Works like fetchListCallback for single values. The callback runs on the thread that called
     * start2, via the task's handler.
     */
    public <E> void fetchCallback(Context context, final Callback<E> callback, final String issueCode, RequestTask<E> requestTask) {
        requestTask.setListener(new ResultCallback<E>() {
            @Override
            public void onResult(Result<E> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        requestTask.start2(context);
    }

}
