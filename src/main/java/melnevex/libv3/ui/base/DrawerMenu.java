/*
 * Builds and drives a side navigation drawer whose list is a SectionedAdapter with an account
 * header, a row of up to four shortcut tiles and several groups of menu rows. Per-item visibility
 * flags are set through setItemVisibility (usually via refreshItemVisibility or
 * resetItemVisibility) and are read only when rows are drawn, so callers change the flags first
 * and then rebuild or notify the adapters. A tap on a row or tile switches the shop page through
 * ShopManager's navigator and sets the drawer title, hands the action to MenuListener, or starts
 * an OpenWebView activity, and then closes the drawer. selectedItemId is shared between these
 * click handlers and the drawing code, and it decides which row or tile is shown as selected.
 */
package melnevex.libv3.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import melnevex.lib.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.adapter.SectionedAdapter;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.ProfileDetailInfo;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.dialog.UserProfileDialog;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.utilities.OpenWebView;

/**
 * The constructor only wires the click listeners, and nothing is displayed until rebuildMenu runs
 * buildMenu. menuAdapter and sectionAdapter stay null until that first build.
 */
public class DrawerMenu {

    public static String imageSizeQuery = "?width=300&height=300";
    private DrawerLayout drawerLayout;
    private ListView menuListView;
    private Context context;
    private LinearLayout shortcutLayout1;
    private LinearLayout shortcutLayout2;
    private LinearLayout shortcutLayout3;
    private LinearLayout shortcutLayout4;
    private ArrayAdapter<MenuItem2> menuAdapter;
    private android.support.v4.app.FragmentActivity fragmentManager;
    /**
     * Id of the page the drawer marks as current. Rows compare it in applyItemState and the
     * shortcut tiles compare it in the footer adapter. Clicks set it for page-switching items, and
     * setSelectedItemId lets outside code set it.
     */
    private int selectedItemId;

    /**
     * Badge texts for the inbox and user-activity entries in the header. The string "0" means no
     * badge is shown.
     */
    private String firstBadge = "0";
    private String secondBadge = "0";

    /**
     * One flag per menu id, all starting visible. setItemVisibility writes them, applyItemState
     * reads them at draw time, and the footer adapter reads 99024 to 99027 to decide which
     * shortcut tiles exist.
     */
    private boolean item99020Visible = true;
    private boolean item99021Visible = true;
    private boolean item99041Visible = true;
    private boolean item99022Visible = true;
    private boolean item99023Visible = true;
    private boolean item99024Visible = true;
    private boolean item99025Visible = true;
    private boolean item99026Visible = true;
    private boolean item99027Visible = true;
    private boolean item99028Visible = true;
    private boolean item99029Visible = true;
    private boolean item99030Visible = true;
    private boolean item99031Visible = true;
    private boolean item99032Visible = true;
    private boolean item99033Visible = true;
    private boolean item99034Visible = true;
    private boolean item99035Visible = true;
    private boolean item99036Visible = true;
    private boolean item99037Visible = true;
    private boolean item99038Visible = true;
    private boolean item99039Visible = true;
    private boolean item99040Visible = true;
    private boolean item99003Visible = true;
    private boolean item99006Visible = true;
    private boolean item99013Visible = true;
    private boolean item99042Visible = true;

    private boolean item99019Visible = true;
    private boolean item99043Visible = true;

    /**
     * The four column containers of the shortcut footer. They are reassigned each time the footer
     * layout is inflated.
     */
    private LinearLayout columnLayout1;
    private LinearLayout columnLayout2;
    private LinearLayout columnLayout3;
    private LinearLayout columnLayout4;

    private boolean unusedVisible = true;
    private MenuListener menuListener;

    private FragmentCallback loginPrompt;

    /**
     * Shared by the four shortcut tiles and the two header entries, and it dispatches on the
     * clicked view's resource id. Each tile does the same thing as its matching menu row: it sets
     * the title, navigates, marks the same id as selected and closes the drawer.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tile ids map onto menu ids: feature to 99024, top charts to 99026, new releases
            // to 99025 and category to 99027. The footer adapter compares against these same ids
            // when it paints the selected tile background.
            if (v.getId() == R.id.shortcut_feature) {
                FragmentTabs.setTitle(context.getString(R.string.feature_title));
                ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.feature_page), activity.getResources().getString(R.string.navigation_source));
                drawerLayout.closeDrawer(menuListView);
                selectedItemId = 99024;
            } else if (v.getId() == R.id.shortcut_top_charts) {
                FragmentTabs.setTitle(context.getString(R.string.top_charts_title));
                ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.top_charts_page), activity.getResources().getString(R.string.navigation_source));
                selectedItemId = 99026;
                drawerLayout.closeDrawer(menuListView);
            } else if (v.getId() == R.id.shortcut_new_releases) {
                FragmentTabs.setTitle(context.getString(R.string.new_releases_title));
                ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.new_releases_page), activity.getResources().getString(R.string.navigation_source));
                selectedItemId = 99025;
                drawerLayout.closeDrawer(menuListView);
            } else if (v.getId() == R.id.shortcut_category) {
                FragmentTabs.setTitle(context.getString(R.string.category_title));
                ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.category_page), activity.getResources().getString(R.string.navigation_source));
                selectedItemId = 99027;
                drawerLayout.closeDrawer(menuListView);
            } else if (v.getId() == R.id.layout_user_activity) {
                drawerLayout.closeDrawer(menuListView);
                menuListener.openUserActivity();
            } else if (v.getId() == R.id.layout_inbox) {
                drawerLayout.closeDrawer(menuListView);
                menuListener.openInbox();
            }
        }
    };
    private Activity activity;

    /**
     * All collaborators are stored unchanged. The activity supplies resources and starts intents,
     * and the separate FragmentActivity is used only for its support FragmentManager when the
     * profile dialog is shown.
     */
    public DrawerMenu(Activity activity, Context context, DrawerLayout drawerLayout, ListView menuListView, MenuListener menuListener, FragmentCallback loginPrompt, android.support.v4.app.FragmentActivity fragmentManager) {
        this.activity = activity;
        this.menuListView = menuListView;
        this.drawerLayout = drawerLayout;
        this.context = context;
        this.menuListener = menuListener;
        this.loginPrompt = loginPrompt;
        this.fragmentManager = fragmentManager;
        setupListeners();
    }

