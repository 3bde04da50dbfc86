/*
 * Adapts a shop widget to DownloadInfo so FeatureBookView can show its title or description,
 * price, saving text, star rate and colored highlight label. The rate is read once in the
 * constructor, while the other getters read the widget on each call.
 */
package melnevex.libv3.ui.feature.featured;

import melnevex.lib.v3.download.DownloadInfo;
import melnevex.libv3.service.shop.WidgetInfo;

public class WidgetInfoAdapter implements DownloadInfo {
    private WidgetInfo widgetInfo;
    /**
     * Copied from the widget at construction, so later changes to the widget's rate are not seen
     * here.
     */
    private double rate;
    private int viewType;
    public WidgetInfoAdapter(WidgetInfo widgetInfo,int viewType){
        this.widgetInfo=widgetInfo;
        rate=widgetInfo.getRate();
        this.viewType=viewType;
    }
    @Override
    public String getFileId() {
        return widgetInfo.getLinkUrl();
    }

    @Override
    public String getPrimaryUrl() {
        return widgetInfo.getImageUrl();
    }

    @Override
    public String getFileName() {
        String title=widgetInfo.getTitle();
        if (getViewType()==1){

            title=widgetInfo.getTitle();
        }else if (getViewType()==2||viewType==3){
            title=widgetInfo.getDescription();
        }

        return title;
    }

    @Override
    public String getFileType() {
        return widgetInfo.getPrice();
    }



    @Override
    public String getChecksum() {
        return widgetInfo.getSave();
    }

    @Override
    public double getSizeMb() {
        return rate;
    }

    @Override
    public String getSecondaryUrl() {
        return widgetInfo.getHightLightText();
    }
    @Override
    public String getExpireDate() {
        return widgetInfo.getHighLightColor();
    }

    @Override
    public String getLocalPath() {
        return widgetInfo.getItemCode();
    }

    public int getViewType() {
        return viewType;
    }
}
