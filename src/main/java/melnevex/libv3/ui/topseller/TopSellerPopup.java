/*
 * A popup menu anchored to a view. It lists widgets, sellers or followed users in one shared
 * ListView, replacing the adapter each time a list is shown. Widget lists drill down into
 * sub-widget lists: each level that was on screen is pushed onto widgetBackStack, and the back
 * button is rebound so it pops one level at a time. Seller lists go down one level, and back
 * returns to the list that was just left. A tap on a leaf reports the title to categoryListener
 * and an id or link to itemClickListener, then dismisses, so both listeners must be set before
 * use. show2 sizes the content from the anchor's screen position, picks above or below, places the
 * arrow and animation, then shows the window.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.MiscUtils;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ui.dialog.BasePopup;
import melnevex.lib.ui.dialog.MenuItem2;
import melnevex.libv3.R;
import melnevex.libv3.callback.FollowCallback;
import melnevex.libv3.callback.StringCallback;
import melnevex.libv3.callback.TextCallback;
import melnevex.libv3.service.shop.GetUserFollowInfo;
import melnevex.libv3.service.shop.ItemChatInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.feature.WidgetOrderComparator;

public class TopSellerPopup extends BasePopup {

    private final LayoutInflater inflater;
    private final View contentView2;
    private final ImageView upArrow;
    private final ImageView downArrow;
    private View anchor;
    private Context context;
    private int animationStyle;
    private ListView listView;
    private List<WidgetInfo> widgets = new ArrayList<>();
    private List<AudioBookInfo> sellerList = new ArrayList<>();
    private boolean showArrows = false;
    /**
     * True while the starting list is showing. It is passed to itemClickListener.onResult so
     * callers can tell whether the chosen item came from a sub-list.
     */
    private boolean isTopLevel = true;
    /**
     * Each entry is a widget list that was on screen before drilling into a sub-list. The last
     * entry is the level the back button currently returns to.
     */
    private final List<List<WidgetInfo>> widgetBackStack = new ArrayList<>();
    private Button backButton;
    private TextCallback categoryListener;
    private StringCallback itemClickListener;
    private List<GetUserFollowInfo> followList;
    private FollowCallback followListener;
    private ArrayAdapter<GetUserFollowInfo> followAdapter;
    private TextView headerText;
    private LinearLayout contentLayout;
    private List<MenuItem2> items = new ArrayList<>();
    private List<ItemChatInfo> chatItems = new ArrayList<>();
    public static boolean isEnabled = false;

    public TopSellerPopup(View anchor, int layoutResId, boolean showArrows) {
        super(anchor);

        this.showArrows = showArrows;

        this.anchor = anchor;
        this.context = anchor.getContext();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the root's own layout params are not applied. show2 later
        // sets WRAP_CONTENT params before measuring.
        ViewGroup root = (ViewGroup) inflater.inflate(layoutResId, null);
        contentView2 = (ViewGroup) root;

        setContentView(root);

        upArrow = (ImageView) root.findViewById(R.id.arrow_up);
        downArrow = (ImageView) root.findViewById(R.id.arrow_down);

        initViews(layoutResId);

    }

    private void initViews(int layoutResId) {


        // Views are looked up only for these two layouts. For any other layout, listView,
        // backButton, contentLayout and headerText stay null and animationStyle stays 0;
        // hideBackButton allows for the null button.
        if (layoutResId == R.layout.widget_popup_menu || layoutResId == R.layout.widget_last_popup_menu) {
            // Style 5 makes setAnimationForPosition choose a left, center or right animation from
            // where the arrow sits.
            animationStyle = 5;
            listView = (ListView) contentView2.findViewById(R.id.sellerList);
            contentLayout = (LinearLayout) contentView2.findViewById(R.id.content_layout);
            backButton = (Button) contentView2.findViewById(R.id.backButton);
            // INVISIBLE keeps the button's space at first. hideBackButton and the back handlers
            // use GONE instead.
            backButton.setVisibility(View.INVISIBLE);
            headerText = (TextView) contentView2.findViewById(R.id.headerText);
        }

    }

    private void hideBackButton() {
        if (backButton != null)
            backButton.setVisibility(View.GONE);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popupWindow.setOnDismissListener(onDismissListener);
    }

    private void bindSellerBack(final List<AudioBookInfo> sellers) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sellers.size() > 0 && sellers != null)
                    isTopLevel = true;
                backButton.setVisibility(View.GONE);
                showSellers(sellers);

            }
        });
    }

    /**
     * Binds back to the given list, which is the level that was showing before the current one.
     */
    private void bindWidgetBack(final List<WidgetInfo> widgets) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the level being returned to. For example, after drilling from A into B into
                // C, the stack is [A, B] and back is bound to B. This click pops B, rebinds back
                // to A and shows B. The next click pops A, empties the stack, hides the button and
                // shows A.
                if (!widgetBackStack.isEmpty())
                    widgetBackStack.remove(widgetBackStack.size() - 1);
                if (widgetBackStack.isEmpty()) {
                    isTopLevel = true;
                    backButton.setVisibility(View.GONE);
                } else {
                    bindWidgetBack(widgetBackStack.get(widgetBackStack.size() - 1));
                }
                // The list is sorted in place with WidgetOrderComparator before it is shown again.
                sortWidgets(widgets);
                showWidgets(widgets);

            }
        });
    }

    public void setItemClickListener(StringCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears the back stack and hides the back button, then shows the new list in the order given.
     */
    public void setWidgets(List<WidgetInfo> widgets) {
        this.widgets = widgets;
        hideBackButton();
        widgetBackStack.clear();
        showWidgets(this.widgets);
    }

    /**
     * Hides the back button and shows the new seller list as given. Seller navigation keeps no
     * stack, so there is nothing to clear.
     */
    public void setSellers(List<AudioBookInfo> sellers) {
        this.sellerList = sellers;
        hideBackButton();
        showSellers(this.sellerList);
    }

    public void showWidgets(final List<WidgetInfo> widgets) {
        // Resource id 0 is passed because getView inflates its own rows. getItem and getCount are
        // overridden to read the captured list directly rather than the ArrayAdapter's empty
        // internal list.
        final ArrayAdapter<WidgetInfo> adapter = new ArrayAdapter<WidgetInfo>(context, 0) {

            @Override
            public WidgetInfo getItem(int position) {
                return widgetAt(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.widget_popup_item, null);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.titleText);
                textView.setText(getItem(position).getTitle());

                ImageView imageView = (ImageView) convertView.findViewById(R.id.arrow);

                if (getItem(0) != null)
                    imageView.setVisibility(View.INVISIBLE);

                // The arrow marks items whose sub-list is non-empty and can be drilled into. With
                // a null sub-list, the visibility set just above is kept.
                if (getItem(position).getSubListSubwidgets() != null) {
                    if (getItem(position).getSubListSubwidgets().size() > 0)
                        imageView.setVisibility(View.VISIBLE);
                    else
                        imageView.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }

            @Override
            public int getCount() {
                return widgets.size();
            }

            public WidgetInfo widgetAt(int position) {
                return widgets.get(position);
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Drill down: the current list is pushed onto the stack and bound to back, then
                // the sub-list is sorted in place and shown.
                if ((adapter.getItem(position).getSubListSubwidgets() != null) && (adapter.getItem(position).getSubListSubwidgets().size() > 0)) {
                    backButton.setVisibility(View.VISIBLE);
                    widgetBackStack.add(widgets);
                    bindWidgetBack(widgets);
                    isTopLevel = false;
                    sortWidgets(adapter.getItem(position).getSubListSubwidgets());
                    showWidgets(adapter.getItem(position).getSubListSubwidgets());

                } else {
                    // Leaf item: the title goes to categoryListener first. The id then goes to
                    // onResult, together with isTopLevel, when the title is exactly "All", and to
                    // onError otherwise.
                    categoryListener.onValue(adapter.getItem(position).getTitle());
                    if(adapter.getItem(position).getTitle().equals("All"))
                        itemClickListener.onResult(adapter.getItem(position).getId(),isTopLevel);
                    else
                        itemClickListener.onError(adapter.getItem(position).getId());
                    // The current list is sorted in place before the popup is dismissed.
                    sortWidgets(widgets);
                    dismiss();
                }

            }
        });
    }

    /**
     * Follows the same pattern as showWidgets for AudioBookInfo entries. Here isWidgetsIncluded
     * decides between drilling into getWidgetList and reporting a leaf.
     */
    public void showSellers(final List<AudioBookInfo> sellers) {
        final ArrayAdapter<AudioBookInfo> adapter = new ArrayAdapter<AudioBookInfo>(context, 0) {

            @Override
            public AudioBookInfo getItem(int position) {
                return sellerAt(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.widget_popup_item, null);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.titleText);
                textView.setText(getItem(position).getTitle());

                ImageView imageView = (ImageView) convertView.findViewById(R.id.arrow);

                if (getItem(0) != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                if (getItem(position).isWidgetsIncluded())
                    imageView.setVisibility(View.VISIBLE);
                else
                    imageView.setVisibility(View.INVISIBLE);

                return convertView;
            }

            @Override
            public int getCount() {
                return sellers.size();
            }

            public AudioBookInfo sellerAt(int position) {
                return sellers.get(position);
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (adapter.getItem(position).isWidgetsIncluded()) {
                    backButton.setVisibility(View.VISIBLE);
                    // Back is bound to the list being left, with no stack. After two drills, back
                    // returns only to the level just left and then hides itself.
                    bindSellerBack(sellers);
                    isTopLevel = false;
                    showSellers(adapter.getItem(position).getWidgetList());

                } else {
                    categoryListener.onValue(adapter.getItem(position).getTitle());
                    // A leaf seller reports its link URL, not an id, and reports it through
                    // onError.
                    itemClickListener.onError(adapter.getItem(position).getLinkUrl());
                    dismiss();
                }

            }
        });
    }

    public void setCategoryListener(TextCallback categoryListener) {
        this.categoryListener = categoryListener;
    }

    private void sortWidgets(List<WidgetInfo> widgets) {
        Collections.sort(widgets, new WidgetOrderComparator());
    }

    /**
     * Sizes contentLayout to a fraction of the room on the anchor's side of the screen. On a 2000
     * px screen, an anchor with top at 1200 and height 100 is in the lower half, so the height is
     * (1200 + 100) * 0.7 = 910. An anchor with top at 300 gives (2000 - 400) * 0.9 = 1440.
     */
    private void adjustHeight() {

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int topLocation = location[1];
        int anchorHeight = anchorView.getHeight();
        // The configuration reports screen height in dp, so it is converted to pixels before being
        // compared with the on-screen location.
        int screenHeight = MiscUtils.dpToPx(context.getResources().getConfiguration().screenHeightDp, context);

        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();

        if (topLocation > screenHeight / 2) {
            params.height = topLocation + anchorHeight;
            params.height = (int) (params.height * .7);
        } else {
            params.height = screenHeight - (topLocation + anchorHeight);
            params.height = (int) (params.height * .9);
        }
        contentLayout.setLayoutParams(params);
    }

    /**
     * Order matters here. adjustHeight sets the content height before show() and before the root
     * is measured, so the measured height below reflects it.
     */
    public void show2() {
        adjustHeight();
        show();
        int xPos, yPos;
        int arrowPos;
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1]
                + anchorView.getHeight());
        contentView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootHeight = contentView2.getMeasuredHeight();
        int rootWidth = contentView2.getMeasuredWidth();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // automatically get X coord of popup (top left)
        if ((anchorRect.left + rootWidth) > screenWidth) {
            // The popup would run off the right side, so its right edge is aligned with the
            // anchor's right edge. For example, with a 1080 px screen, an anchor at left 900 that
            // is 100 wide, and a 400 px popup: 1300 > 1080, so xPos = 900 - (400 - 100) = 600 and
            // the popup ends at 1000.
            xPos = anchorRect.left - (rootWidth - anchorView.getWidth());
        } else {
            if (anchorView.getWidth() > rootWidth) {
                // The anchor is wider than the popup, so the popup is centered on the anchor.
                xPos = anchorRect.centerX() - (rootWidth / 2);
            } else {
                xPos = anchorRect.left;
            }
        }
        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;
        // The popup goes on whichever side of the anchor has more room. A tie places it below.
        boolean onTop = (dyTop > dyBottom);

        if (onTop) {
            if (rootHeight > dyTop) {
                // The popup is taller than the space above, so it is pinned near the top of the
                // screen and the list height is cut to the space above minus the anchor height.
                yPos = 15;
                listView.getLayoutParams().height = dyTop - anchorView.getHeight();

            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;
            if (rootHeight > dyBottom) {
                // Below the anchor, the list is capped at the space left underneath when the popup
                // would not fit.
                listView.getLayoutParams().height = dyBottom;
            }
        }
        // The arrow offset is measured from the popup's left edge to the anchor's center, so the
        // arrow points at the anchor whatever xPos was chosen.
        arrowPos = anchorRect.centerX() - xPos;
        // A popup shown above the anchor uses the down arrow beneath it. A popup shown below uses
        // the up arrow above it.
        int dyArrow = onTop ? R.id.arrow_down : R.id.arrow_up;
        setArrowPosition(dyArrow, arrowPos);
        setAnimationForPosition(screenWidth, anchorRect.centerX(), onTop);

        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void setFollowList(List<GetUserFollowInfo> followList) {
        this.followList = followList;
        showFollowList(this.followList);

    }

    /**
     * Removes the entry from the shared followList and redraws. Nothing happens when the list is
     * already empty.
     */
    public void removeFollow(int position) {
        if (!followList.isEmpty()) {
            followList.remove(position);
            followAdapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        followAdapter.notifyDataSetChanged();
    }

    public void setFollowListener(FollowCallback followListener) {
        this.followListener = followListener;
    }

    /**
     * Shares listView with the widget and seller lists and replaces whatever adapter was there.
     */
    private void showFollowList(final List<GetUserFollowInfo> followList) {

        followAdapter = new ArrayAdapter<GetUserFollowInfo>(context, 0) {

            @Override
            public GetUserFollowInfo getItem(int position) {
                return followAt(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_follow_item, null);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.titleText);
                textView.setText(followList.get(position).getName());
                final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.pgs_loading);
                // Every bind hides the progress bar. As a result, a notifyDataSetChanged through
                // refresh or removeFollow clears the loading state of the rows still on screen.
                progressBar.setVisibility(View.GONE);

                TextView unFollowButton = (TextView) convertView.findViewById(R.id.unFollowButton);
                unFollowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A visible progress bar marks a request in flight. Repeated taps on the
                        // same row therefore send only one notifyFollow until the row is bound
                        // again.
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            notifyFollow(followList.get(position), position);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                return convertView;
            }

            @Override
            public int getCount() {
                return followList.size();
            }

            public GetUserFollowInfo followAt(int position) {
                return followList.get(position);
            }
        };

        listView.setAdapter(followAdapter);

    }

    private void notifyFollow(GetUserFollowInfo followInfo, int position) {

        followListener.onFollowResult(followInfo, position);

    }

    private void setAnimationForPosition(int screenWidth, int requestedX, boolean onTopOfAnchor) {

        // requestedX is the anchor's center on screen. Half the arrow width is subtracted to get
        // the arrow's left edge.
        int arrowPosition = requestedX - downArrow.getMeasuredWidth() / 2;

        // Only animationStyle values 1 to 5 set an animation. Any other value, including the
        // default 0, leaves the window's animation style untouched.
        switch (animationStyle) {
            case 1:
                popupWindow.setAnimationStyle((onTopOfAnchor) ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
                break;

            case 2:
                popupWindow.setAnimationStyle((onTopOfAnchor) ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
                break;

            case 3:
                popupWindow.setAnimationStyle((onTopOfAnchor) ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
                break;

            case 4:
                popupWindow.setAnimationStyle((onTopOfAnchor) ? R.style.Animations_PopUpMenu_Mirror
                        : R.style.Animations_PopDownMenu_Mirror);
                break;
            // choose the animation by where the arrow sits across the screen width
            case 5:
                // Splits the screen width into quarters. On a 1080 px screen, an arrow at or left
                // of 270 gets the left animation, one between 270 and 810 gets the center one, and
                // one at 810 or beyond gets the right one.
                if (arrowPosition <= screenWidth / 4) {
                    popupWindow.setAnimationStyle((onTopOfAnchor) ? R.style.Animations_PopUpMenu_Left
                            : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPosition > screenWidth / 4 && arrowPosition < 3 * (screenWidth / 4)) {
                    popupWindow.setAnimationStyle((onTopOfAnchor) ? R.style.Animations_PopUpMenu_Center
                            : R.style.Animations_PopDownMenu_Center);
                } else {
                    popupWindow.setAnimationStyle((onTopOfAnchor) ? R.style.Animations_PopUpMenu_Right
                            : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    private void setArrowPosition(int root, int arrowPosition) {

        View showArrow = (root == R.id.arrow_down) ? downArrow : upArrow;
        View hideArrow = (root == R.id.arrow_down) ? upArrow : downArrow;

        // The down arrow's width is used for whichever arrow is shown.
        final int arrowWidth = downArrow.getMeasuredWidth();

        if (showArrows)
            showArrow.setVisibility(View.VISIBLE);
        else
            showArrow.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        // Subtracting half the width centers the arrow on arrowPosition. The margin is changed on
        // the view's existing layout params object.
        param.leftMargin = arrowPosition - (arrowWidth / 2);

        // The arrow on the other side is always removed. The chosen arrow is also removed when
        // showArrows is false.
        hideArrow.setVisibility(View.GONE);

    }

}
