/*
 * Describes one playable chapter: its number, its audio file URL, the mkey string that comes with
 * that file, and its title, duration and size. The two-record constructor merges an AudioFileInfo,
 * which supplies number, URL and key, with an AudioChapterInfo, which supplies the descriptive
 * fields, and logs the result.
 */
package melnevex.lib.v3.audio;

import android.util.Log;

import java.io.Serializable;

import melnevex.lib.ookbeeme.service.audio.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.audio.AudioFileInfo;

public class AudioChapter implements Serializable {

    private int number = 0;
    private String fileUrl = "";
    private String mkey = "";
    /**
     * Unlike the other fields it has no default value, so the three-argument constructor leaves it
     * null.
     */
    private String title;
    private long duration = 0;
    private long size=0;


    public AudioChapter(int number, String fileUrl, String mkey) {
        this.number = number;
        this.fileUrl = fileUrl;
        this.mkey = mkey;
    }

    public AudioChapter(AudioFileInfo fileInfo, AudioChapterInfo chapterInfo) {
        this.number = fileInfo.getNumber();
        this.fileUrl = fileInfo.getFileUrl();
        this.mkey = fileInfo.getKey();


        this.title = chapterInfo.getTitle();
        this.duration = chapterInfo.getDuration();
        this.size = chapterInfo.getFileSize();

        // Logs every field, mkey included, under the tag Audio.Chapter each time a chapter is
        // built from records.
        Log.d("Audio.Chapter","[number ="+number+", fileurl="+fileUrl+", mkey="+mkey+", title="+title+", duration="+duration+", size"+size+"]");

    }

    public int getNumber() {
        return number;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getMkey() {
        return mkey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
