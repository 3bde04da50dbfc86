package melnevex.lib.v3.audio.player.download;

import java.io.File;

import melnevex.lib.config.AppConfig;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioChapter;

/**
 * One chapter of the playlist: its titles and the local file its encrypted audio is downloaded to,
 * <storage root>/obaudio/<audiobook id>/<last URL segment without query> (the path the chapter rows
 * of ObAudioChapterData hold).
 */
public class AudioDownloadInfo {

    protected final AudioChapter chapter;
    protected final File file;

    public AudioDownloadInfo(AudioChapter chapter) {
        this.chapter = chapter;
        String url = chapter.getFileUrl();
        String filename = url.split("/")[url.split("/").length - 1].split("\\?")[0];
        int bookId = AudioBook.getCurrent() != null ? AudioBook.getCurrent().getBookId() : 0;
        this.file = new File(AppConfig.getStorageRoot() + "/obaudio/" + bookId, filename);
    }

    public String getTitle() {
        return chapter.getTitle();
    }

    public String getChapterName() {
        return "Chapter " + chapter.getNumber();
    }

    public File getFile() {
        return file;
    }

    public File getCacheFile() {
        return file;
    }
}