    /**
     * Sets the drawer shadow and lock mode and installs the row click handler. It does not build
     * any adapter.
     */
    private void setupListeners() {
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);

        drawerLayout.setDrawerLockMode(0);

        menuListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row object comes from the adapter that is set on the list at the time of the
                // tap. The id checks below must match the ids used in buildMenu, and an id with no
                // branch does nothing, so the drawer stays open.
                MenuItem2 item = (MenuItem2) parent.getItemAtPosition(position);
                // 99020 and 99021 need a logged-in session. Without one, a toast is shown,
                // loginPrompt.showLogin() is called, and neither the page nor selectedItemId changes.
                if (item.getId() == 99020) {
                    if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                        Toast.makeText(activity, "Please Login first.", Toast.LENGTH_SHORT).show();
                        loginPrompt.showLogin();
                    } else {
                        selectedItemId = 99020;
                        FragmentTabs.setTitle(context.getString(R.string.account_title));
                        ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.account_page), activity.getResources().getString(R.string.navigation_source));
                        drawerLayout.closeDrawer(menuListView);
                    }
                } else if (item.getId() == 99021) {
                    if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                        Toast.makeText(activity, "Please Login first.", Toast.LENGTH_SHORT).show();
                        loginPrompt.showLogin();
                    } else {
                        selectedItemId = 99021;
                        FragmentTabs.setTitle(context.getString(R.string.account_title));
                        ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.promo_page), activity.getResources().getString(R.string.navigation_source));
                        drawerLayout.closeDrawer(menuListView);
                    }
                } else if (item.getId() == 99022) {
                    // Page items follow one pattern: record the id as selected, set the tab title,
                    // navigate to that page's string with the shared navigation source, then close
                    // the drawer. Because selectedItemId changes, the next redraw moves the
                    // highlight to this row.
                    selectedItemId = 99022;
                    FragmentTabs.setTitle(context.getString(R.string.shop_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.shop_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99023) {
                    selectedItemId = 99023;
                    FragmentTabs.setTitle(context.getString(R.string.magazine_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.magazine_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99024) {
                    selectedItemId = 99024;
                    FragmentTabs.setTitle(context.getString(R.string.feature_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.feature_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99025) {
                    selectedItemId = 99025;
                    FragmentTabs.setTitle(context.getString(R.string.new_releases_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.new_releases_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99026) {
                    selectedItemId = 99026;
                    FragmentTabs.setTitle(context.getString(R.string.top_charts_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.top_charts_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99027) {
                    selectedItemId = 99027;
                    FragmentTabs.setTitle(context.getString(R.string.category_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.category_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99028) {
                    selectedItemId = 99028;
                    FragmentTabs.setTitle(context.getString(R.string.book_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.book_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99029) {
                    selectedItemId = 99029;
                    FragmentTabs.setTitle(context.getString(R.string.search_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.search_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99038) {
                    selectedItemId = 99038;
                    FragmentTabs.setTitle(context.getString(R.string.newspaper_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.newspaper_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99039) {
                    selectedItemId = 99039;
                    FragmentTabs.setTitle(context.getString(R.string.audio_title));
                    ShopManager.getInstance().getNavigator().navigate(context.getResources().getString(R.string.audio_page), activity.getResources().getString(R.string.navigation_source));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99030) {
                    // Action items like this one open something through the listener but leave
                    // selectedItemId alone, so the highlight stays on the last page visited.
                    menuListener.openReview();
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99031) {
                    // This branch only records the selection and closes the drawer. buildMenu adds
                    // no row with id 99031, so it is reached only if such an item is added.
                    selectedItemId = 99031;
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99032) {
                    // The wallet and tablet items both go through openSection. The label string
                    // from resources is passed as the section key.
                    menuListener.openSection(context.getResources().getString(R.string.wallet_label));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99040) {
                    menuListener.openSection(context.getResources().getString(R.string.tablet_label));
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99033) {
                    // 99033 and 99034 start OpenWebView with "url" and "title" extras taken from
                    // string resources. They differ only in which URL and title strings are used.
                    String highlightURL = activity.getResources().getString(R.string.highlight_url);
                    Intent OpenWebView = new Intent(activity, OpenWebView.class);
                    OpenWebView.putExtra("url", highlightURL);
                    OpenWebView.putExtra("title", activity.getApplicationContext().getResources().getString(R.string.highlight_label));
                    activity.startActivity(OpenWebView);
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99034) {
                    String highlightURL = activity.getResources().getString(R.string.web_page_url);
                    Intent OpenWebView = new Intent(activity, OpenWebView.class);
                    OpenWebView.putExtra("url", highlightURL);
                    OpenWebView.putExtra("title", activity.getApplicationContext().getResources().getString(R.string.web_page_title));
                    activity.startActivity(OpenWebView);
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99042) {
                    menuListener.openCashback();
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99035) {
                    drawerLayout.closeDrawer(menuListView);
                    // For 99035 and 99036 the drawerLayout call comes first.
                    // AppConfig.loginRequired then decides between opening the page and showing a
                    // notice string; neither path changes selectedItemId.
                    if (AppConfig.loginRequired) {
                        menuListener.openBookmarks();
                    } else {
                        menuListener.showNotice(activity.getResources().getString(R.string.bookmark_notice));
                    }
                } else if (item.getId() == 99036) {
                    drawerLayout.closeDrawer(menuListView);
                    if (AppConfig.loginRequired) {
                        menuListener.openSavedList();
                    } else {
                        menuListener.showNotice(activity.getResources().getString(R.string.saved_list_notice));
                    }
                } else if (item.getId() == 99037) {
                    // Opens info, ads, support and theme through the listener. As with the other
                    // action items, the selection is left unchanged.
                    menuListener.openInfo();
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99013) {
                    menuListener.openAds();
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99019) {
                    menuListener.openVerify();
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99043) {
                    // Unlike the page items above, this one closes the drawer before it navigates.
                    // It passes the main_menu_func string, not navigation_source, as the
                    // navigator's second argument.
                    drawerLayout.closeDrawer(menuListView);
                    int callId = 99043;
                    String title = context.getString(R.string.main_menu_func);
                    selectedItemId = callId;
                    FragmentTabs.setTitle(title);

                    String assetsPage = context.getResources().getString(R.string.main_menu_func_assets);

                    ShopManager.getInstance().getNavigator()
                            .navigate(assetsPage, activity.getResources().getString(R.string.main_menu_func));

                } else if (item.getId() == 99003) {
                    menuListener.openSupport();
                    drawerLayout.closeDrawer(menuListView);
                } else if (item.getId() == 99006) {
                    menuListener.openTheme();
                    drawerLayout.closeDrawer(menuListView);
                }

            }
        });
    }

    /**
     * Recomputes every flag from the FragmentTabs switches. The two test rows (99019, 99043) are
     * shown only when the current session's account reports isTester(). The changes appear only
     * after the list redraws or the menu is rebuilt.
     */
    public void refreshItemVisibility() {
        setItemVisibility(99027, FragmentTabs.categoryEnabled);
        setItemVisibility(99024, FragmentTabs.featureEnabled);
        setItemVisibility(99038, FragmentTabs.newspaperEnabled);
        setItemVisibility(99039, FragmentTabs.audioEnabled);
        setItemVisibility(99025, FragmentTabs.newReleasesEnabled);
        if (FragmentTabs.memberEnabled) {
        }
        setItemVisibility(99026, FragmentTabs.topChartsEnabled);
        setItemVisibility(99023, FragmentTabs.magazineEnabled);
        setItemVisibility(99028, FragmentTabs.bookEnabled);
        setItemVisibility(99022, FragmentTabs.shopEnabled);
        setItemVisibility(99029, FragmentTabs.searchEnabled);

        setItemVisibility(99006, FragmentTabs.darkThemeEnabled);

        // Account, 99031, the web page item, info and support are always forced visible here,
        // whatever the switches say.
        setItemVisibility(99020, true);
        setItemVisibility(99021, FragmentTabs.promoEnabled);
        setItemVisibility(99030, FragmentTabs.reviewEnabled);
        setItemVisibility(99031, true);
        setItemVisibility(99040, FragmentTabs.tabletEnabled);
        setItemVisibility(99032, FragmentTabs.walletEnabled);
        setItemVisibility(99033, FragmentTabs.highlightEnabled);
        setItemVisibility(99034, true);
        setItemVisibility(99042, FragmentTabs.cashbackEnabled);
        setItemVisibility(99035, FragmentTabs.bookmarkEnabled);
        setItemVisibility(99036, FragmentTabs.highlightEnabled);
        setItemVisibility(99037, true);
        setItemVisibility(99003, true);
        setItemVisibility(99013, FragmentTabs.adsEnabled);

        // This assumes the session always has an account object, because getAccount() is
        // dereferenced without a check.
        boolean showTester = SessionManager.getInstance().getSession().getAccount().isTester();
        setItemVisibility(99019, showTester);
        setItemVisibility(99043, showTester);

    }

    /**
     * Same mapping as refreshItemVisibility, except that the test rows are forced hidden and 99034
     * is not touched, so it keeps whatever value it last had.
     */
    public void resetItemVisibility() {
        setItemVisibility(99027, FragmentTabs.categoryEnabled);
        setItemVisibility(99024, FragmentTabs.featureEnabled);
        setItemVisibility(99038, FragmentTabs.newspaperEnabled);
        setItemVisibility(99039, FragmentTabs.audioEnabled);
        setItemVisibility(99025, FragmentTabs.newReleasesEnabled);
        setItemVisibility(99026, FragmentTabs.topChartsEnabled);
        setItemVisibility(99023, FragmentTabs.magazineEnabled);
        setItemVisibility(99028, FragmentTabs.bookEnabled);
        setItemVisibility(99022, FragmentTabs.shopEnabled);
        setItemVisibility(99029, FragmentTabs.searchEnabled);
        setItemVisibility(99006, FragmentTabs.darkThemeEnabled);
        setItemVisibility(99020, true);
        setItemVisibility(99021, FragmentTabs.promoEnabled);
        setItemVisibility(99030, FragmentTabs.reviewEnabled);
        setItemVisibility(99031, true);
        setItemVisibility(99040, FragmentTabs.tabletEnabled);
        setItemVisibility(99032, FragmentTabs.walletEnabled);
        setItemVisibility(99033, FragmentTabs.highlightEnabled);
        setItemVisibility(99042, FragmentTabs.cashbackEnabled);
        setItemVisibility(99035, FragmentTabs.bookmarkEnabled);
        setItemVisibility(99036, FragmentTabs.highlightEnabled);
        setItemVisibility(99037, true);
        setItemVisibility(99003, true);
        setItemVisibility(99013, FragmentTabs.adsEnabled);
        // The test rows are hidden regardless of the account.
        setItemVisibility(99019, false);
        setItemVisibility(99043, false);
    }

    /**
     * Only records the flag; nothing is redrawn here. An id that is not listed, such as the
     * shortcut list's 0, is ignored, and applyItemState draws any id it does not recognise as
     * visible.
     */
    public void setItemVisibility(int id, boolean visible) {
        if (id == 99020) {
            item99020Visible = visible;
        } else if (id == 99021) {
            item99021Visible = visible;
        } else if (id == 99022) {
            item99022Visible = visible;
        } else if (id == 99023) {
            item99023Visible = visible;
        } else if (id == 99024) {
            item99024Visible = visible;
        } else if (id == 99025) {
            item99025Visible = visible;
        } else if (id == 99026) {
            item99026Visible = visible;
        } else if (id == 99027) {
            item99027Visible = visible;
        } else if (id == 99028) {
            item99028Visible = visible;
        } else if (id == 99029) {
            item99029Visible = visible;
        } else if (id == 99038) {
            item99038Visible = visible;
        } else if (id == 99039) {
            item99039Visible = visible;
        } else if (id == 99030) {
            item99030Visible = visible;
        } else if (id == 99031) {
            item99031Visible = visible;
        } else if (id == 99032) {
            item99032Visible = visible;
        } else if (id == 99040) {
            item99040Visible = visible;
        } else if (id == 99033) {
            item99033Visible = visible;
        } else if (id == 99034) {
            item99034Visible = visible;
        } else if (id == 99042) {
            item99042Visible = visible;
        } else if (id == 99035) {
            item99035Visible = visible;
        } else if (id == 99036) {
            item99036Visible = visible;
        } else if (id == 99037) {
            item99037Visible = visible;
        } else if (id == 99013) {
            item99013Visible = visible;
        } else if (id == 99003) {
            item99003Visible = visible;
        } else if (id == 99006) {
            item99006Visible = visible;
        } else if (id == 99019) {
            item99019Visible = visible;
        } else if (id == 99043) {
            item99043Visible = visible;
        }
    }

    /**
     * Creates fresh adapters and a new SectionedAdapter each time. This is the call that first
     * assigns menuAdapter and sectionAdapter.
     */
    public void rebuildMenu() {
        buildMenu(activity, menuListView, context);
    }

    /**
     * menuAdapter holds only the adapter that createMenuAdapter made last, which after buildMenu
     * is the "more" group. The other row groups are not notified by this call.
     */
    public void notifyMenuChanged() {
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Lets the header redraw, for example after the badge strings or the profile change.
     */
    public void notifySectionsChanged() {
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Builds six item lists and wraps five of them with createMenuAdapter and the shortcut list
     * with createFooterAdapter. It then adds them as sections in a fixed order: account,
     * shortcuts, an untitled main group, a group titled with shop_title, share (only when
     * onlineEnabled) and more.
     */
    private ListView buildMenu(final Activity activity, final ListView menuListView, final Context context) {
        //MENU ITEMS///
        List<MenuItem2> menuList0 = new ArrayList<>();
        menuList0.add(new MenuItem2(99020, R.drawable.ic_account, context.getResources().getString(R.string.account_label), false));
        menuList0.add(new MenuItem2(99021, R.drawable.ic_promo, context.getResources().getString(R.string.promo_label), false));
        //FOOTER///
        List<MenuItem2> shortcutList = new ArrayList<>();
        // A single placeholder item, so the footer section contributes exactly one row (getCount
        // is 1). That row is the view that holds all four shortcut tiles.
        shortcutList.add(new MenuItem2(0, R.drawable.ic_shortcuts, "", false));

        List<MenuItem2> menuList1 = new ArrayList<>();
        menuList1.add(new MenuItem2(99022, R.drawable.ic_shop, context.getResources().getString(R.string.shop_label), false));
        menuList1.add(new MenuItem2(99023, R.drawable.ic_magazine, context.getResources().getString(R.string.magazine_label), false));
        menuList1.add(new MenuItem2(99028, R.drawable.ic_book, context.getResources().getString(R.string.book_label), false));
        menuList1.add(new MenuItem2(99029, R.drawable.ic_search, context.getResources().getString(R.string.search_label), false));
        menuList1.add(new MenuItem2(99039, R.drawable.ic_audio, context.getResources().getString(R.string.audio_label), false));
        menuList1.add(new MenuItem2(99038, R.drawable.ic_newspaper, context.getResources().getString(R.string.newspaper_label), false));
        menuList1.add(new MenuItem2(99013, R.drawable.ic_ads, context.getResources().getString(R.string.ads_label), true));

        menuList1.add(new MenuItem2(99003, R.drawable.ic_support, context.getResources().getString(R.string.support_label), false));
        menuList1.add(new MenuItem2(99006, R.drawable.ic_dark_theme, context.getResources().getString(R.string.dark_theme_label), false));

        List<MenuItem2> menuList2 = new ArrayList<>();
        menuList2.add(new MenuItem2(99030, R.drawable.ic_review, context.getResources().getString(R.string.review_label), false));

        List<MenuItem2> menuList3 = new ArrayList<>();
        menuList3.add(new MenuItem2(99040, R.drawable.ic_tablet, context.getResources().getString(R.string.tablet_label), false));
        menuList3.add(new MenuItem2(99032, R.drawable.ic_wallet, context.getResources().getString(R.string.wallet_label), false));
        menuList3.add(new MenuItem2(99033, R.drawable.ic_highlight, context.getResources().getString(R.string.highlight_label), false));

        List<MenuItem2> menuList4 = new ArrayList<>();
        // The label is built from two resources joined by one space.
        menuList4.add(new MenuItem2(99042, R.drawable.ic_cashback, context.getResources().getString(R.string.cashback_label_prefix) + " " + context.getResources().getString(R.string.cashback_label_suffix), false));
        menuList4.add(new MenuItem2(99035, R.drawable.ic_bookmark, context.getResources().getString(R.string.bookmark_label), false));
        menuList4.add(new MenuItem2(99036, R.drawable.ic_saved_list, context.getResources().getString(R.string.saved_list_label), false));
        menuList4.add(new MenuItem2(99037, R.drawable.ic_info, context.getResources().getString(R.string.info_label), false));
        //Testing
        menuList4.add(new MenuItem2(99043, R.drawable.ic_info, "Internal Test", false));
        // Both test rows use the info icon and hard-coded labels. Their visibility comes only from
        // refreshItemVisibility or resetItemVisibility.
        menuList4.add(new MenuItem2(99019, R.drawable.ic_info, "Verify", false));

        // Each createMenuAdapter call overwrites the menuAdapter field. After these five calls it
        // refers to adapterMore.
        ArrayAdapter<MenuItem2> adapterAccount = createMenuAdapter(activity, menuList0);
        ArrayAdapter<MenuItem2> adapterMain = createMenuAdapter(activity, menuList1);
        ArrayAdapter<MenuItem2> adapterSection = createMenuAdapter(activity, menuList2);
        ArrayAdapter<MenuItem2> adapterShare = createMenuAdapter(activity, menuList3);
        ArrayAdapter<MenuItem2> adapterMore = createMenuAdapter(activity, menuList4);
        ArrayAdapter<MenuItem2> adapterFooter = createFooterAdapter(activity, shortcutList);

        //Initialize Section
        createSectionAdapter();

        // The account section comes first, so its header is position 0 in the section-title
        // adapter. That position is the one createSectionAdapter draws as the profile header.
        sectionAdapter.addSection(context.getResources().getString(R.string.section_account), adapterAccount);
        sectionAdapter.addSection(context.getResources().getString(R.string.section_shortcuts), adapterFooter);
        // An empty title makes the section-header view hide its title bar, so the main group shows
        // no heading.
        sectionAdapter.addSection("", adapterMain);
        sectionAdapter.addSection(context.getResources().getString(R.string.shop_title), adapterSection);

        // When onlineEnabled is false, the tablet, wallet and highlight rows are not added at all,
        // so their visibility flags have no effect.
        if (FragmentTabs.onlineEnabled) {
            sectionAdapter.addSection(context.getResources().getString(R.string.section_share), adapterShare);
        }

        sectionAdapter.addSection(context.getResources().getString(R.string.section_more), adapterMore);


        // Replaces any previous adapter on the list, which drops the views drawn by an earlier
        // build.
        menuListView.setAdapter(sectionAdapter);

        return menuListView;
    }

    /**
     * Stored as given. Only the exact string "0" hides the inbox badge when the header is next
     * drawn.
     */
    public void setFirstBadge(String newBadge) {
        firstBadge = newBadge;
    }

    public String getFirstBadge() {
        return firstBadge;
    }

    /**
     * "-1" is treated like "0", so it hides the badge; for example, "-1" is stored as "0". Any
     * other string, including an empty one, is shown as the badge text.
     */
    public void setSecondBadge(String newBadge) {
        if ("-1".equals(newBadge)) {
            newBadge = "0";
        }
        secondBadge = newBadge;
    }

    public String getSecondBadge() {
        return secondBadge;
    }

    private SectionedAdapter sectionAdapter;

    /**
     * The section-title adapter draws position 0 as the full profile header and every other
     * position as a plain title row. A new view is inflated on every call and the recycled view is
     * ignored, so badges, names and visibility are always read fresh from the current state.
     */
    private void createSectionAdapter() {
        sectionAdapter = new SectionedAdapter(activity, new ArrayAdapter<String>(activity, R.layout.v3_drawer_menu_listitem) {
                    @Override
                    public View getView(int position, View view, ViewGroup parent) {
                        // The header reads session state, badges and FragmentTabs switches each
                        // time it is drawn. After changing any of these, call
                        // notifySectionsChanged or rebuildMenu so the header shows them.
                        if (position == 0) {
                            view = View.inflate(getContext(), R.layout.v3_drawer_menu_header, null);
                            ImageView rimg_profile_pic = (ImageView) view.findViewById(R.id.imgUser);
                            TextView txt_profile = (TextView) view.findViewById(R.id.tv_username);
                            TextView txt_profile_staticid = (TextView) view.findViewById(R.id.tv_staticid);
                            TextView badge_inbox = (TextView) view.findViewById(R.id.badge_inbox); //Inbox
                            TextView badge_useractivity = (TextView) view.findViewById(R.id.badge_useractivity); //Activity
                            TextView txtGuest = (TextView) view.findViewById(R.id.txtGuest); //Guest
                            TextView email = (TextView) view.findViewById(R.id.tv_email);

                            LinearLayout layoutProfile = (LinearLayout) view.findViewById(R.id.layout_profile);
                            // When logged out, tapping the profile area asks the listener for
                            // login. When logged in, it shows UserProfileDialog under a fixed tag.
                            // The drawer closes in both cases.
                            layoutProfile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                                        menuListener.requestLogin();
                                    } else {
                                        UserProfileDialog newFragment = new UserProfileDialog(activity, loginPrompt, false);
                                        newFragment.show(fragmentManager.getSupportFragmentManager(), "USER_PROFILE_DIALOG_FRAGMENT_TAG");
                                    }
                                    drawerLayout.closeDrawer(menuListView);
                                }
                            });

                            RelativeLayout inboxLayout = (RelativeLayout) view.findViewById(R.id.layout_inbox);
                            RelativeLayout useractivityLayout = (RelativeLayout) view.findViewById(R.id.layout_user_activity);

                            // The inbox and activity entries appear only when their FragmentTabs
                            // switches are on. Their clicks go to menuClickListener.
                            if (FragmentTabs.userMessageEnabled) {
                                inboxLayout.setVisibility(View.VISIBLE);
                            } else {
                                inboxLayout.setVisibility(View.GONE);
                            }
                            if (FragmentTabs.appMessageEnabled) {
                                useractivityLayout.setVisibility(View.VISIBLE);
                            } else {
                                useractivityLayout.setVisibility(View.GONE);
                            }

                            inboxLayout.setOnClickListener(menuClickListener);
                            useractivityLayout.setOnClickListener(menuClickListener);

                            // The badge text is set even when the badge is hidden. For example,
                            // firstBadge "5" shows the inbox badge with "5", while "0" hides it.
                            if (!firstBadge.equals("0")) {
                                badge_inbox.setVisibility(View.VISIBLE);
                                badge_inbox.setText(firstBadge);
                            } else {
                                badge_inbox.setVisibility(View.GONE);
                                badge_inbox.setText(firstBadge);
                            }

                            if (!secondBadge.equals("0")) {
                                badge_useractivity.setVisibility(View.VISIBLE);
                                badge_useractivity.setText(secondBadge);
                            } else {
                                badge_useractivity.setVisibility(View.GONE);
                                badge_useractivity.setText(secondBadge);
                            }

                            // An account named exactly "Guest" shows the guest label and hides the
                            // id and email views. Any other account shows its name and id.
                            String name = SessionManager.getInstance().getSession().getAccount().getName();
                            String staticid = "";

                            if ("Guest".equals(name)) {
                                txt_profile_staticid.setVisibility(View.GONE);
                                txtGuest.setVisibility(View.VISIBLE);
                                email.setVisibility(View.GONE);
                            } else {
                                // If a profile object exists, its full name and profile id are
                                // used. Otherwise it falls back to the account name and the user's
                                // numeric id converted to a string.
                                if (SessionManager.getInstance().getSession().getAccount().getProfile() != null) {
                                    name = SessionManager.getInstance().getSession().getAccount().getProfile().getFullName();
                                } else {
                                    name = SessionManager.getInstance().getSession().getAccount().getName();
                                }

                                if (SessionManager.getInstance().getSession().getAccount().getProfile() != null) {
                                    staticid = SessionManager.getInstance().getSession().getAccount().getProfile().getMelnevexId();
                                } else {
                                    staticid = String.valueOf(SessionManager.getInstance().getSession().getAccount().getUser().getMelnevexNumericId());
                                }

                                email.setVisibility(View.VISIBLE);
                                txt_profile_staticid.setVisibility(View.VISIBLE);
                                txtGuest.setVisibility(View.GONE);
                            }

                            // The id goes into the view named email. For a guest, staticid stays
                            // empty and the view is hidden anyway.
                            email.setText(staticid);

                            //Setup Name
                            txt_profile.setText(name);

                            ProfileDetailInfo profileInfo = SessionManager.getInstance().getSession().getAccount().getProfileDetail();

                            // The profile image is loaded through ImageLoader only when the user
                            // is logged in, profile detail exists and its image URL is non-empty.
                            // Every other case gets the placeholder drawable.
                            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                                if (profileInfo != null) {
                                    if (profileInfo.getProfileImageUrl() != null && !profileInfo.getProfileImageUrl().isEmpty()) {
                                        ImageLoader.getInstance().displayImage(profileInfo.getProfileImageUrl(), rimg_profile_pic, melnevex.lib.v3.app.AppConfig.getInstance().getImageOptions().build());
                                    } else {
                                        rimg_profile_pic.setImageResource(R.drawable.ic_profile_placeholder);
                                    }

                                } else {
                                    rimg_profile_pic.setImageResource(R.drawable.ic_profile_placeholder);
                                }
                            } else {
                                rimg_profile_pic.setImageResource(R.drawable.ic_profile_placeholder);
                            }

                        } else {
                            // Positions other than 0 are ordinary section headings built from the
                            // list-item layout.
                            view = View.inflate(getContext(), R.layout.v3_drawer_menu_listitem, null);
                        }
                        String title = getItem(position);

                        TextView textView = (TextView) view.findViewById(R.id.tv_title);
                        LinearLayout bar = (LinearLayout) view.findViewById(R.id.layout_title_bar);

                        // Non-empty titles get the drawer section text size, given in pixels from
                        // a dimension resource. An empty title, as used for the main group, hides
                        // both the bar and the text.
                        if (!title.equals("")) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.drawer_section_text_size));
                            textView.setText(title);
                        } else {
                            bar.setVisibility(View.GONE);
                            textView.setVisibility(View.GONE);
                        }

                        return view;
                    }
                }

        );
    }

    /**
     * Applies the stored visibility flag and the selected state to one row as it is drawn. Ids
     * with no flag are always shown. Selection is a plain equality test against selectedItemId, so
     * at most one id is highlighted at a time.
     */
    private void applyItemState(MenuItemView view, int id) {
        if (id == 99020) {
            if (item99020Visible) view.show();
            else view.hide();
        } else if (id == 99021) {
            if (item99021Visible) view.show();
            else view.hide();
        } else if (id == 99022) {
            if (item99022Visible) view.show();
            else view.hide();
        } else if (id == 99023) {
            if (item99023Visible) view.show();
            else view.hide();
        } else if (id == 99024) {
            if (item99024Visible) view.show();
            else view.hide();
        } else if (id == 99025) {
            if (item99025Visible) view.show();
            else view.hide();
        } else if (id == 99026) {
            if (item99026Visible) view.show();
            else view.hide();
        } else if (id == 99027) {
            if (item99027Visible) view.show();
            else view.hide();
        } else if (id == 99028) {
            if (item99028Visible) view.show();
            else view.hide();
        } else if (id == 99029) {
            if (item99029Visible) view.show();
            else view.hide();
        } else if (id == 99038) {
            if (item99038Visible) view.show();
            else view.hide();
        } else if (id == 99039) {
            if (item99039Visible) view.show();
            else view.hide();
        } else if (id == 99030) {
            if (item99030Visible) view.show();
            else view.hide();
        } else if (id == 99031) {
            if (item99031Visible) view.show();
            else view.hide();
        } else if (id == 99040) {
            if (item99040Visible) view.show();
            else view.hide();
        } else if (id == 99032) {
            if (item99032Visible) view.show();
            else view.hide();
        } else if (id == 99033) {
            if (item99033Visible) view.show();
            else view.hide();
        } else if (id == 99034) {
            if (item99034Visible) view.show();
            else view.hide();
        } else if (id == 99042) {
            if (item99042Visible) view.show();
            else view.hide();
        } else if (id == 99035) {
            if (item99035Visible) view.show();
            else view.hide();
        } else if (id == 99036) {
            if (item99036Visible) view.show();
            else view.hide();
        } else if (id == 99037) {
            if (item99037Visible) view.show();
            else view.hide();
        } else if (id == 99003) {
            if (item99003Visible) view.show();
            else view.hide();
        } else if (id == 99006) {
            if (item99006Visible) view.show();
            else view.hide();
        } else if (id == 99013) {
            if (item99013Visible) view.show();
            else view.hide();
            // The 99013 badge is the number of entries in AppConfig.cartItems at draw time: 3 entries
            // show "3". With 0 entries the badge is cleared instead of showing "0".
            int sum = AppConfig.cartItems.size();
            if (sum != 0) {
                view.setBadge(String.valueOf(sum));
            } else {
                view.clearBadge();
            }
        } else if (id == 99019) {
            if (item99019Visible) view.show();
            else view.hide();
        } else if (id == 99043) {
            if (item99043Visible) view.show();
            else view.hide();
        } else {
            // Covers ids with no flag, so such rows can never be hidden through setItemVisibility.
            view.show();
        }

        // Runs after show or hide for every id, so a hidden row can still carry the selected
        // state.
        if (selectedItemId == id) {
            view.select();
        } else {
            view.deselect();
        }
    }

    /**
     * Only stores the id. The highlight moves on the next redraw of the rows and tiles.
     */
    public void setSelectedItemId(int itemId) {
        this.selectedItemId = itemId;
    }

    /**
     * Wraps the given list without copying it into ArrayAdapter's own storage. getCount, getItem
     * and getView all index into list, so changes to that list show on the next redraw. The
     * adapter is also stored in menuAdapter, replacing whatever was there before.
     */
    private ArrayAdapter<MenuItem2> createMenuAdapter(final Context context, final List<MenuItem2> list) {
        menuAdapter = new ArrayAdapter<MenuItem2>(context, 0) {
            @Override
            public MenuItem2 getItem(int position) {
                return getMenuItem(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are cast straight to MenuItemView. This relies on this adapter
                // only ever being given views that it created itself.
                View view = convertView;
                if (view == null) {
                    view = new MenuItemView(getContext());
                }
                MenuItemView menuItemView = (MenuItemView) view;
                MenuItem2 menuItem = getMenuItem(position);
                menuItemView.bind(menuItem);
                TextView title = (TextView) view.findViewById(R.id.menu_item_title_view);
                title.setTextColor(Color.parseColor("#ffffff"));
                // The title is forced to white after bind, so whatever colour bind applied is
                // overridden. The visibility and selection state are applied last.
                applyItemState(menuItemView, list.get(position).getId());
                return menuItemView;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            public MenuItem2 getMenuItem(int position) {
                return list.get(position);
            }
        };

        return menuAdapter;
    }

    /**
     * Draws the single shortcut row. The tiles are inflated and placed into columns only when no
     * recycled view is given. On every call, each tile's background is set from selectedItemId.
     */
    private ArrayAdapter<MenuItem2> createFooterAdapter(final Context context, final List<MenuItem2> list) {
        return new ArrayAdapter<MenuItem2>(context, 0) {
            @Override
            public MenuItem2 getItem(int position) {
                return getMenuItem(position);
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // q, r, s and t record whether the feature, new releases, top charts and category
                // tiles have already been placed, so no tile is placed in two columns.
                boolean q = false;
                boolean r = false;
                boolean s = false;
                boolean t = false;

                // Column placement and click wiring happen only on first inflation. A recycled
                // view keeps its old layout even if the visibility flags have changed since, so
                // rebuildMenu is needed to re-lay out the tiles.
                if (view == null) {
                    view = View.inflate(getContext(), R.layout.v3_drawer_menu_footer, null);

                    LinearLayout footerLayout = (LinearLayout) view.findViewById(R.id.layout_footer);
                    columnLayout1 = (LinearLayout) view.findViewById(R.id.layout_column_1);
                    columnLayout2 = (LinearLayout) view.findViewById(R.id.layout_column_2);
                    columnLayout3 = (LinearLayout) view.findViewById(R.id.layout_column_3);
                    columnLayout4 = (LinearLayout) view.findViewById(R.id.layout_column_4);

                    // One LayoutParams object is shared by all four tiles. setMargins takes
                    // pixels, so the 15-pixel margin does not scale with screen density.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.setMargins(15, 15, 15, 15);

                    // The four tiles are inflated once per footer view and each is added to at
                    // most one column.
                    View view0 = LayoutInflater.from(activity).inflate(R.layout.v3_drawer_menu_footer_shortcut_feature, null);
                    view0.setLayoutParams(lp);
                    View view1 = LayoutInflater.from(activity).inflate(R.layout.v3_drawer_menu_footer_shortcut_new_releases, null);
                    view1.setLayoutParams(lp);
                    View view2 = LayoutInflater.from(activity).inflate(R.layout.v3_drawer_menu_footer_shortcut_top_charts, null);
                    view2.setLayoutParams(lp);
                    View view3 = LayoutInflater.from(activity).inflate(R.layout.v3_drawer_menu_footer_shortcut_category, null);
                    view3.setLayoutParams(lp);

                    // Fill the four columns in order with the enabled shortcuts, hiding unused columns
                    for (int i = 1; i <= 4; i++) {
                        // Each column takes the first tile, in the order feature, new releases,
                        // top charts, category, that is visible and not yet placed. Example: with
                        // 99024 hidden and the other three visible, column 1 gets new releases,
                        // column 2 gets top charts, column 3 gets category, and column 4 finds
                        // nothing left and is hidden.
                        if (i == 1) {
                            if (item99024Visible) {
                                columnLayout1.addView(view0);
                                q = true;
                            } else {
                                if (item99025Visible) {
                                    columnLayout1.addView(view1);
                                    r = true;
                                } else {
                                    if (item99026Visible) {
                                        columnLayout1.addView(view2);
                                        s = true;
                                    } else {
                                        if (item99027Visible) {
                                            columnLayout1.addView(view3);
                                            t = true;
                                        } else {
                                            // Column 1 is hidden only when all four shortcuts are
                                            // hidden. Each later column is hidden once the visible
                                            // tiles run out.
                                            columnLayout1.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        } else if (i == 2) {
                            if (item99024Visible && !q) {
                                columnLayout2.addView(view0);
                                q = true;
                            } else {
                                if (item99025Visible && !r) {
                                    columnLayout2.addView(view1);
                                    r = true;
                                } else {
                                    if (item99026Visible && !s) {
                                        columnLayout2.addView(view2);
                                        s = true;
                                    } else {
                                        if (item99027Visible && !t) {
                                            columnLayout2.addView(view3);
                                            t = true;
                                        } else {
                                            columnLayout2.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        } else if (i == 3) {
                            if (item99024Visible && !q) {
                                columnLayout3.addView(view0);
                                q = true;
                            } else {
                                if (item99025Visible && !r) {
                                    columnLayout3.addView(view1);
                                    r = true;
                                } else {
                                    if (item99026Visible && !s) {
                                        columnLayout3.addView(view2);
                                        s = true;
                                    } else {
                                        if (item99027Visible && !t) {
                                            columnLayout3.addView(view3);
                                            t = true;
                                        } else {
                                            columnLayout3.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        } else if (i == 4) {
                            if (item99024Visible && !q) {
                                columnLayout4.addView(view0);
                                q = true;
                            } else {
                                if (item99025Visible && !r) {
                                    columnLayout4.addView(view1);
                                    r = true;
                                } else {
                                    if (item99026Visible && !s) {
                                        columnLayout4.addView(view2);
                                        s = true;
                                    } else {
                                        if (item99027Visible && !t) {
                                            columnLayout4.addView(view3);
                                            t = true;
                                        } else {
                                            columnLayout4.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //Initialize
                    if (item99024Visible) {
                        // The shortcut fields are looked up by id inside the inflated footer, and
                        // only for visible tiles. A field whose tile is hidden keeps its value
                        // from an earlier build, and that view is no longer attached.
                        shortcutLayout1 = (LinearLayout) view.findViewById(R.id.shortcut_feature);
                        shortcutLayout1.setOnClickListener(menuClickListener);
                    }
                    if (item99025Visible) {
                        shortcutLayout2 = (LinearLayout) view.findViewById(R.id.shortcut_new_releases);
                        shortcutLayout2.setOnClickListener(menuClickListener);
                    }
                    if (item99026Visible) {
                        shortcutLayout3 = (LinearLayout) view.findViewById(R.id.shortcut_top_charts);
                        shortcutLayout3.setOnClickListener(menuClickListener);
                    }
                    if (item99027Visible) {
                        shortcutLayout4 = (LinearLayout) view.findViewById(R.id.shortcut_category);
                        shortcutLayout4.setOnClickListener(menuClickListener);
                    }
                }


                // Repainted on every getView, so the highlight follows selectedItemId even on
                // recycled views. Example: with selectedItemId at 99026, the top-charts tile gets
                // the selected background and the other three get the normal one.
                if (selectedItemId == 99024) {
                    if (shortcutLayout1 != null) {
                        setItemBackground(shortcutLayout1, activity.getResources().getDrawable(R.drawable.shortcut_background_selected));
                    }
                } else {
                    if (shortcutLayout1 != null) {
                        setItemBackground(shortcutLayout1, activity.getResources().getDrawable(R.drawable.shortcut_background));
                    }
                }

                if (selectedItemId == 99025) {
                    if (shortcutLayout2 != null) {
                        setItemBackground(shortcutLayout2, activity.getResources().getDrawable(R.drawable.shortcut_background_selected));
                    }
                } else {
                    if (shortcutLayout2 != null) {
                        setItemBackground(shortcutLayout2, activity.getResources().getDrawable(R.drawable.shortcut_background));
                    }
                }

                if (selectedItemId == 99026) {
                    if (shortcutLayout3 != null) {
                        setItemBackground(shortcutLayout3, activity.getResources().getDrawable(R.drawable.shortcut_background_selected));
                    }
                } else {
                    if (shortcutLayout3 != null) {
                        setItemBackground(shortcutLayout3, activity.getResources().getDrawable(R.drawable.shortcut_background));
                    }
                }

                if (selectedItemId == 99027) {
                    if (shortcutLayout4 != null) {
                        setItemBackground(shortcutLayout4, activity.getResources().getDrawable(R.drawable.shortcut_background_selected));
                    }
                } else {
                    if (shortcutLayout4 != null) {
                        setItemBackground(shortcutLayout4, activity.getResources().getDrawable(R.drawable.shortcut_background));
                    }
                }

                return view;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            public MenuItem2 getMenuItem(int position) {
                return list.get(position);
            }
        };
    }

    /**
     * setBackground exists from Jelly Bean (API 16) onward. Older versions fall back to the
     * deprecated setBackgroundDrawable, which does the same thing.
     */
    private void setItemBackground(final View view, final Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

}
