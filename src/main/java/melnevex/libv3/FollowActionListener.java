package melnevex.libv3;

import melnevex.libv3.service.shop.WidgetInfo;

/**
 * Follow and unfollow taps on widget rows (author, publisher, category), and the attach and detach of a list
 * pushed on top of the listening screen.
 */
public interface FollowActionListener {
    void onFollow(int contentType, int sourceType, WidgetInfo widget, int position);

    void onUnfollow(int contentType, int sourceType, WidgetInfo widget, int position);

    void onFragmentAttached();

    void onFragmentDetached();
}
