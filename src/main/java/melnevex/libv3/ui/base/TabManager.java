/*
 * Keeps one fragment per tab id and shows the fragment of the selected tab in a single container
 * of the host activity. addTab registers tabs and detaches any fragment the FragmentManager still
 * holds under that tag. select and openTab look a tab up by id and call switchTo. switchTo clears
 * the image memory cache, the back stack and the title state, detaches the current tab's fragment,
 * and creates or reattaches the new one. It then runs the transaction at once so that it can pass
 * the sub-tab id to the shown fragment. Each fragment is tagged with its tab id, and the type
 * chosen for each tab id in the first chain must match the type cast to in the second.
 */
package melnevex.libv3.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import melnevex.libv3.R;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.base.tabs.HomeTabFragment;
import melnevex.libv3.ui.base.tabs.MainTabFragment;
import melnevex.libv3.ui.base.tabs.ShelfTabFragment;
import melnevex.libv3.ui.base.tabs.PagedTabFragment;
import melnevex.libv3.ui.base.tabs.MultiTabFragment;
import melnevex.libv3.ui.base.tabs.TabPagerFragment;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.base.tabs.FeatureTabFragment;
import melnevex.libv3.ui.base.tabs.ListTabFragment;
import melnevex.libv3.ui.base.tabs.DialogTabFragment;
import melnevex.libv3.ui.base.tabs.ProgressTabFragment;
import melnevex.libv3.ui.base.tabs.ComboTabFragment;
import melnevex.libv3.ui.browse.BrowseTabsFragment;
import melnevex.libv3.ui.feature.audiodetail.ShopWidgetFragment;
import melnevex.libv3.ui.promotion.PromotionFragment;

/**
 * Keeps one fragment per tab and shows the fragment of the selected tab in the container view.
 */
public class TabManager {
    /**
     * Keyed by tab id; adding the same id again replaces the earlier entry.
     */
    private final HashMap<String, TabEntry> tabs = new HashMap<String, TabEntry>();
    private final int containerId;
    private final FragmentActivity activity;
    /**
     * Handed to most fragments that switchTo creates.
     */
    private FragmentCallback factory;
    /**
     * Null until the first switchTo; select compares against it by reference.
     */
    private TabEntry currentTab;

    public TabManager(FragmentActivity fragmentActivity, int containerId,
                      FragmentCallback factory) {
        this.activity = fragmentActivity;
        this.containerId = containerId;
        this.factory = factory;
    }

    /**
     * Adds a tab to this manager
     */
    public void addTab(final String tabId, final Class<?> tabClass, final Bundle args) {
        TabEntry insert = new TabEntry(tabId, tabClass, args);
        insert.fragment = activity.getSupportFragmentManager().findFragmentByTag(tabId);
        if (insert.fragment != null && !insert.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(insert.fragment);
            ft.commit();
        }
        this.tabs.put(tabId, insert);
    }

    /**
     * Only valid after a tab has been shown; before that currentTab is null and this throws
     * NullPointerException.
     */
    public String getCurrentTabId() {
        return currentTab.getTabId();
    }

