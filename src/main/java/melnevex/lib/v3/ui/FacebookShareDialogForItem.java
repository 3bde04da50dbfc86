/*
 * Subclass of FacebookShareDialog that also keeps the shared content as an AudioShare in
 * shareDetails. One constructor takes caption, description, link and image from an AudioShare; the
 * other passes an ItemInfo to the parent and copies the same four fields into a new AudioShare.
 */
package melnevex.lib.v3.ui;

import android.support.v4.app.FragmentActivity;

import melnevex.lib.ookbeeme.service.audio.AudioShare;
import melnevex.lib.v3.download.adapter.item.ItemInfo;

public class FacebookShareDialogForItem extends FacebookShareDialog {


    AudioShare shareDetails;

    /**
     * After framework recreation through this constructor, shareDetails stays null.
     */
    public FacebookShareDialogForItem() {
    }
    public FacebookShareDialogForItem(FragmentActivity context, AudioShare shareDetails, String title, String appId) {
        super(context, shareDetails.getTitle(), shareDetails.getDescription(), shareDetails.getLinkUrl(), shareDetails.getImageUrl(), title, appId);
        this.shareDetails = shareDetails;
    }

    public FacebookShareDialogForItem(FragmentActivity context, ItemInfo itemInfo, String title, String appId) {
        super(context,title,appId,itemInfo);

        this.shareDetails= new AudioShare();
        this.shareDetails.setTitle(itemInfo.getItemId());
        this.shareDetails.setDescription(itemInfo.getIssueCode());
        this.shareDetails.setLinkUrl(itemInfo.getFormat());
        this.shareDetails.setImageUrl(itemInfo.getCoverUrl());

    }
}
