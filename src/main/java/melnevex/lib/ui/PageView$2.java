package melnevex.lib.ui;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ui.custom.PageViewListener;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;

class PageView$2 implements Runnable {
    final PageView pageView;
    final EmbeddedVideo video;
    final PDFViewInfo info;
    final WidgetInfo widget;

    PageView$2(PageView pageView, EmbeddedVideo video, PDFViewInfo info, WidgetInfo widget) {
        this.pageView = pageView;
        this.video = video;
        this.info = info;
        this.widget = widget;
    }

    @Override
    public void run() {
        // Playback errors take the layout back off the renderer.
        EmbeddedVideoLayout layout =
                new EmbeddedVideoLayout(pageView.getContext(), video,
                        info.getRootScale(), pageView.offsetX, pageView.offsetY, new EmbeddedVideoLayout.VideoErrorListener() {
                    @Override
                    public void onVideoError() {
                        pageView.renderer.removeInteractiveView();
                    }
                });
        File file = FileUtils.getInteractiveAssetAt(new File(pageView.pdfInfo.getPageInfo().getFilePath()).
                getParentFile(), video.getID(), info.getPageInfo().getSourcePageIndex());
        // Without the asset file the layout is still shown and registered, just with no video
        // path.
        if (file.exists()) {
            layout.setVideoPath(file.getPath());
        }
        pageView.renderer.setInteractiveView(PageViewListener.Alignment.Center, layout);
        pageView.embeddedPlayers.put(widget, layout);
    }
}
