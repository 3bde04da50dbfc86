/*
 * Holds an audiobook's id, text fields and chapter list, built from either an AudioBookInfo or an
 * AudioLibraryInfo record. Chapters come from parallel lists of file and chapter records, paired
 * by index into AudioChapter objects either in the three-argument constructor or later through
 * addChapters. A single static slot holds the book last passed to activate, and getCurrent returns
 * it to other code.
 */
package melnevex.lib.v3.audio;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.audio.AudioFileInfo;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryInfo;

public class AudioBook {

    /**
     * Shared by all instances; null until some book calls activate, and replaced by each later
     * call.
     */
    private static AudioBook instance;
    private List<AudioChapter> chapters = new ArrayList<AudioChapter>();
    private int bookId = 0;
    private String title = "";
    private String author = "";
    private String cover = "";
    private String description = "";
    private String name = "";
    private int _id=0;
    private String imageUrl = "";

    public AudioBook(AudioBookInfo audioBookInfo) {
        // The link segment must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException and no book is built.
        this.bookId = Integer.parseInt(audioBookInfo.getLinkSegment());
        this.name = audioBookInfo.getAuthorName();
        this.title = audioBookInfo.getTitle();
        this.author = audioBookInfo.getImageUrl();
    }

    public AudioBook(AudioLibraryInfo audioBookInfo) {
        this.bookId = audioBookInfo.getAudioId();
        this.name = audioBookInfo.getAuthor();
        this.imageUrl = audioBookInfo.getNarrator();

        this.title = audioBookInfo.getTitle();
        this.author = audioBookInfo.getCoverImageUrl();
        this.cover = audioBookInfo.getIssueDate();
        this.description = audioBookInfo.getAddedDate();
    }

    public AudioBook(AudioLibraryInfo audioBookInfo, List<AudioFileInfo> fileInfos, List<AudioChapterInfo> chapterInfos) {
        this.bookId = audioBookInfo.getAudioId();
        this.name = audioBookInfo.getAuthor();
        this.imageUrl = audioBookInfo.getNarrator();

        this.title = audioBookInfo.getTitle();
        this.author = audioBookInfo.getCoverImageUrl();
        this.cover = audioBookInfo.getIssueDate();
        this.description = audioBookInfo.getAddedDate();

        // Only fileInfos is null-checked; chapterInfos must be non-null and at least as long,
        // because element i of each list is paired (file 2 with chapter 2), and a shorter chapter
        // list throws IndexOutOfBoundsException.
        if(fileInfos!=null) {
            for (int i = 0; i < fileInfos.size(); i++) {
                chapters.add(new AudioChapter(fileInfos.get(i),chapterInfos.get(i)));
            }
        }
    }

    public List<AudioChapter> getChapters() {
        return chapters;
    }

    /**
     * Keeps the caller's list reference itself, so later addChapters calls append to that same
     * list.
     */
    public void setChapters(List<AudioChapter> chapters) {
        this.chapters = chapters;
    }

    /**
     * Appends to the existing chapters rather than replacing them, so calling it twice with the
     * same lists duplicates every chapter.
     */
    public void addChapters(List<AudioFileInfo> fileInfo, List<AudioChapterInfo> chapterInfos){
        if(fileInfo!=null) {
            for (int i = 0; i < fileInfo.size(); i++) {
                chapters.add(new AudioChapter(fileInfo.get(i),chapterInfos.get(i)));
            }
        }
    }

    public int getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public static AudioBook getCurrent() {
        return instance;
    }

    /**
     * Makes this book the one getCurrent returns; the slot is a plain static field with no
     * synchronization.
     */
    public void activate() {
        AudioBook.instance = this;
    }
}
