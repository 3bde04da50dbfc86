/*
 * Renders one ranked entry of a top-seller list. It inflates one of two layouts depending on
 * AppConfig.alternateLayout, caches the child views in bindData, and fills them from a WidgetInfo
 * in bind. Callers construct the view, call bind, then call setRank, because setRank reads the
 * title that bind stores. Tapping the more-action icon, or the whole container in the alternate
 * layout, opens a FilterDropdown whose choices are routed by option id to the ShopActions
 * listener, using the linkUrl and title kept from the last bind. The constructor's type picks both
 * the detail option's label and whether that option opens a link or a magazine.
 */
package melnevex.libv3.ui.topseller.items;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.MainApplication;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;

public class TopSellerItemView extends BaseLinearView<WidgetInfo>
{

    /**
     * Holds the cover view that bind uses for highlight labels and image loading; it is created
     * once in the constructor.
     */
    private ViewHolder holder;

    static class ViewHolder {
        private V3BookImageViewCustom image;
    }

    private ShopActions listener;

    /**
     * Chooses the detail action: 1 opens a link, 2 or 3 open a magazine, and 4 only changes the
     * menu label.
     */
    private int type;
    /**
     * Link and title from the most recent bind; the dropdown actions and setRank both read them.
     */
    private String linkUrl;
    private String title;
    /**
     * Time of the last accepted click from SystemClock.elapsedRealtime, in milliseconds; starting
     * at 0 lets the first click through.
     */
    private long lastClickTime = 0;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private com.octo.android.robospice.SpiceManager spiceManager;
    private LinearLayout container;
    private int variant;

    // UI components
    private ImageView coverImage;
    private RatingBar ratingBar;
    private TextView badgeText;
    private TextView descriptionText;
    private TextView priceText;
    private TextView priceWithSaveText;
    private TextView rankText;


