/*
 * Serves as one shared place that builds shop, catalog, audio, purchase-check and messaging
 * requests without running them. Many factory methods append an endpoint name to a base URL held
 * in a field, pass the app code along, and return a SpringAndroidSpiceRequest for a spice service
 * to execute. The search request classes call back into getDataTokenContext when they run, to
 * attach the session's token map. Messaging methods instead delegate to the message service
 * reached through SessionManager. startGetAudioWidgetPackage is the one method that executes a
 * request itself, and it copies selected results into AppConfig's static fields.
 */
package melnevex.libv3.service.shop;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.message.MessageListResponse;
import melnevex.lib.ookbeeme.message.MarkReadResponse;
import melnevex.lib.ookbeeme.message.NotificationListResponse;
import melnevex.lib.ookbeeme.message.UnreadCountResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioDetailRequest;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.libv3.AuthorizedRequest;
import melnevex.libv3.DebugLog;
import melnevex.libv3.service.shop.payment.CanPurchaseProductGooglePlayRequest;


/**
 * Keeps no per-call state: every factory reads only the fixed fields below or the session, so
 * requests it builds do not affect each other.
 */
public class ObServiceContext {

    /**
     * Created eagerly when the class loads. getInstance hands out this same object, so all callers
     * share the base URLs and app code below.
     */
    public static ObServiceContext INSTANCE = new ObServiceContext();

    /**
     * Copied from AppConfig once, when INSTANCE is built, so a later change to
     * AppConfig.storeServiceUrl is not seen here. Factories join endpoint names to it with no
     * separator, e.g. base + "GetWidgetInfo".
     */
    private String _shopserviceurl = AppConfig.storeServiceUrl;
    /**
     * Same one-time copy as the shop base. Only requestPreview builds on it, appending
     * GetAssetFiles.
     */
    private String _bookserviceurl = AppConfig.bookServiceUrl;

    /**
     * Used by requestGetMelnevexMeFree, which appends an issue code straight after this base
     * instead of an endpoint name.
     */
    private String melnevexMeFree = "https://me-catalog.example/app/ME_101/magazineIssue/";
    /**
     * Base for both audio widget factories and the audio detail factory. Callers supply the rest
     * of the path.
     */
    private String melnevexAudioWidget = "https://au-catalog.example/";
    /**
     * Sent as AppCode in every token context and passed to the request constructors that take an
     * app code. Like the URLs, it is copied from AppConfig.appFolderName only once.
     */
    private String appcode = AppConfig.appFolderName;
    /**
     * Used only by requestCanPurhcaseProductGooglePlay, which keeps the purchase check apart from
     * the shop base.
     */
    private String mCanpurchseGooglePlayProductUrl = "https://userservice-stg.example/BookService.asmx/";

    public static ObServiceContext getInstance(){
        return INSTANCE;
    }

    /**
     * Builds a new map on each call, so callers never share one instance. When the session is not
     * logged in, TokenKey stays "Guest" and IsTestUser stays false. When it is logged in, both
     * come from the session's account and credential. AppCode and TokenVersion 2 are always set;
     * for example, a logged-out call yields {TokenKey: "Guest", IsTestUser: false, AppCode:
     * appcode, TokenVersion: 2}.
     */
    public Map<String, Object> getDataTokenContext() {
        String tokenKey = "Guest";
        boolean isTestUser = false;

        // Login state is checked on each call. Because the request classes call this from
        // loadDataFromNetwork, the token matches the session when the request runs, not when it
        // was built.
        if(SessionManager.getInstance().getSession().isLoggedIn() == true){
            isTestUser =  SessionManager.getInstance().getSession().getAccount().isTestUser();
            tokenKey = SessionManager.getInstance().getSession().getAccount().getCredential().getTokenKey();
        }

        Map<String , Object> tokenContext = new HashMap<String, Object>();
        tokenContext.put("TokenKey",tokenKey);
        tokenContext.put("IsTestUser",isTestUser);
        tokenContext.put("AppCode",appcode);
        tokenContext.put("TokenVersion",2);
        return  tokenContext;
    }

    public SpringAndroidSpiceRequest<PreviewRequestResult> requestPreview(int bookId , String type , String id){
        String serviceUrl = _bookserviceurl + "GetAssetFiles";
        return new ObRequestPreview(serviceUrl,appcode,bookId,type,id);
    }

