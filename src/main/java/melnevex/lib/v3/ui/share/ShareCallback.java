/*
 * Share progress events, plus the Graph request callback for FacebookShareHelper.
 */
package melnevex.lib.v3.ui.share;

import com.facebook.Request;

public interface ShareCallback extends Request.Callback {
    public void onSessionClosed();
    public void onUserInfoFetched();
    public void onPublishRequested();
}
