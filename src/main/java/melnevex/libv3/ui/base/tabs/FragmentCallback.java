/*
 * Callbacks that tab pages use to reach their host: opening shop widgets and pages, navigating by
 * title and magazine code, login and logout, the user id and result dialogs.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

public interface FragmentCallback {
    void openShopWidget(int audi, String magazineCode, String title, AudioBookInfo audioBookInfo);

    void navigate(String title, String magazineCode);

    void openPage(String title, String url);

    void onLogoutRequested();

    String getSelectedTitle();

    void showPage(String title);

    String getUserId();

    void showLogin();

    void showResultDialog(String title, String message);
}
