/*
 * Adapts a shop BookInfo to the DownloadInfo interface so FeatureBookView.bind can display it. The
 * book code serves as both the id and the local path, and the cover URL serves as the image.
 * getFileType builds the price text, with an optional saving percentage. Values the book cannot
 * supply are fixed empty or zero results, which the view reads as no extra suffix, no rating and
 * the default label style.
 */
package melnevex.libv3.ui.feature.featured;

import melnevex.lib.config.AppConfig;
import melnevex.lib.v3.download.DownloadInfo;
import melnevex.libv3.service.shop.BookInfo;

public class BookInfoAdapter implements DownloadInfo {
    private BookInfo mBookInfo;
    /**
     * Chooses the title in getFileName: 2 or 3 selects the issue name, and any other value selects
     * the magazine name.
     */
    private int viewType;

    public BookInfoAdapter(BookInfo bookInfo, int viewType) {
        mBookInfo = bookInfo;
        this.viewType=viewType;
    }


    @Override
    public String getFileId() {
        return mBookInfo.getCode();
    }

    @Override
    public String getPrimaryUrl() {
        return mBookInfo.getCoverUrl();
    }

    @Override
    public String getFileName() {
        String title=mBookInfo.getMagazineName();
        if (getViewType()==1){
            title=mBookInfo.getMagazineName();
        }else if (getViewType()==3||getViewType()==2){
            title=mBookInfo.getIssueName();
        }
        return title;
    }

    @Override
    public String getFileType() {
        // Both prices are cast to int, so decimals are dropped before comparing; for example, 99.9
        // becomes 99.
        int yellow = (int)mBookInfo.getPrintListPrice();
        java.util.List<melnevex.libv3.service.shop.PriceInfo> listWebPrice = mBookInfo.getSubListPricesByMethod(AppConfig.accountName);

        String priceMsg = "";
        // An empty price list for the account yields "FREE", which FeatureBookView.bind matches
        // exactly to skip the currency suffix.
        if (listWebPrice.size() != 0) {
            int red = (int)listWebPrice.get(0).getPrice();
            if (red < yellow) {
                priceMsg = " (Saved "+String.valueOf(calculateDiscountPercent((int)mBookInfo.getPrintListPrice(), (int)listWebPrice.get(0).getPrice())+"%)");
            }
            return listWebPrice.get(0).getPriceText()+priceMsg;
        }
        else{
            return "FREE";
        }
    }

    @Override
    public String getLocalPath() {
        return mBookInfo.getCode();
    }

    @Override
    public String getChecksum() {
        return "";
    }

    @Override
    public double getSizeMb() {
        return 0.0;
    }

    @Override
    public String getSecondaryUrl() {
        return "";
    }

    @Override
    public String getExpireDate() {
        return "no highlightColor";
    }

    @Override
    public String toString() {
        return "FeatureBookInfoAdapter{" +
                "mBookInfo=" + mBookInfo +
                '}';
    }
    protected int calculateDiscountPercent(int yellow, int red) {
        // Rounded, not truncated. For example, list 99 and sale 79 gives 2000 / 99 = 20.2, so 20.
        return Math.round(((yellow - red) * 100f) / yellow);
    }

    public int getViewType() {
        return viewType;
    }
}
