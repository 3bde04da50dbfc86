/*
 * Runs a search screen that queries books, magazines or audio books for the typed keyword and
 * shows the outcome in a fragment placed in resultContainer. performSearch dispatches on
 * searchType. Book and magazine searches take two requests: a meta search that yields item codes,
 * then a detail request whose items are reordered to match those codes. Audio search shows its
 * response directly. The item the user picks goes back to the caller through setResult and finish.
 * spiceManager is started in onStart and asked to stop in onStop. The last keyword, type and
 * first-search flag are saved on pause and restored when the window attaches, which can rerun the
 * previous search.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioBookResponse;
import melnevex.libv3.R;
import melnevex.libv3.callback.ItemCallback;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookRequestResult;
import melnevex.libv3.service.shop.MagazineInfo;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.MetaBookRequestResult;
import melnevex.libv3.service.shop.MetaMagazineIssueInfo;
import melnevex.libv3.service.shop.MetaMagazineRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.ui.base.FragmentTabs;

/**
 * A dialog to list the results of a search.
 */
@Deprecated
public class SearchDialogFragment_Deprecated extends FragmentActivity {
    private EditText searchInput;
    private Button firstTabButton;
    private Button secondTabButton;
    private Button thirdTabButton;
    // 1 = books, 2 = magazines, 4 = audios
    private int searchType = 1;
    private Button clearButton;
    private Fragment resultFragment;
    private TextView resultCountText;
    private Button closeButton;
    private ImageView searchIcon;
    private String keyword = "";
    /**
     * Codes from the meta search in the order they were returned; fetchItemDetails fills it, and
     * the detail handlers use it to order their output.
     */
    private List<String> bookCodes = new ArrayList<>();
    /**
     * Holds the meta search result for both book and magazine searches, not only for magazines.
     */
    private List<MetaMagazineIssueInfo> magazineList = new ArrayList<>();
    /**
     * Final items handed to the grid; for a magazine search it holds each magazine's latest issue.
     */
    private List<BookInfo> bookList = new ArrayList<>();
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private LoadingDialogHelper loadingHelper;
    /**
     * Persisted flag that becomes false after the first window attach, so a later attach may rerun
     * the saved search.
     */
    private boolean firstTimeSearch = true;
    /**
     * Type of the last search that reached a result screen; onPause stores this value, not
     * searchType.
     */
    private int savedSearchType = 1;

