/*
 * Shows the detail page of one book or magazine as a compound LinearLayout. It inflates
 * show_detail_ebook into itself, looks up its child views once, and exposes setters that a
 * ShopViewCallbacks presenter uses to fill in prices, ratings, texts and lists. Taps on icons,
 * tabs, follow boxes and the review or comment buttons all go through one shared click listener,
 * which updates local view state and then calls the presenter. setPresenter, setBooks and
 * setBookType must run before any tap or any call to bindBookInfo, because those paths read the
 * presenter and books.get(0) without checks. Chat rows are paged in as the scroll view reaches the
 * bottom of the chat container, and swipes reported by GestureTouchHandler open and close a
 * preview panel.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.GetUserFollowInfo;
import melnevex.libv3.service.shop.ItemChatInfo;
import melnevex.libv3.service.shop.ItemChatRequestResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.custom.ExpandableTextView;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.utilities.FollowManager;
import melnevex.libv3.utilities.GestureTouchHandler;

@SuppressWarnings("ALL")
public class Showdetailebook extends LinearLayout implements GestureTouchHandler.SwipeCallback {
    private V3BookImageViewCustom coverView;
    private ImageView cartIcon;
    private ImageView shareIcon;
    private ImageView wishlistIcon;
    private TextView titleText;
    private RatingBar ratingView;
    private TextView subtitleText;
    private TextView seriesText;
    private TextView editorText;
    private TextView authorLineText;
    private TextView priceText;
    private TextView priceNoteText;
    private TextView oldPriceText;
    private TextView discountText;
    private TextView strikePriceText;
    private TextView descriptionText;
    private TextView statOneText;
    private TextView statTwoText;
    private TextView pagesText;
    private TextView statThreeText;
    private TextView formatText;
    private TextView languageText;
    private TextView updatedText;
    private TextView versionText;
    private RatingBar userRatingBar;
    private TextView dateText;
    private TextView statusText;
    private TextView tagText;
    private TextView categoryText;
    private TextView readersText;
    private ImageView starIcon1;
    private ImageView starIcon2;
    private ImageView starIcon3;
    private LinearLayout primaryInfoLayout;
    private LinearLayout secondaryInfoLayout;
    private LinearLayout detailLayout;
    private TextView rightsText;
    private TextView rightsNoteText;
    private TextView secondaryRightsText;
    private LinearLayout relatedLayout;
    private TextView favoriteButton;
    private ImageView firstActionIcon;
    private ImageView secondActionIcon;
    private ImageView thirdActionIcon;
    private ImageView fourthActionIcon;
    private ImageView fifthActionIcon;
    private TextView promoText;

    /**
     * Set to true by a logged-in tap on the second action icon, or through setPurchased. When
     * bookType is 1, the third and fourth action icons read it and reset it to swap the first and
     * second icons back.
     */
    private boolean purchased;
    private ProgressBar authorProgress;
    private TextView authorStatusText;
    /**
     * Follow state of each of the four sections, indexed 0 to 3 as author, publisher, primary
     * category and secondary category. A tap on a follow box reads the flag to choose between the
     * "not yet followed" and "already followed" presenter calls. bindBookInfo, setSectionOpen and
     * updateSectionOpen write it.
     */
    private boolean authorOpen;
    private ProgressBar publisherProgress;
    private TextView publisherStatusText;
    private boolean publisherOpen;
    private ProgressBar primaryProgress;
    private TextView primaryStatusText;
    private boolean primaryOpen;
    private ProgressBar secondaryProgress;
    private TextView secondaryStatusText;
    private boolean secondaryOpen;
    private GestureTouchHandler touchHelper;

    private ViewGroup chatContainer = null;
    private View chatView;
    private boolean chatShown = false;
    /**
     * True while the preview panel was opened by a swipe. onSwipe flips it, and it keeps onSwipe
     * from adding chatView a second time. showChat adds and removes the panel without touching it.
     */
    private boolean chatVisible;
    /**
     * Scratch rectangle. getLocalVisibleRect writes into it on every divider check, so its
     * starting contents from initContainer do not matter.
     */
    private Rect hitRect;

    public TextView writeReviewLabel;
    private LinearLayout bannerLayout;
    private ImageView menuIcon;
    public Button sendCommentButton;
    public Button submitReviewButton;
    private EditText reviewTitleInput;
    private EditText reviewBodyInput;
    private String reviewTitleValue;
    private String reviewBodyValue;
    private RatingBar reviewRatingBar;
    private int reviewStars;
    private TextView charCountText;
    private TextView reviewTab;
    private TextView detailTab;
    private ImageView headerIcon;
    private ExpandableTextView synopsisText;
    private ScrollView scrollView;
    private LinearLayout reviewFormLayout;
    private LinearLayout commentLayout;
    private Switch publicSwitch;
    private EditText commentInput;
    private LinearLayout chatListLayout;
    private View rootView;
    private RelativeLayout leftToggle;
    private RelativeLayout rightToggle;
    private ChatItemView chatItemView;
    private ShopViewCallbacks presenter;
    /**
     * Only index 0 is ever read, so the list must hold at least one entry before bindBookInfo runs
     * or a follow box is tapped.
     */
    private List<BookInfo> books;
    /**
     * Set to 1 for books and 2 for magazines by setMagazineMode. Any value other than 1 takes the
     * magazine branches: the category follow code, the category presenter calls, and no purchased
     * reset.
     */
    private int bookType;
    private View chatTopDivider;
    private View chatBottomDivider;
    private LinearLayout footerLayout;
    private LinearLayout previewContainer;
    private ImageView chatIcon;

    /**
     * Set by addChatItems or resetChatItems when at least one row is added. computeScroll clears
     * it when it asks for the next page, so each page triggers one request.
     */
    private boolean hasMoreChat = false;
    private long lastScrollTime = 0;
    /**
     * Offset of the next chat page to request. It starts at 5, which means the first page is taken
     * to hold 5 rows. It grows by 5 per request and returns to 5 in resetChatItems.
     */
    private int chatPageSize = 5;


    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = MainApplication.getDisplayOptions();

    /**
     * Stores the presenter and calls its onAttach immediately. Taps, rating changes and chat
     * paging call the presenter without a null check, so this must be called before the view can
     * receive input.
     */
    public void setPresenter(ShopViewCallbacks presenter) {
        this.presenter = presenter;
        this.presenter.onAttach();
    }

    /**
     * Both constructors build the whole view through initViews, so every view field is assigned
     * once construction returns.
     */
    public Showdetailebook(Context context) {
        super(context);
        initViews();
    }

    public Showdetailebook(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchHelper.handleTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Inflates the layout with this view as parent and attaches it, so findViewById on this view
     * finds the layout's children. initContainer must run before the lines further down, because
     * chatContainer is used below and scrollView is read by computeScroll; both are assigned only
     * there.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.show_detail_ebook, this, true);

        initContainer();

        // The handler reports swipes back to onSwipe on this view.
        touchHelper = new GestureTouchHandler(getContext(), this);

        coverView = (V3BookImageViewCustom) findViewById(R.id.cover_image);
        cartIcon = (ImageView) findViewById(R.id.cart_icon);
        shareIcon = (ImageView) findViewById(R.id.share_icon);
        wishlistIcon = (ImageView) findViewById(R.id.wishlist_icon);
        titleText = (TextView) findViewById(R.id.title_text);
        ratingView = (RatingBar) findViewById(R.id.rating_bar);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        seriesText = (TextView) findViewById(R.id.series_text);
        editorText = (TextView) findViewById(R.id.editor_text);
        authorLineText = (TextView) findViewById(R.id.author_line_text);
        priceText = (TextView) findViewById(R.id.price_text);
        priceNoteText = (TextView) findViewById(R.id.price_note_text);
        oldPriceText = (TextView) findViewById(R.id.old_price_text);
        discountText = (TextView) findViewById(R.id.discount_text);
        strikePriceText = (TextView) findViewById(R.id.strike_price_text);
        descriptionText = (TextView) findViewById(R.id.description_text);
        synopsisText = (ExpandableTextView) findViewById(R.id.synopsis_text);
        statOneText = (TextView) findViewById(R.id.stat_one_text);
        statTwoText = (TextView) findViewById(R.id.stat_two_text);
        pagesText = (TextView) findViewById(R.id.pages_text);
        statThreeText = (TextView) findViewById(R.id.stat_three_text);
        formatText = (TextView) findViewById(R.id.format_text);
        languageText = (TextView) findViewById(R.id.language_text);
        updatedText = (TextView) findViewById(R.id.updated_text);
        versionText = (TextView) findViewById(R.id.version_text);
        userRatingBar = (RatingBar) findViewById(R.id.user_rating_bar);
        dateText = (TextView) findViewById(R.id.date_text);
        statusText = (TextView) findViewById(R.id.status_text);
        tagText = (TextView) findViewById(R.id.tag_text);
        categoryText = (TextView) findViewById(R.id.category_text);
        readersText = (TextView) findViewById(R.id.readers_text);
        starIcon1 = (ImageView) findViewById(R.id.star_icon_1);
        starIcon2 = (ImageView) findViewById(R.id.star_icon_2);
        starIcon3 = (ImageView) findViewById(R.id.star_icon_3);
        primaryInfoLayout = (LinearLayout) findViewById(R.id.primary_info_layout);
        secondaryInfoLayout = (LinearLayout) findViewById(R.id.secondary_info_layout);
        detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        rightsText = (TextView) findViewById(R.id.rights_text);
        rightsNoteText = (TextView) findViewById(R.id.rights_note_text);
        secondaryRightsText = (TextView) findViewById(R.id.secondary_rights_text);
        relatedLayout = (LinearLayout) findViewById(R.id.related_layout);
        favoriteButton = (TextView) findViewById(R.id.favorite_button);
        detailTab = (TextView) findViewById(R.id.detail_tab);
        firstActionIcon = (ImageView) findViewById(R.id.first_action_icon);
        secondActionIcon = (ImageView) findViewById(R.id.second_action_icon);
        thirdActionIcon = (ImageView) findViewById(R.id.third_action_icon);
        fourthActionIcon = (ImageView) findViewById(R.id.fourth_action_icon);
        fifthActionIcon = (ImageView) findViewById(R.id.fifth_action_icon);
        promoText = (TextView) findViewById(R.id.promo_text);
        chatTopDivider = findViewById(R.id.chat_top_divider);
        chatBottomDivider = findViewById(R.id.chat_bottom_divider);
        previewContainer = (LinearLayout) findViewById(R.id.preview_container);
        headerIcon = (ImageView) findViewById(R.id.header_icon);
        bannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
        submitReviewButton = (Button) findViewById(R.id.submit_review_button);
        reviewTitleInput = (EditText) findViewById(R.id.review_title_input);
        reviewBodyInput = (EditText) findViewById(R.id.review_body_input);
        reviewRatingBar = (RatingBar) findViewById(R.id.review_rating_bar);
        charCountText = (TextView) findViewById(R.id.char_count_text);
        reviewTab = (TextView) findViewById(R.id.review_tab);
        reviewFormLayout = (LinearLayout) findViewById(R.id.review_form_layout);
        writeReviewLabel = (TextView) findViewById(R.id.write_review_label);
        commentInput = (EditText) findViewById(R.id.comment_input);
        sendCommentButton = (Button) findViewById(R.id.send_comment_button);
        commentLayout = (LinearLayout) findViewById(R.id.comment_layout);
        publicSwitch = (Switch) findViewById(R.id.public_switch);
        chatListLayout = (LinearLayout) findViewById(R.id.chat_list_layout);
        leftToggle = (RelativeLayout) findViewById(R.id.left_toggle);
        rightToggle = (RelativeLayout) findViewById(R.id.right_toggle);
        menuIcon = (ImageView) findViewById(R.id.menu_icon);
        footerLayout = (LinearLayout) findViewById(R.id.footer_layout);
        chatIcon = (ImageView) findViewById(R.id.chat_icon);

        // The two toggles ignore taps until setToggleState enables them.
        leftToggle.setEnabled(false);
        rightToggle.setEnabled(false);

        // All four follow sections start hidden. bindBookInfo shows only those whose link is
        // non-empty.
        hideSectionLayouts();

        // Every clickable child shares clickListener, which picks its action by comparing the
        // tapped view's id.
        fifthActionIcon.setOnClickListener(clickListener);
        fourthActionIcon.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        thirdActionIcon.setOnClickListener(clickListener);
        secondActionIcon.setOnClickListener(clickListener);
        firstActionIcon.setOnClickListener(clickListener);
        cartIcon.setOnClickListener(clickListener);
        shareIcon.setOnClickListener(clickListener);
        wishlistIcon.setOnClickListener(clickListener);
        headerIcon.setOnClickListener(clickListener);
        submitReviewButton.setOnClickListener(clickListener);
        reviewTab.setOnClickListener(clickListener);
        detailTab.setOnClickListener(clickListener);
        writeReviewLabel.setOnClickListener(clickListener);
        sendCommentButton.setOnClickListener(clickListener);
        descriptionText.setOnClickListener(clickListener);
        leftToggle.setOnClickListener(clickListener);
        rightToggle.setOnClickListener(clickListener);
        secondaryRightsText.setOnClickListener(clickListener);
        rightsText.setOnClickListener(clickListener);
        menuIcon.setOnClickListener(clickListener);
        authorLineText.setOnClickListener(clickListener);
        oldPriceText.setOnClickListener(clickListener);
        chatIcon.setOnClickListener(clickListener);

        // The footer is shown only when the app_folder_name string resource equals
        // AppConfig.appFolderName. In every other build it takes no space.
        if (getResources().getString(R.string.app_folder_name).equals(AppConfig.appFolderName)) {
            footerLayout.setVisibility(VISIBLE);
        } else {
            footerLayout.setVisibility(GONE);
        }

        // The header drawable is chosen by a name stored in string resources and resolved at
        // runtime. getIdentifier returns 0 when no drawable has that name.
        int resId = getResources().getIdentifier(getResources().getString(R.string.header_icon_drawable_name),
                "drawable", getContext().getPackageName());
        headerIcon.setImageResource(resId);

        chatContainer.setSoundEffectsEnabled(false);
        chatContainer.setOnClickListener(clickListener);

        reviewRatingBar.setEnabled(true);
        reviewRatingBar.setClickable(true);
        // increments ratings by one star
        reviewRatingBar.setStepSize(1.0F);
        // A rating change on its own sends a rating-only review: for a logged-in user it calls
        // onLinkOpened with an empty title and body and the star count as a whole number. Because
        // the step size is 1, a rating of 4.0 is sent as 4. fromUser is not checked, so a rating
        // set from code takes the same path. A logged-out user gets a toast and the login screen
        // instead.
        reviewRatingBar
                .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    public void onRatingChanged(RatingBar ratingBar,
                                                float rating, boolean fromUser) {
                        ratingBar.setRating(rating);
                        if (SessionManager.getInstance().getSession().isLoggedIn()) {
                            presenter.onLinkOpened("", "", (int) rating);
                        } else {
                            Toast.makeText(getContext(), "Please Login", Toast.LENGTH_SHORT).show();
                            ShopManager.getInstance().getNavigator().showLogin();
                        }

                    }
                });

        // The remaining-characters counter is attached only if reviews are enabled at construction
        // time. Changing FragmentTabs.reviewEnabled later does not add or remove it.
        if (melnevex.libv3.ui.base.FragmentTabs.reviewEnabled) {
            reviewBodyInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                }

                public void beforeTextChanged(CharSequence text,
                                              int start, int count,
                                              int after) {
                }

                public void onTextChanged(CharSequence text,
                                          int start, int before,
                                          int count) {

                    // The counter shows 1000 minus the current length: typing 250 characters shows
                    // "750". It updates on every edit, including the clearing done after a review
                    // is sent, which puts it back to "1000".
                    charCountText.setText(String.valueOf(1000 - text.length()));
                }
            });
        }

        // The detail tab starts as the active tab, shown at full alpha, and the review tab starts
        // dimmed to half alpha. The same alpha pair marks the active tab in the tab click
        // branches.
        detailTab.setAlpha(1.0f);
        reviewTab.setAlpha(0.5f);

        // Starts with the secondary info panel shown and the rights_text label dimmed.
        selectSecondaryTab();

        // When books are disabled, the rights and info blocks are removed from the layout. The
        // rights setters and tab methods still work on the hidden views.
        if (!FragmentTabs.bookEnabled) {
            LinearLayout rightsLayout = (LinearLayout) findViewById(R.id.rights_layout);
            LinearLayout infoLayout = (LinearLayout) findViewById(R.id.info_layout);
            rightsLayout.setVisibility(GONE);
            infoLayout.setVisibility(GONE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = (View) getChildAt(getChildCount() - 1);
        int diff = (view.getBottom() - (view.getTop() + getHeight() + getScrollY()));

        if (diff == 0) {
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Runs on every scroll computation. When the chat container's measured height equals the
     * scroll view's bottom edge (scrollY plus height) and more chat is expected, it asks for the
     * next page at offset chatPageSize with a count of 5. The offset then advances by 5: the first
     * request is (5, 5), then (10, 5). Paging then waits until the next page adds rows, so one
     * request goes out per page.
     */
    @Override
    public void computeScroll() {
        // The test is exact equality, so paging fires only on a frame where the chat container's
        // measured height matches the scroll view's visible bottom exactly.
        if (chatContainer.getMeasuredHeight() == scrollView.getScrollY() + scrollView.getHeight()) {
            if (hasMoreChat) {
                hasMoreChat = false;
                presenter.onItemRangeChanged(chatPageSize, 5);
                chatPageSize += 5;
            }
        }
        super.computeScroll();
    }

    /**
     * Lets the presenter set the purchased flag from outside. It does not change any icon
     * visibility itself.
     */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * Uses GONE, so the five icons also give up their layout space. The single-icon hide methods
     * use INVISIBLE and keep it.
     */
    public void hideActionIcons() {
        firstActionIcon.setVisibility(GONE);
        secondActionIcon.setVisibility(GONE);
        thirdActionIcon.setVisibility(GONE);
        fourthActionIcon.setVisibility(GONE);
        fifthActionIcon.setVisibility(GONE);
    }

    public void showFirstActionIcon() {
        firstActionIcon.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE keeps the icon's space, so the first and second icons can swap in place without
     * shifting their neighbours.
     */
    public void hideFirstActionIcon() {
        firstActionIcon.setVisibility(INVISIBLE);
    }

    public void showSecondActionIcon() {
        secondActionIcon.setVisibility(VISIBLE);
    }

    public void hideSecondActionIcon() {
        secondActionIcon.setVisibility(INVISIBLE);
    }

    public void showThirdActionIcon() {
        thirdActionIcon.setVisibility(VISIBLE);
    }

    public void hideLeftToggle() {
        leftToggle.setVisibility(GONE);
    }

    public void showFourthActionIcon() {
        fourthActionIcon.setVisibility(VISIBLE);
    }

    public void showFifthActionIcon() {
        fifthActionIcon.setVisibility(VISIBLE);
    }

    /**
     * Loads the cover asynchronously through the shared Universal Image Loader instance, using the
     * application's default display options.
     */
    public void setCoverImage(String url) {
        imageLoader.displayImage(url, coverView, imageOptions);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * The rating arrives as a double and is narrowed to float for the RatingBar.
     */
    public void setRating(double rating) {
        ratingView.setRating((float) rating);
    }

    public void setSubtitle(String subtitle) {
        subtitleText.setText(subtitle);
    }

    public void setSeries(String series) {
        seriesText.setText(series);
    }

    public void setEditor(String editor) {
        editorText.setText(editor);
    }

    public void setAuthorLine(String authorLine) {
        authorLineText.setText(authorLine);
    }

    /**
     * A price that is not available turns black and gets no click handler here. An available price
     * becomes tappable and sends page code 12 to the presenter. A null price leaves the old text
     * in place but collapses both the price and its note to zero height. Nothing in this method
     * restores that height later.
     */
    public void setPrice(String price, boolean available) {
        if (!available) {
            priceText.setTextColor(Color.parseColor("#000000"));
        } else {
            priceText.setOnClickListener(clickListener);
        }

        if (price != null) {
            priceText.setText(price);
        } else {
            priceText.setHeight(0);
            priceNoteText.setHeight(0);
        }
    }

    public void setOldPrice(String oldPrice) {
        oldPriceText.setText(oldPrice);
    }

    public void setDiscount(String discount) {
        discountText.setText(discount);
    }

    public void setStrikePrice(String price) {
        strikePriceText.setText(price);
    }

    /**
     * OR-ing in the strike-through flag keeps every other paint flag. setStrikePrice never clears
     * the flag, so once this has run, later prices on that view stay struck through.
     */
    public void setStrikePriceWithLine(String price) {
        strikePriceText.setPaintFlags(strikePriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        strikePriceText.setText(price);
    }

    public void setDescription(Spanned description) {
        descriptionText.setText(description);
    }

    public void setDescription(String description) {
        descriptionText.setText(description);
    }

    /**
     * Null or empty input clears the expandable text. Any other text gets the link colour, a "+
     * "-prefixed see-more label, and is trimmed first, so a synopsis made only of spaces ends up
     * empty but still sets up the link styling.
     */
    public void setSynopsis(String synopsis) {
        if (synopsis == null || synopsis.equals("")) {
            synopsisText.setText("");
        } else {
            synopsisText.setLinkColor((Color.parseColor("#3498db")));
            synopsisText.setSeeMoreText("+ " + getContext().getResources().getString(R.string.see_more));
            synopsisText.setText(synopsis.trim());
        }
    }

    public void setStatOne(String statOne) {
        statOneText.setText(statOne);
    }

    public void setStatTwo(String statTwo) {
        statTwoText.setText(statTwo);
    }

    public void setPages(String pages) {
        pagesText.setText(pages);
    }

    public void setStatThree(String statThree) {
        statThreeText.setText(statThree);
    }

    public void setFormat(String format) {
        formatText.setText(format);
    }

    public void setLanguage(String language) {
        languageText.setText(language);
    }

    public void setUpdated(String updated) {
        updatedText.setText(updated);
    }

    public void setUserRating(double rating) {
        userRatingBar.setRating((float) rating);
    }

    public void setVersion(String version) {
        versionText.setText(version);
    }

    public void setReaders(String readers) {
        readersText.setText(readers);
    }

    public void setCategory(String category) {
        categoryText.setText(category);
    }

    public void setTagText(String tag) {
        tagText.setText(tag);
    }

    public void setStatus(String status) {
        statusText.setText(status);
    }

    public void setDate(String date) {
        dateText.setText(date);
    }

    public void setRights(String rights) {
        rightsText.setText(rights);
    }

    public void setSecondaryRights(String secondaryRights) {
        secondaryRightsText.setText(secondaryRights);
    }

    /**
     * Hiding uses INVISIBLE, so the button keeps its slot in the layout.
     */
    public void setFavoriteVisible(boolean visible) {
        if (visible) {
            favoriteButton.setVisibility(VISIBLE);
        } else {
            favoriteButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * The argument is a plain flag, not a View visibility constant: any non-zero value shows the
     * star and 0 removes it. View.VISIBLE is itself 0, so passing that constant hides the star.
     * The same rule holds for the other two star setters.
     */
    public void setStarIcon3Visible(int visibility) {
        if (visibility != 0) {
            starIcon3.setVisibility(VISIBLE);
        } else {
            starIcon3.setVisibility(GONE);
        }
    }

    public void setStarIcon2Visible(int visibility) {
        if (visibility != 0) {
            starIcon2.setVisibility(VISIBLE);
        } else {
            starIcon2.setVisibility(GONE);
        }
    }

    public void setStarIcon1Visible(int visibility) {
        if (visibility != 0) {
            starIcon1.setVisibility(VISIBLE);
        } else {
            starIcon1.setVisibility(GONE);
        }
    }

    /**
     * Collapses the stars by giving each one zero-by-zero layout params instead of changing
     * visibility. The visibility setters above are therefore not enough to bring them back;
     * showStars must restore the size.
     */
    public void hideStars() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        starIcon3.setLayoutParams(params);
        starIcon2.setLayoutParams(params);
        starIcon1.setLayoutParams(params);
    }

    /**
     * Restores a fixed 30 by 30 size. LinearLayout.LayoutParams takes pixels, so the stars do not
     * scale with screen density.
     */
    public void showStars() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
        starIcon1.setLayoutParams(params);
        starIcon3.setLayoutParams(params);
        starIcon2.setLayoutParams(params);
    }

    /**
     * Fades out the primary panel and both rights labels, then empties the primary panel. The
     * rights labels stay GONE until showPrimaryView or showSecondaryView fades them in again.
     */
    public void resetPrimaryPanel() {
        fadeOut(primaryInfoLayout);
        fadeOut(rightsText);
        fadeOut(rightsNoteText);
        clearPrimaryViews();
    }

    public void clearPrimaryViews() {
        primaryInfoLayout.removeAllViews();
    }

    public void clearSecondaryViews() {
        secondaryInfoLayout.removeAllViews();
    }

    /**
     * Replaces the primary panel's content with the given view and fades in the detail block and
     * the primary label. The shared note is shown only when the secondary label is already
     * visible, so it appears only once both labels are on screen.
     */
    public void showPrimaryView(View view) {
        clearPrimaryViews();
        primaryInfoLayout.addView(view);
        fadeIn(detailLayout);
        fadeIn(rightsText);
        if (secondaryRightsText.getVisibility() == View.VISIBLE) {
            fadeIn(rightsNoteText);
        }
    }

    /**
     * The drawable is looked up by a name held in string resources. It is loaded into the
     * chat_icon view, the same view held in chatIcon, whose tap calls presenter.onLogout.
     */
    public void showBanner() {
        bannerLayout.setVisibility(VISIBLE);

        ImageView bannerImage = (ImageView) rootView.findViewById(R.id.chat_icon);
        bannerImage.setVisibility(VISIBLE);
        int resId = getResources().getIdentifier(getResources().getString(R.string.banner_icon_drawable_name),
                "drawable", getContext().getPackageName());
        bannerImage.setImageResource(resId);
    }

    /**
     * Unlike showPrimaryView, this hides the primary panel at once, with no fade, before adding
     * the new content. The note appears only when the primary label is also visible.
     */
    public void showSecondaryView(View view) {
        clearSecondaryViews();
        primaryInfoLayout.setVisibility(GONE);
        fadeIn(detailLayout);
        fadeIn(secondaryRightsText);
        secondaryInfoLayout.addView(view);
        if (rightsText.getVisibility() == View.VISIBLE) {
            fadeIn(rightsNoteText);
        }
    }

    /**
     * Animates only when the view is not already VISIBLE, so repeated calls do not restart the
     * fade. An INVISIBLE or GONE view both count as hidden.
     */
    private void fadeIn(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips views that are already GONE. An INVISIBLE view still gets the fade-out animation
     * before it becomes GONE.
     */
    private void fadeOut(View view) {
        if (view.getVisibility() != View.GONE) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Makes rights_text the active label at full alpha and swaps the panels, so that only the
     * primary info panel stays visible.
     */
    public void selectPrimaryTab() {
        secondaryRightsText.setAlpha(0.5f);
        rightsText.setAlpha(1.0f);
        fadeOut(secondaryInfoLayout);
        fadeIn(primaryInfoLayout);
    }

    public void selectSecondaryTab() {
        secondaryRightsText.setAlpha(1.0f);
        rightsText.setAlpha(0.5f);
        fadeOut(primaryInfoLayout);
        fadeIn(secondaryInfoLayout);
    }

    /**
     * Looked up by id here rather than kept in fields, because bindBookInfo looks the same
     * sections up again when it shows them.
     */
    private void hideSectionLayouts() {
        LinearLayout authorSection = (LinearLayout) findViewById(R.id.author_section);
        LinearLayout publisherSection = (LinearLayout) findViewById(R.id.publisher_section);
        LinearLayout primarySection = (LinearLayout) findViewById(R.id.primary_category_section);
        LinearLayout secondarySection = (LinearLayout) findViewById(R.id.secondary_category_section);

        authorSection.setVisibility(GONE);
        publisherSection.setVisibility(GONE);
        primarySection.setVisibility(GONE);
        secondarySection.setVisibility(GONE);
    }

    private DetailActionListener actionListener = new DetailActionListener() {

    };

    /**
     * Fills the four follow sections from books.get(0). First it marks which sections the user
     * already follows, then it shows and binds each section whose link is non-empty. Every link
     * getter must return non-null, because each is passed to linkPrefix and compared with equals.
     * Section images use rounded options with a corner value of 10 and a placeholder.
     */
    public void bindBookInfo() {
        DisplayImageOptions displayOptions = MainApplication.getRoundedOptions(10, R.drawable.image_placeholder);
        BookInfo info = books.get(0);

        // Category follow codes end in "BookCategory" when bookType is 1 and in "MagazineCategory"
        // otherwise, so the same category link can match different follow entries for books and
        // magazines.
        String categoryCode = (bookType == 1) ? "BookCategory" : "MagazineCategory";

        boolean secondaryFollow = false;
        boolean primaryFollow = false;
        boolean publisherFollow = false;
        boolean authorFollow = false;

        // Each follow code can set at most one flag, because of the else-if chain. The author is
        // tried first, then the publisher, then the primary category, then the secondary category.
        for (GetUserFollowInfo followInfo : FollowManager.getInstance().getFollows()) {
            // Stops scanning once all four sections are matched. The check runs at the top of each
            // pass, so the loop ends on the pass after the last match.
            if (authorFollow && publisherFollow && primaryFollow && secondaryFollow) {
                break;
            }

            String code = followInfo.getCode();
            // A follow code is built as the link's prefix plus a type suffix. For example, an
            // author link "abc.xyz" has prefix "abc." and matches the follow code "abc.Author".
            if ((linkPrefix(info.getAuthorLink()) + "Author").equals(code) && !authorFollow) {
                authorFollow = true;
            } else if ((linkPrefix(info.getPublisherLink()) + "Publisher").equals(code) && !publisherFollow) {
                publisherFollow = true;
            } else if ((linkPrefix(info.getPrimaryCategoryLink()) + categoryCode).equals(code) && !primaryFollow) {
                primaryFollow = true;
            } else if ((linkPrefix(info.getSecondaryCategoryLink()) + categoryCode).equals(code) && !secondaryFollow) {
                secondaryFollow = true;
            }
        }

        if (!info.getAuthorLink().equals("")) {
            LinearLayout section1 = (LinearLayout) findViewById(R.id.author_section);
            ImageView imageView1 = (ImageView) findViewById(R.id.author_image);
            TextView names1 = (TextView) findViewById(R.id.author_name_text);
            authorStatusText = (TextView) findViewById(R.id.author_status_text);
            RelativeLayout box1 = (RelativeLayout) findViewById(R.id.author_follow_box);
            authorProgress = (ProgressBar) findViewById(R.id.author_progress);
            // The flag must be set before the tap handler reads it. updateSection must run after
            // the author status text and progress fields are assigned just above, because it
            // writes to them.
            authorOpen = authorFollow;
            updateSection(0, authorFollow, box1);
            box1.setOnClickListener(clickListener);
            section1.setVisibility(VISIBLE);
            names1.setText(info.getAuthor());
            // Only a null image falls back to the placeholder. Any other value, including an empty
            // string, is handed to the image loader.
            if (info.getAuthorimage() == null) {
                imageView1.setImageResource(R.drawable.image_placeholder);
            } else {
                imageLoader.displayImage(info.getAuthorimage(), imageView1, displayOptions);
            }
        }

        // Same steps as the author section, using index 1 and the publisher views and flag.
        if (!info.getPublisherLink().equals("")) {
            LinearLayout section2 = (LinearLayout) findViewById(R.id.publisher_section);
            ImageView imageView2 = (ImageView) findViewById(R.id.publisher_image);
            TextView names2 = (TextView) findViewById(R.id.publisher_name_text);
            publisherStatusText = (TextView) findViewById(R.id.publisher_status_text);
            RelativeLayout box2 = (RelativeLayout) findViewById(R.id.publisher_follow_box);
            publisherProgress = (ProgressBar) findViewById(R.id.publisher_progress);
            publisherOpen = publisherFollow;
            updateSection(1, publisherFollow, box2);
            box2.setOnClickListener(clickListener);
            section2.setVisibility(VISIBLE);
            names2.setText(info.getPublisher());
            if (info.getPublisherimage() == null) {
                imageView2.setImageResource(R.drawable.image_placeholder);
            } else {
                imageLoader.displayImage(info.getPublisherimage(), imageView2, displayOptions);
            }
        }

        // Same steps, using index 2 and the primary category views. The follow code suffix depends
        // on bookType.
        if (!info.getPrimaryCategoryLink().equals("")) {
            LinearLayout section3 = (LinearLayout) findViewById(R.id.primary_category_section);
            ImageView imageView3 = (ImageView) findViewById(R.id.primary_category_image);
            TextView names3 = (TextView) findViewById(R.id.primary_category_name_text);
            primaryStatusText = (TextView) findViewById(R.id.primary_category_status_text);
            RelativeLayout box3 = (RelativeLayout) findViewById(R.id.primary_category_follow_box);
            primaryProgress = (ProgressBar) findViewById(R.id.primary_category_progress);
            primaryOpen = primaryFollow;
            updateSection(2, primaryFollow, box3);
            box3.setOnClickListener(clickListener);
            section3.setVisibility(VISIBLE);
            names3.setText(info.getPrimaryCategoryName());
            if (info.getPrimarycategoryimage() == null) {
                imageView3.setImageResource(R.drawable.image_placeholder);
            } else {
                imageLoader.displayImage(info.getPrimarycategoryimage(), imageView3, displayOptions);
            }
        }

        // Same steps, using index 3 and the secondary category views.
        if (!info.getSecondaryCategoryLink().equals("")) {
            LinearLayout section4 = (LinearLayout) findViewById(R.id.secondary_category_section);
            ImageView imageView4 = (ImageView) findViewById(R.id.secondary_category_image);
            TextView names4 = (TextView) findViewById(R.id.secondary_category_name_text);
            secondaryStatusText = (TextView) findViewById(R.id.secondary_category_status_text);
            RelativeLayout box4 = (RelativeLayout) findViewById(R.id.secondary_category_follow_box);
            secondaryProgress = (ProgressBar) findViewById(R.id.secondary_category_progress);
            secondaryOpen = secondaryFollow;
            updateSection(3, secondaryFollow, box4);
            box4.setOnClickListener(clickListener);
            section4.setVisibility(VISIBLE);
            names4.setText(info.getSecondaryCategoryName());
            if (info.getSecondarycategoryimage() == null) {
                imageView4.setImageResource(R.drawable.image_placeholder);
            } else {
                imageLoader.displayImage(info.getSecondarycategoryimage(), imageView4, displayOptions);
            }
        }
    }

    /**
     * Dispatches every registered tap by view id through one if-else chain. Branches that need a
     * user check show a "Please Login" toast and open the login screen when no one is logged in,
     * and do nothing else.
     */
    private View.OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.second_action_icon) { // secondActionIcon
                // Only a logged-in user can switch from the second icon to the first. The
                // purchased flag is set locally before any presenter call.
                if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                    Toast.makeText(getContext(), "Please Login", Toast.LENGTH_SHORT).show();
                    ShopManager.getInstance().getNavigator().showLogin();
                } else {
                    purchased = true;
                    hideSecondActionIcon();
                    showFirstActionIcon();
                }
            } else if (view.getId() == R.id.first_action_icon) { // firstActionIcon
                presenter.onResume();
            } else if (view.getId() == R.id.third_action_icon) { // thirdActionIcon
                // The icons swap back only for books that are marked purchased. The presenter is
                // called in every case, even when no swap happens.
                if (purchased && bookType == 1) {
                    purchased = false;
                    hideFirstActionIcon();
                    showSecondActionIcon();
                }
                presenter.onRetry();
            } else if (view.getId() == R.id.favorite_button) { // favoriteButton
                presenter.onRefresh();
            } else if (view.getId() == R.id.fourth_action_icon) { // fourthActionIcon
                // For books, the presenter is called first and then the icons are reset to the
                // second icon, whatever the purchased flag was.
                presenter.onClose();
                if (bookType == 1) {
                    purchased = false;
                    hideFirstActionIcon();
                    showSecondActionIcon();
                }
            } else if (view.getId() == R.id.fifth_action_icon) { // fifthActionIcon
                presenter.onEmptyState();
            } else if (view.getId() == R.id.cart_icon) {  // cartIcon
                presenter.onPause();
            } else if (view.getId() == R.id.share_icon) {
                presenter.onBackPressed();
            } else if (view.getId() == R.id.wishlist_icon) { // wishlistIcon
                presenter.onScrolledToEnd();
            } else if (view.getId() == R.id.menu_icon) { // menuIcon
                presenter.onStop();
            } else if (view.getId() == R.id.submit_review_button) { // submitReviewButton
                // Requires a logged-in user. With reviews enabled, it hides the keyboard, requires
                // both a title and a body, sends them with the current star count, then clears
                // both inputs and the stored copies. With reviews disabled, it calls
                // presenter.onSearch instead.
                if (SessionManager.getInstance().getSession().isLoggedIn()) {
                    if (melnevex.libv3.ui.base.FragmentTabs.reviewEnabled) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        reviewTitleValue = reviewTitleInput.getText().toString();
                        reviewBodyValue = reviewBodyInput.getText().toString();
                        // Only empty strings are rejected. Text made of spaces counts as a review.
                        if (reviewTitleValue.length() == 0 || reviewBodyValue.length() == 0) {
                            Toast.makeText(getContext(), "Please insert review", Toast.LENGTH_SHORT).show();
                        } else {
                            // The cast drops the fraction, but with a step size of 1 the rating is
                            // already a whole number, for example 3.0 becomes 3.
                            reviewStars = (int) reviewRatingBar.getRating();
                            presenter.onLinkOpened(reviewTitleValue, reviewBodyValue, reviewStars);
                            reviewTitleInput.setText("");
                            reviewBodyInput.setText("");
                            reviewTitleValue = null;
                            reviewBodyValue = null;
                        }
                    } else {
                        presenter.onSearch();
                    }
                } else {
                    Toast.makeText(getContext(), "Please Login", Toast.LENGTH_SHORT).show();
                    ShopManager.getInstance().getNavigator().showLogin();
                }
            } else if (view.getId() == R.id.header_icon) { // headerIcon
                presenter.onLogin();
            } else if (view.getId() == R.id.review_tab) { // reviewTab
                detailTab.setAlpha(0.5f);
                reviewTab.setAlpha(1.0f);
                synopsisText.setVisibility(GONE);
                reviewFormLayout.setVisibility(VISIBLE);
            } else if (view.getId() == R.id.detail_tab) { // detailTab
                detailTab.setAlpha(1.0f);
                reviewTab.setAlpha(0.5f);
                synopsisText.setVisibility(VISIBLE);
                reviewFormLayout.setVisibility(GONE);
            } else if (view.getId() == R.id.write_review_label) { // writeReviewLabel, no action
            } else if (view.getId() == R.id.author_follow_box) { // section 0
                // The spinner shows right away and stays visible until setSectionOpen or
                // updateSectionOpen reaches updateSection, the only place that hides it. The open
                // flag picks the presenter call, and the trailing 0 is the section index.
                authorProgress.setVisibility(VISIBLE);
                if (!authorOpen) {
                    presenter.onShelfItemMenu(view, books.get(0).getAuthorLink(),
                            books.get(0).getAuthor(), 0);
                } else {
                    presenter.onShelfItemPreview(view, books.get(0).getAuthorLink(),
                            books.get(0).getAuthor(), 0);
                }
            } else if (view.getId() == R.id.publisher_follow_box) { // section 1
                // Same pattern as the author box, for section 1.
                publisherProgress.setVisibility(VISIBLE);
                String publisherLink = books.get(0).getPublisherLink();
                if (!publisherOpen) {
                    presenter.onShelfItemFavorite(view, publisherLink,
                            books.get(0).getPublisher(), 1);
                } else {
                    presenter.onShelfItemDetails(view, publisherLink,
                            books.get(0).getPublisher(), 1);
                }
            } else if (view.getId() == R.id.primary_category_follow_box) { // section 2
                // Chooses among four presenter calls by follow state and bookType. For example, a
                // magazine (bookType 2) that is not yet followed calls onShelfItemLongClicked with
                // index 2, while a followed book calls onShelfItemRemoved.
                primaryProgress.setVisibility(VISIBLE);
                String primaryCategoryLink = books.get(0).getPrimaryCategoryLink();
                if (!primaryOpen) {
                    if (bookType == 1) {
                        presenter.onShelfItemClicked(view, primaryCategoryLink,
                                books.get(0).getPrimaryCategoryName(), 2);
                    } else {
                        presenter.onShelfItemLongClicked(view, primaryCategoryLink,
                                books.get(0).getPrimaryCategoryName(), 2);
                    }
                } else {
                    if (bookType == 1) {
                        presenter.onShelfItemRemoved(view, primaryCategoryLink,
                                books.get(0).getPrimaryCategoryName(), 2);
                    } else {
                        presenter.onShelfItemDownloaded(view, primaryCategoryLink,
                                books.get(0).getPrimaryCategoryName(), 2);
                    }
                }
            } else if (view.getId() == R.id.secondary_category_follow_box) { // section 3
                // Same four-way choice as the primary category, using the secondary link, name and
                // index 3.
                secondaryProgress.setVisibility(VISIBLE);
                String secondaryCategoryLink = books.get(0).getSecondaryCategoryLink();
                if (!secondaryOpen) {
                    if (bookType == 1) {
                        presenter.onShelfItemClicked(view, secondaryCategoryLink,
                                books.get(0).getSecondaryCategoryName(), 3);
                    } else {
                        presenter.onShelfItemLongClicked(view, secondaryCategoryLink,
                                books.get(0).getSecondaryCategoryName(), 3);
                    }
                } else {
                    if (bookType == 1) {
                        presenter.onShelfItemRemoved(view, secondaryCategoryLink,
                                books.get(0).getSecondaryCategoryName(), 3);
                    } else {
                        presenter.onShelfItemDownloaded(view, secondaryCategoryLink,
                                books.get(0).getSecondaryCategoryName(), 3);
                    }
                }
            } else if (view.getId() == R.id.send_comment_button) { // sendCommentButton
                // A logged-in user's non-empty comment is sent with the public switch state, and
                // the input is cleared only after the call. An empty input shows a toast instead.
                if (SessionManager.getInstance().getSession().isLoggedIn()) {
                    if (commentInput.getText().toString().equals("")) {
                        Toast.makeText(getContext(), "Please review", Toast.LENGTH_SHORT).show();
                    } else {
                        presenter.setLoadingVisible(commentInput.getText().toString(), publicSwitch.isChecked());
                        commentInput.setText("");
                    }
                } else {
                    Toast.makeText(getContext(), "Please Login", Toast.LENGTH_SHORT).show();
                    ShopManager.getInstance().getNavigator().showLogin();
                }
            } else if (view.getId() == R.id.description_text) {
                presenter.onHelp();
            } else if (view.getId() == R.id.left_toggle) { // leftToggle
                presenter.onNext();
            } else if (view.getId() == R.id.right_toggle) { // rightToggle
                presenter.onPrevious();
            } else if (view.getId() == R.id.rights_text) {
                selectPrimaryTab();
            } else if (view.getId() == R.id.secondary_rights_text) {
                selectSecondaryTab();
            } else if (view.getId() == R.id.author_line_text) { // authorLineText
                // The author line, price and old price each send their own fixed page code, 11, 12
                // and 13, to the same presenter method.
                presenter.onPageChanged(11);
            } else if (view.getId() == R.id.price_text) { // priceText
                presenter.onPageChanged(12);
            } else if (view.getId() == R.id.old_price_text) { // oldPriceText
                presenter.onPageChanged(13);
            } else if (view.getId() == R.id.chat_icon) { // chatIcon
                presenter.onLogout();
            }
        }

    };

    /**
     * Animates the scroll view back to the top instead of jumping there.
     */
    public void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }

    public void showBannerAndHeader() {
        bannerLayout.setVisibility(VISIBLE);
        headerIcon.setVisibility(VISIBLE);
    }

    /**
     * The hit rect is filled from the scroll view during construction, before any layout. The
     * divider checks overwrite it anyway.
     */
    private void initContainer() {
        chatContainer = (ViewGroup) findViewById(R.id.chat_container);
        hitRect = new Rect();
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollView.getHitRect(hitRect);
    }

    /**
     * Shows the given preview for a short time: after 800 ms it is added to the panel, and after
     * another 800 ms it is removed and swipe handling is enabled. chatVisible is not changed, so
     * afterwards onSwipe treats the panel as closed.
     */
    public void showChat(View preview) {
        chatView = preview;
        // new Handler() binds to the calling thread's Looper, so showChat must be called on a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addChatPanel();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeChatPanel();
                        touchHelper.setEnabled(true);
                    }
                }, 800);
            }
        }, 800);
    }

    /**
     * removeAllViewsInLayout skips its own layout request. Setting the container to GONE just
     * before already causes a relayout.
     */
    private void removeChatPanel() {
        chatTopDivider.setVisibility(GONE);
        chatBottomDivider.setVisibility(GONE);
        previewContainer.setVisibility(GONE);
        previewContainer.removeAllViewsInLayout();
    }

    /**
     * chatView must have no parent when this runs, because addView throws on a view that is
     * already attached. removeChatPanel detaches it again.
     */
    private void addChatPanel() {
        previewContainer.addView(chatView);
        previewContainer.setVisibility(VISIBLE);
        chatTopDivider.setVisibility(VISIBLE);
        chatBottomDivider.setVisibility(VISIBLE);
    }

    public void clearRelatedViews() {
        relatedLayout.removeAllViews();
    }

    /**
     * Hides the related block and empties it. Adding related content later also needs the block
     * made visible again.
     */
    public void hideRelated() {
        relatedLayout.setVisibility(GONE);
        clearRelatedViews();
    }

    public void setSecondaryActionLabel(String label) {
        favoriteButton.setText(label);
    }

    /**
     * Maps the boolean onto bookType: true gives 2 and false gives 1.
     */
    public void setMagazineMode(boolean magazineMode) {
        setBookType(magazineMode ? 2 : 1);
    }

    /**
     * The requested sample lands on the shelf, so it can be read.
     */
    public void onSampleRequested() {
        showFirstActionIcon();
    }

    /**
     * Closes the review form and goes back to the detail tab.
     */
    public void onReviewSubmitted() {
        detailTab.setAlpha(1.0f);
        reviewTab.setAlpha(0.5f);
        synopsisText.setVisibility(VISIBLE);
        reviewFormLayout.setVisibility(GONE);
    }

    /**
     * Each rate count setter looks its view up by id on every call instead of caching it.
     */
    public void setRate1Count(String count) {
        ((TextView) findViewById(R.id.rate1_count_text)).setText(count);
    }

    public void setRate2Count(String count) {
        ((TextView) findViewById(R.id.rate2_count_text)).setText(count);
    }

    public void setRate3Count(String count) {
        ((TextView) findViewById(R.id.rate3_count_text)).setText(count);
    }

    public void setRate4Count(String count) {
        ((TextView) findViewById(R.id.rate4_count_text)).setText(count);
    }

    public void setRate5Count(String count) {
        ((TextView) findViewById(R.id.rate5_count_text)).setText(count);
    }

    public void setPromoText(String promoText) {
        this.promoText.setText(promoText);
    }

    /**
     * Stores the raw type. Only the value 1 enables the book branches in the click handler and in
     * bindBookInfo.
     */
    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    /**
     * Stores the list as given. bindBookInfo and the follow-box taps read only its first element.
     */
    public void setBooks(List<BookInfo> books) {
        this.books = books;
    }

    /**
     * Renders one follow box as followed or not: the box background, the "following" or "follow"
     * label, and the section's spinner hidden. Indices 0 to 3 pick the section. Any other index
     * still changes the background but touches no label. The section's status text and progress
     * fields must already be set by bindBookInfo, or this throws.
     */
    private void updateSection(int section, boolean open, View box) {
        if (open) {
            applyBackground(box, getResources().getDrawable(R.drawable.follow_box_followed));
            if (section == 0) {
                authorStatusText.setText(getContext().getString(R.string.following));
                authorProgress.setVisibility(GONE);
            } else if (section == 1) {
                publisherStatusText.setText(getContext().getString(R.string.following));
                publisherProgress.setVisibility(GONE);
            } else if (section == 2) {
                primaryStatusText.setText(getContext().getString(R.string.following));
                primaryProgress.setVisibility(GONE);
            } else if (section == 3) {
                secondaryStatusText.setText(getContext().getString(R.string.following));
                secondaryProgress.setVisibility(GONE);
            }
        } else {
            applyBackground(box, getResources().getDrawable(R.drawable.follow_box_unfollowed));
            if (section == 0) {
                authorStatusText.setText(getContext().getString(R.string.follow));
                authorProgress.setVisibility(GONE);
            } else if (section == 1) {
                publisherStatusText.setText(getContext().getString(R.string.follow));
                publisherProgress.setVisibility(GONE);
            } else if (section == 2) {
                primaryStatusText.setText(getContext().getString(R.string.follow));
                primaryProgress.setVisibility(GONE);
            } else if (section == 3) {
                secondaryStatusText.setText(getContext().getString(R.string.follow));
                secondaryProgress.setVisibility(GONE);
            }
        }
    }

    /**
     * Stores the new follow state for the section and redraws its box. An index outside 0 to 3
     * changes no flag, but updateSection still runs.
     */
    public void setSectionOpen(int sectionIndex, View view, boolean authorFollow) {
        if (sectionIndex == 0) {
            authorOpen = authorFollow;
        } else if (sectionIndex == 1) {
            publisherOpen = authorFollow;
        } else if (sectionIndex == 2) {
            primaryOpen = authorFollow;
        } else if (sectionIndex == 3) {
            secondaryOpen = authorFollow;
        }

        updateSection(sectionIndex, authorFollow, view);
    }

    /**
     * Same effect as setSectionOpen with the last two arguments in the other order. It records the
     * flag and then redraws the box.
     */
    public void updateSectionOpen(int section, View box, boolean open) {
        if (section == 0) {
            authorOpen = open;
        } else if (section == 1) {
            publisherOpen = open;
        } else if (section == 2) {
            primaryOpen = open;
        } else if (section == 3) {
            secondaryOpen = open;
        }
        updateSection(section, open, box);
    }

    @SuppressWarnings("deprecation")
    private void applyBackground(View box, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            box.setBackground(drawable);
        } else {
            box.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Returns the text up to and including the first dot, or an empty string when there is no dot.
     * For example, "abc.def.ghi" gives "abc.". The input must be non-null.
     */
    private String linkPrefix(String link) {
        String tryPrefix = "";
        int index = link.indexOf(".");
        if (index != -1) {
            tryPrefix = link.substring(0, index + 1);
        }
        return tryPrefix;
    }

    /**
     * Opens or closes the preview panel for two swipe codes and ignores all others. After each
     * open or close, the handler's horizontal threshold is set to 100.
     */
    @Override
    public void onSwipe(int direction) {
        // direction codes as reported by the touch handler
        switch (direction) {
            // Code 2 toggles the panel, but only while the bottom divider is at least partly on
            // screen. It adds the panel when it was closed and removes it when it was open.
            case 2:
                if (chatVisible) {
                    if (bottomDividerVisible()) {
                        removeChatPanel();
                        chatVisible = false;
                        touchHelper.setHorizontalThreshold(100);
                    }
                } else {
                    if (bottomDividerVisible()) {
                        addChatPanel();
                        chatVisible = true;
                        touchHelper.setHorizontalThreshold(100);
                    }
                }
                break;
            // Code 5 closes an open panel once the top divider has scrolled fully out of view. It
            // never opens the panel.
            case 5:
                if (chatVisible && !this.topDividerVisible()) {
                    removeChatPanel();
                    chatVisible = false;
                    touchHelper.setHorizontalThreshold(100);
                }
                break;
        }
    }

    /**
     * getLocalVisibleRect returns true when any part of the divider is visible, and it writes the
     * visible area into hitRect as a side effect.
     */
    private boolean bottomDividerVisible() {
        return chatBottomDivider.getLocalVisibleRect(hitRect);
    }

    private boolean topDividerVisible() {
        return chatTopDivider.getLocalVisibleRect(hitRect);
    }

    /**
     * Buffer holding the most recent page of chat results. Rows are built from it by addChatItems
     * or resetChatItems.
     */
    private List<ItemChatInfo> chatItems = new ArrayList<>();

    /**
     * Replaces the buffer with the new page and drops the previous page's items. It does not touch
     * the rows already on screen.
     */
    public void setChatItems(ItemChatRequestResult result) {
        chatItems.clear();
        chatItems.addAll(result.getResult());
    }

    /**
     * Appends one row per buffered item. hasMoreChat becomes true only if at least one row is
     * added, so an empty page stops further paging. The buffer is not cleared, so calling this
     * twice for one page duplicates the rows.
     */
    public void addChatItems() {
        for (int i = 0; i < chatItems.size(); i++) {
            chatItemView = new ChatItemView(getContext());
            chatItemView.bind(chatItems.get(i));
            chatListLayout.addView(chatItemView);
            hasMoreChat = true;
        }
    }

    /**
     * Rebuilds the list from the buffer alone and puts the paging offset back to 5, so the next
     * request after this first page starts at 5.
     */
    public void resetChatItems() {
        chatPageSize = 5;
        chatListLayout.removeAllViews();
        for (int i = 0; i < chatItems.size(); i++) {
            chatItemView = new ChatItemView(getContext());
            chatItemView.bind(chatItems.get(i));
            chatListLayout.addView(chatItemView);
            hasMoreChat = true;
        }
    }

    /**
     * Always enables both toggles. When animated is false, the favourites state shows only the
     * right toggle and any other state shows only the left, each with a fade. When animated is
     * true, visibility is left unchanged.
     */
    public void setToggleState(boolean isFavorites, boolean animated) {
        leftToggle.setEnabled(true);
        rightToggle.setEnabled(true);
        if (!animated) {
            if (isFavorites) {
                leftToggle.setVisibility(GONE);
                leftToggle.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
                rightToggle.setVisibility(VISIBLE);
                rightToggle.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            } else {
                leftToggle.setVisibility(VISIBLE);
                leftToggle.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                rightToggle.setVisibility(GONE);
                rightToggle.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            }
        }
    }
}
