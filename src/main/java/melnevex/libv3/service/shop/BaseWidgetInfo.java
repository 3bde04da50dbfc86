/*
 * A WidgetInfo subclass that also carries a separate WidgetInfo and an AudioBookInfo through plain
 * setters and getters. Both are null until set.
 */
package melnevex.libv3.service.shop;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

public class BaseWidgetInfo extends WidgetInfo {
    private WidgetInfo _mWidgetinfo;
    private AudioBookInfo _mObAudioBookInfo;

    public void setBaseWidgetInfo(WidgetInfo mWidgetinfo) {
        this._mWidgetinfo = mWidgetinfo;
    }
    public void setBaseObAudioBookInfo(AudioBookInfo mAudioBookInfo) {
        this._mObAudioBookInfo = mAudioBookInfo;
    }
    public WidgetInfo GetBaseWidgetInfo() {
        return this._mWidgetinfo;
    }
    public AudioBookInfo GetBaseObAudioBookInfo() {
        return this._mObAudioBookInfo;
    }
}