    /**
     * The declared result type is plain Object, and status is the only argument the chat submit
     * below does not take.
     */
    public SpringAndroidSpiceRequest<Object> requestObSubmitReview(int itemId , String itemType, String authorName, String rating , int status , String body){
        String serviceUrl = _shopserviceurl + "SubmitItemReview";
        return new ObSubmitReview(serviceUrl,appcode,itemId,itemType,authorName,rating,status,body);
    }

    /**
     * Takes the same arguments as the review submit except status, and sends them to
     * SubmitItemMessage.
     */
    public SpringAndroidSpiceRequest<Object> requestObSubmitChat(int itemId , String itemType, String authorName, String rating , String body){
        String serviceUrl = _shopserviceurl + "SubmitItemMessage";
        return new ObSubmitChat(serviceUrl,appcode,itemId,itemType,authorName,rating,body);
    }


    /**
     * Example: issueCode "X1" yields the ME catalog base followed directly by "X1".
     */
    public SpringAndroidSpiceRequest<ObMeFreeRequestResult> requestGetMelnevexMeFree(String issueCode){
        String serviceUrl = melnevexMeFree + issueCode;
        return new ObserviceMelnevexMeFree(serviceUrl,appcode);
    }

    /**
     * The magazine code is handed to the request class, and the URL is fixed to
     * GetWidgetBackIssueMagazine.
     */
    public SpringAndroidSpiceRequest<WidgetListRequestResult> requestGetBackIssueByMagazineCode(String magazineCode){
        String serviceUrl = _shopserviceurl + "GetWidgetBackIssueMagazine";
        return new GetWidgetBackIssueMagazine(serviceUrl,appcode,magazineCode);
    }

