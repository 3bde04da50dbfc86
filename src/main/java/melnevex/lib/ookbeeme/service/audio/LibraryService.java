/*
 * Builds, without running them, the spice requests for a user's library, free items, purchase
 * checks, wishlist and library sync. Most library methods switch on version. Version 2 builds the
 * URL from melnevex.lib.config.AppConfig.appFolderName and the token's numeric id, and passes the
 * raw access token with token version 2. Version 3 puts the user id in the path and hands the
 * whole AccessToken to a different request class, mostly with the client key from
 * melnevex.lib.v3.app.AppConfig. The wishlist methods instead take the token string, protocol,
 * user id and app code from the caller. The methods at the end are aliases.
 */
package melnevex.lib.ookbeeme.service.audio;

import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.ServiceUrl;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;
import melnevex.lib.ookbeeme.service.account.ValueResponse;
import melnevex.lib.v3.app.AppConfig;

public class LibraryService extends ServiceUrl {

	public LibraryService(String apiUrl, String proxyKey) {
		super(apiUrl, proxyKey);
	}

	/**
	 * get list of chapter
	 * 
	 * @param libraryId
	 *            Id of book that want to get chapter
	 * @return chapter list
	 */
	public SpringAndroidSpiceRequest<ChapterListResponse> getChapters(final AccessToken token, final int libraryId, int version) {
		// Version 2 gives app/{folder}/user/{numericId}/library/{libraryId}/chapters. Version 3
		// keeps the same app folder name, unlike the other version-3 branches, but puts the user
		// id in the path. Any other version returns null.
		SpringAndroidSpiceRequest<ChapterListResponse> audioRequest = null;
		if (version == 2) {
			String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + token.getMelnevexNumericId() + "/library/" + libraryId + "/chapters";
			audioRequest = new AudioDetailPostRequest(url, melnevex.lib.config.AppConfig.appFolderName, token.getAccessToken(), 2);
		} else if (version == 3) {
			String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + token.getUserId() + "/library/" + libraryId + "/chapters";
			audioRequest = new AudioDetailRequest2(url, token);
		}
		return audioRequest;
	}

	/**
	 * Get all library item from user.
	 */
	public SpringAndroidSpiceRequest<AudioLibraryResponse> getLibrary(final AccessToken token, int version) {
		// Version 3 fills the app segment with the client key from the v3 AppConfig. A version
		// other than 2 or 3 leaves audioRequest null, and null is what is returned.
		SpringAndroidSpiceRequest<AudioLibraryResponse> audioRequest = null;
		if (version == 2) {
			String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + token.getMelnevexNumericId() + "/library";
			audioRequest = new AudioLibraryPageRequest(url, melnevex.lib.config.AppConfig.appFolderName, token.getAccessToken(), 2);
		} else if (version == 3) {
			String url = getUrl() + "app/" + AppConfig.getInstance().getClientKey() + "/user/" + token.getUserId() + "/library";
			audioRequest = new AudioLibraryRequest(url, token);
		} else
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");

		return audioRequest;
	}

	/**
	 * get library item info.
	 */
	public SpringAndroidSpiceRequest<SuccessResponse> getLibraryBook(final AccessToken token, int BookId, int version) {
		// Both versions address library/{BookId}. Which request class is built depends only on
		// version, and any other version returns null.
		SpringAndroidSpiceRequest<SuccessResponse> audioRequest = null;
		if (version == 2) {
			String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + token.getMelnevexNumericId() + "/library/" + BookId;
			audioRequest = new AudioCompleteRequest(url, melnevex.lib.config.AppConfig.appFolderName, token.getAccessToken(), 2);
		} else if (version == 3) {
			String url = getUrl() + "app/" + AppConfig.getInstance().getClientKey() + "/user/" + token.getUserId() + "/library/" + BookId;
			audioRequest = new AudioLibraryDeleteRequest(url, token);
		} else
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");

		return audioRequest;
	}

