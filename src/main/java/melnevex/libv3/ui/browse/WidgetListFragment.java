/*
 * Browses books (type 1) or magazines (any other type) as one of two lists, chosen with a spinner.
 * Books offer authors and publishers; magazines offer titles and publishers. Each list comes from
 * its own spiceManager request and is cached in a result field. It is then shown by a child
 * WidgetListFragment2 that showWidgets places into the container. The inherited flags decide what
 * happens to a result: loading marks a refresh, loaded marks a result that may no longer match the
 * screen, and currentPage records which spinner entry is current. Follow and unfollow events from
 * the list go to the user session, and the outcome is reported back to the child and to
 * FollowManager.
 */
package melnevex.libv3.ui.browse;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.Result;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.BaseFragment;
import melnevex.libv3.utilities.FollowManager;

public class WidgetListFragment extends BaseFragment<WidgetInfo> {

    /**
     * Null until the first showWidgets, which creates it. Follow results and refreshes call it
     * directly, so they assume a list has been shown.
     */
    private WidgetListFragment2 widgetListFragment;
    /**
     * One cache per list, checked by the matching load method before it goes to the network. These
     * fields are filled by the request handlers and by the prefetches that loadData starts.
     */
    private WidgetRequestResult bookAuthorResult, bookPublisherResult, magazineTitleResult, magazinePublisherResult;

    public WidgetListFragment(int type, FragmentCallback callback) {
        super(type, callback);
    }

