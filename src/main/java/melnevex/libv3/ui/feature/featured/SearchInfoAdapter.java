/*
 * Adapts a search result to DownloadInfo for FeatureBookView. The link URL acts as the id sent to
 * shop actions, the item code acts as the library key, and the price text passes through
 * unchanged. Checksum, highlight and color are empty and size is 0, so the view shows no rating,
 * no save text and label style 0.
 */
package melnevex.libv3.ui.feature.featured;

import melnevex.lib.v3.download.DownloadInfo;
import melnevex.libv3.service.shop.SearchInfo;

/**
 * Search result item.
 */
public class SearchInfoAdapter implements DownloadInfo {
    private SearchInfo searchInfo;
    public SearchInfoAdapter(SearchInfo search){
        searchInfo=search;
    }
    @Override
    public String getFileId() {
        return searchInfo.getLinkUrl();
    }

    @Override
    public String getPrimaryUrl() {
        return searchInfo.getImageUrl();
    }

    @Override
    public String getFileName() {
        String title=searchInfo.getTitle();
        if (getViewType()==1){

            title=searchInfo.getTitle();
        }else if (getViewType()==0){
            title=searchInfo.getDescription();
        }

        return title;
    }

    @Override
    public String getFileType() {
        return searchInfo.getPrice();
    }

    @Override
    public String getLocalPath() {
        return searchInfo.getItemCode();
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
        return "";
    }


    public int getViewType(){
        int type = 0;
        // Item type 1 gives view type 1, so getFileName shows the title; every other type,
        // including 2, gives 0 and shows the description.
        if(searchInfo.getItemType()== 1){
            type = 1;
        }else if(searchInfo.getItemType()== 2){
            type = 0;
        }
        return type;
    }
}
