package melnevex.libv3.callback;

import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;

/**
 * Actions a shop widget, grid item or item menu asks its host screen to carry out. The String
 * argument of the item actions is the item's link or code.
 */
public interface ShopActions {
    void openWidget(WidgetInfo widget, String title);

    void openLink(String url, String title);

    void openWidgetSubList(WidgetInfo widget, String title, WidgetInfo subWidget, int position);

    void openDeepLink(String url);

    void openFilter(String url, FilterDropdown filter);

    void openFilterPage(String url, FilterDropdown filter, int position);

    void showDialog(String url, FilterDropdown filter);

    void openCategory(String url);

    void openMagazine(String url);

    void openIssue(String url);

    void openAuthor(String url);

    void openTag(String url);

    void openCollection(String url);

    void onBookClick(BookInfo book);

    void onBookDownload(BookInfo book);

    void onBookBuy(BookInfo book);

    void onBookShare(BookInfo book);
}