    @Override
    protected void loadData() {
        if (FragmentTabs.featureEnabled)
            ensureDialog();
        if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
            requestMagazineTitle();
            requestMagazinePublisher();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept. Later calls reuse it, so the spinner and its adapter
        // are set up only once.
        if (contentView == null) {
            if (type == 1) {
                contentView = inflater.inflate(R.layout.fragment_browse_book, container, false);
            } else {
                contentView = inflater.inflate(R.layout.fragment_browse_magazine, container, false);
            }
            // Books list author then publisher, and magazines list title then publisher. The index
            // of each entry is what onSpinnerSelected switches on.
            titles = new String[] {getActivity().getResources().getString(R.string.author), getActivity().getResources().getString(R.string.publisher)};
            labels = new String[] {getActivity().getResources().getString(R.string.title), getActivity().getResources().getString(R.string.publisher)};
            spinner = (Spinner) contentView.findViewById(R.id.browse_spinner);
            if (type == 1) {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, titles);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);
            } else {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onSpinnerSelected();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            return contentView;
        } else {
            // The kept view may still be attached to the previous container. A view can have only
            // one parent, so it is detached before being returned again.
            if (contentView.getParent() != null) ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    @Override
    protected void onWidgetUpdate(int source, int status, WidgetInfo widgetInfo, int position) {
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getUserId();
        widgetInfo.getId();
        if (source == 1) {
            if (status == 0) {
                unfollowWidget(widgetInfo, true, position, userId);
            } else if (status == 1) {
                unfollowWidgetForced(widgetInfo, true, position, userId);
            }
        } else if (source == 2) {
            unfollowWidgetForced(widgetInfo, true, position, userId);
        }
    }

    @Override
    protected void onWidgetChange(int source, int status, WidgetInfo widgetInfo, int position) {
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getUserId();
        widgetInfo.getId();
        if (source == 1) {
            if (status == 0) {
                followWidget(widgetInfo, true, position, userId);
            } else if (status == 1) {
                followWidgetForced(widgetInfo, true, position, userId);
            }
        } else if (source == 2) {
            followWidgetForced(widgetInfo, true, position, userId);
        }
    }

    /**
     * Publisher follow and unfollow report with code 3; the author variants below report with code
     * 4. The unfollow variants also pass unfollow as true.
     */
    private void followWidget(final WidgetInfo widgetInfo, final boolean window, final int position, int userId) {
        AppSession.getInstance().getCurrentUser().submitFollowPublisher(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> aResult) {
                onFollowResult(aResult, widgetInfo, window, false, position, 3);
            }
        }, widgetInfo.getId(), userId);
    }

    private void unfollowWidget(final WidgetInfo widgetInfo, final boolean window, final int position, int userId) {
        AppSession.getInstance().getCurrentUser().unfollowPublisher(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> aResult) {
                onFollowResult(aResult, widgetInfo, window, true, position, 3);
            }
        }, widgetInfo.getId(), userId);
    }

    private void followWidgetForced(final WidgetInfo widgetInfo, final boolean window, final int position, int userId) {
        AppSession.getInstance().getCurrentUser().submitFollowAuthor(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> aResult) {
                onFollowResult(aResult, widgetInfo, window, false, position, 4);
            }
        }, widgetInfo.getId(), userId);
    }

    private void unfollowWidgetForced(final WidgetInfo widgetInfo, final boolean window, final int position, int userId) {
        AppSession.getInstance().getCurrentUser().unfollowAuthor(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> aResult) {
                onFollowResult(aResult, widgetInfo, window, true, position, 4);
            }
        }, widgetInfo.getId(), userId);
    }

    /**
     * On success the child list is refreshed with the unfollow flag. On failure the server message
     * is shown as a toast.
     */
    private void onFollowResult(Result<UserFollowInfo> aResult, final WidgetInfo widgetInfo, final boolean window, boolean unfollow, int position, int requestCode) {
        if (aResult.isSuccess()) {
            widgetListFragment.setRefreshing(unfollow);
            FollowManager.getInstance().showLoginPrompt();
        } else {
            Toast.makeText(getActivity(), aResult.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Runs whether the request succeeded or not. It reads the title from items at position, so
        // position must index the list currently shown.
        FollowManager.getInstance().followByCode(requestCode, type, widgetInfo.getId(), items.get(position).getTitle(), unfollow);
        FollowManager.getInstance().showLoginPrompt();
    }

    private void ensureDialog() {
        // Prefetches the book publisher list into bookPublisherResult, so a later publisher
        // selection shows it without a request. A failure is ignored, which leaves the cache null
        // and makes that selection fetch the list itself.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseBookPublisher();
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object resultback) {
                handleResult((WidgetRequestResult) resultback);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
            }

            public void handleResult(WidgetRequestResult result) {
                bookPublisherResult = result;
            }
        });

    }

    private void requestMagazineTitle() {
        // Prefetches the magazine title list into its cache. A failure leaves the cache null, so
        // the list is fetched when selected.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazineTitle();
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object resultback) {
                handleResult((WidgetRequestResult) resultback);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
            }

            public void handleResult(WidgetRequestResult result) {
                magazineTitleResult = result;
            }
        });

    }

    private void requestMagazinePublisher() {
        // Prefetches the magazine publisher list the same way. A failure is ignored.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazinePublisher();
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object resultback) {
                handleResult((WidgetRequestResult) resultback);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
            }

            public void handleResult(WidgetRequestResult result) {
                magazinePublisherResult = result;
            }
        });

    }

    private void onSpinnerSelected() {
        // currentPage is set to the selected index before loading, so a late result can check
        // whether its list is still selected. Indexes other than 0 and 1 are ignored.
        if (type == 1) {
            switch (spinner.getSelectedItemPosition()) {
                case 0:
                    currentPage = 0;
                    loadBookAuthors();
                    break;
                case 1:
                    currentPage = 1;
                    loadBookPublishers();
                    break;
            }
        } else {
            switch (spinner.getSelectedItemPosition()) {
                case 0:
                    currentPage = 0;
                    loadMagazineTitles();
                    break;
                case 1:
                    currentPage = 1;
                    loadMagazinePublishers();
                    break;
            }
        }
    }

    private void loadBookAuthors() {
        // Outside a refresh, a cached list is shown at once and no request is made. The dialog
        // appears only if loaded is clear. During a refresh, loading is true, so the cache is
        // skipped and a new request is always made.
        if (!loading) {
            if (bookAuthorResult != null) {
                showWidgets(bookAuthorResult.getResult().getSubListSubwidgets());
                return;
            } else if (!loaded)
                loadingDialog.show(false, getActivity().getString(R.string.loading));
        }
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseBookAuthor();
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object resultback) {
                handleResult((WidgetRequestResult) resultback);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                onLoadFailure(spiceException);
            }

            public void handleResult(WidgetRequestResult result) {
                // Three cases. Outside a refresh the result is cached. If loaded was set, the flag
                // is cleared and the list is shown only if books are still on page 0. Otherwise
                // the list is shown, and the first time, hasData is set after loadData starts the
                // prefetches. During a refresh the list goes straight to the child and loading is
                // cleared.
                loadingDialog.hide();
                if (!loading) {
                    bookAuthorResult = result;
                    if (loaded) {
                        loaded = false;
                        if (type == 1 && currentPage == 0) {
                            showWidgets(result.getResult().getSubListSubwidgets());
                        }
                        return;
                    } else {
                        showWidgets(result.getResult().getSubListSubwidgets());
                        if (!hasData) {
                            loadData();
                            hasData = true;
                        }
                    }
                } else {
                    items = result.getResult().getSubListSubwidgets();
                    widgetListFragment.setWidgets(items);
                    loading = false;
                }
            }
        });
    }

    private void loadBookPublishers() {
        if (!loading) {
            if (bookPublisherResult != null) {
                showWidgets(bookPublisherResult.getResult().getSubListSubwidgets());
                return;
            } else if (!loaded)
                loadingDialog.show(false, getActivity().getString(R.string.loading));
        }
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseBookPublisher();
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object resultback) {
                handleResult((WidgetRequestResult) resultback);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                onLoadFailure(spiceException);
            }

            public void handleResult(WidgetRequestResult result) {
                // The dialog is hidden only outside a refresh. This handler does not write
                // bookPublisherResult, so the publisher cache is filled only by the prefetch in
                // loadData.
                if (!loading) {
                    loadingDialog.hide();
                    if (loaded) {
                        loaded = false;
                        if (type == 1 && currentPage == 1) {
                            showWidgets(result.getResult().getSubListSubwidgets());
                        }
                        return;
                    } else {
                        showWidgets(result.getResult().getSubListSubwidgets());
                    }
                } else {
                    items = result.getResult().getSubListSubwidgets();
                    widgetListFragment.setWidgets(items);
                    loading = false;
                }
            }
        });
    }

    private void loadMagazineTitles() {
        if (!loading) {
            if (magazineTitleResult != null) {
                showWidgets(magazineTitleResult.getResult().getSubListSubwidgets());
                return;
            } else if (!loaded)
                loadingDialog.show(false, getActivity().getString(R.string.loading));
        }
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazineTitle();
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object resultback) {
                handleResult((WidgetRequestResult) resultback);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                onLoadFailure(spiceException);
            }

            public void handleResult(WidgetRequestResult result) {
                // Caches the result, and shows it only if the magazine title page is still current
                // when loaded was set. During a refresh it hands the list to the child instead.
                if (!loading) {
                    loadingDialog.hide();
                    magazineTitleResult = result;
                    if (loaded) {
                        loaded = false;
                        if (type == 2 && currentPage == 0) {
                            showWidgets(result.getResult().getSubListSubwidgets());
                        }
                        return;
                    } else {
                        showWidgets(result.getResult().getSubListSubwidgets());
                    }
                } else {
                    items = result.getResult().getSubListSubwidgets();
                    widgetListFragment.setWidgets(items);
                    loading = false;
                }
            }
        });
    }

    private void loadMagazinePublishers() {
        if (!loading) {
            if (magazinePublisherResult != null) {
                showWidgets(magazinePublisherResult.getResult().getSubListSubwidgets());
                return;
            } else if (!loaded)
                loadingDialog.show(false, getActivity().getString(R.string.loading));
        }
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazinePublisher();
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object resultback) {
                handleResult((WidgetRequestResult) resultback);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                onLoadFailure(spiceException);
            }

            public void handleResult(WidgetRequestResult result) {
                // Same as the title handler, but for the magazine publisher cache and page 1.
                if (!loading) {
                    loadingDialog.hide();
                    magazinePublisherResult = result;
                    if (loaded) {
                        loaded = false;
                        if (type == 2 && currentPage == 1) {
                            showWidgets(result.getResult().getSubListSubwidgets());
                        }
                        return;
                    } else {
                        showWidgets(result.getResult().getSubListSubwidgets());
                    }
                } else {
                    items = result.getResult().getSubListSubwidgets();
                    widgetListFragment.setWidgets(items);
                    loading = false;
                }
            }
        });
    }

    /** A list's request failed: the dialog goes, the refresh flag is cleared and the reason is shown. */
    private void onLoadFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
        loadingDialog.hide();
        // Clearing loading sends later selections back through the cache check instead of the
        // refresh path.
        loading = false;
        Toast.makeText(getActivity(), spiceException.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void showWidgets(List<WidgetInfo> widgets) {
        // items always follows the shown list, so onFollowResult reads titles from what is on
        // screen.
        items = widgets;
        // The first call creates the child and swaps it into the book or magazine container. Later
        // calls reuse it through setData. This needs the fragment to be attached for
        // getFragmentManager.
        if (widgetListFragment == null) {
            widgetListFragment = new WidgetListFragment2(widgets, type, currentPage, widgetListener);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (type == 1) {
                transaction.replace(R.id.book_container, widgetListFragment);
            } else {
                transaction.replace(R.id.magazine_container, widgetListFragment);
            }
            // fade transition
            transaction.setTransition(4099);
            transaction.commit();
        } else {
            widgetListFragment.setData(widgets, type, currentPage);
        }
    }

}
