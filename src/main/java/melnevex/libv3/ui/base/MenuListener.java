package melnevex.libv3.ui.base;

/**
 * The drawer's actions that FragmentTabs carries out. DrawerMenu calls one method per row (or per
 * header area); the row ids are given with each method.
 */
public interface MenuListener {
    /** Header, signed out. */
    void requestLogin();

    /** Header "user activity" area: the message dialog. */
    void openUserActivity();

    /** Header inbox area: the notification dialog. */
    void openInbox();

    /** 99030. */
    void openReview();

    /** 99032 and 99040: the row's label names the action to confirm. */
    void openSection(String label);

    /** 99042. */
    void openCashback();

    /** 99035, only when AppConfig.loginRequired. */
    void openBookmarks();

    /** 99036, only when AppConfig.loginRequired. */
    void openSavedList();

    /** 99035 and 99036 otherwise: a link to open. */
    void showNotice(String notice);

    /** 99037. */
    void openInfo();

    /** 99013, the row whose badge counts the cart. */
    void openAds();

    /** 99019, tester accounts only. */
    void openVerify();

    /** 99003. */
    void openSupport();

    /** 99006. */
    void openTheme();
}
