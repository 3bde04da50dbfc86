/*
 * Shows one synced bookmark as a list row: thumbnails of the two-page spread holding its page, the
 * 1-based page number, a dated info line and an editable name. The row switches between a
 * read-only view mode and an edit mode. The edit flag stored on the bookmark decides which mode a
 * rebound row returns to. setBookmarkInfo must run before either mode method, because both read
 * and write the bound bookmark. Thumbnail, confirm-image and confirm-button clicks share one
 * listener that forwards to the ViewPairListener, while edit and delete notify the BookmarkDialog
 * listener.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import aurelienribon.tweenengine.TweenManager;
import melnevex.lib.ImageOptions;
import melnevex.lib.MagazineLoader;
import melnevex.lib.MiscUtils;
import melnevex.lib.R;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.UserSyncBookMarkInfo;
import melnevex.lib.ui.BookmarkDialog;
import melnevex.lib.ui.bookmark.ViewPairListener;

public class BookmarkView extends LinearLayout
{

    private ImageView leftPageImage;
    private ImageView rightPageImage;
    private ImageView editImage;
    private ImageView confirmImage;

    private Button confirmButton;
    private Button deleteButton;

    /**
     * Receives every click routed through clickListener together with this row. It stays null
     * until setClickHandler is called, and then clicks only have their local effect.
     */
    private ViewPairListener clickHandler;

    /**
     * Null until setBookmarkInfo is called; setViewMode and setEditMode dereference it.
     */
    private UserSyncBookMarkInfo bookmarkInfo;

    private TextView pageNumberText;
    private EditText nameEditText;
    private TextView infoTextView;
    private ImageView clearNameImage;

    /**
     * Told about edit (onEdit) and delete (onDisable) clicks; may be null, which is checked before
     * each call.
     */
    public BookmarkDialog.BookmarkListener listener;

    private AlphaAnimation hideAnimation;
    private AlphaAnimation showAnimation;

    /**
     * Shown in the name box when the bookmark's save name is the empty string, and used as the
     * first line of the info text.
     */
    private String defaultName;

    private List<PageInfo> pages;

    /**
     * True only with a smallest width over 400dp, landscape orientation and a screen width over
     * 800dp. It decides whether the mode switches show or hide infoTextView.
     */
    private boolean isLargeScreen = false;

    private TweenManager callback;

    private InputMethodManager inputMethodManager;

    public void setListener(BookmarkDialog.BookmarkListener listener)
    {
        this.listener = listener;
    }

    public BookmarkView(Context c, String defaultName, TweenManager callback, List<PageInfo> pages)
    {
        super(c);
        this.pages = pages;

        hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(100);
        showAnimation = new AlphaAnimation(0.0f, 1.0f);
        showAnimation.setDuration(4000);

        // Example: smallest width 600dp in landscape with width 960dp gives true. The same device
        // at width 720dp keeps the field's initial false.
        if (MiscUtils.getSmallestScreenDp(c) > 400 &&
                !MiscUtils.isPortrait(c))
        {
            int width = MiscUtils.getScreenWidthDp(c);

            if (width > 800)
            {
                isLargeScreen = true;
            }
        }
        else
        {
            isLargeScreen = false;
        }

        this.callback = callback;
        LayoutInflater inflater =
                (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.defaultName = defaultName;

        // Attaching to this layout makes the inflated views children of the row, so the
        // findViewById calls in bindViews can find them; it must come before bindViews.
        inflater.inflate(R.layout.bookmark_item, this, true);

        bindViews();

        inputMethodManager = (InputMethodManager) c.getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns the row to read-only display and reloads the name box from the bookmark, so any
     * unconfirmed typing is replaced. Clearing the edit flag last makes a later rebind show view
     * mode.
     */
    public void setViewMode()
    {
        nameEditText.setEnabled(false);

        setButtonVisible(confirmButton, false);
        setButtonVisible(deleteButton, false);
        setButtonVisible(clearNameImage, false);
        setButtonVisible(pageNumberText, true);
        setButtonVisible(editImage, true);
        setButtonVisible(confirmImage, true);

        if (isLargeScreen)
        {
            infoTextView.setVisibility(VISIBLE);
        }

        // A null save name fails this test and goes to the else branch.
        if ("".equals(bookmarkInfo.getSavename()))
        {
            nameEditText.setText(defaultName);
        }
        else
        {
            nameEditText.setText(bookmarkInfo.getSavename());

        }

        // Lower alpha (0x22) marks the read-only box; edit mode uses 0x55.
        nameEditText.setBackgroundColor(Color.parseColor("#22505050"));

        bookmarkInfo.setIsedit(false);
    }

    private void setEditMode()
    {
        // The flag is set first so the bookmark remembers edit mode if the row is rebound.
        bookmarkInfo.setIsedit(true);

        setButtonVisible(confirmButton, true);
        setButtonVisible(deleteButton, true);
        setButtonVisible(clearNameImage, true);
        setButtonVisible(pageNumberText, false);
        setButtonVisible(editImage, false);
        setButtonVisible(confirmImage, false);

        nameEditText.setEnabled(true);
        // Selecting all text and focusing means typing replaces the whole current name.
        nameEditText.selectAll();
        nameEditText.requestFocus();

        if (isLargeScreen)
        {
            infoTextView.setVisibility(GONE);
        }

        nameEditText.setBackgroundColor(Color.parseColor("#55505050"));
    }

    /**
     * Showing replays the platform fade-in each time, even on a view already visible. Hiding is
     * instant and uses GONE, so the view takes no layout space.
     */
    private void setButtonVisible(View v, boolean isVisible)
    {
        if (isVisible)
        {
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(),
                    android.R.anim.fade_in));
            v.setVisibility(VISIBLE);
        }
        else
        {
            v.setVisibility(GONE);
        }
    }

    private void bindViews()
    {
        nameEditText = (EditText) this.findViewById(R.id.edit_bookmark_name);
        infoTextView = (TextView) this.findViewById(R.id.text_bookmark_info);

        // The name box starts disabled until edit mode enables it.
        nameEditText.setEnabled(false);

        clearNameImage = (ImageView) this.findViewById(R.id.image_clear_name);
        clearNameImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only empties the box; the bookmark keeps its name until confirm saves it.
                nameEditText.setText("");
            }
        });

        pageNumberText = (TextView) this.findViewById(R.id.text_page_number);

        leftPageImage = (ImageView) this.findViewById(R.id.image_left_page);
        rightPageImage = (ImageView) this.findViewById(R.id.image_right_page);
        editImage = (ImageView) this.findViewById(R.id.image_edit);
        confirmImage = (ImageView) this.findViewById(R.id.image_confirm);

        // These views share clickListener, which tells them apart by view id.
        leftPageImage.setOnClickListener(clickListener);
        rightPageImage.setOnClickListener(clickListener);

        confirmImage.setOnClickListener(clickListener);

        editImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Edit mode is applied before notifying, so the listener sees the bookmark with
                // its edit flag already true.
                setEditMode();

                if (listener != null)
                {
                    listener.onEdit(bookmarkInfo);
                }
            }
        });

        confirmButton = (Button) this.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(clickListener);

        deleteButton = (Button) this.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Leaves edit mode and restores the saved name before onDisable is called.
                setViewMode();

                if (listener != null)
                {
                    listener.onDisable(bookmarkInfo);
                }
            }
        });
    }

    public void setClickHandler(ViewPairListener listener)
    {
        this.clickHandler = listener;
    }

    /**
     * The confirm button stores the typed name and returns to view mode. Every click, confirm
     * included, is then passed on to clickHandler along with this row.
     */
    private OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.btn_confirm)
            {
                String name = nameEditText.getText().toString();

                // Saving must come before setViewMode, which reloads the box from the bookmark; in
                // the other order the typed name would be overwritten.
                bookmarkInfo.setSavename(name);

                nameEditText.setText(name);
                nameEditText.setEnabled(false);
                setViewMode();
            }

            if (clickHandler != null)
            {
                clickHandler.onPairClicked(view, BookmarkView.this);
            }
        }
    };

    /**
     * Binds the row: page number, name, info text with the sync date, spread thumbnails, then the
     * mode taken from the bookmark's edit flag.
     */
    public void setBookmarkInfo(UserSyncBookMarkInfo bookmarkInfo)
    {
        this.bookmarkInfo = bookmarkInfo;

        // The stored index is zero-based; index 4 is shown as "5".
        int pageNumber = bookmarkInfo.getPageindex() + 1;
        pageNumberText.setText(pageNumber + "");

        if ("".equals(this.bookmarkInfo.getSavename()))
        {
            nameEditText.setText(defaultName);
        }
        else
        {
            nameEditText.setText(this.bookmarkInfo.getSavename());
        }

        infoTextView.setText(defaultName +
                "\n" + MiscUtils.formatDate(bookmarkInfo.getSynclastdate(),
                "MMM dd,yyyy"));


        int pageIndex = bookmarkInfo.getPageindex();

        // Even indices map to themselves and odd ones to the next even index. Examples: 4 gives
        // (0+2)*2=4 and 5 gives (1+2)*2=6. Index 0 gives right 0 and left -1, and index 1 gives
        // right 2 and left 1.
        int rightIndex = ((pageIndex % 2) + pageIndex / 2) * 2;
        int leftIndex = rightIndex - 1;


        // rightIndex is always even, so leftIndex is always odd. This test therefore excludes only
        // -1, the case of page index 0 with no left page.
        if (leftIndex - 1 >= 0 && leftIndex < pages.size())
        {
            File f = new File(pages.get(leftIndex).getFilePath());
            ImageLoader.getInstance().displayImage("enfile://" +
                            MagazineLoader.getThumbnailFile(f),
                    leftPageImage, ImageOptions.getInstance().getExactOptions());
        }

        if (rightIndex >= 0 && rightIndex < pages.size())
        {
            File f = new File(pages.get(rightIndex).getFilePath());
            ImageLoader.getInstance().displayImage("enfile://" +
                            MagazineLoader.getThumbnailFile(f),
                    rightPageImage, ImageOptions.getInstance().getExactOptions());
        }

        // Restoring the mode from the bookmark lets a row bound while editing come back in edit
        // mode.
        if (bookmarkInfo.isEdit())
        {
            setEditMode();
        }
        else
        {
            setViewMode();
        }


    }

    public UserSyncBookMarkInfo getBookmarkInfo()
    {
        return bookmarkInfo;
    }
}
