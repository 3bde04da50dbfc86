/*
 * Fragment that lists magazine issues in levels, where a row's children are the loaded issues that
 * share its head code. loadData creates a LibraryMagazineMainView2, keeps it in issueLoader and
 * calls syncWithServer. The listener's showIssues callback feeds the result to setItems4 and sets
 * loaded. Later, hasSubItems and getSubItems filter the same loader's library issues with
 * MagazineIssues.filterByHeadCode, so loadData must run before the base list asks about sub-items.
 * Row titles switch from magazine name to issue name once getLevelCount() goes above 1.
 */
package melnevex.libv3.ui.base.list;

import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.MagazineIssues;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ui.LibraryMagazineMainView2;
import melnevex.lib.ui.bookmark.IssueGridListener;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.custom.MagazineIssueItemView;

public class MagazineIssueFragment extends SortableListFragment<MagazineIssueInfo> {

    /**
     * Set only inside showIssues, so until data arrives each loadData call replaces issueLoader
     * with a fresh loader and syncs again.
     */
    private boolean loaded;
    /**
     * Created by loadData and kept afterwards, because the sub-item methods read its library
     * issues; it is null before the first loadData call.
     */
    private LibraryMagazineMainView2 issueLoader;
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    @Override
    public List<ItemComparator<MagazineIssueInfo>> createSortOptions() {
        List<ItemComparator<MagazineIssueInfo>> list = new ArrayList<>();
        // Alphabetical option: pick returns the issue whose magazine name sorts first by
        // case-sensitive String.compareTo, and returns a on a tie. For example, "Alpha" against
        // "Beta" gives Alpha.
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

        // Reverse option: pick returns the later-sorting name, again a on a tie, so "Alpha"
        // against "Beta" gives Beta.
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

            // Replaces any earlier loader, and the sub-item methods then read from this new one.
            issueLoader = new LibraryMagazineMainView2(getActivity(), spiceManager, null, false);
            issueLoader.setEventListener(new IssueGridListener() {
                @Override
                public void setGridItem(MagazineIssueItemView item) {
                }

                @Override
                public void showIssues(List<MagazineIssueInfo> issues) {
                    // Replaces the list contents; loaded is set afterwards, so only a delivered
                    // result stops later syncs.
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
                    // This toast is the only response when the loader calls hide, and loaded stays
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

            // Starts the server sync after the listener is registered; results arrive only through
            // showIssues.
            issueLoader.syncWithServer(false);
            Toast.makeText(getActivity(), "Start Load", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public String getTitle(MagazineIssueInfo data) {
        // When getLevelCount() exceeds 1 the row is labelled with its issue name, otherwise with
        // its magazine name. For example, a count of 2 shows getIssueName().
        return getLevelCount() > 1 ? data.getIssueName() : data.getMagazineName();
    }

    @Override
    public String getSubtitle(MagazineIssueInfo data) {
        return "";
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
        // True when at least one loaded issue shares this item's head code. It builds the whole
        // filtered list only to test its size, and it needs issueLoader, so loadData must have run
        // first.
        return MagazineIssues.filterByHeadCode(issueLoader.getLibraryIssues(), data.getHeadCode()).size() > 0;
    }

    @Override
    public List<MagazineIssueInfo> getSubItems(MagazineIssueInfo button) {
        // Uses the same filter as hasSubItems, so a row reports children exactly when this list is
        // non-empty.
        return MagazineIssues.filterByHeadCode(issueLoader.getLibraryIssues(), button.getHeadCode());
    }

    @Override
    public void onItemClick(View view, int position, final ListItem<MagazineIssueInfo> item) {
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
