package melnevex.libv3.ui.base.tabs;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

/**
 * Handed on to the tab fragments each container creates, so they share one instance.
 */
public interface FragmentCallback {
    void addIssue(int audi, String magazineCode, String title, AudioBookInfo audioBookInfo);

    void updateIssue(String title, String magazineCode);

    void refresh();

    String getSelectedTitle();

    void showPage(String title);

    String getUserId();

    void pause();
}
