/*
 * A menu row view that inflates menu_item_layout into itself and keeps references to its child
 * views. Callers fill it from a MenuItem2 with bind, then toggle the badge, hide or show the top
 * bar, and switch the selected look: select paints both bars one color, and deselect gives each
 * bar a button selector again.
 */
package melnevex.libv3.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melnevex.libv3.R;

public class MenuItemView extends LinearLayout {

    private ImageView icon;
    private TextView titleView;

    private RelativeLayout topBar;
    private LinearLayout bottomBar;

    private TextView badgeView;
    private TextView subtitleView;

    public MenuItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and initViews
        // can find them with findViewById.
        inflater.inflate(R.layout.menu_item_layout, this, true);
        initViews();
    }

    private void initViews() {

        icon = (ImageView) findViewById(R.id.menu_item_image_view);
        titleView = (TextView) findViewById(R.id.menu_item_title_view);
        badgeView = (TextView) findViewById(R.id.chat_badge);
        topBar = (RelativeLayout) findViewById(R.id.top_layout);
        subtitleView = (TextView) findViewById(R.id.menu_item_subtitle_view);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_layout);
    }

    public void bind(MenuItem2 item) {

        icon.setImageResource(item.getIconRes());
        titleView.setText(item.getTitle());
    }

    public void setBadge(String text) {

        badgeView.setText(text);
        badgeView.setVisibility(View.VISIBLE);
    }

    public void clearBadge() {

        // INVISIBLE keeps the badge's space in the layout, unlike GONE.
        badgeView.setVisibility(View.INVISIBLE);
    }

    public void hide() {

        // Only the top bar leaves the layout; the bottom bar keeps its visibility.
        topBar.setVisibility(View.GONE);
    }

    public void show() {

        topBar.setVisibility(View.VISIBLE);
    }

    public void select() {

        int color = getResources().getColor(R.color.colorA);
        topBar.setBackgroundColor(color);
        bottomBar.setBackgroundColor(color);
    }

    public void deselect() {

        Drawable selector = getResources().getDrawable(R.drawable.main_btn_selector);
        setBackgroundCompat(topBar, selector);

        // A second Drawable is fetched so each bar gets its own instance instead of two views
        // sharing one.
        selector = getResources().getDrawable(R.drawable.main_btn_selector);
        setBackgroundCompat(bottomBar, selector);
    }

    private void setBackgroundCompat(View view, Drawable drawable) {

        // View.setBackground exists only from API 16 (Jelly Bean); older versions need the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