    // Creates a new dropdown menu
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {

            // Ignore clicks within one second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            // Only the more-action icon is routed to the menu; other views given this listener are
            // ignored.
            if (v.getId() == R.id.imgMoreAction) {
                showOptions(v);
            }
        }
    };

    public TopSellerItemView(Context context, com.octo.android.robospice.SpiceManager spiceManager, ShopActions onShopAction, int type) {
        super(context);
        this.imageLoader = ImageLoader.getInstance();
        this.displayOptions = MainApplication.getDisplayOptions();
        this.spiceManager = spiceManager;
        this.type = type;
        this.listener = onShopAction;
        // Inflating with attachToRoot true makes this LinearLayout the parent, so bindData, which
        // runs next, can find the children with findViewById.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (AppConfig.alternateLayout) {
            inflater.inflate(R.layout.item_top_seller_alt, this, true);
        }
        else {
            inflater.inflate(R.layout.item_top_seller, this, true);
        }
        bindData();
        // A freshly built instance has no holder yet, so the cover is looked up here and kept for
        // bind.
        if (holder == null){
            holder = new ViewHolder();
            holder.image = (V3BookImageViewCustom)this.findViewById(R.id.imgCover);
        }
        else {
            holder = (ViewHolder) this.getTag();
        }
    }

    @Override
    protected void bindData() {
        // The view with id txtTitle carries the rank line that setRank writes.
        rankText = (TextView) findViewById(R.id.txtTitle);
        descriptionText = (TextView) findViewById(R.id.txtDescription);
        priceText = (TextView) findViewById(R.id.txtPrice);
        priceWithSaveText = (TextView) findViewById(R.id.txtPriceAlt);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        badgeText = (TextView) findViewById(R.id.txtBadge);
        coverImage = (ImageView) findViewById(R.id.imgCover);
        // The alternate layout shows prices in priceWithSaveText instead, and a tap anywhere on
        // the container opens the options without the one-second click guard.
        if (AppConfig.alternateLayout){
            container = (LinearLayout)findViewById(R.id.layoutContainer);
            priceText.setVisibility(View.GONE);
            priceWithSaveText.setVisibility(View.VISIBLE);

            container.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {
                    showOptions(v);
                }
            });
        }

        ImageView imgMoreAction = (ImageView) findViewById(R.id.imgMoreAction);
        imgMoreAction.setOnClickListener(clickListener);

        ratingBar.setVisibility(VISIBLE);
    }

    /**
     * Copies one WidgetInfo into the views; the price must be non-null because equals is called on
     * it.
     */
    public void bind(WidgetInfo info) {
        linkUrl = info.getLinkUrl();
        title = info.getTitle();
        descriptionText.setText(info.getDescription());

        String price = info.getPrice();
        // FREE is shown as is, with no trimming and no currency suffix.
        if (price.equals("FREE")) {
           if(AppConfig.alternateLayout) priceWithSaveText.setText(price);

           else priceText.setText(price);
        } else {
            int dotIndex = price.indexOf(".");

            String priceInt = "";

            // Example: 129.999 has its dot at 3, so it is cut to substring(0, 6), giving 129.99;
            // 45.5 gives min(5, 4) = 4 and stays 45.5; a price without a dot is left whole.
            if (dotIndex != -1)
            {
                // Keep at most two decimal places
                priceInt = price.substring(0, Math.min(dotIndex + 3, price.length()));

                price = priceInt;
            }

            if (AppConfig.alternateLayout)
            {

                if(info.getSave() != null && !info.getSave().equals("")) priceWithSaveText.setText(price + AppConfig.getCurrencySuffix());
                else priceWithSaveText.setText(price + AppConfig.getCurrencySuffix());
            }
            else
            {
                // In the standard layout a non-empty save string is appended after the currency
                // suffix.
                if (info.getSave() != null && !info.getSave().equals(""))
                    priceText.setText(price + AppConfig.getCurrencySuffix() + info.getSave());
                else priceText.setText(price + AppConfig.getCurrencySuffix());
            }
        }

        ratingBar.setRating((float) info.getRate());

        // Colours map to label styles red 1, blue 2, yellow 3, green 4 and any other string 0; a
        // null colour skips the showLabel call entirely.
        if (info.getHighLightColor() != null) {
            if (info.getHighLightColor().equals("red")) {
              holder.image.showLabel(info.getHightLightText(), 1);
            } else if (info.getHighLightColor().equals("blue")) {
                holder.image.showLabel(info.getHightLightText(), 2);
            } else if (info.getHighLightColor().equals("yellow")) {
                holder.image.showLabel(info.getHightLightText(), 3);
            } else if (info.getHighLightColor().equals("green")) {
                holder.image.showLabel(info.getHightLightText(), 4);
            } else {
              holder.image.showLabel(info.getHightLightText(), 0);
            }
        }

        // Cancelling any pending load and clearing the bitmap before starting the new request
        // keeps an earlier request or image from appearing on this view while the new cover loads.
        imageLoader.cancelDisplayTask(holder.image);
        holder.image.setImageBitmap(null);
        imageLoader.displayImage(info.getImageUrl(), holder.image, displayOptions);
    }

    /**
     * Rank is zero-based: setRank(0) writes "1. " followed by the title stored by the last bind,
     * so bind must run first or the text ends in null.
     */
    public void setRank(int rank){
        rankText.setText("" + (rank + 1) + ". " + title);
    }

    /**
     * Builds the action menu anchored at v and hands it to the listener; selections come back
     * through popListener keyed by each FilterOption id.
     */
    private void showOptions(final View v)
    {
        // Prepare the listener
        FilterDropdown.PopupMenuListener popListener = new FilterDropdown.PopupMenuListener()
        {
            public void onItemSelected(FilterDropdown dropdown, int position, int id, List<FilterOption> itemsOption)
            {
                // Id 0 is the detail option; type 4 and any other type fall through with no
                // action.
                if (id == 0)
                {
                    if (listener != null)
                    {
                        if (type == 1)
                        {
                            listener.openLink(linkUrl, title);
                        }
                        else if (type == 2 || type == 3)
                        {
                            listener.openMagazine(linkUrl);
                        }
                    }
                }
                else if (id == 3)
                {
                    if (listener != null)
                    {
                        // The selected row's title decides the route: a match with
                        // AppConfig.plainPurchaseLabel opens the filter, and anything else opens
                        // the filter page with the current variant.
                        if(itemsOption.get(position).getTitle().equals(AppConfig.plainPurchaseLabel)){
                            listener.openFilter(linkUrl, dropdown);
                        }
                        else listener.openFilterPage(linkUrl, dropdown, variant);
                    }
                }
                else if (id == 1)
                {
                    if (listener == null)
                    {

                    }
                }
                else if(id == 5)
                {
                    // Requires a signed-in session
                    if (!SessionManager.getInstance().getSession().isLoggedIn())
                    {
                        // When logged out, a toast gives the reason and the navigator shows the
                        // login screen; the category is not opened.
                        Toast.makeText(getContext(), getResources().getString(R.string.loginRequired), Toast.LENGTH_SHORT).show();
                        ShopManager.getInstance().getNavigator().showLogin();
                    }
                    else
                    {

                        if (listener != null)
                        {
                            listener.openCategory(linkUrl);
                        }
                    }
                }
                else if (id == 7)
                {
                    if (listener != null)
                    {
                        listener.openIssue(linkUrl);
                    }
                }
                else if (id == 8)
                {
                    if (listener != null)
                    {
                        listener.openAuthor(linkUrl);
                    }
                }
                else if (id == 9)
                {
                    if (listener != null)
                    {
                        listener.openTag(linkUrl);
                    }
                }
                else if (id == 10)
                {
                    if (listener != null)
                    {
                        listener.openCollection(linkUrl);
                    }
                }

            }
        };

        // popListener has no branch for id -1, so choosing Back makes no listener call.
        FilterOption moreBack = new FilterOption(-1, "Back", getResources().getDrawable(R.drawable.ic_back));

        String titleStatus = "";

        // Types other than 1 to 4 leave the detail label empty.
        if (type == 1)
        {
            titleStatus = AppConfig.detailLabel;
        }
        else if (type == 2 || type == 3)
        {
            titleStatus = AppConfig.openLabel;
        } else if (type == 4)
        {
            titleStatus = AppConfig.type4Label;
        }

        FilterOption detailBook = new FilterOption(0, titleStatus, getResources().getDrawable(R.drawable.ic_detail));

        FilterOption buyOption = new FilterOption(3, AppConfig.purchaseLabel, getResources().getDrawable(R.drawable.ic_purchase));

        FilterOption moreOption = new FilterOption(1, AppConfig.moreLabel, getResources().getDrawable(R.drawable.ic_more));

        FilterOption memberOption = new FilterOption(5, AppConfig.memberLabel, getResources().getDrawable(R.drawable.ic_member));

        FilterOption arts = new FilterOption(7, AppConfig.artsLabel, getResources().getDrawable(R.drawable.ic_arts));

        FilterOption photoshop = new FilterOption(8, AppConfig.photoshopLabel, getResources().getDrawable(R.drawable.ic_photoshop));

        FilterOption changeID = new FilterOption(9, AppConfig.changeIdLabel, getResources().getDrawable(R.drawable.ic_change_id));

        FilterOption emoticon = new FilterOption(10, AppConfig.emoticonLabel , getResources().getDrawable(R.drawable.ic_emoticon));

        // Sub-menu under the more option: Back followed by the four entries with ids 7 to 10.
        List<FilterOption> items_more = new ArrayList<FilterOption>();

        items_more.add(moreBack);
        items_more.add(arts);
        items_more.add(photoshop);
        items_more.add(changeID);
        items_more.add(emoticon);

        moreOption.setSubItems(items_more);

        List<FilterOption> items = new ArrayList<FilterOption>();

        // The dropdown is given the items list and shown before the list is filled; entries are
        // added in the order member, detail, buy, more.
        FilterDropdown dropdown = new FilterDropdown(getContext(), 1, R.layout.popup_dropdown);
        dropdown.setModal(false);
        dropdown.setListener(popListener);
        dropdown.setItems(items);
        dropdown.show(v);

        // Adding the items option
        items.add(memberOption);
        items.add(detailBook);
        items.add(buyOption);

      // On any page other than the one named by excludedPageName, showDialog is also called here,
      // before the more option is added.
      if(!ShopManager.getInstance().getNavigator().getSelectedTitle().equals(getResources().getString(R.string.excludedPageName)))
          listener.showDialog(linkUrl, dropdown);

        items.add(moreOption);



        listener.showDialog(linkUrl, dropdown);
    }
}
