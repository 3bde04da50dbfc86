/*
 * Hooks the notification dialog uses to open an item, return its list and keep the unread count,
 * kept as integer text.
 */
package melnevex.libv3.ui.message;

import melnevex.lib.ookbeeme.message.NotificationList;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

public interface NotificationCallback {

    void openNotification(int type, String linkId, String linkTitle, AudioBookInfo audioFileInfo);

    void updateNotifications(NotificationList notifications);

    String getUnreadCount();
    void setUnreadCount(String unreadCount);
}
