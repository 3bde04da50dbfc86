/*
 * Row view for a followable widget: it shows the widget's title, description and image, and a
 * follow button that reflects whether the widget is already followed. The constructor inflates the
 * layout into this view and then looks up the child views, so bind works only after construction.
 * startLoading and stopLoading toggle a progress bar and the value returned by getState, and bind
 * always ends any loading state.
 */
package melnevex.libv3.ui.follow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.BaseLinearView;

/**
 * Item view showing a widget with its image, texts and a follow button
 */
public class FollowWidget extends BaseLinearView<WidgetInfo> {

    /**
     * Values of state: STATE_NONE when idle, STATE_LOADING while startLoading's progress bar is
     * shown.
     */
    public static int STATE_NONE = -1;
    public static int STATE_LOADING = 0;


    // widgets
    private TextView titleView;
    private TextView descriptionView;
    private ImageView imageView;
    private ImageView doneIcon;
    private TextView followLabel;
    private RelativeLayout followButton;
    private ProgressBar loadingBar;

    // vars
    private int state = STATE_NONE;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private int index;

    public FollowWidget(Context context) {
        super(context);
        imageLoader = ImageLoader.getInstance();
        // Built once per view and shared by every bind of that view.
        imageOptions = MainApplication.getRoundedOptions(10, R.drawable.topic_def);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the attached parent is what lets bindData find the child
        // views with findViewById.
        inflater.inflate(R.layout.ob_recommend_new_follower_item, this,true);
        bindData();
    }

    @Override
    protected void bindData() {
        titleView = (TextView)findViewById(R.id.titleView);
        descriptionView = (TextView)findViewById(R.id.descriptionView);
        imageView = (ImageView)findViewById(R.id.imageView);
        doneIcon = (ImageView)findViewById(R.id.doneIcon);

        followLabel = (TextView)findViewById(R.id.labelView);
        followButton = (RelativeLayout)findViewById(R.id.followButton);
        loadingBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    public void bind(WidgetInfo widgetInfo) {
        titleView.setText(widgetInfo.getTitle());
        descriptionView.setText(widgetInfo.getDescription());

        // Rebinding a recycled row resets the loading state and redraws the follow button from
        // getIsFollow.
        updateFollowState(widgetInfo);

        // Without an image URL the default topic drawable is set directly, so a recycled row does
        // not keep the previous row's image.
        if(widgetInfo.getImageUrl() == null) {
            imageView.setImageResource(R.drawable.topic_def);
        } else {
            imageLoader.displayImage(widgetInfo.getImageUrl(), imageView, imageOptions);
        }
    }

    public void showIcon() {
        doneIcon.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
        // between the two states.
        followButton.setVisibility(View.INVISIBLE);
    }
    public void showButton() {
        doneIcon.setVisibility(View.INVISIBLE);
        followButton.setVisibility(View.VISIBLE);
    }

    public void startLoading() {
        this.state = STATE_LOADING;
        loadingBar.setVisibility(VISIBLE);
    }

    public int getState() {
        return this.state;
    }

    public void stopLoading() {
        this.state = STATE_NONE;
        loadingBar.setVisibility(GONE);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    private void updateFollowState(WidgetInfo widgetInfo) {
        stopLoading();

        // Followed widgets get the following background and label; all others get the follow ones.
        if(widgetInfo.getIsFollow()) {
            setBackgroundCompat(followButton, getResources().getDrawable(R.drawable.recommend_topic_following_bg));
            followLabel.setText(getContext().getResources().getString(R.string.ob_following));
        } else {
            setBackgroundCompat(followButton, getResources().getDrawable(R.drawable.recommend_topic_follow_bg));
            followLabel.setText(getContext().getResources().getString(R.string.ob_follow));
        }
    }

    private void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16, so older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
