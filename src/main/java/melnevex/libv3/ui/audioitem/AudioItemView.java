/*
 * A list row for one audiobook. The constructor inflates one of two layouts, chosen by
 * AppConfig.alternateLayout, and bindData looks up the child views and wires the click handlers.
 * bind fills the texts and starts an asynchronous cover load through the shared ImageLoader. A
 * self-reposting runnable keeps the action button and thumbnail opacity in step with the bound
 * item's hidden flag. The menu button or container builds a FilterDropdown, and menuListener
 * routes each chosen option id to the AudioBookActionListener. bind must precede setPosition and
 * any menu tap, since both read fields that only bind sets.
 */
package melnevex.libv3.ui.audioitem;

import android.content.Context;
import android.content.res.Resources;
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

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.utilities.OfflineStorageManager;

public class AudioItemView extends BaseLinearView<AudioBookInfo> {

    /**
     * Image options from MainApplication, applied to every cover load in bind.
     */
    private DisplayImageOptions displayOptions;
    private ViewHolder holder;
    /**
     * Item from the latest bind, and null until then. The runnable checks for null, but showMenu
     * and the menu callbacks dereference it, so the menu needs a prior bind.
     */
    private AudioBookInfo audioData;
    /**
     * Per bindData, coverImage refers to the itemTitle view and titleText to the itemAuthor view.
     */
    private TextView coverImage, titleText, infoText, durationText;
    private LinearLayout menuContainer;
    private RatingBar ratingBar;
    private ImageView thumbnail;
    private ImageView actionButton;
    private com.octo.android.robospice.SpiceManager spiceManager;
    private int mode;
    private AudioBookActionListener listener;
    /**
     * Set from getLinkUrl in bind and passed to the listener as the item key for the favorite and
     * popup callbacks.
     */
    private String audioId;
    /**
     * Holds the item title, not an author, because bind stores getTitle here. setPosition prefixes
     * it with the row number.
     */
    private String authorName;
    private int position;
    private String subtitle;
    /**
     * Uptime in milliseconds of the last accepted menu-button tap. Starting at 0 lets the first
     * tap through once the device has been up over a second.
     */
    private long lastClickTime = 0;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Re-posts itself at the end, so the hidden state is re-applied on each pass through the
     * view's message queue rather than only at bind time. Hidden items show the action button and
     * a half-transparent cover.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioData != null){
                if(audioData.isHidden()){
                    actionButton.setVisibility(VISIBLE);
                    thumbnail.setAlpha(0.5f);
                }else {
                    actionButton.setVisibility(GONE);
                    thumbnail.setAlpha(1.0f);
                }
            }
            post(this);
        }
    };

    /**
     * Inflation must happen before bindData, because bindData finds its views among the inflated
     * children.
     */
    public AudioItemView(Context context, com.octo.android.robospice.SpiceManager spiceManager, AudioBookActionListener listener, int mode) {
        super(context);
        this.displayOptions = MainApplication.getImageOptions();
        this.spiceManager = spiceManager;
        this.mode = mode;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the alternate layout contains itemMenuContainer, which is why bindData looks that
        // view up only in the same case.
        if (AppConfig.alternateLayout) {
            inflater.inflate(R.layout.audio_item_alt, this, true);
        } else {
            inflater.inflate(R.layout.audio_item, this, true);
        }

        bindData();

        // holder.image wraps the same itemCover view that thumbnail refers to, typed as
        // V3BookImageViewCustom so bind can call showLabel and load images into it.
        if (holder == null) {
            holder = new ViewHolder();
            holder.image = (V3BookImageViewCustom) findViewById(R.id.itemCover);
        } else {
            holder = (ViewHolder) getTag();
        }

    }

    static class ViewHolder {
        private V3BookImageViewCustom image;
    }

    /**
     * Caches the child views, hides the rating bar for every row, wires three click paths, and
     * starts updateRunnable.
     */
    @Override
    protected void bindData() {
        coverImage = (TextView) findViewById(R.id.itemTitle);
        titleText = (TextView) findViewById(R.id.itemAuthor);
        infoText = (TextView) findViewById(R.id.itemPrice);
        ratingBar = (RatingBar) findViewById(R.id.itemRating);
        durationText = (TextView) findViewById(R.id.itemDuration);
        thumbnail = (ImageView) findViewById(R.id.itemCover);
        ratingBar.setVisibility(GONE);

        actionButton = (ImageView) findViewById(R.id.itemAction);
        // Passes the current item and this row to onMoreClicked. The button is visible only while
        // the item is hidden, per updateRunnable.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMoreClicked(audioData, AudioItemView.this);
            }
        });
        if (AppConfig.alternateLayout) {
            menuContainer = (LinearLayout) findViewById(R.id.itemMenuContainer);
            // Opens the menu straight away, without the one-second guard that the menu button gets
            // from clickListener.
            menuContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu(view);
                }
            });
        }

        ImageView menuButton = (ImageView) findViewById(R.id.itemMenuButton);
        menuButton.setOnClickListener(clickListener);
        this.post(updateRunnable);
    }

    /**
     * Copies the item's fields used later by setPosition, the menu and the callbacks. titleText
     * ends with the author name, because its later setText call wins.
     */
    public void bind(AudioBookInfo t) {
        audioData = t;
        audioId = t.getLinkUrl();
        authorName = t.getTitle();
        titleText.setText(t.getDescription());
        coverImage.setText(t.getTitle());
        titleText.setText(t.getAuthorName());
        infoText.setText(t.getPriceLabel());

        subtitle = t.getAuthorName();

        holder.image.showLabel("Audio", 2);
        // Cancelling the pending load and clearing the bitmap before the new display keeps a
        // reused row from briefly showing, or being overwritten by, a previous item's cover.
        imageLoader.cancelDisplayTask(holder.image);
        holder.image.setImageBitmap(null);
        imageLoader.displayImage(t.getImageUrl(), holder.image, displayOptions);

    }

    /**
     * Replaces the plain title set by bind; for example, position 0 with title "Tales" shows "1.
     * Tales".
     */
    public void setPosition(int position) {
        this.position = position;
        coverImage.setText((position + 1) + ". " + authorName);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            if (v.getId() == R.id.itemMenuButton) {
                showMenu(v);
            }
        }

    };

    /**
     * Builds the top-level options library, hide/unhide and favorite, plus "more", whose submenu
     * holds Back, playlist, review, report and delete. Option ids are the menuId values that
     * menuListener switches on. The popup is shown with menuList, and the later add calls append
     * to that same list instance.
     */
    private void showMenu(View targetMenuView) {
        Resources resources = getResources();

        FilterOption backItem = new FilterOption(-1, "Back", getResources().getDrawable(R.drawable.ic_menu_back));

        // The label follows the current hidden flag. Either way the id is 0, which menuListener
        // forwards to onBookSelected.
        FilterOption toggleItem = new FilterOption(0, audioData.isHidden() ? AppConfig.unhideLabel : AppConfig.hideLabel, getResources().getDrawable(R.drawable.ic_menu_hide));

        FilterOption favoriteItem;
        // The favorite label depends on whether the navigator's selected title equals the
        // storeVariant string. The same test later decides whether onPopupShown is called.
        if (ShopManager.getInstance().getNavigator().getSelectedTitle().equals(resources.getString(R.string.storeVariant))) {
            favoriteItem = new FilterOption(3, AppConfig.variantFavoriteLabel, resources.getDrawable(R.drawable.ic_menu_favorite));
        } else {
            favoriteItem = new FilterOption(3, AppConfig.defaultFavoriteLabel, resources.getDrawable(R.drawable.ic_menu_favorite));
        }

        FilterOption moreMenu = new FilterOption(1, AppConfig.moreLabel, resources.getDrawable(R.drawable.ic_menu_more));
        ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getUserId(), Integer.valueOf(audioData.getLinkSegment()), getContext());
        FilterOption addTolibraryItem;
        // Id 14 when the item is already in the current user's offline library, else id 5.
        // menuListener sends 14 to onRemoveClicked and 5 to a login-checked onLibraryClicked.
        if (OfflineStorageManager.getInstance().isInLibrary(getContext(), 4, audioData.getLinkSegment(), SessionManager.getInstance().getSession().getAccount().getUser().getUserId())) {
            addTolibraryItem = new FilterOption(14, AppConfig.inLibraryLabel, resources.getDrawable(R.drawable.ic_menu_library));
        } else {
            addTolibraryItem = new FilterOption(5, AppConfig.addToLibraryLabel, resources.getDrawable(R.drawable.ic_menu_library));
        }

        FilterOption addToPlaylistItem = new FilterOption(7, AppConfig.addToPlaylistLabel, resources.getDrawable(R.drawable.ic_menu_playlist));
        FilterOption reviewItem = new FilterOption(8, AppConfig.reviewLabel, resources.getDrawable(R.drawable.ic_menu_review));
        FilterOption reportItem = new FilterOption(9, AppConfig.reportLabel, resources.getDrawable(R.drawable.ic_menu_report));
        FilterOption deleteItem = new FilterOption(10, AppConfig.deleteLabel, resources.getDrawable(R.drawable.ic_menu_delete));
        FilterOption shareItem = new FilterOption(11, resources.getString(R.string.shareLabel), resources.getDrawable(R.drawable.ic_menu_delete));

        List<FilterOption> moreMenuList = new ArrayList<FilterOption>();
        // Back has id -1, which matches no branch in menuListener, so choosing it calls no
        // listener method from there.
        moreMenuList.add(backItem);
        moreMenuList.add(addToPlaylistItem);
        moreMenuList.add(reviewItem);
        moreMenuList.add(reportItem);
        moreMenuList.add(deleteItem);

        moreMenu.setSubItems(moreMenuList);

        List<FilterOption> menuList = new ArrayList<FilterOption>();
        FilterDropdown popupMenu = new FilterDropdown(getContext(), 1, R.layout.dropdown_menu);
        popupMenu.setSelectable(false);
        popupMenu.setListener(menuListener);
        popupMenu.setItems(menuList);
        popupMenu.show(targetMenuView);

        FilterOption libraryItem = addTolibraryItem;

        menuList.add(libraryItem);

        menuList.add(toggleItem);

        menuList.add(favoriteItem);

        // Outside the storeVariant selection, the listener receives the item key and the popup
        // before the "more" option is appended.
        if (!ShopManager.getInstance().getNavigator().getSelectedTitle().equals(resources.getString(R.string.storeVariant))) {
            listener.onPopupShown(audioId, popupMenu);
        }
        menuList.add(moreMenu);

    }

    /**
     * menuId is the chosen option's id, and id indexes menuListList to read the selected option's
     * title.
     */
    private FilterDropdown.PopupMenuListener menuListener = new FilterDropdown.PopupMenuListener() {

        @Override
        public void onItemSelected(FilterDropdown dropdown, int id, int menuId, List<FilterOption> menuListList) {
            if (menuId == 0) {
                if (listener != null) {
                    listener.onBookSelected(audioData);
                }
            } else if (menuId == 3) {
                //FAV Click
                if (listener != null) {
                    // When the selected favorite option's title equals addFavoriteLabel,
                    // onDropdownSelected is called; any other label goes to onDropdownItemSelected
                    // with the row position from setPosition.
                    if (menuListList.get(id).getTitle().equals(AppConfig.addFavoriteLabel)) {
                        listener.onDropdownSelected(audioId, dropdown);
                    } else {
                        listener.onDropdownItemSelected(audioId, dropdown, position);
                    }
                }
            } else if (menuId == 1) {
                //menu click
                if (listener != null) {

                }
            } else if (menuId == 5) {
                // Adding to the library requires a logged-in session. Without one, a toast is
                // shown, the login screen is opened, and the listener is not called.
                if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.loginRequired), Toast.LENGTH_SHORT).show();
                    ShopManager.getInstance().getNavigator().showLogin();
                } else {
                    if (listener != null) {
                        listener.onLibraryClicked(audioData);
                    }
                }

            } else if (menuId == 7) {
                //Add to playlist
                if (listener != null) {
                    listener.onCategoryClicked(audioData, subtitle);
                }
            } else if (menuId == 8) {
                //Review
                if (listener != null) {
                    listener.onShareClicked(audioData);
                }
            } else if (menuId == 9) {
                //Report
                if (listener != null) {
                    listener.onRateClicked(audioData);
                }
            } else if (menuId == 10) {
                //Delete
                if (listener != null) {
                    listener.onReportClicked(audioData);
                }
            } else if (menuId == 11) {
                if (listener != null) {
                    listener.onFollowClicked(audioData);
                }
            } else if (menuId == 12) {
                ShopManager.getInstance().getNavigator().showResultDialog(getContext().getResources().getString(R.string.messageTitle),getResources().getString(R.string.messageBody));
            } else if (menuId == 14) {
                // The in-library option (id 14) asks the listener to remove the item.
                listener.onRemoveClicked(audioData);
            }
        }
    };
}
