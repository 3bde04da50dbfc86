/*
 * A horizontal list cell that shows one book's cover, title, price, rating and colored label, and
 * opens an options dropdown for it. Content arrives either through bind with a DownloadInfo
 * adapter or through bindBookInfo with a raw BookInfo, and each stores the code that later menu
 * actions send to the ShopActions listener. A click on the option button or its container is
 * debounced and builds the menu. The menu's entries depend on productType, the navigator's
 * selected title and whether the item is already in the user's offline library. menuListener
 * routes the chosen ids, and a non-null bookInfo switches several entries to BookInfo-based
 * callbacks.
 */
package melnevex.libv3.ui.feature.featured;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.download.DownloadInfo;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.utilities.OfflineStorageManager;

public class FeatureBookView extends BaseLinearView<DownloadInfo> {

    private TextView titleView;
    private TextView subtitleView;
    private TextView priceView;
    private ImageView coverView;
    private RatingBar ratingBar;
    private LinearLayout footerLayout;
    private SpiceManager spiceManager;
    /**
     * Shared loader singleton; each bind cancels this view's previous request through it before
     * starting a new one.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();
    private DownloadInfo item;
    private ViewHolder holder;
    /**
     * Code sent to the ShopActions calls; it is set from getFileId in bind or from the book code
     * in bindBookInfo.
     */
    private String bookCode;
    /**
     * Stays null until bindBookInfo runs, and bind leaves it unchanged. While it is non-null, menu
     * ids 3 and 7 to 10 use it instead of bookCode.
     */
    private BookInfo bookInfo = null;
    private ShopActions actionListener;
    /**
     * Time of the last accepted click, taken from SystemClock.elapsedRealtime, which wall-clock
     * changes do not affect.
     */
    private long lastClickTime = 0;
    /**
     * Local-path value from the adapter. showMenu uses it to choose between ids 5 and 13, and id
     * 13 uses it to look up the library issue.
     */
    private String itemCode = "";
    /**
     * Set by setSortOption and passed on to openFilterPage.
     */
    private int sortOption;
    /**
     * Selects the read-label text and what the read action does: 1 opens a deep link, and 2 or 3
     * open a magazine.
     */
    private int productType;
    public FeatureBookView(Context context, SpiceManager spiceManager, ShopActions actionListener, int productType) {
        super(context);


        this.spiceManager = spiceManager;
        this.productType = productType;

        this.actionListener = actionListener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation must run before bindData, because bindData looks up the child views in this
        // layout.
        inflater.inflate(R.layout.a_hor_book_view, this, true);

        bindData();
    }

    @Override
    protected void bindData() {
        // On the constructor's call holder is still null, so a new ViewHolder takes the cover
        // view; otherwise the holder is read back from the view's tag.
        if (holder == null) {
            holder = new ViewHolder();
            holder.coverView = (V3BookImageViewCustom) findViewById(R.id.imgCover);
        } else {
            holder = (ViewHolder) getTag();
        }

        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        priceView = (TextView) findViewById(R.id.price);
        ratingBar = (RatingBar) findViewById(R.id.rankingBar);
        coverView = (V3BookImageViewCustom) findViewById(R.id.imgCover);
        footerLayout = (LinearLayout) findViewById(R.id.footerLayout);

        // The button and its container share one listener, and both open the menu anchored at the
        // button.
        ImageView filter = (ImageView) findViewById(R.id.btnOption);
        filter.setOnClickListener(clickListener);

        LinearLayout btnOption = (LinearLayout) findViewById(R.id.optionContainer);
        btnOption.setOnClickListener(clickListener);
    }

    public void hideFooter() {
        footerLayout.setVisibility(View.GONE);
    }

