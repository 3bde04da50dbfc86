/*
 * Fragment that fills a sortable list with magazine issues fetched once through a
 * LibraryBookMainView2. loadData builds that view with the fragment's SpiceManager, registers a
 * listener and calls syncIssues. The listener's showIssues callback hands the issues to setItems4
 * and sets loaded, which stops later loadData calls from syncing again. The other overrides tell
 * the base list how to draw each issue: magazine name as title, author as subtitle, and a cover
 * from a URL or a local path. Issues are flat, selectable rows with no sub-items and no actions,
 * and a click only shows a toast.
 */
package melnevex.libv3.ui.base.list;

import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ui.LibraryBookMainView2;
import melnevex.lib.ui.bookmark.IssueGridListener;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.custom.MagazineIssueItemView;

public class MagazineIssueBrowser extends SortableListFragment<MagazineIssueInfo> {

    /**
     * Becomes true only when showIssues delivers data, so until then every loadData call builds a
     * new view and starts another sync.
     */
    private boolean loaded;
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    @Override
    public List<ItemComparator<MagazineIssueInfo>> createSortOptions() {
        List<ItemComparator<MagazineIssueInfo>> list = new ArrayList<>();
        // Alphabetical option: pick returns the issue whose magazine name sorts first by
        // String.compareTo, which compares character codes and so is case-sensitive, and returns a
        // on equal names. Example: "Alpha" against "Beta" gives the Alpha issue.
        list.add(new ItemComparator<MagazineIssueInfo>() {
            @Override
            public String getName() {
                return "A to Z";
            }

            @Override
            public MagazineIssueInfo pick(MagazineIssueInfo a, MagazineIssueInfo b) {
                return a.getMagazineName().compareTo(b.getMagazineName()) <= 0 ? a : b;
            }
        });

        // Reverse option: pick returns the issue whose name sorts later, again a on a tie, so
        // "Alpha" against "Beta" gives the Beta issue.
        list.add(new ItemComparator<MagazineIssueInfo>() {
            @Override
            public String getName() {
                return "Z to A";
            }

            @Override
            public MagazineIssueInfo pick(MagazineIssueInfo a, MagazineIssueInfo b) {
                return a.getMagazineName().compareTo(b.getMagazineName()) >= 0 ? a : b;
            }
        });

        return list;
    }

    @Override
    public void loadData() {
        if (!loaded) {

            // The view is used only as a loader here: it is never added to a layout, and results
            // reach the list solely through the listener set below.
            LibraryBookMainView2 libraryView = new LibraryBookMainView2(getActivity(), spiceManager, null, false);
            libraryView.setListener(new IssueGridListener() {
                @Override
                public void setGridItem(MagazineIssueItemView item) {
                }

                @Override
                public void showIssues(List<MagazineIssueInfo> issues) {
                    // The list contents are replaced before loaded is set, so if this callback
                    // never runs, loaded stays false and a later loadData call syncs again.
                    setItems4(issues);
                    Toast.makeText(getActivity(), "Loaded", Toast.LENGTH_SHORT).show();
                    loaded = true;
                }

                @Override
                public void addView(View view) {

                }

                @Override
                public void showIssue(MagazineIssueInfo issue) {

                }

                @Override
                public void refresh() {

                }

                @Override
                public void removeIssue(MagazineIssueInfo issue) {

                }

                @Override
                public void clearView() {

                }

                @Override
                public void hide() {
                    // This toast is the only response when the view calls hide, and loaded is left
                    // false.
                    Toast.makeText(getActivity(), "Null, Empty", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void showError(String result) {

                }

                @Override
                public void bindItem(MagazineIssueItemView itemview, String itemUserBookMapId, int position, IssueItemController bookmarkItemView) {

                }
            });

            // Starts the sync with the listener already registered; issues reach the list only
            // through showIssues, and the toast below shows once this call returns.
            libraryView.syncIssues(false);
            Toast.makeText(getActivity(), "Start Load", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public String getTitle(MagazineIssueInfo data) {
        return data.getMagazineName();
    }

    @Override
    public String getSubtitle(MagazineIssueInfo data) {
        return data.getAuthor();
    }

    @Override
    public String getImageUrl(MagazineIssueInfo data) {
        return data.isSample() ? data.getCoverUrl() : "enfile://" + data.getCoverPath();
    }

    @Override
    public boolean isSelectable(MagazineIssueInfo data) {
        return true;
    }

    @Override
    public boolean hasSubItems(MagazineIssueInfo data) {
        // Every issue is a leaf row, which matches getSubItems returning null.
        return false;
    }

    @Override
    public List<MagazineIssueInfo> getSubItems(MagazineIssueInfo button) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, final ListItem<MagazineIssueInfo> item) {
        // A click only echoes the magazine name; no issue is opened.
        Toast.makeText(getActivity(), "click " + item.getItem().getMagazineName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onAction(String actionTag, List<ListItem<MagazineIssueInfo>> selected) {
        return false;
    }

    @Override
    public List<String> getActions() {
        return new ArrayList<>();
    }

}
