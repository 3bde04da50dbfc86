package melnevex.lib.ui;

import melnevex.lib.ui.interactive.EmbeddedVideoLayout;

class PageView$3 implements EmbeddedVideoLayout.VideoErrorListener {
    final PageView pageView;

    PageView$3(PageView pageView) {this.pageView = pageView;}

    @Override
    public void onVideoError() {
        // Takes down the renderer's interactive view when playback fails.
        pageView.renderer.removeInteractiveView();
    }
}
