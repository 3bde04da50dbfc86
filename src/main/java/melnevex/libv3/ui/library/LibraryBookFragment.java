/*
 * Shows one library shelf, books when the type is 1 or magazines when it is 2, inside a fragment
 * whose view tree is built once and reused. The shelf is synced and added to its container on the
 * first onStart only, while a request manager runs between onStart and onStop. The shelf's
 * listener and the control-bar buttons switch the fragment between normal, edit, search and sync
 * modes. When the shelf reports it is empty, an empty view replaces it and a dirty flag makes the
 * next refresh rebuild the container. Deleting an issue goes through a confirmation dialog and a
 * worker thread that removes the offline copy and the grid item. It then sends a server request,
 * and its result marks the local database record removed, flagged for upload again if the request
 * failed.
 */
package melnevex.libv3.ui.library;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.tracking.Analytics;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.List;

import melnevex.lib.AppDateUtils;
import melnevex.lib.MiscUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.FlagResponse;
import melnevex.lib.ui.LibraryBookMainView;
import melnevex.lib.ui.LibraryMagazineMainView;
import melnevex.lib.ui.SyncProgressLayout;
import melnevex.lib.ui.bookmark.IssueGridListener;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.custom.MagazineIssueItemView;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.download.adapter.usage.MagazineUsageItem;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.utilities.OfflineStorageManager;

/**
 * Each instance builds only the shelf its type selects, so the other shelf field stays null; the
 * public methods null-check the shelves for that reason.
 */
public class LibraryBookFragment extends Fragment {

    private LibraryMagazineMainView magazineShelf;
    private LibraryBookMainView bookShelf;
    private RelativeLayout shelfContainer;
    private LinearLayout controlBar;
    private FragmentCallback parentCallback;
    private ProgressDialog loadingDialog;

    private Button primaryButton;
    private Button editButton;
    private Button deleteButton;
    private Button syncButton;
    private TextView emptyLabel;
    private Spinner sortSpinner;
    private ButtonBar bookEmptyView;
    private ButtonBar magazineEmptyView;

    /**
     * Set by loadShelves after the first sync, so later onStart calls neither sync again nor
     * re-add the shelf. It also gates refreshShelves and the empty check in showBookShelf and
     * showMagazineShelf.
     */
    private boolean loaded;
    private int type;

    private View rootView;

