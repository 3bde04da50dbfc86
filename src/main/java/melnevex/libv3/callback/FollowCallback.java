package melnevex.libv3.callback;

import melnevex.libv3.service.shop.GetUserFollowInfo;

/**
 * Receives the followed entry chosen in a follow list, with its row.
 */
public interface FollowCallback {
    void onFollowResult(GetUserFollowInfo data, int position);
}
