/*
 * Presents a ShareInfo as an ItemInfo by forwarding each getter to one ShareInfo field: title as
 * item id, detail as issue code, subtitle as magazine code, share link as format, and cover URL
 * unchanged.
 */
package melnevex.lib.v3.download.adapter.item;

import melnevex.lib.ookbeeme.service.account.ShareInfo;

public class ItemInfoAdapter implements ItemInfo {

    /**
     * Held by reference, so later changes to the ShareInfo show through; a null detail makes every
     * getter except isDownloadable throw NullPointerException.
     */
    private ShareInfo detail;

    public ItemInfoAdapter(ShareInfo detail) {
        this.detail = detail;
    }

    @Override
    public String getItemId() {
        return detail.getTitle();
    }

    @Override
    public String getIssueCode() {
        return detail.getDetail();
    }

    @Override
    public String getMagazineCode() {
        return detail.getSubTitle();
    }

    @Override
    public String getFormat() {
        return detail.getShareLink();
    }

    @Override
    public String getCoverUrl() {
        return detail.getCoverUrl();
    }

    @Override
    public boolean isDownloadable() {
        // Every wrapped item reports as downloadable whatever the ShareInfo holds.
        return true;
    }
}
