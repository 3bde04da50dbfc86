/*
 * Declares the calls a grid host implements: clearing and adding child views, showing an error,
 * showing one or many MagazineIssueInfo entries, binding a MagazineIssueItemView with a URL, index
 * and IssueItemController, setting a grid item, removing an issue, hiding and refreshing.
 */
package melnevex.lib.ui.bookmark;

import android.view.View;

import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ui.custom.MagazineIssueItemView;

public interface IssueGridListener {
    void clearView();
    void addView(View view);
    void showError(String errorMessage);
    void showIssues(List<MagazineIssueInfo> issues);
    void showIssue(MagazineIssueInfo issue);
    void setGridItem(MagazineIssueItemView view);
    void bindItem(MagazineIssueItemView view, String url, int index, IssueItemController controller);
    void hide();
    void removeIssue(MagazineIssueInfo issue);
    void refresh();
}
