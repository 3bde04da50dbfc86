/*
 * Each tap records its action code in actionType and then builds a new ShopActionHelper or
 * DeepLinkRouter for that one call, so no helper or router is kept between calls. Helpers get item
 * type 1 for books and 2 for all other item types, and item links are reduced to an id by
 * extractId first. Widget and plain link taps go through openWidgetList instead, with a null
 * sub-list and position 0 unless a sub-widget was tapped.
 */
package melnevex.libv3.callback;

import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;

import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;

/**
 * The shop actions of a screen that lists one kind of item: itemType 1 is books, any other value
 * magazines (2) or newspapers (3). Widget and link taps open through DeepLinkRouter, item menu
 * actions through ShopActionHelper with the action's code (0 detail, 2 menu, 3 and 4 buy, 5 to 10
 * the other menu rows).
 */
public class ShopActionHandler implements ShopActions {

    private final Fragment fragment;
    private final SpiceManager spiceManager;
    private final int itemType;
    /**
     * Starts at -1 and is overwritten by every item action, so it always holds the code of the
     * latest one.
     */
    private int actionType = -1;

    public ShopActionHandler(Fragment fragment, SpiceManager spiceManager, int itemType) {
        this.fragment = fragment;
        this.spiceManager = spiceManager;
        this.itemType = itemType;
    }

    @Override
    public void openWidget(WidgetInfo widget, String title) {
        openWidgetList(widgetLink(widget), title, null, 0);
    }

    @Override
    public void openLink(String url, String title) {
        openWidgetList(url, title, null, 0);
    }

    @Override
    public void openWidgetSubList(WidgetInfo widget, String title, WidgetInfo subWidget, int position) {
        // The tapped sub-widget's own sub-widgets are handed to the router together with the row
        // position.
        openWidgetList(widgetLink(widget), title, subWidget.getSubListSubwidgets(), position);
    }

    @Override
    public void openDeepLink(String url) {
        openItem(0, url);
    }

    @Override
    public void openFilter(String url, FilterDropdown filter) {
        openItem(3, url);
    }

    @Override
    public void openFilterPage(String url, FilterDropdown filter, int position) {
        openItem(4, url);
    }

    @Override
    public void showDialog(String url, FilterDropdown filter) {
        // Code 2 is the menu action; books are looked up by their id, other types get the whole
        // url.
        actionType = 2;
        if (itemType == 1) {
            new ShopActionHelper(fragment.getActivity(), 1, actionType, spiceManager).checkWishState(extractId(url), filter);
        } else {
            new ShopActionHelper(fragment.getActivity(), 2, actionType, spiceManager).checkWishStateFromUrl(url, filter);
        }
    }

    @Override
    public void openCategory(String url) {
        openItem(5, url);
    }

    @Override
    public void openMagazine(String url) {
        openItem(6, url);
    }

    @Override
    public void openIssue(String url) {
        openItem(7, url);
    }

    @Override
    public void openAuthor(String url) {
        openItem(8, url);
    }

    @Override
    public void openTag(String url) {
        openItem(9, url);
    }

    @Override
    public void openCollection(String url) {
        openItem(10, url);
    }

    @Override
    public void onBookClick(BookInfo book) {
    }

    @Override
    public void onBookDownload(BookInfo book) {
    }

    @Override
    public void onBookBuy(BookInfo book) {
    }

    @Override
    public void onBookShare(BookInfo book) {
    }

    // Books load by the id after "?id="; magazine links load the issue when they name one
    // (".../magazine/issue?id=7"), else the magazine.
    private void openItem(int action, String url) {
        actionType = action;
        String id = extractId(url);
        if (itemType == 1) {
            new ShopActionHelper(fragment.getActivity(), 1, actionType, spiceManager).loadBook(id);
        } else {
            ShopActionHelper helper = new ShopActionHelper(fragment.getActivity(), 2, actionType, spiceManager);
            int magazineIndex = url.indexOf("magazine");
            String rest = magazineIndex < 0 ? url : url.substring(magazineIndex + "magazine".length());
            if (rest.contains("issue")) {
                helper.loadMagazineIssue(id);
            } else {
                helper.loadMagazine(id);
            }
        }
    }

    // A widget without a link opens the widget list by its id.
    private String widgetLink(WidgetInfo widget) {
        // A null or empty link counts as no link.
        if (widget.getLinkUrl() != null && !widget.getLinkUrl().equals("")) {
            return widget.getLinkUrl();
        }
        // For example, widget id 12 gives bundlePrefix + "://widget/list?id=12".
        return AppConfig.bundlePrefix + "://widget/list?id=" + widget.getId();
    }

    // the part after "?id=", or the url itself when there is none
    private String extractId(String url) {
        int index = url.indexOf("?id=");
        return index < 0 ? url : url.substring(index + "?id=".length());
    }

    private void openWidgetList(String url, String title, List<WidgetInfo> widgets, int position) {
        // Each call builds a new router with a new BookDetailFragment, so no router state carries
        // over between taps.
        DeepLinkRouter router = new DeepLinkRouter(fragment.getActivity(), spiceManager, new BookDetailFragment());
        router.handleUri(url, title);
        router.setDisplayMode(1);
        router.setWidgets(widgets, position);
    }
}