    /**
     * Runs every step in a fixed order: clear the cache and the back stack, reset the titles, then
     * detach the old fragment and add or attach the new one in one transaction. After the commit
     * it selects the sub-tab. The tab id is compared against string resources, so tab ids must
     * equal those resource values for any branch to match.
     */
    private void switchTo(TabEntry tab, String subTabId) {
        String currentTabMenuId = tab.getTabId();
        //XXX: Clear the image memory cache when changing tab.
        ImageLoader.getInstance().clearMemoryCache();
        FragmentManager fm = this.activity.getSupportFragmentManager();
        //RESET TO DELETE ALL STACK
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // FragmentTabs title state is reset on every switch, alongside the back stack.
        FragmentTabs.resetTitle();
        FragmentTabs.clearTitleStack();

        FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
        // Detach tears down the old fragment's view but keeps the instance in the manager, so
        // attach can bring it back later with its state.
        if (this.currentTab != null) {
            if (this.currentTab.fragment != null) {
                ft.detach(this.currentTab.fragment);
            }
        }
        // For each tab type, the first visit creates the fragment and adds it with replace, tagged
        // with the tab id so findFragmentByTag and addTab can find it. Later visits only attach
        // the kept instance.
        if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_shelf_sync))) {
            if (tab.fragment == null) {
                tab.fragment = new ShelfSyncFragment(factory);
                ft.replace(containerId, tab.fragment, tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }

        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_shelf))) {
            if (tab.fragment == null) {
                tab.fragment = new ShelfTabFragment(factory);
                ft.replace(containerId,tab.fragment , tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }

        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_multi))) {
            if (tab.fragment == null) {
                tab.fragment = new MultiTabFragment(factory);
                ft.replace(containerId, tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }

        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_feature))) {
            if (tab.fragment == null) {
                // A mode resource of 0 picks the dedicated fragment; any other value picks
                // ShopWidgetFragment. Each shop-widget tab passes its own number: feature 1, home
                // 2, paged 3, main 4.
                if (activity.getResources().getInteger(R.integer.feature_tab_mode) == 0) {
                    tab.fragment = new FeatureTabFragment(factory);
                } else {
                    tab.fragment = new ShopWidgetFragment(1,factory);
                }
                ft.replace(containerId,tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_home))) {
            if (tab.fragment == null) {
                if (activity.getResources().getInteger(R.integer.home_tab_mode) == 0) {
                    tab.fragment = new HomeTabFragment(factory);
                } else {
                    tab.fragment = new ShopWidgetFragment(2,factory);
                }
                ft.replace(containerId,tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_paged))) {
            if (tab.fragment == null) {
                if (activity.getResources().getInteger(R.integer.paged_tab_mode) == 0) {
                    tab.fragment = new PagedTabFragment(factory);
                } else {
                    tab.fragment = new ShopWidgetFragment(3,factory);
                }
                ft.replace(containerId,tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_promotion))) {
            if (tab.fragment == null) {
                tab.fragment = new PromotionFragment(factory);
                ft.replace(containerId,tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_progress))) {
            if (tab.fragment == null) {
                tab.fragment = new ProgressTabFragment(factory);
                ft.replace(containerId, tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_pager))) {
            if (tab.fragment == null) {
                tab.fragment = new TabPagerFragment(factory);
                ft.replace(containerId, tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_dialog))) {
            if (tab.fragment == null) {
                tab.fragment = new DialogTabFragment(factory);
                ft.replace(containerId, tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_list))) {
            if (tab.fragment == null) {
                // With listTabEnabled false the tab gets a BrowseTabsFragment, the only fragment
                // created here without the factory.
                if (!AppConfig.listTabEnabled) {
                    tab.fragment = new BrowseTabsFragment();
                } else {
                    tab.fragment = new ListTabFragment(factory);
                }
                ft.replace(containerId, tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_main))) {
            if (tab.fragment == null) {
                if (activity.getResources().getInteger(R.integer.main_tab_mode) == 0) {
                    tab.fragment = new MainTabFragment(factory);
                } else {
                    tab.fragment = new ShopWidgetFragment(4,factory);
                }
                ft.replace(containerId,tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }

        }  else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_combo))) {
            if (tab.fragment == null) {
                tab.fragment = new ComboTabFragment(factory);
                ft.replace(containerId, tab.fragment,tab.tabId);
            } else {
                ft.attach(tab.fragment);
            }
        }
        // A tab id that matches no branch still becomes current, but the transaction only detaches
        // the old fragment, which leaves the container empty.
        this.currentTab = tab;

        ft.commit();
        // Running the commit now puts the new fragment in the manager, so findFragmentByTag below
        // returns it before selectTab is called.
        activity.getSupportFragmentManager().executePendingTransactions();


        // Passes subTabId to the fragment's own tab selection. Promotion, combo and shop-widget
        // tabs (mode not 0) are skipped. The list tab uses selectTabByTitle when it holds a
        // BrowseTabsFragment. Each cast assumes the fragment under the tag has the type chosen
        // above. For the list tab, listTabEnabled must therefore still have the value it had when
        // the fragment was created.
        if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_shelf_sync))) {
            if (fm.findFragmentByTag(currentTabMenuId) != null) {
                ShelfSyncFragment frag = (ShelfSyncFragment) fm.findFragmentByTag(currentTabMenuId);
                if (frag != null) {
                    frag.selectTab(subTabId);
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_shelf))) {
            if (fm.findFragmentByTag(currentTabMenuId) != null) {
                ShelfTabFragment frag = (ShelfTabFragment) fm.findFragmentByTag(currentTabMenuId);
                if (frag != null) {
                    frag.selectTab(subTabId);
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_multi))) {
            if (fm.findFragmentByTag(currentTabMenuId) != null) {
                MultiTabFragment frag = (MultiTabFragment) fm.findFragmentByTag(currentTabMenuId);
                if (frag != null) {
                    frag.selectTab(subTabId);
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_progress))) {
            if (fm.findFragmentByTag(currentTabMenuId) != null) {
                ProgressTabFragment frag = ( ProgressTabFragment) fm.findFragmentByTag(currentTabMenuId);
                if (frag != null) {
                    frag.selectTab(subTabId);
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_pager))) {
            if (fm.findFragmentByTag(currentTabMenuId) != null) {
                TabPagerFragment frag = ( TabPagerFragment) fm.findFragmentByTag(currentTabMenuId);
                if (frag != null) {
                    frag.selectTab(subTabId);
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_dialog))) {
            if (fm.findFragmentByTag(currentTabMenuId) != null) {
                DialogTabFragment frag = ( DialogTabFragment) fm.findFragmentByTag(currentTabMenuId);
                if (frag != null) {
                    frag.selectTab(subTabId);
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_list))) {
            if (fm.findFragmentByTag(currentTabMenuId) != null) {
                if (!AppConfig.listTabEnabled) {
                    BrowseTabsFragment frag = ( BrowseTabsFragment) fm.findFragmentByTag(currentTabMenuId);
                    if (frag != null) {
                        frag.selectTabByTitle(subTabId);
                    }
                } else {
                    ListTabFragment frag = ( ListTabFragment) fm.findFragmentByTag(currentTabMenuId);
                    if (frag != null) {
                        frag.selectTab(subTabId);
                    }
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_feature))) {
            if (activity.getResources().getInteger(R.integer.feature_tab_mode) == 0) {
                if (fm.findFragmentByTag(currentTabMenuId) != null) {
                    FeatureTabFragment frag = ( FeatureTabFragment) fm.findFragmentByTag(currentTabMenuId);
                    if (frag != null) {
                        frag.selectTab(subTabId);
                    }
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_home))) {
            if (activity.getResources().getInteger(R.integer.home_tab_mode) == 0) {
                if (fm.findFragmentByTag(currentTabMenuId) != null) {
                    HomeTabFragment frag = ( HomeTabFragment) fm.findFragmentByTag(currentTabMenuId);
                    if (frag != null) {
                        frag.selectTab(subTabId);
                    }
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_paged))) {
            if (activity.getResources().getInteger(R.integer.paged_tab_mode) == 0) {
                if (fm.findFragmentByTag(currentTabMenuId) != null) {
                    PagedTabFragment frag = ( PagedTabFragment) fm.findFragmentByTag(currentTabMenuId);
                    if (frag != null) {
                        frag.selectTab(subTabId);
                    }
                }
            }
        } else if (currentTabMenuId.equals(activity.getResources().getString(R.string.tab_main))) {
            if (activity.getResources().getInteger(R.integer.main_tab_mode) == 0) {
                if (fm.findFragmentByTag(currentTabMenuId) != null) {
                    MainTabFragment frag = ( MainTabFragment) fm.findFragmentByTag(currentTabMenuId);
                    if (frag != null) {
                        frag.selectTab(subTabId);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the tab is already current, so subTabId is ignored in that case. tabId
     * must have been added. An unknown id gives a null entry, and switchTo then throws on it
     * whenever a tab is already current.
     */
    public void select(String tabId, String subTabId) {
        TabEntry tab = tabs.get(tabId);
        if (currentTab != tab) {
            switchTo(tab, subTabId);
        }
    }

    /**
     * Always switches, even to the current tab. This repeats the cache clear, back-stack pop and
     * detach/attach, and passes subTabId again.
     */
    public void openTab(String id, String subTabId) {
        TabEntry tab = tabs.get(id);
        switchTo(tab, subTabId);
    }

    /**
     * One registered tab. Its fragment is recovered in addTab or created lazily in switchTo, then
     * reused on later visits.
     */
    static final class TabEntry {
        private final String tabId;
        private final Class<?> tabClass;
        private final Bundle args;
        private Fragment fragment;

        TabEntry(String tabId, Class<?> clss, Bundle args) {
            this.tabId = tabId;
            this.tabClass = clss;
            this.args = args;
        }

        public String getTabId() {
            return this.tabId;
        }
    }
}
