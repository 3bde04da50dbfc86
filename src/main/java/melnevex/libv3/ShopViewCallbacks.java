/*
 * Callback contract from shop and shelf views back to their host: shelf item actions, link, widget
 * and book selection, paging and range changes, loading and message display, data and error
 * states, lifecycle events, and navigation or account actions. Only onAttach has a default body,
 * so an implementor supplies every other method.
 */
package melnevex.libv3;

import android.view.View;

import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.WidgetInfo;

public interface ShopViewCallbacks {
    /**
     * Called when the callbacks are handed to a view; no implementor needs it.
     */
    default void onAttach() {
    }

    /**
     * Every shelf item callback receives the same four arguments: the view, the shelf id, the
     * media id and the position.
     */
    void onShelfItemClicked(View v, String shelfId, String mediaId, int pos);

    void onShelfItemRemoved(View v, String shelfId, String mediaId, int pos);

    void onShelfItemLongClicked(View v, String shelfId, String mediaId, int pos);

    void onShelfItemMenu(View v, String shelfId, String mediaId, int pos);

    void onShelfItemDetails(View v, String shelfId, String mediaId, int pos);

    void onShelfItemPreview(View v, String shelfId, String mediaId, int pos);

    void onShelfItemFavorite(View v, String shelfId, String mediaId, int pos);

    void onShelfItemDownloaded(View v, String shelfId, String mediaId, int pos);

    void onLinkOpened(String title, String link, int pos);

    void setLoadingVisible(String label, boolean isVisible);

    void showMessage(String msg);

    void onWidgetSelected(WidgetInfo widget, int pos);

    void onBookClicked(BookInfo book, int pos);

    void onPageChanged(int pos);

    void onEmptyState();

    void onItemRangeChanged(int from, int to);

    void onNetworkError();

    void onScrolledToEnd();

    void onPause();

    void onResume();

    void onStop();

    void onDataLoaded();

    void onBackPressed();

    void onClose();

    void onNext();

    void onPrevious();

    void onRetry();

    void onRefresh();

    void onHelp();

    void onSearch();

    void onSettings();

    void onLogin();

    void onLogout();
}