    /**
     * The general GetWidgetInfo factory, where the caller chooses the widget id. The feature,
     * topseller, search-id, categories and browse factories below hit the same endpoint but take
     * no id argument. For the search-id pair, the fixed id is set inside the request class.
     */
    public SpringAndroidSpiceRequest<WidgetRequestResult> requestGetWidgetByID(String id){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObGetWidgetByID(serviceUrl,appcode,id);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestFeatureBook(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObFeatureBookRequest(serviceUrl,appcode);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestFeatureMagazine(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObFeatureMagazineRequest(serviceUrl,appcode);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestFeatureNewspaper(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObFeatureNewspaperRequest(serviceUrl,appcode);
    }

    /**
     * Returns the widget request that carries the fixed search-book id. The keyword search itself
     * is requestSearchBookInfo.
     */
    public SpringAndroidSpiceRequest<WidgetRequestResult> requestSearchBookIDInfo(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObSearchBookIDInfo(serviceUrl,appcode);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestSearchMagazineIDInfo(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObSearchMagazineIDInfo(serviceUrl,appcode);
    }

    /**
     * Receives start before length but passes length before start, matching ObSearchBookInfo's
     * constructor. Swapping the two here would send the wrong window without any error; for
     * example, start 20 and length 10 must reach the body as start 20 and length 10.
     */
    public SpringAndroidSpiceRequest<SearchBookInfoResult> requestSearchBookInfo(String keyword, String sortId, int start , int length){
        String serviceUrl = _shopserviceurl + "SearchBookInfo";
        return new ObSearchBookInfo(serviceUrl,appcode,keyword,sortId,length,start);
    }

    /**
     * Same start/length reordering as the book search, targeting SearchMagazineInfo through
     * ObSearchMagazineInfo.
     */
    public SpringAndroidSpiceRequest<SearchMagazineInfoResult> requestSearchMagazineInfo(String keyword, String sortId, int start , int length){
        String serviceUrl = _shopserviceurl + "SearchMagazineInfo";
        return new ObSearchMagazineInfo(serviceUrl,appcode,keyword,sortId,length,start);
    }

    /**
     * Each paid/free pair shares the endpoint and request class and differs only in the int it
     * passes: 0 from the Paid methods and 1 from the Free ones. The magazine and newspaper pairs
     * below follow the same rule.
     */
    public SpringAndroidSpiceRequest<WidgetRequestResult> requestTopsellerBookPaid(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObTopsellerBookRequest(serviceUrl,appcode,0);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestTopsellerBookFree(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObTopsellerBookRequest(serviceUrl,appcode,1);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestTopsellerMagazinePaid(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObTopsellerMagazineRequest(serviceUrl,appcode,0);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestTopsellerMagazineFree(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObTopsellerMagazineRequest(serviceUrl,appcode,1);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestTopsellerNewspaperPaid(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObTopsellerNewspaperRequest(serviceUrl,appcode,0);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestTopsellerNewspaperFree(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObTopsellerNewspaperRequest(serviceUrl,appcode,1);
    }

    /**
     * Takes no arguments; requestCategoriesTop further down builds a separate request class on the
     * same endpoint.
     */
    public SpringAndroidSpiceRequest<WidgetRequestResult> requestCategories(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObCategoriesRequest(serviceUrl,appcode);
    }


    /**
     * Sends the whole list in one request to GetMagazineInfosEx.
     */
    public SpringAndroidSpiceRequest<MagazineRequestResult> requestMagazineInfo(List<String> magazineCodes){
        String serviceUrl = _shopserviceurl + "GetMagazineInfosEx";
        return new ObMagazineInfoRequest(serviceUrl,appcode,magazineCodes);
    }

    /**
     * Wraps one code in a single-element list and delegates, so single and batch lookups share one
     * endpoint and request class. The issue and book overloads below do the same.
     */
    public SpringAndroidSpiceRequest<MagazineRequestResult> requestMagazineInfo(String magazineCode){
        List<String> ids = new ArrayList<String>();
        ids.add(magazineCode);
        return requestMagazineInfo(ids);
    }

    public SpringAndroidSpiceRequest<MagazineIssueRequestResult> requestMagazineIssueInfo(List<String> magazineIssueCodes){
        String serviceUrl = _shopserviceurl + "GetMagazineIssueInfos";
        return new ObMagazineIssueRequest(serviceUrl,appcode,magazineIssueCodes);
    }

    public SpringAndroidSpiceRequest<MagazineIssueRequestResult> requestMagazineIssueInfo(String magazineIssueCode){
        List<String> ids = new ArrayList<String>();
        ids.add(magazineIssueCode);
        return requestMagazineIssueInfo(ids);
    }
    
    /**
     * Batch book lookup against GetBookInfos. The single-code overload below feeds into this
     * method.
     */
    public SpringAndroidSpiceRequest<BookRequestResult> requestBookInfos(List<String> bookCodes){
        String serviceUrl = _shopserviceurl + "GetBookInfos";
        return new ObBookInfoRequest(serviceUrl,appcode,bookCodes);
    }

    public SpringAndroidSpiceRequest<BookRequestResult> requestBookInfos(String bookCode){
        List<String> ids = new ArrayList<String>();
        ids.add(bookCode);
        return requestBookInfos(ids);
    }

    /**
     * Takes one book code per request; there is no list overload.
     */
    public SpringAndroidSpiceRequest<BookPagesRequestResult> requestBookPages(String bookCode){
        String serviceUrl = _shopserviceurl + "GetBookPages";
        return new ObBookPagesRequest(serviceUrl,appcode,bookCode);
    }

    public SpringAndroidSpiceRequest<SubscriptionOptionsRequestResult> requestSubscription(String itemCode){
        String serviceUrl = _shopserviceurl + "GetSubscriptionOptions";
        return new ObSubscriptionRequest(serviceUrl,appcode,itemCode);
    }

    /**
     * start and length are passed in that order to the request class along with the widget id.
     */
    public SpringAndroidSpiceRequest<SubWidgetRequestResult> requestGetSubWidgetInfo(String widgetId, int start , int length){
        String serviceUrl = _shopserviceurl + "GetSubWidgetInfo";
        return new ObSubWidgetInfoRequest(serviceUrl, appcode, widgetId , start , length);
    }

    /**
     * Takes itemId before itemType, the reverse of the review and chat factories below.
     */
    public SpringAndroidSpiceRequest<ItemRatingRequestResult> requestItemRating(int itemId, String itemType){
        String serviceUrl = _shopserviceurl + "GetItemRating";
        return new ObItemRatingRequest(serviceUrl, appcode, itemId, itemType);
    }

    /**
     * Takes itemType before itemId and passes them in that order to ObItemReviewRequest.
     */
    public SpringAndroidSpiceRequest<ItemReviewRequestResult> requestItemReview(String itemType, int itemId, int start, int length) {
        String serviceUrl = _shopserviceurl + "GetItemReview";
        return new ObItemReviewRequest(serviceUrl, appcode, itemType ,itemId, start, length);
    }

    /**
     * Same argument shape as requestItemReview, but against GetItemMessage.
     */
    public SpringAndroidSpiceRequest<ItemChatRequestResult> requestItemChat(String itemType, int itemId, int start, int length) {
        String serviceUrl = _shopserviceurl + "GetItemMessage";
        return new ObItemChatRequest(serviceUrl, appcode, itemType ,itemId, start, length);
    }

    /**
     * Paged issue listing for one magazine code against GetMetaMagazineIssueInfos.
     */
    public SpringAndroidSpiceRequest<MetaMagazineIssueRequestResult> requestMetaMagazineIssue(String magazineCode, int start, int length){
        String serviceUrl = _shopserviceurl + "GetMetaMagazineIssueInfos";
        return new ObMetaMagazineIssueRequest(serviceUrl, appcode, magazineCode, start, length);
    }
    
    /**
     * The caller chooses the category code here, while the meta-book keyword search always sends
     * "_All".
     */
    public SpringAndroidSpiceRequest<MetaBookRequestResult> requestMetaBook(String categoryCode, int start, int length){
        String serviceUrl = _shopserviceurl + "GetMetaBookInfos";
        return new ObMetaBookRequest(serviceUrl, appcode , categoryCode,  start,  length);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestBrowseBookAuthor(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObBrowseBookAuthorRequest(serviceUrl,appcode);
    }

    /**
     * Takes start and length before the book code, but passes the book code first to
     * ObDetailBookRelatedRequest.
     */
    public SpringAndroidSpiceRequest<ListBookRelateResult> requestDetailRelatedBook(int start , int length , String bookCode){
        String serviceUrl = _shopserviceurl + "GetBookRelate";
        return new ObDetailBookRelatedRequest(serviceUrl,appcode,bookCode,start,length);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestBrowseBookPublisher(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObBrowseBookPublisherRequest(serviceUrl,appcode);
    }


    public SpringAndroidSpiceRequest<WidgetRequestResult> requestBrowseMagazineTitle(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObBrowseMagazineTitleRequest(serviceUrl,appcode);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestBrowseMagazinePublisher(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObBrowseMagazinePublisherRequest(serviceUrl,appcode);
    }

    public SpringAndroidSpiceRequest<WidgetRequestResult> requestCategoriesTop(){
        String serviceUrl = _shopserviceurl + "GetWidgetInfo";
        return new ObCategoriesTopRequest(serviceUrl,appcode);
    }

    /**
     * Keyword search over GetMetaMagazineInfos. The request class nests keyword, start and length
     * inside optionalParams.
     */
    public SpringAndroidSpiceRequest<MetaMagazineRequestResult> requestSearchMetaMagazineInfo(String keyword, int start, int length){
        String serviceUrl = _shopserviceurl + "GetMetaMagazineInfos";
        return new ObSearchMetaMagazineInfoRequest(serviceUrl, appcode, keyword, start, length);
    }

    /**
     * Targets GetMetaBookInfos through ObSearchMetaBookInfoRequest, which fixes the category to
     * "_All". Only requestSearchBookInfo reaches the SearchBookInfo endpoint.
     */
    @Deprecated
    public SpringAndroidSpiceRequest<MetaBookRequestResult> requestSearchBookInfo_Deprecated(String keyword, int start, int length) {
            String serviceUrl = _shopserviceurl + "GetMetaBookInfos";
        return new ObSearchMetaBookInfoRequest(serviceUrl, appcode, keyword, start, length);
    }

    /**
     * Paged promotion lookup. The promotion code, start and length are forwarded in that order.
     */
    public SpringAndroidSpiceRequest<GetPromotionRequestResult> requestGetPromotionInfo(String promotionCode, int start, int length){
        String serviceUrl = _shopserviceurl + "GetPromotionInfo";
        return new ObserviceGetPromotionInfo(serviceUrl, appcode, promotionCode, start, length);
    }

    /**
     * The list of Byte item types is handed to the request class unchanged.
     */
    public SpringAndroidSpiceRequest<GetUserFollowRequestResult> requestGetUserFollowInfo(List<Byte> itemType){
        String serviceUrl = _shopserviceurl + "GetUserFollowInfo";
        return new ObserviceGetUserFollowInfo(serviceUrl, appcode, itemType);
    }

    /**
     * Paged wish-list factories for books and, below, magazines, each with its own endpoint and
     * request class.
     */
    public SpringAndroidSpiceRequest<GetUserWishBookInfoResult> requestGetUserWishBookInfo(int start , int length){
        String serviceUrl = _shopserviceurl + "GetUserWishBookInfo";
        return new ObRequestUserWishBookInfo(serviceUrl, appcode, start , length);
    }

    public SpringAndroidSpiceRequest<GetUserWishMagazineInfoResult> requestGetUserWishMagazineInfo(int start, int length){
        String serviceUrl = _shopserviceurl + "GetUserWishMagazineInfo";
        return new ObRequestUserWishMagazineInfo(serviceUrl, appcode, start, length);
    }

    /**
     * A type of 1 selects the book endpoint; any other value, e.g. 0 or 2, selects the magazine
     * endpoint. The type is also forwarded to the request, so the URL and the request's own type
     * always agree.
     */
    public SpringAndroidSpiceRequest<ObIsUerWishRequestResult> requestGetIsUserWishInfo(int type, String id){
        String serviceUrl;
        if(type == 1){
            serviceUrl = _shopserviceurl + "IsUserWishBook";
        }else{
            serviceUrl = _shopserviceurl + "IsUserWishmagazine";
        }
        return new ObRequestIsUserWishInfo(serviceUrl, appcode, id, type);
    }

    /**
     * The appcode parameter shadows the field, so the caller's value is used, not the one from
     * AppConfig; this holds for every message method below. No URL is built here, because the
     * message service reached through SessionManager creates the request.
     */
    public SpringAndroidSpiceRequest<MessageListResponse> requestMessageInfo(String appcode, String rclDirection, String rclTime, int rclCount, boolean crl){
        return SessionManager.getInstance().getService().getMessageService().getMessages(appcode, rclDirection, rclTime, rclCount, crl);
    }

    public SpringAndroidSpiceRequest<MessageListResponse> requestUserMessageInfo(String appcode, String rclDirection, String rclTime, String lsouid, int rclCount, boolean crl){
        // Reads the user id from the session credential when the request is built.
        // requestUserCountNewMessage below takes the id as an argument instead.
        long userId = SessionManager.getInstance().getSession().getAccount().getCredential().getUserId();
        DebugLog.logDebug("message", "b" + userId);
        return SessionManager.getInstance().getService().getMessageService().getUserMessages(appcode,String.valueOf(userId),rclDirection,rclTime,lsouid,rclCount, AuthenticatedRequest.MODE_TWO, crl);
    }

    public SpringAndroidSpiceRequest<UnreadCountResponse> requestCountNewMessage(String appcode, String saveTime){
        // saveTime arrives as text and is parsed with Integer.parseInt, which throws
        // NumberFormatException for non-numeric text or values outside int range before any
        // request exists.
        return SessionManager.getInstance().getService().getMessageService().getNewMessageCount(appcode, Integer.parseInt(saveTime));
    }

    public SpringAndroidSpiceRequest<UnreadCountResponse> requestUserCountNewMessage(String appcode, String lsouid, String saveTime, long userId){
        DebugLog.logDebug("message", "a" + userId);
        // Same Integer.parseInt rule for saveTime. The caller's userId, not the session's, is
        // converted to a decimal string.
        return SessionManager.getInstance().getService().getMessageService().getUserNewMessageCount(appcode, String.valueOf(userId), lsouid, Integer.parseInt(saveTime), AuthenticatedRequest.MODE_TWO);
    }

    public SpringAndroidSpiceRequest<MarkReadResponse> requestSubmitAppMessageRead(String appcode, int postIds){
        // Passes null in the user-id position, where the user variant below passes the session's
        // user id.
        return SessionManager.getInstance().getService().getMessageService().markAppMessageRead(appcode, null, postIds, AuthenticatedRequest.MODE_TWO);
    }

    public SpringAndroidSpiceRequest<MarkReadResponse> requestSubmitUserMessageRead(String appcode, String lsouid, int postIds){
        // The user id comes from the current session's credential and is converted to a decimal
        // string.
        long userId = SessionManager.getInstance().getSession().getAccount().getCredential().getUserId();
        return SessionManager.getInstance().getService().getMessageService().markMessageRead(appcode, String.valueOf(userId), lsouid, postIds, AuthenticatedRequest.MODE_TWO);
    }

    public SpringAndroidSpiceRequest<NotificationListResponse> requestGetUserNotificationInfo(String lsouid, String rclDirection, String rclTime, String appcode, int rclCount, long rclUserId){
        // Uses the caller's rclUserId, converted to a string, rather than the session's id. The
        // argument order differs from the parameter order, so check it when adding fields.
        return SessionManager.getInstance().getService().getMessageService().getNotifications(lsouid,String.valueOf(rclUserId),rclDirection,rclTime,appcode,rclCount, AuthenticatedRequest.MODE_TWO);
    }




    public SpringAndroidSpiceRequest<ObAudioWidgetCoreRequestResult> requestAudioWidget(String subUrl){
        // The session credential's token key is passed as the device-id argument, read at build
        // time, together with AuthorizedRequest.TOKEN_VERSION_2.
        String deviceId = SessionManager.getInstance().getSession().getAccount().getCredential().getTokenKey();
        String serviceUrl = melnevexAudioWidget+  subUrl;
        return new ObserviceAudioWidget(serviceUrl,appcode,deviceId, AuthorizedRequest.TOKEN_VERSION_2);
    }

    public SpringAndroidSpiceRequest<ObAudioWidgetCoreRequestResult> requestAudioWidget(String subUrl, int start , int length){
        // Adds paging as a query string and delegates. For example, subUrl "list", start 0 and
        // length 20 give "list?start=0&length=20" after the audio base.
        String path = subUrl + "?start="+start + "&length=" + length;
        return requestAudioWidget(path);
    }

    public SpringAndroidSpiceRequest<AudioDetailResponse> requestAudioWidgetDetail(String subUrl){
        String serviceUrl = melnevexAudioWidget+  subUrl;
        // Only the full URL is passed, so this factory attaches no app code or token.
        return new AudioDetailRequest(serviceUrl);
    }

    public SpringAndroidSpiceRequest<CanPurchaseProductGooglePlayRequestResult> requestCanPurhcaseProductGooglePlay(String productId){
        // Appends the endpoint name to the separate purchase-check base and forwards the product
        // id with the app code.
        String serviceUrl = mCanpurchseGooglePlayProductUrl + "CanPurchaseProductGooglePlay";
        return new CanPurchaseProductGooglePlayRequest(serviceUrl,appcode,productId);
    }

    // Loads the audio widget package and copies the link URLs of the known entries into AppConfig.
    public void startGetAudioWidgetPackage(ApiSpiceService spiceService, final RequestListener requestListener){
        // The same AppConfig.audioWidgetId is both the path under the audio base and the key
        // argument to execute, with 7200000 milliseconds as the third argument.
        spiceService.execute(
                ObServiceContext.getInstance().requestAudioWidget(AppConfig.audioWidgetId),
                AppConfig.audioWidgetId,
                7200000L, // two hours
                new RequestListener<ObAudioWidgetCoreRequestResult>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // A null outer listener is allowed, and the failure is then not passed on.
                        if(requestListener != null){
                            requestListener.onRequestFailure(spiceException);
                        }
                    }

                    @Override
                    public void onRequestSuccess(ObAudioWidgetCoreRequestResult obAudioWidgetCoreRequestResult) {
                        // A null result skips both the AppConfig update and the outer success
                        // callback, so the caller gets no notice in that case.
                        if(obAudioWidgetCoreRequestResult != null){

                            // Each entry's name is compared against five AppConfig keys, and a
                            // match copies that entry's link URL into the matching static field.
                            // Names that match no key are ignored, and if two entries share a
                            // name, the later one wins.
                            for(AudioBookInfo res: obAudioWidgetCoreRequestResult.getResult().getWidgetList() ){
                                String val = res.getName();
                                if(val.equals(AppConfig.KEY_DEVICE_ID)){
                                    AppConfig.deviceId = res.getLinkUrl();
                                }else if(val.equals(AppConfig.KEY_COVER_IMAGE_URL)){
                                    AppConfig.coverImageUrl = res.getLinkUrl();
                                }else if(val.equals(AppConfig.KEY_COUNTRY_CODE)){
                                    AppConfig.countryCode = res.getLinkUrl();
                                }else if (val.equals(AppConfig.KEY_PUSH_TOKEN)) {
                                    AppConfig.pushToken = res.getLinkUrl();
                                }else if (val.equals(AppConfig.KEY_LOGIN_REQUIRED)){
                                    // Boolean.parseBoolean gives true only for "true" in any
                                    // letter case; any other text, or null, gives false.
                                    AppConfig.loginRequired = Boolean.parseBoolean(res.getLinkUrl());
                                }
                            }

                            // Runs after the loop, so the outer listener already sees the updated
                            // AppConfig values.
                            if(requestListener != null){
                                requestListener.onRequestSuccess(obAudioWidgetCoreRequestResult);
                            }

                        }
                    }
                }
        );
    }



    /**
     * Forwards the id and material type to ObGetItemUrl against GetItemURL.
     */
    public SpringAndroidSpiceRequest<ObItemUrlCore> requestItemUrl(int id, String materialtype){
        String serviceUrl = _shopserviceurl + "GetItemURL";
        return new ObGetItemUrl(serviceUrl, appcode, id, materialtype);
    }


}