	/**
	 * Targets the same library/{ItemId} URL as getLibraryBook, but builds different request
	 * classes for each version.
	 */
	public SpringAndroidSpiceRequest<SuccessResponse> getLibraryStatus(final AccessToken token, int ItemId, int version) {
		SpringAndroidSpiceRequest<SuccessResponse> audioRequest = null;
		if (version == 2) {
			String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + token.getMelnevexNumericId() + "/library/" + ItemId;
			audioRequest = new AudioLibraryRemoveRequest(url, melnevex.lib.config.AppConfig.appFolderName, token.getAccessToken(), 2);
		} else if (version == 3) {
			String url = getUrl() + "app/" + AppConfig.getInstance().getClientKey() + "/user/" + token.getUserId() + "/library/" + ItemId;
			audioRequest = new AudioFileDownloadRequest(url, token);
		} else
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");

		return audioRequest;
	}

	/**
	 * generate download link
	 */
	public SpringAndroidSpiceRequest<LibraryItemListResponse> getDownloadLink(final AccessToken token, int itemId, int version) {
		// Appends /download to the item path. With version 2, numeric id 7 and item 5, the path
		// ends user/7/library/5/download.
		SpringAndroidSpiceRequest<LibraryItemListResponse> audioRequest = null;
		if (version == 2) {
			String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + token.getMelnevexNumericId() + "/library/" + itemId + "/download";
			audioRequest = new AudioFileUrlRequest(url, melnevex.lib.config.AppConfig.appFolderName, token.getAccessToken(), 2);
		} else if (version == 3) {
			String url = getUrl() + "app/" + AppConfig.getInstance().getClientKey() + "/user/" + token.getUserId() + "/library/" + itemId + "/download";
			audioRequest = new AudioFileRequest(url, token);
		} else
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");
		return audioRequest;
	}

	/**
	 * get free item if it can.
	 */
	public SpringAndroidSpiceRequest<AudioStatusResponse> getFreeItem(final AccessToken token, final String itemId, int version) {
		// Both branches POST with no body to getfree/{itemId}. The version-2 inline
		// AuthenticatedRequest sets its token, app code and token version inside fetchResult,
		// before createRestTemplate() builds the template. The other branch uses an inline
		// AuthorizedRequest that holds the AccessToken, builds its version-3 path from the client
		// key and user id, and posts through createRestTemplate2().
		SpringAndroidSpiceRequest<AudioStatusResponse> freeItemRequest = null;
		if (version == 2) {
			String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + token.getMelnevexNumericId() + "/getfree/" + itemId;
			// Named apart from the request's own token field, which would hide the parameter.
			final AccessToken accessToken = token;
			freeItemRequest = new AuthenticatedRequest(url, AudioStatusResponse.class) {

				@Override
				public Object loadDataFromNetwork() throws Exception {
					return fetchResult();
				}

				public AudioStatusResponse fetchResult() throws Exception {
					setToken(accessToken.getAccessToken());
					setAppCode(melnevex.lib.config.AppConfig.appFolderName);
					setTokenVersion(2);
					
					return createRestTemplate().postForObject(getUrl(), null, AudioStatusResponse.class, new Object[0]);
				}

			};
		} else {
			String url = null;
			if (version == 3) {
				url = getUrl() + "app/" + AppConfig.getInstance().getClientKey() + "/user/" + token.getUserId() + "/getfree/" + itemId;
			} else
				new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");
			freeItemRequest = new AuthorizedRequest(AudioStatusResponse.class, url, token) {

				@Override
				public Object loadDataFromNetwork() throws Exception {
					return fetchResult();
				}

				public AudioStatusResponse fetchResult() throws Exception {
					return createRestTemplate2().postForObject(getUrl(), null, AudioStatusResponse.class, new Object[0]);
				}

			};
		}

		return freeItemRequest;
	}
	
