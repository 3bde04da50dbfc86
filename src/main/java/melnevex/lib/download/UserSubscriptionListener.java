/*
 * Callback interface that delivers a list of UserSubscriptionInfo objects through
 * onUserSubscriptions.
 */
package melnevex.lib.download;

import java.util.List;

import melnevex.lib.data.UserSubscriptionInfo;

public interface UserSubscriptionListener {

    void onUserSubscriptions(List<UserSubscriptionInfo> info);

}