    /**
     * Static, so it is shared by every instance of this fragment; both listeners' setGridItem
     * overwrite it.
     */
    private static MagazineIssueItemView selectedItem;
    private Handler uiHandler = new Handler();
    /**
     * Started in onStart and stopped in onStop; the shelves receive it for their own requests and
     * deleteFromServer executes the delete request on it.
     */
    private SpiceManager spiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);

    /**
     * Set when the shelf's empty view has replaced the shelf in shelfContainer. While it is set,
     * refresh paths call the reload method, which syncs, clears the container and shows the shelf
     * or empty view again, then clears the flag.
     */
    private boolean bookShelfDirty;
    private boolean magazineShelfDirty;

    /**
     * Static and set by each listener's showIssue just before confirmDelete; the confirmation
     * message and updateSyncState read this field rather than their parameter.
     */
    private static MagazineIssueInfo currentIssue;

    /**
     * A type other than 1 or 2 builds neither shelf and leaves the control bar in its layout
     * state.
     */
    public LibraryBookFragment(int type, FragmentCallback parentCallback) {

        this.type = type;
        this.parentCallback = parentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // rootView outlives the fragment's view, so only the first call inflates the layout and
        // wires the views and shelf; later calls hand back the same tree.
        View v = null;
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_library_book, viewGroup, false);
            initViews();
            v = rootView;
        } else {
            // A retained view still attached to its previous container has to be detached
            // here, because a view can have only one parent and the framework's add would
            // otherwise throw IllegalStateException.
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) p.removeView(rootView);
            v = rootView;
        }

        return v;
    }

    @Override
    public void onStart() {

        super.onStart();
        // loadShelves does its work only on the first start, because loaded stays true afterwards.
        loadShelves();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {

        spiceManager.shouldStop();
        super.onStop();
    }

    public void refreshShelves() {

        // Does nothing before the first load. A dirty shelf is rebuilt in the container, while a
        // clean one, already in the container, is only refreshed in place.
        if (loaded) {
            if (type == 1 && bookShelf != null) {

                if (bookShelfDirty) {
                    reloadBookShelf();
                } else {
                    bookShelf.reloadIssues();
                    bookShelf.refreshGrid();
                }
            }

            if (type == 2 && magazineShelf != null) {

                if (magazineShelfDirty) {
                    reloadMagazineShelf();
                } else {
                    magazineShelf.refreshIssues();
                    magazineShelf.redrawGrid();
                }
            }
        }
    }

    private void initBookShelf() {

        bookShelf = new melnevex.lib.ui.LibraryBookMainView(getActivity(), spiceManager, null, true);
        bookShelf.setRefreshEnabled(true);
        // bookShelfListener receives this shelf's bind, edit, delete and empty events.
        bookShelf.setCallback(bookShelfListener);
    }

    private void initMagazineShelf() {

        // Position 0 is sort by date and position 1 is sort by name, matching the branches in
        // onItemSelected.
        String[] items = new String[] {getActivity().getResources().getString(R.string.sort_by_date), getActivity().getResources().getString(R.string.sort_by_name)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        // Starts invisible; for magazines initControls soon calls showControls, which makes it
        // visible.
        sortSpinner.setVisibility(View.INVISIBLE);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {

               // Both branches act only on the magazine shelf: date shows the flat list and name
               // resets to the top level.
               if (position == 0) {
                   if (type == 2) {
                       magazineShelf.showFlatList();
                   }

               } else {
                   if (type == 2) {
                       magazineShelf.resetToTopLevel();
                   }
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        magazineShelf = new LibraryMagazineMainView(getActivity(), spiceManager, null, true);
        magazineShelf.setRefreshEnabled(true);
        magazineShelf.setActionListener(magazineShelfListener);
    }

    private void initViews() {

        sortSpinner = (Spinner) rootView.findViewById(R.id.sort_spinner);
        emptyLabel = (TextView) rootView.findViewById(R.id.empty_label);

        // Starts hidden; initControls then shows it for magazines and keeps it hidden for books.
        emptyLabel.setVisibility(View.INVISIBLE);

        shelfContainer = (RelativeLayout) rootView.findViewById(R.id.shelf_container);
        controlBar = (LinearLayout) rootView.findViewById(R.id.control_bar);

        if (type == 1) {
            initBookShelf();
        }
        if (type == 2) {
            initMagazineShelf();
        }

        primaryButton = (Button) rootView.findViewById(R.id.primary_button);
        editButton = (Button) rootView.findViewById(R.id.edit_button);
        deleteButton = (Button) rootView.findViewById(R.id.delete_button);
        syncButton = (Button) rootView.findViewById(R.id.sync_button);

        // One listener serves all four buttons and dispatches on the view id.
        primaryButton.setOnClickListener(buttonClickListener);
        editButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);
        syncButton.setOnClickListener(buttonClickListener);
        // Runs last because hideControls and showControls use controlBar, sortSpinner and
        // emptyLabel found above.
        initControls();
    }

    private void initControls() {

        if (type == 1) {
            hideControls();
        }
        if (type == 2) {
            showControls();
        }
    }

    private void hideControls() {

        controlBar.setVisibility(View.GONE);
        sortSpinner.setVisibility(View.INVISIBLE);
        emptyLabel.setVisibility(View.INVISIBLE);
    }

    private void loadShelves() {

        // loaded is still false when showBookShelf or showMagazineShelf runs here, so their empty
        // check is skipped and the shelf is always added on first load. Later emptiness reaches
        // the fragment through the listener's hide callback.
        if (!loaded) {
            if (type == 1) {
                bookShelf.syncData(true, true);
                showBookShelf();
            }

            if (type == 2) {
                magazineShelf.syncFromServer(true);
                showMagazineShelf();
            }

            loaded = true;
        }
    }

    private void showBookShelf() {

        // Once loaded, an empty visible list puts the empty view in the shelf's place. Callers
        // clear shelfContainer first when reloading, because adding a view that already has a
        // parent throws IllegalStateException.
        if ((loaded) && bookShelf.getVisibleIssues().isEmpty()) {
            showBookEmptyView();
        } else {
            shelfContainer.addView(bookShelf);
        }
    }

    private void showMagazineShelf() {

        if ((loaded) && magazineShelf.getActiveIssues().isEmpty()) {
            showMagazineEmptyView();
        } else {
            shelfContainer.addView(magazineShelf);
        }
    }

    /**
     * Modes reset all four buttons with this, then show only the ones they need.
     */
    private void hideButtons() {

        primaryButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        syncButton.setVisibility(View.GONE);
    }

    /**
     * Shows the bar with the sync button alone; callers hide the other buttons first.
     */
    private void showSyncControls() {

        controlBar.setVisibility(View.VISIBLE);
        sortSpinner.setVisibility(View.INVISIBLE);
        emptyLabel.setVisibility(View.INVISIBLE);
        syncButton.setVisibility(View.VISIBLE);
    }

    private void showControls() {

        controlBar.setVisibility(View.VISIBLE);
        sortSpinner.setVisibility(View.VISIBLE);
        emptyLabel.setVisibility(View.VISIBLE);
    }

    private void showBookEmptyView() {

        // Built once and reused. Confirm reloads the shelf, cancel opens the shop's books section,
        // and neutral puts the shelf back showing downloaded items and enters edit mode.
        if (bookEmptyView == null) {
            bookEmptyView = new ButtonBar(getActivity(), 1, new ButtonBar.ButtonBarListener() {

                @Override
                public void onConfirm() {

                    reloadBookShelf();
                }

                @Override
                public void onCancel() {
                    ShopManager.getInstance().getNavigator().navigate(getActivity().getResources().getString(R.string.shop_section), getResources().getString(R.string.shop_books));
                }

                @Override
                public void onNeutral() {
                    controlBar.setVisibility(View.VISIBLE);
                    shelfContainer.removeAllViews();
                    bookShelf.showDownloaded();
                    shelfContainer.addView(bookShelf);
                    onEditClicked();
                }
            });
        }
        // The cancel text and hidden neutral button are applied again each time the view is shown.
        bookEmptyView.setCancelText(getResources().getString(R.string.empty_library));
        bookEmptyView.setNeutralVisibility(View.GONE);

        shelfContainer.removeAllViews();
        shelfContainer.addView(bookEmptyView);
    }

    private void showMagazineEmptyView() {

        if (magazineEmptyView == null) {
            // Built once and reused. Confirm reloads the shelf, cancel opens the shop's magazines
            // section, and neutral puts the shelf back showing removed issues with the primary and
            // delete buttons.
            magazineEmptyView = new ButtonBar(getActivity(), 2, new ButtonBar.ButtonBarListener() {

                @Override
                public void onConfirm() {

                    reloadMagazineShelf();
                }

                @Override
                public void onCancel() {
                    ShopManager.getInstance().getNavigator().navigate(getActivity().getResources().getString(R.string.shop_section), getResources().getString(R.string.shop_magazines));
                }

                @Override
                public void onNeutral() {
                    shelfContainer.removeAllViews();
                    hideButtons();
                    primaryButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    magazineShelf.showRemovedIssues();
                    shelfContainer.addView(magazineShelf);
                }
            });
        }
        // getResources needs the fragment attached to an activity, so the text is set only when
        // attached; the empty view is shown either way.
        if (isAdded()) {

            magazineEmptyView.setCancelText(getResources().getString(R.string.empty_library));
        }
        magazineEmptyView.setNeutralVisibility(View.GONE);

        shelfContainer.removeAllViews();
        shelfContainer.addView(magazineEmptyView);
    }

    /**
     * The message comes from currentIssue: for magazines it is the confirm text, magazine name and
     * issue name, joined by spaces, and for books the issue name alone. Cancel does nothing, while
     * confirm shows the loading dialog and does the rest on a new thread.
     */
    private void confirmDelete(final MagazineIssueInfo info) {

        String msg;
        if (type == 2) {
            msg = getString(R.string.delete_confirm_message) + " " + currentIssue.getMagazineName() + " " + currentIssue.getIssueName();
        } else {
            msg = getString(R.string.delete_confirm_message) + " " + currentIssue.getIssueName();
        }
        DialogHelper.showDialog(getActivity(), true, getString(R.string.delete_title), msg, getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), true, true, new DialogHelper.PrimaryCallback() {

            @Override
            public void onSelected() {

                showLoadingDialog();
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // One timestamp is shared by the shelf removal, the local record and the
                        // saved preference, so all three carry the same value.
                        final String timestamp = MiscUtils.getCurrentTimestamp();
                        updateSyncState(timestamp);
                        deleteFromServer(info, timestamp);
                    }
                }).start();
            }

        }, new DialogHelper.SecondaryCallback() {

            @Override
            public void onSelected() {
                // Does nothing
            }
        });
    }

    /**
     * mustUpdate is false after the server confirmed the delete and true after the request failed,
     * so the record keeps whether it still has to reach the server. When reached from showIssue,
     * info is the same object as currentIssue, so the type used here is the 0 or 1 set by
     * updateSyncState.
     */
    private void deleteLocally(MagazineIssueInfo info, String timestamp, boolean mustUpdate) {

        Log.d("LibraryBookMainView.Delete", "DELETE");
        info.setRemove(true);
        info.setTimestamp(timestamp);
        info.setMustUpdateToServer(mustUpdate);

        // Writes to the current user's own database, named by that user's session.
        OrmDatabaseManager ormDatabaseManager = new OrmDatabaseManager(getActivity(), AppSession.getInstance().getCurrentUser().getDatabaseName());
        ormDatabaseManager.updateMagLib(info, info.getMagazineType());
    }

    /**
     * Runs on the worker thread. It sets the issue type to 0 for magazines or 1 for books, the
     * same values bindItem sets, and removes the offline copy. The grid change is then posted to
     * uiHandler, which uses the looper of the thread that built the fragment, because views must
     * change on that thread.
     */
    private void updateSyncState(final String timestamp) {

        if (type == 2) {
            currentIssue.setMagazineType(0);
            OfflineStorageManager.getInstance().removeItem(new MagazineUsageItem(currentIssue));
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    magazineShelf.deleteCurrentIssue(timestamp);
                }
            });
        } else {
            currentIssue.setMagazineType(1);
            OfflineStorageManager.getInstance().removeItem(new MagazineUsageItem(currentIssue));
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    bookShelf.removeSelected(timestamp);
                }
            });
        }
    }

    private void cacheSelectedItem(MagazineIssueItemView item) {

        try {
            MagazineIssueItemView cachedItem = selectedItem;
        } catch (Exception ex) {

        }
    }

    private IssueGridListener bookShelfListener = new IssueGridListener() {

        @Override
        public void bindItem(MagazineIssueItemView item, String coverImagePath, int position, IssueItemController controller) {

            AppSession.getInstance().getCurrentUser().getSessionProvider(getActivity());
            // Book issues are tagged type 1 before the download check, so the offline storage
            // entry matches the type used when deleting.
            final MagazineIssueInfo info = item.getIssueInfo();
            info.setMagazineType(1);
            OfflineStorageManager.getInstance().startDownloadIfAllowed(item, info, controller, null);

            // Records the magazine and issue names joined by " | " under one analytics key.
            Analytics.setValue("Read_Magazine", info.getMagazineName() + " | " + info.getIssueName());
        }

        @Override
        public void clearView() {

        }

        @Override
        public void addView(View view) {

            // Edit mode is entered only while no sync progress layout is enabled and a session is logged in.
            if (!SyncProgressLayout.enabled && SessionManager.getInstance().getSession().isLoggedIn()) {
                // Edit mode for books shows only the primary button, which finishes editing, and
                // switches the grid to downloaded items.
                hideButtons();
                controlBar.setVisibility(View.VISIBLE);
                primaryButton.setVisibility(View.VISIBLE);
                bookShelf.showDownloaded();
            }
        }

        @Override
        public void refresh() {

            // refreshData shows a toast and refreshes both shelves; the shelf this type did not
            // build is skipped by the null checks in loadBookShelf and loadMagazineShelf.
            refreshData(true);
        }

        @Override
        public void showError(String msg) {

        }

        @Override
        public void showIssue(MagazineIssueInfo info) {

            // The issue passed in starts the delete flow: it is stored for confirmDelete and
            // updateSyncState, then confirmation is requested.
            currentIssue = info;
            confirmDelete(info);
        }

        @Override
        public void showIssues(List<MagazineIssueInfo> books) {

        }

        @Override
        public void removeIssue(MagazineIssueInfo info) {

        }

        @Override
        public void setGridItem(MagazineIssueItemView item) {

            selectedItem = item;
            cacheSelectedItem(item);
        }

        @Override
        public void hide() {

            // Only when nothing is visible: the shelf is marked dirty so the next refresh rebuilds
            // the container, and the empty view takes its place.
            if (bookShelf.isVisibleEmpty()) {
                bookShelfDirty = true;
                showBookEmptyView();
            }
        }
    };

    private IssueGridListener magazineShelfListener = new IssueGridListener() {

        @Override
        public void bindItem(MagazineIssueItemView item, String coverImagePath, int position, IssueItemController controller) {

            AppSession.getInstance().getCurrentUser().getSessionProvider(getActivity());
            final MagazineIssueInfo info = item.getIssueInfo();
            // Magazine issues are tagged type 0, matching the value updateSyncState sets when
            // deleting.
            info.setMagazineType(0);
            OfflineStorageManager.getInstance().startDownloadIfAllowed(item, info, controller, null);

            Analytics.setValue("Read_Magazine", info.getMagazineName() + " | " + info.getIssueName());
        }

        @Override
        public void clearView() {

        }

        @Override
        public void addView(View view) {

            // For magazines the same guard leads to sync controls and the shelf's search mode
            // instead of the downloaded view.
            if (!SyncProgressLayout.enabled && SessionManager.getInstance().getSession().isLoggedIn()) {
                hideButtons();
                showSyncControls();
                magazineShelf.enterSearchMode();
            }
        }

        @Override
        public void refresh() {

            refreshData(true);
        }

        // Shows the sync controls unless a sync progress layout is enabled.
        @Override
        public void showError(String msg) {

            if (!SyncProgressLayout.enabled) {
                hideButtons();
                showSyncControls();
            }
        }

        @Override
        public void showIssue(MagazineIssueInfo info) {

            currentIssue = info;
            confirmDelete(info);
        }

        @Override
        public void showIssues(List<MagazineIssueInfo> magazines) {

        }

        @Override
        public void removeIssue(MagazineIssueInfo info) {

        }

        @Override
        public void setGridItem(MagazineIssueItemView item) {

            selectedItem = item;
            cacheSelectedItem(item);
        }

        @Override
        public void hide() {

            // Unlike the book shelf, no emptiness check is made before switching to the empty
            // view.
            magazineShelfDirty = true;
            showMagazineEmptyView();
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Primary finishes editing, edit shows removed issues, delete enters delete selection,
            // and sync cancels editing.
            if (view.getId() == R.id.primary_button) {
                finishEditing();
            } else if (view.getId() == R.id.edit_button) {
                onEditClicked();
            } else if (view.getId() == R.id.delete_button) {
                onDeleteClicked();
            } else if (view.getId() == R.id.sync_button) {
                cancelEditing();
            }
        }
    };

    /**
     * Ends edit or search mode if one is active but reports nothing; handleBackKey does the same
     * and tells the caller whether the key was used.
     */
    public void onBackPressed() {

        if (type == 1) {
            if (bookShelf != null) {
                if (bookShelf.isFilterActive()) {
                    finishEditing();
                }
            }
        } else {
            if (magazineShelf != null) {
                if (magazineShelf.isSearchMode()) {
                    finishEditing();
                }
            }
        }
    }

    public void finishEditing() {

        hideButtons();
        if (type == 2) {
            // For magazines, display mode 4 keeps only the sync button visible, while any other
            // mode restores the sort controls.
            if (magazineShelf.getDisplayMode() == 4) {
                syncButton.setVisibility(View.VISIBLE);
            } else {
                showControls();
            }
            magazineShelf.exitSearchMode();
            // A magazine shelf with no issues drops back to normal controls, is marked dirty and
            // replaced by the empty view.
            if (!magazineShelf.hasNoIssues()) {
                magazineShelfDirty = false;
            } else {
                cancelEditing();
                magazineShelfDirty = true;
                showMagazineEmptyView();
            }
        } else {
            controlBar.setVisibility(View.GONE);
            bookShelf.showAll();
            // The book shelf stays unless both the added and visible lists are empty: for example,
            // added empty and visible non-empty keeps the shelf, while both empty shows the empty
            // view.
            if (!bookShelf.isAddedEmpty() || !bookShelf.isVisibleEmpty()) {
                bookShelfDirty = false;
            } else {
                cancelEditing();
                bookShelfDirty = true;
                showBookEmptyView();
            }
        }
    }

    public void cancelEditing() {

        hideButtons();
        // Books have no display mode to reset, so for them only the buttons are hidden.
        if (type == 2) {
            magazineShelf.resetDisplay();
            magazineShelf.exitSearchMode();
            showControls();
        }
    }

    private void onDeleteClicked() {

        hideButtons();
        primaryButton.setVisibility(View.VISIBLE);

        // Only the primary button stays visible so the user can end the selection.
        if (type == 2) {
            magazineShelf.enterSearchMode();
        } else {
            bookShelf.showDownloaded();
        }
    }

    private void onEditClicked() {

        hideButtons();
        primaryButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);

        // Shows removed issues with the primary and delete buttons.
        if (type == 2) {
            magazineShelf.showRemovedIssues();
        } else {
            bookShelf.showRemoved();
        }
    }

    /**
     * Returns true when the key was consumed. For magazines, search mode finishes editing and
     * display mode 4 cancels it; for books, an active filter finishes editing. A missing shelf or
     * any other state returns false.
     */
    public boolean handleBackKey() {

        boolean flg;
        if (type == 2) {
            if ((magazineShelf != null) && (magazineShelf.isSearchMode())) {
                finishEditing();
                flg = true;
            } else {
                if ((magazineShelf != null) && (magazineShelf.getDisplayMode() == 4)) {
                    cancelEditing();
                    flg = true;
                } else {
                    flg = false;
                }
            }
        } else {
            if ((bookShelf != null) && (bookShelf.isFilterActive())) {
                finishEditing();
                flg = true;
            } else {
                flg = false;
            }
        }

        return flg;
    }

    private void showLoadingDialog() {

        // The dialog is created once and reused; both callbacks in deleteFromServer dismiss it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setMessage("Loading");
        loadingDialog.show();
    }

    /**
     * Null checks let this run for either type, since only one shelf exists.
     */
    public void releaseShelves() {

        if (magazineShelf != null) {
            magazineShelf.cancelSync();
        }
        if (bookShelf != null) {
            bookShelf.cleanup();
        }
    }

    public void refreshData(boolean showMessage) {

        if (showMessage) {
            DialogUtils.showToast(getActivity(), "Update Library", Toast.LENGTH_SHORT);
        }
        // A dirty shelf is reloaded and put back in the container; a clean one is only synced.
        if (bookShelfDirty) {
            reloadBookShelf();
        } else {
            loadBookShelf();
        }
        if (magazineShelfDirty) {
            reloadMagazineShelf();
        } else {
            loadMagazineShelf();
        }
    }

    private void reloadBookShelf() {

        // The flag is cleared and the container emptied before showing again. Since loaded is true
        // by now, a shelf that is still empty gets its empty view back.
        loadBookShelf();
        bookShelfDirty = false;
        shelfContainer.removeAllViews();
        showBookShelf();
    }

    private void reloadMagazineShelf() {

        loadMagazineShelf();
        magazineShelfDirty = false;
        shelfContainer.removeAllViews();
        showMagazineShelf();
    }

    public void loadBookShelf() {

        if (bookShelf != null) {
            bookShelf.syncData(true, false);
        }
    }

    public void loadMagazineShelf() {

        if (magazineShelf != null) {
            magazineShelf.syncFromServer(true);
        }
    }

    /**
     * Clears the issues of the shelf the type selects, if it was built.
     */
    public void toggleSelectMode() {

        if (type == 1) {
            if (bookShelf != null) {
                bookShelf.clearIssues();
            }
        } else {
            if ((magazineShelf != null)) {
                magazineShelf.clearIssues();
            }
        }
    }

    /**
     * Magazine shelves drop the issue from both the completed and active sets. Book shelves drop
     * it from the completed set, then add it through addIssue, in that order.
     */
    public void updateIssue(MagazineIssueInfo info) {

        if (magazineShelf != null) {
            magazineShelf.removeCompleted(info);
            magazineShelf.removeActive(info);
        }
        if (bookShelf != null) {
            bookShelf.removeCompleted(info);
            bookShelf.addIssue(info);
        }
    }

    private void deleteFromServer(final MagazineIssueInfo info, final String timestamp) {

        // The request carries the issue code, the user id turned into a string by appending "",
        // the app's client key and the session's access token.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest service = SessionManager.getInstance().getService().getLibraryApi().createDeleteRequest(info.getMagazineIssueCode(), SessionManager.getInstance().getSession().getAccount().getProfile().getUserId() + "", AppConfig.getInstance().getClientKey(), SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken());

        spiceManager.execute(service, new com.octo.android.robospice.request.listener.RequestListener() {

            @Override
            public void onRequestSuccess(Object result) {

                FlagResponse responseFlag = (FlagResponse) result;
                handleFlagResponse(responseFlag);
            }

            public void handleFlagResponse(FlagResponse responseFlag) {

                // Dismissed before the result is checked, so the dialog closes whatever the
                // response says.
                loadingDialog.dismiss();

                // A null response, missing data or an unsuccessful flag calls no deleteLocally, so
                // only the offline copy and grid item removed earlier are gone.
                if (responseFlag != null && responseFlag.getData() != null && responseFlag.getData().isSuccess()) {
                    Log.d("deleteItem", "Success");

                    deleteLocally(info, timestamp, false);

                    SharedPreferences prefs = AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getAccountId());
                    // Saves the delete's timestamp under this account's library preferences;
                    // commit writes synchronously.
                    prefs.edit().putString("key_userlibrary_was_initsync", timestamp).commit();

                }
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

                Log.d("LibraryBookMainView.Delete", "DELETE");
                // The record is still marked removed, but flagged with mustUpdate true so it can
                // be sent to the server later.
                deleteLocally(info, timestamp, true);

                loadingDialog.dismiss();
                Log.d("deleteItem", "Fail");
            }
        });

    }
}
