package melnevex.libv3.callback;

/**
 * Where DeepLinkRouter sends the links it does not open itself. FragmentTabs implements it and
 * turns each call into a tab and sub-tab selection; the argument is the rest of the link after its
 * prefix (for example "book" or "feature").
 */
public interface NavigationActions {
    /** Opens the message dialog; inbox selects the user tab, otherwise the app (news) tab. */
    void showMessage(boolean inbox, String href);

    void showLibraryReading(String query);

    void showLibraryAll(String query);

    void showPromotion();

    void showTopCharts(String query);

    void showFollowList(String query);

    void showWishlist(String query);

    void showBrowse(String query);

    void showCategories(String query);

    void showBook(String query);

    void showAudio(String query);

    void showNews(String query);

    void showMagazine(String query);

    /** Share-to-unlock promotion: code is the promotion id, contentTag tells the kind of link. */
    void showSharePromotion(String code, String contentTag);
}