    public void bind(DownloadInfo info) {
        item = info;
        bookCode = item.getFileId();

        titleView.setText(item.getFileName());

        // bind hides the subtitle; bindBookInfo sets its text but does not change its visibility.
        subtitleView.setVisibility(View.INVISIBLE);

        itemCode = item.getLocalPath();

        String price = item.getFileType();
        // Exact match with the "FREE" value that BookInfoAdapter returns for an empty price list;
        // that value is shown without a currency suffix.
        if (price.equals("FREE")) {
            priceView.setText(price);
        } else {
            // Keeps the dot and the two characters after it; for example, "120.5000" becomes
            // "120.50". At least two characters must follow the dot, or substring throws.
            int endpoint = price.indexOf(".");
            if (endpoint != -1) {
                price = price.substring(0, endpoint + 3);
            }
            // A non-empty checksum (from WidgetInfoAdapter, the saving text) is appended after the
            // currency suffix; the other adapters return an empty string here.
            if (item.getChecksum() != null && !item.getChecksum().equals(""))
                priceView.setText(price + AppConfig.getCurrencySuffix() + info.getChecksum());
            else priceView.setText(price + AppConfig.getCurrencySuffix());
        }
        // The rating comes from getSizeMb, which only WidgetInfoAdapter fills; the book and search
        // adapters return 0, so no stars are shown.
        ratingBar.setRating((float) info.getSizeMb());

        // The color string picks label style 1 to 4 for red, blue, yellow and green, and anything
        // else gets style 0 with the highlight text from getSecondaryUrl. Only null falls back to
        // the placeholder. BookInfoAdapter's fixed value and SearchInfoAdapter's empty string both
        // take style 0.
        if (item.getExpireDate() != null) {
            if (item.getExpireDate().equals("red")) {
                holder.coverView.showLabel(item.getSecondaryUrl(),1);
            } else if (item.getExpireDate().equals("blue")) {
                holder.coverView.showLabel(item.getSecondaryUrl(),2);
            } else if (item.getExpireDate().equals("yellow")) {
                holder.coverView.showLabel(item.getSecondaryUrl(),3);
            } else if (item.getExpireDate().equals("green")) {
                holder.coverView.showLabel(item.getSecondaryUrl(),4);
            } else {
                holder.coverView.showLabel(item.getSecondaryUrl(),0);
        }}else{
            holder.coverView.initPlaceholder();
        }

        // Cancelling and clearing first stops an earlier load from landing in this reused view,
        // and hides the previous cover while the new one downloads.
        imageLoader.cancelDisplayTask(holder.coverView);
        holder.coverView.setImageBitmap(null);
        imageLoader.displayImage(item.getPrimaryUrl(), holder.coverView, displayOptions);
    }

    public void setSortOption(int option) {
        this.sortOption = option;
    }


    public void bindBookInfo(BookInfo bookInfo, boolean flag) {
        this.bookInfo = bookInfo;

        bookCode = bookInfo.getCode();

        titleView.setText(bookInfo.getMagazineName());
        subtitleView.setText(bookInfo.getIssueName());
        // A true flag overrides all price text with "Purchased".
        if(flag){
            priceView.setText("Purchased");
        }
        else{
            // An empty parent code means a standalone book priced from the first "WEB_TH" entry;
            // otherwise the book is shown as bundled, with its issue name.
            if (bookInfo.getParentCode().equals("")) {

                java.util.List<PriceInfo> listWebPrice = bookInfo.getSubListPricesByMethod("WEB_TH");

                // Prices are cast to int before comparing, so the saving note appears only when
                // the whole-unit sale price is lower. For example, list 100 and sale 100.5 both
                // become 100, so no note is shown.
                if (listWebPrice.size() != 0) {
                    int yellow = (int) bookInfo.getPrintListPrice();
                    int red = (int) listWebPrice.get(0).getPrice();
                    String priceMsg = "";
                    if (red < yellow) {
                        priceMsg = " (Saved " + String.valueOf(calculateDiscountPercent((int) bookInfo.getPrintListPrice(), (int) listWebPrice.get(0).getPrice()) + "%)");
                    }

                    priceView.setText(listWebPrice.get(0).getPriceText() + priceMsg);
                } else {
                    priceView.setText("FREE");
                }
            } else {
                priceView.setText("Bundled " + bookInfo.getIssueName());
            }
        }



        imageLoader.cancelDisplayTask(holder.coverView);
        holder.coverView.setImageBitmap(null);
        imageLoader.displayImage(bookInfo.getCoverUrl(), holder.coverView, displayOptions);
    }

    /**
     * Same rounded formula as BookInfoAdapter. For example, list 150 and sale 99 gives 5100 /
     * 150 = 34.
     */
    private int calculateDiscountPercent(int yellow, int red) {
        return Math.round(((yellow - red) * 100f) / yellow);
    }