    /**
     * Handles every button on this screen, told apart by view id, including the loading dialog's
     * cancel controls.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.loadingCancelButton || v.getId() == R.id.loadingCancelArea) {
                loadingHelper.hide();
            } else if (v.getId() == R.id.bookTabButton) {
                // Tablets have one button per type. Phones reuse this single button as a cycling
                // selector and clear the old count first.
                if (AppConfig.isTablet) {
                    searchType = 1;
                    firstTabButton.setBackgroundResource(R.drawable.selected_tab_background);
                    // Color.TRANSPARENT is 0, and setBackgroundResource(0) removes the background,
                    // which unhighlights the other tabs.
                    secondTabButton.setBackgroundResource(Color.TRANSPARENT);
                    thirdTabButton.setBackgroundResource(Color.TRANSPARENT);
                } else {
                    hideResultCount();
                    if (FragmentTabs.featureEnabled && (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled)) {
                        cycleSearchType();
                    }
                }
            } else if (v.getId() == R.id.magazineTabButton) {
                searchType = 2;
                firstTabButton.setBackgroundResource(Color.TRANSPARENT);
                secondTabButton.setBackgroundResource(R.drawable.selected_tab_background);
                thirdTabButton.setBackgroundResource(Color.TRANSPARENT);
            } else if (v.getId() == R.id.audioTabButton) {
                searchType = 4;
                firstTabButton.setBackgroundResource(Color.TRANSPARENT);
                secondTabButton.setBackgroundResource(Color.TRANSPARENT);
                thirdTabButton.setBackgroundResource(R.drawable.selected_tab_background);
            } else if (v.getId() == R.id.clearButton) {
                // Removing the result fragment and emptying the text leaves the result area blank
                // until the next search.
                if (resultFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(resultFragment).commit();
                }
                searchInput.setText("");
                hideResultCount();
            } else if (v.getId() == R.id.closeButton) {
                finish();
            } else if (v.getId() == R.id.searchIcon) {
                performSearch();
                // Hides the keyboard after a search started from the icon, as the Enter key
                // handler does.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    };

    /**
     * Receives picks from either result fragment and returns them to the caller. A plain link is
     * tagged key_non_audio; an audio item is tagged key_audio and carries its AudioBookInfo along
     * with the link.
     */
    private ItemCallback audioResultListener = new ItemCallback() {

        @Override
        public void onCount(int count) {
            showResultCount(count);
        }

        @Override
        public void onTextChanged(String d) {
            Intent intent = new Intent();
            intent.putExtra("key_url_type_link", "key_non_audio");
            intent.putExtra("key_urllink", d);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onItemLoaded(String url, AudioBookInfo audioBookInfo) {
            Intent intent = new Intent();
            intent.putExtra("key_url_type_link", "key_audio");
            intent.putExtra("key_intent_put_extra_obaudiobookinfo", audioBookInfo);
            intent.putExtra("key_urllink", url);
            setResult(RESULT_OK, intent);
            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets follow the system orientation.
        if (!AppConfig.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.search_dialog);

        if (AppConfig.isTablet) {
            firstTabButton = findViewById(R.id.bookTabButton);
            firstTabButton.setOnClickListener(tabClickListener);
            if (firstTabButton != null)
                firstTabButton.setVisibility(View.GONE);

            secondTabButton = findViewById(R.id.magazineTabButton);
            secondTabButton.setOnClickListener(tabClickListener);
            if (secondTabButton != null)
                secondTabButton.setVisibility(View.GONE);

            thirdTabButton = findViewById(R.id.audioTabButton);
            thirdTabButton.setOnClickListener(tabClickListener);
            if (thirdTabButton != null)
                thirdTabButton.setVisibility(View.GONE);

            // The checks run from lowest to highest priority, so the last enabled one wins. For
            // example, with categories and top charts enabled but features off, searchType ends as
            // 2 and both the audio and magazine tabs are visible.
            if (FragmentTabs.categoryEnabled) {
                searchType = 4;
                thirdTabButton.setVisibility(View.VISIBLE);
            }
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                searchType = 2;
                secondTabButton.setVisibility(View.VISIBLE);
            }
            if (FragmentTabs.featureEnabled) {
                searchType = 1;
                firstTabButton.setVisibility(View.VISIBLE);
            }

            updateTabHighlight();

        } else {
            firstTabButton = findViewById(R.id.bookTabButton);
            firstTabButton.setOnClickListener(tabClickListener);
            // Uses the same priority order as the tablet branch, but phones have only one button,
            // and updateTabLabels sets its label from the chosen type.
            if (FragmentTabs.categoryEnabled) {
                searchType = 4;
            }
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                searchType = 2;
            }
            if (FragmentTabs.featureEnabled) {
                searchType = 1;
            }

            // The button is made visible if any of the four tab features is on; otherwise it keeps
            // the visibility set in the layout.
            if (FragmentTabs.featureEnabled || FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled || FragmentTabs.categoryEnabled) {
                firstTabButton.setVisibility(View.VISIBLE);
            }

            updateTabLabels();
        }

        clearButton = findViewById(R.id.clearButton);
        clearButton.setOnClickListener(tabClickListener);
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(tabClickListener);
        resultCountText = findViewById(R.id.resultCountText);
        searchIcon = findViewById(R.id.searchIcon);
        searchIcon.setOnClickListener(tabClickListener);
        searchInput = findViewById(R.id.searchInput);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down half of Enter triggers a search, so one press does not search
                // twice; other keys return false and the EditText handles them.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            performSearch();
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            return true;

                        default:
                    }

                }
                return false;
            }
        });

        // Opens the keyboard on entry; each search path later switches the mode to always hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        initSearchHelper();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every request goes through spiceManager, so it must be started here before any search
        // executes.
        spiceManager.start(this);
        ImageLoader.getInstance().resume();
    }

    @Override
    protected void onStop() {
        // Pairs with start in onStart; the image loader's memory cache is also cleared while the
        // screen is hidden.
        spiceManager.shouldStop();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    private void initSearchHelper() {
        // Created once; later calls keep the existing helper.
        if (loadingHelper == null) {
            loadingHelper = new LoadingDialogHelper(this);
        }
    }

    /**
     * A searchType other than 1, 2 or 4 starts no request.
     */
    public void performSearch() {
        if (searchType == 1) {
            searchBooks();
        } else if (searchType == 2) {
            searchMagazines();
        } else if (searchType == 4) {
            searchAudios();
        }
    }

    /**
     * Advances the phone selector from 1 to 2 to 4 and back to 1, relabelling the button at each
     * step; it does not check which features are enabled, so every type can be reached.
     */
    private void cycleSearchType() {
        if (searchType == 1) {
            searchType = 2;
            firstTabButton.setText("MAGAZINES");

        } else if (searchType == 2) {
            searchType = 4;
            firstTabButton.setText("AUDIOS");

        } else if (searchType == 4) {
            searchType = 1;
            firstTabButton.setText("BOOKS");

        }
    }

    private void updateTabLabels() {
        if (searchType == 1) {
            firstTabButton.setText("BOOKS");
        } else if (searchType == 2) {
            firstTabButton.setText("MAGAZINES");
        } else if (searchType == 4) {
            firstTabButton.setText("AUDIOS");
        }
    }

    /**
     * Touches all three tab buttons, which only the tablet branch assigns, so it is called only on
     * tablets.
     */
    private void updateTabHighlight() {
        if (searchType == 1) {
            secondTabButton.setBackgroundResource(Color.TRANSPARENT);
            thirdTabButton.setBackgroundResource(Color.TRANSPARENT);
            firstTabButton.setBackgroundResource(R.drawable.selected_tab_background);
        } else if (searchType == 2) {
            firstTabButton.setBackgroundResource(Color.TRANSPARENT);
            thirdTabButton.setBackgroundResource(Color.TRANSPARENT);
            secondTabButton.setBackgroundResource(R.drawable.selected_tab_background);
        } else if (searchType == 4) {
            firstTabButton.setBackgroundResource(Color.TRANSPARENT);
            secondTabButton.setBackgroundResource(Color.TRANSPARENT);
            thirdTabButton.setBackgroundResource(R.drawable.selected_tab_background);
        }
    }

    private void searchBooks() {

        // Clears both lists and removes the old result fragment before reading the keyword, so a
        // failed request leaves an empty result area.
        loadingHelper.show(false, getString(R.string.loadingMessage));
        magazineList.clear();
        bookList.clear();

        if (resultFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(resultFragment).commit();
        }
        keyword = searchInput.getText().toString();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest mgRequest = ObServiceContext.getInstance()
                .requestSearchBookInfo_Deprecated(keyword, 0, 48);

        // The key joins the type and the keyword. searchType is always one digit, so type 2 with
        // "cat" gives "key_v3_melnevex_get_meta_by_widget2cat", and keys never collide across types.
        // 7200000 ms is two hours (2 × 60 × 60 × 1000).
        spiceManager.execute(mgRequest, "key_v3_melnevex_get_meta_by_widget" + searchType + keyword,
                7200000L,
                new RequestListener<MetaBookRequestResult>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        loadingHelper.hide();
                        Toast.makeText(getApplication(), "Fail", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRequestSuccess(MetaBookRequestResult bookRequest) {
                        handleBookResult(bookRequest);

                    }
                });
    }

    private void searchMagazines() {

        loadingHelper.show(false, getString(R.string.loadingMessage));
        magazineList.clear();
        bookList.clear();

        if (resultFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(resultFragment).commit();
        }
        keyword = searchInput.getText().toString();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest mgRequest = ObServiceContext.getInstance()
                .requestSearchMetaMagazineInfo(keyword, 0, 48);

        // Uses the same cache key pattern as searchBooks; the type digit 2 keeps magazine entries
        // apart from book entries for the same keyword.
        spiceManager.execute(mgRequest, "key_v3_melnevex_get_meta_by_widget" + searchType + keyword,
                7200000L,
                new RequestListener<MetaMagazineRequestResult>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        loadingHelper.hide();
                        Toast.makeText(getApplication(), "Fail", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRequestSuccess(MetaMagazineRequestResult bookRequest) {
                        handleMagazineResult(bookRequest);

                    }
                });
    }

    private void searchAudios() {

        loadingHelper.show(false, getString(R.string.loadingMessage));

        if (resultFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(resultFragment).commit();
        }
        keyword = searchInput.getText().toString();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest mgRequest = SessionManager.getInstance().getService().getAudioService().
                searchAudioBooks(keyword, AppConfig.appFolderName, 0, 20);

        // Cached under the same pattern with digit 4; the response already carries the items, so
        // no detail request follows.
        spiceManager.execute(mgRequest, "key_v3_melnevex_get_meta_by_widget" + searchType + keyword,
                7200000L,
                new RequestListener<AudioBookResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        loadingHelper.hide();
                        Toast.makeText(getApplication(), "Fail", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRequestSuccess(AudioBookResponse data) {
                        handleAudioResult(data);
                    }
                });
    }

    /**
     * Reads keyword from its host activity, so it works only while attached to this activity.
     */
    public static class NoResultsFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.search_no_result, container, false);

            TextView noResultText = v.findViewById(R.id.noResultText);
            noResultText.setText("No Results for \"" + ((SearchDialogFragment_Deprecated) getActivity()).keyword + "\"");
            return v;
        }
    }

    /**
     * An empty meta result shows NoResultsFragment; otherwise the codes are sent off for details.
     */
    private void handleBookResult(MetaBookRequestResult result) {
        magazineList = result.getResult();

        if (magazineList.size() != 0) {
            fetchItemDetails();
        } else {
            showNoResults();
        }

    }

    private void handleMagazineResult(MetaMagazineRequestResult result) {
        magazineList = result.getResult();

        if (magazineList.size() != 0) {

            fetchItemDetails();
        } else {
            showNoResults();
        }
    }

    private void handleAudioResult(AudioBookResponse data) {

        // Chooses on the reported total rather than on the size of any item list.
        if (data.getData().getTotal() != 0) {

            showAudioResults(data);
        } else {
            showNoResults();
        }

    }

    private void showAudioResults(AudioBookResponse data) {
        savedSearchType = searchType;

        showResultCount(data.getData().getTotal());

        loadingHelper.hide();

        // The response data is cast to AudioBookInfo to reach its widgets.
        resultFragment = new SearchResultAudioFragment(((AudioBookInfo) data.getData()).getWidgets(), searchType, keyword, audioResultListener, getApplicationContext());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.resultContainer, resultFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.commit();
    }

    /**
     * Rebuilds bookCodes from magazineList in its original order, then requests book details for
     * type 1 and magazine details for any other type.
     */
    private void fetchItemDetails() {
        bookCodes.clear();

        for (int i = 0; i < magazineList.size(); i++) {
            bookCodes.add(magazineList.get(i).getCode());
        }

        if (bookCodes.size() != 0) {

            if (searchType == 1) {
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest mgRequest = ObServiceContext.getInstance()
                        .requestBookInfos(bookCodes);

                // A separate key prefix keeps this detail response from overwriting the cached
                // meta response for the same type and keyword.
                spiceManager.execute(mgRequest, "key_v3_melnevex_get_book_info_by_widget" + searchType + keyword,
                        7200000L,
                        new RequestListener<BookRequestResult>() {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                loadingHelper.hide();
                                Toast.makeText(getApplication(), "Fail", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onRequestSuccess(BookRequestResult bookTaskResult) {
                                handleBookDetails(bookTaskResult);

                            }
                        });
            } else {

                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest mgRequest = ObServiceContext.getInstance()
                        .requestMagazineInfo(bookCodes);

                spiceManager.execute(mgRequest, "key_v3_melnevex_get_book_info_by_widget" + searchType + keyword,
                        7200000L,
                        new RequestListener<MagazineRequestResult>() {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                loadingHelper.hide();
                                Toast.makeText(getApplication(), "Fail",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onRequestSuccess(MagazineRequestResult magazineTaskResult) {
                                handleMagazineDetails(magazineTaskResult);

                            }
                        });
            }

        }
    }

    /**
     * Walks the codes in meta order and takes the first detail with a matching code, removing it
     * from tempList so it cannot match twice. Codes with no detail are skipped. For example, codes
     * [A, B, C] with details [C, A] give bookList [A, C].
     */
    private void handleBookDetails(BookRequestResult bookTaskResult) {
        List<BookInfo> tempList = new ArrayList<>();
        tempList = bookTaskResult.getResult();

        for (int i = 0; i < bookCodes.size(); i++) {

            for (int j = 0; j < tempList.size(); j++) {

                if (tempList.get(j).getCode().equals(bookCodes.get(i))) {
                    bookList.add(tempList.get(j));
                    tempList.remove(j);
                    break;
                }

            }

        }

        showResults();
    }

    private void handleMagazineDetails(MagazineRequestResult magazineTaskResult) {
        List<MagazineInfo> tempList = new ArrayList<>();

        tempList = magazineTaskResult.getResult();

        for (int i = 0; i < bookCodes.size(); i++) {

            for (int j = 0; j < tempList.size(); j++) {

                if (tempList.get(j).getCode().equals(bookCodes.get(i))) {
                    // A magazine is shown as its latest issue, so bookList holds BookInfo for both
                    // types and one grid serves both.
                    bookList.add(tempList.get(j).getLatestIssueInfo());
                    tempList.remove(j);
                    break;
                }

            }

        }

        showResults();
    }

    private void showResultCount(int i) {
        resultCountText.setText(i + " Search Results");
        resultCountText.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the count's layout space, so the results do not shift when the count
     * reappears.
     */
    private void hideResultCount() {
        resultCountText.setText("");
        resultCountText.setVisibility(View.INVISIBLE);
    }

    private void showResults() {
        // Records the type that produced this result so that onPause saves it.
        savedSearchType = searchType;

        showResultCount(bookList.size());

        loadingHelper.hide();
        // Passes the same listener as the audio results, so a pick from this grid also ends the
        // activity through setResult.
        resultFragment = new LegacyShopItemGridDialog(bookList, searchType, keyword, audioResultListener);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.resultContainer, resultFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.commit();

    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // The saved values overwrite the searchType chosen in onCreate and the current keyword. If
        // an earlier visit searched and this instance has no results yet, the keyword is restored,
        // the tab UI is updated for the restored type, the search reruns and the keyboard is
        // hidden.
        restoreSearchPrefs();
        if (!firstTimeSearch && bookList.size() <= 0) {
            searchInput.setText(keyword);
            if (AppConfig.isTablet)
                updateTabHighlight();
            else
                updateTabLabels();
            performSearch();
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }

        // Set after the check so the first attach never reruns a search; onPause then saves false.
        firstTimeSearch = false;
    }

    @Override
    protected void onPause() {
        // Save session state
        SharedPreferences settings = getSharedPreferences("SEARCH_PREFS_NAME", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key spelling FistTimeSearch must match restoreSearchPrefs exactly; commit writes
        // synchronously before the pause completes.
        editor.putBoolean("FistTimeSearch", firstTimeSearch);
        editor.putString("SearchKeyword", keyword);
        editor.putInt("SearchType", savedSearchType);

        // Commit the edits!
        editor.commit();
        super.onPause();
    }

    private void restoreSearchPrefs() {
        SharedPreferences settings = getSharedPreferences("SEARCH_PREFS_NAME", MODE_PRIVATE);
        firstTimeSearch = settings.getBoolean("FistTimeSearch", true);
        keyword = settings.getString("SearchKeyword", "");
        // The defaults describe a screen that has never been used: first search still pending,
        // empty keyword, books.
        searchType = settings.getInt("SearchType", 1);

    }

    /**
     * Records the type and hides the count, then shows the no-results message in place of any
     * grid.
     */
    private void showNoResults() {
        savedSearchType = searchType;
        hideResultCount();
        loadingHelper.hide();
        resultFragment = new NoResultsFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.resultContainer, resultFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.commit();
    }


}