	/**
	 * remove from wishlist
	 */
	public SpringAndroidSpiceRequest<SuccessResponse> deleteWishlistItem(final String token, final int protocol, int melnevexId, String appCode, int deleteId) {
		// The appCode argument only shapes the URL. The request itself always gets
		// melnevex.lib.config.AppConfig.appFolderName as its app code, along with the caller's
		// token string and protocol.
		String url = getUrl() + "app/" + appCode + "/user/" + melnevexId + "/wishlist/delete/" + deleteId;
		SpringAndroidSpiceRequest<SuccessResponse> wishlistRequest = new AudioBookmarkRequest(url, melnevex.lib.config.AppConfig.appFolderName, token, protocol);
		return wishlistRequest;
	}
	
	/**
	 * get wishlist status, the audio id is the last segment of the path
	 */
	public SpringAndroidSpiceRequest<AudioStatusResponse> getWishlistStatusByPath(final String token, final int protocol, int melnevexId, String appCode, String path) {
		// Takes the last slash-separated piece of path as the audio id: audio/42 and audio/42/
		// both give 42, because split drops trailing empty strings. A last piece that is empty or
		// not a number throws NumberFormatException, and a path made only of slashes yields an
		// empty array and ArrayIndexOutOfBoundsException, all before any request is built.
		String[] pathSplit = path.split("/");
		int currentIndex = pathSplit.length - 1;
		int audioId = Integer.parseInt(path.split("/")[currentIndex]);
		SpringAndroidSpiceRequest<AudioStatusResponse> wishlistRequest = getWishlistStatus(token, protocol, melnevexId, appCode, audioId);
		return wishlistRequest;
	}
	
	/**
	 * get wishlist status
	 */
	public SpringAndroidSpiceRequest<AudioStatusResponse> getWishlistStatus(final String token, final int protocol, int melnevexId, String appCode, int audioId) {
		// Builds wishlist/status/{audioId} for the given user. As with the other wishlist
		// builders, the caller's token string and protocol number go to the request unchanged.
		String url = getUrl() + "app/" + appCode + "/user/" + melnevexId + "/wishlist/status/" + audioId;
		SpringAndroidSpiceRequest<AudioStatusResponse> wishlistRequest = new AudioProgressRequest(url, melnevex.lib.config.AppConfig.appFolderName, token, protocol);
		return wishlistRequest;
	}

	/**
	 * add to wishlist
	 */
	public SpringAndroidSpiceRequest<AudioStatusResponse> addToWishlist(String token, int protocol, int melnevexId, String appCode, int addId) {
		// Uses ProductRequest, which POSTs with no body and decodes an AudioStatusResponse. For
		// example, user 7, app abc and item 9 give app/abc/user/7/wishlist/add/9.
		String url = getUrl() + "app/" + appCode + "/user/" + melnevexId + "/wishlist/add/" + addId;
		ProductRequest productRequest = new ProductRequest(url, melnevex.lib.config.AppConfig.appFolderName, token, protocol);
		return productRequest;
	}

	/**
	 * get wishlist
	 */
	public SpringAndroidSpiceRequest<AudioBookResponse> getWishlist(String token, int protocol, int melnevexId, String appCode) {
		// Returns an AudioBookResponse, so each wishlist entry arrives as an AudioBookInfo.
		String url = getUrl() + "app/" + appCode + "/user/" + melnevexId + "/wishlist";
		SpringAndroidSpiceRequest<AudioBookResponse> wishlistRequest = new AudioPurchaseRequest(url, melnevex.lib.config.AppConfig.appFolderName, token, protocol);
		return wishlistRequest;
	}