    static class ViewHolder {
        private V3BookImageViewCustom coverView;
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignore clicks within one second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            // The container path looks up the button, so the dropdown is anchored at the same view
            // either way.
            if (v.getId() == R.id.btnOption) {
                showMenu(v);
            } else if (v.getId() == R.id.optionContainer) {
                ImageView btn = (ImageView) findViewById(R.id.btnOption);
                showMenu(btn);
            }
        }
    };


    private void showMenu(View v) {
        // Id -1 is the cancel entry, and it goes only into the More submenu.
        FilterOption optionOne = new FilterOption(-1, getContext().getResources().getString(R.string.cancel), getResources().getDrawable(R.drawable.cancel_icon));
        String readOptionName = AppConfig.readBookLabel;
        // productType 1, and any type outside 1 to 4, uses the book label; 2 or 3 use the magazine
        // label, and 4 uses the other label.
        if (productType == 1)
            readOptionName = AppConfig.readBookLabel;
        else if (productType == 2 || productType == 3)
            readOptionName = AppConfig.readMagazineLabel;
        else if (productType == 4)
            readOptionName = AppConfig.readOtherLabel;

        FilterOption optionTwo = new FilterOption(0, readOptionName, getResources().getDrawable(R.drawable.open_icon));
        FilterOption optionZero = new FilterOption(1, getContext().getString(R.string.more), getResources().getDrawable(R.drawable.more_icon));
        FilterOption optionThree;
        // Both variants use id 3; only the text changes, when the navigator's selected title
        // equals the intro string.
        if (ShopManager.getInstance().getNavigator().getSelectedTitle().equals(getResources().getString(R.string.intro))) {
            optionThree = new FilterOption(3, getContext().getString(R.string.login_to_filter), getResources().getDrawable(R.drawable.filter_this_icon));
        } else {
            optionThree = new FilterOption(3, getContext().getString(R.string.filter_this), getResources().getDrawable(R.drawable.filter_this_icon));
        }
        FilterOption optionFour;
        // Id 13 opens the existing library copy and id 5 adds the item. The lookup uses
        // productType, itemCode and the signed-in user's id, so it needs a session with an account
        // profile.
        if (OfflineStorageManager.getInstance().isInLibrary(getContext(),productType,itemCode, SessionManager.getInstance().getSession().getAccount().getProfile().getUserId())){
             optionFour = new FilterOption(13, getContext().getString(R.string.open_in_library), getResources().getDrawable(R.drawable.add_to_library_icon));
        }
        else{
             optionFour = new FilterOption(5, getContext().getString(R.string.add_to_library), getResources().getDrawable(R.drawable.add_to_library_icon));
        }

        FilterOption optionSeven = new FilterOption(7, getContext().getString(R.string.magazine_info), getResources().getDrawable(R.drawable.about_icon));
        FilterOption optionEight = new FilterOption(8, getContext().getString(R.string.author_info), getResources().getDrawable(R.drawable.user_icon));
        FilterOption optionNine = new FilterOption(9, getContext().getString(R.string.tag_list2), getResources().getDrawable(R.drawable.tag_icon));
        FilterOption optionTen = new FilterOption(10, getContext().getString(R.string.collection), getResources().getDrawable(R.drawable.collection_icon));

        // Cancel, info, author, tags and collection go under More (id 1), whose own selection does
        // nothing in menuListener.
        List<FilterOption> subMenuOptions = new ArrayList<>();
        subMenuOptions.add(optionOne);
        subMenuOptions.add(optionSeven);
        subMenuOptions.add(optionEight);
        subMenuOptions.add(optionNine);
        subMenuOptions.add(optionTen);
        optionZero.setSubItems(subMenuOptions);

        FilterDropdown dropdown = new FilterDropdown(getContext(), 1, R.layout.filter_layout);
        final List<FilterOption> options = new ArrayList<>();
        dropdown.setSelectable(false);
        dropdown.setListener(menuListener);

        // The list handed to setItems and show is still empty here. Entries are appended to the
        // same list afterwards, in the order library, read, filter, More.
        dropdown.setItems(options);
        dropdown.show(v);

        options.add(optionFour);
        options.add(optionTwo);
        options.add(optionThree);
        // Outside the intro screen, the listener also receives bookCode and the dropdown through
        // showDialog, between adding the filter entry and adding More.
        if (!ShopManager.getInstance().getNavigator().getSelectedTitle().equals(getResources().getString(R.string.intro))) {
            actionListener.showDialog(bookCode,dropdown);
        }
        options.add(optionZero);
    }

    private FilterDropdown.PopupMenuListener menuListener = new FilterDropdown.PopupMenuListener() {
        @Override
        public void onItemSelected(FilterDropdown dropdown, int index, int id, List<FilterOption> subMenuOptions) {
            // Id 0 is the read entry. Books (type 1) require a login first and then open a deep
            // link; types 2 and 3 open the magazine; other types do nothing.
            if (id == 6 || id == 0) {
                if (actionListener != null) {
                    if (productType == 1) {
                        if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                            Toast.makeText(getContext(), "Please login first.", Toast.LENGTH_SHORT).show();
                            ShopManager.getInstance().getNavigator().showLogin();
                        } else {
                            actionListener.openDeepLink(bookCode);
                        }
                    }
                    else if (productType == 2 || productType == 3)
                        actionListener.openMagazine(bookCode);
                }
            } else if (id == 3) {
                if (actionListener != null) {
                    // The selected entry's title chooses the call: openFilter when it equals
                    // AppConfig.filterLabel, otherwise openFilterPage, which also passes
                    // sortOption.
                    if (subMenuOptions.get(index).getTitle().equals(AppConfig.filterLabel)) {
                        if (bookInfo == null) {
                            actionListener.openFilter(bookCode, dropdown);
                        } else {
                            actionListener.openFilter(bookInfo.getCode(), dropdown);
                        }
                    } else {
                        if (bookInfo == null) {
                            actionListener.openFilterPage(bookCode, dropdown, sortOption);
                        } else {
                            actionListener.openFilterPage(bookInfo.getCode(), dropdown, sortOption);
                        }
                    }
                }
            } else if (id == 1) {
                if (actionListener != null) {
                }
            } else if (id == 5) {
                // Add to library (id 5) needs a login; without one, a toast and the login screen
                // are shown instead.
                if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    ShopManager.getInstance().getNavigator().showLogin();
                } else {
                    if (actionListener != null) {
                        actionListener.openCategory(bookCode);
                    }
                }
            } else if (id == 7) {
                if (actionListener != null) {
                    // For ids 7 to 10, cells bound only with bind open the issue, author, tag or
                    // collection by bookCode. Cells bound with bindBookInfo instead call
                    // onBookClick, onBookDownload, onBookBuy or onBookShare with the book.
                    if (bookInfo == null) {
                        actionListener.openIssue(bookCode);
                    } else {
                        actionListener.onBookClick(bookInfo);
                    }

                }
            } else if (id == 8) {
                if (actionListener != null) {
                    if (bookInfo == null) {
                        actionListener.openAuthor(bookCode);
                    } else {
                        actionListener.onBookDownload(bookInfo);
                    }
                }
            } else if (id == 9) {
                if (actionListener != null) {
                    if (bookInfo == null) {
                        actionListener.openTag(bookCode);
                    } else {
                        actionListener.onBookBuy(bookInfo);
                    }

                }
            } else if (id == 10) {
                if (actionListener != null) {
                    if (bookInfo == null) {
                        actionListener.openCollection(bookCode);
                    } else {
                        actionListener.onBookShare(bookInfo);
                    }

                }
            } else if (id == 12) {
                ShopManager.getInstance().getNavigator().showResultDialog(getContext().getResources().getString(R.string.delete), getResources().getString(R.string.delete_item_q));
            } else if (id == 13) {
                // Id 13 reopens the stored library issue in a dialog that ignores outside touches;
                // if the lookup finds nothing, the delete prompt is shown.
                MagazineIssueInfo magazineIssue = OfflineStorageManager.getInstance().findLibraryIssue(getContext(), productType, itemCode, SessionManager.getInstance().getSession().getAccount().getProfile().getUserId());
                if (magazineIssue != null) {
                    MagazineOpenDialog customDialog = new MagazineOpenDialog(getContext(), "", magazineIssue, productType);
                    customDialog.setCanceledOnTouchOutside(false);
                    customDialog.show();
                } else {
                    ShopManager.getInstance().getNavigator().showResultDialog(getResources().getString(R.string.delete), getResources().getString(R.string.delete_item_q));
                }
            }

        }
    };

}