	public SpringAndroidSpiceRequest<AudioStatusResponse> canPurchase(AccessToken token, final String reciept, String itemId, int version) {
		// Unlike the library URLs, this path has no app segment:
		// user/{numericId}/canpurchase/{itemId}. The inline request sets the access token, the app
		// folder name and token version 2 in fetchResult before creating the template, then issues
		// a GET.
		String url = getUrl() + "user/" + token.getMelnevexNumericId() + "/canpurchase/" + itemId;
		final AccessToken accessToken = token;
		AuthenticatedRequest authenRequest = new AuthenticatedRequest(url, AudioStatusResponse.class) {

			@Override
			public Object loadDataFromNetwork() throws Exception {
				return fetchResult();
			}

			public AudioStatusResponse fetchResult() throws Exception {
				setToken(accessToken.getAccessToken());
				setAppCode(melnevex.lib.config.AppConfig.appFolderName);
				setTokenVersion(2);
				return createRestTemplate().getForObject(getUrl(), AudioStatusResponse.class, new Object[0]);
			}
		};
		return authenRequest;
	}

	public SpringAndroidSpiceRequest<ValueResponse> syncLibrary(int melnevexId, List<SyncItem> items) {
		// No token is passed in. LibrarySyncRequest reads it from the current SessionManager
		// session when it is constructed, so a session with an account token must exist before
		// this call.
		String url = getUrl() + "app/" + melnevex.lib.config.AppConfig.appFolderName + "/user/" + melnevexId + "/sync";
		LibrarySyncRequest audioRequest = new LibrarySyncRequest(url, melnevex.lib.config.AppConfig.appFolderName, items);
		return audioRequest;
	}

	// The names the callers use.
	public SpringAndroidSpiceRequest<AudioStatusResponse> addToLibrary(AccessToken token, String itemId, int version) { return getFreeItem(token, itemId, version); }
	/**
	 * addToLibrary and addFreeItem both call getFreeItem. The verify and check names all call
	 * canPurchase. The wishlist names spelled with a capital L forward to the matching wishlist
	 * builders.
	 */
	public SpringAndroidSpiceRequest<AudioStatusResponse> addFreeItem(AccessToken token, String itemId, int version) { return getFreeItem(token, itemId, version); }
	public SpringAndroidSpiceRequest<AudioStatusResponse> verifyPurchasable(AccessToken token, String receipt, String itemId, int version) { return canPurchase(token, receipt, itemId, version); }
	public SpringAndroidSpiceRequest<AudioStatusResponse> checkPurchasable(AccessToken token, String receipt, String itemId, int version) { return canPurchase(token, receipt, itemId, version); }
	public SpringAndroidSpiceRequest<AudioStatusResponse> checkItemStatus(AccessToken token, String receipt, String itemId, int version) { return canPurchase(token, receipt, itemId, version); }
	public SpringAndroidSpiceRequest<AudioStatusResponse> checkCanPurchase(AccessToken token, String receipt, String itemId, int version) { return canPurchase(token, receipt, itemId, version); }
	public SpringAndroidSpiceRequest<AudioStatusResponse> addToWishList(String token, int protocol, int melnevexId, String appCode, int addId) { return addToWishlist(token, protocol, melnevexId, appCode, addId); }
	public SpringAndroidSpiceRequest<SuccessResponse> removeFromWishList(String token, int protocol, int melnevexId, String appCode, int deleteId) { return deleteWishlistItem(token, protocol, melnevexId, appCode, deleteId); }
	public SpringAndroidSpiceRequest<AudioStatusResponse> checkWishList(String token, int protocol, int melnevexId, String appCode, int audioId) { return getWishlistStatus(token, protocol, melnevexId, appCode, audioId); }
	public SpringAndroidSpiceRequest<AudioStatusResponse> getWishListStatus(String token, int protocol, int melnevexId, String appCode, int audioId) { return getWishlistStatus(token, protocol, melnevexId, appCode, audioId); }
	public SpringAndroidSpiceRequest<AudioBookResponse> getWishList(String token, int protocol, int melnevexId, String appCode) { return getWishlist(token, protocol, melnevexId, appCode); }
}
