/*
 * Maps one audiobook chapter to a row of the obaudiochapterdata table through ORMLite. Each row
 * holds the remote URL, a local file path, an encrypted content key and revision numbers. Both
 * data constructors, the two-argument update and the three-argument update take the local path
 * from the last URL segment, placed under the audiobook's folder in app storage, and encrypt the
 * key before storing it. The static finders, save and delete get the chapter DAO from
 * ObAudioDatabaseManager's helper and print and swallow exceptions, returning null, an empty list
 * or false. toObAudioChapter decrypts the key again to build an AudioChapter.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.FileUtils;
import melnevex.lib.ookbeeme.service.audio.AudioFileInfo;
import melnevex.lib.ookbeeme.service.audio.AudioChapterInfo;
import melnevex.lib.v3.audio.AudioChapter;

@DatabaseTable(tableName = "obaudiochapterdata")
public class ObAudioChapterData {
    /**
     * Column names used by the query builders below. They equal the field names because ORMLite
     * uses a field's name as its column name when none is given, so renaming a field means
     * changing its constant too.
     */
    public static final String USERDATA_ID_FIELD_NAME = "userdata_id";
    public static final String CHAPTER_FIELD_NAME = "chapter";
    public static final String PATH_FIELD_NAME = "path";
    public static final String DOWNLOADED_FIELD_NAME = "downloaded";
    /**
     * Generated on insert. A new object has id 0, which createOrUpdate in save treats as not yet
     * stored.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;
    /**
     * Id of the owning ObAudioUserData row. Together with chapter it picks a row in find, though
     * nothing here enforces that the pair is unique.
     */
    @DatabaseField(canBeNull = false)
    private int userdata_id;
    @DatabaseField(canBeNull = false)
    private int chapter;
    /**
     * Absolute local file path derived from the URL. Several rows can point at the same file, and
     * updateToNewRevision(Context) relies on that.
     */
    @DatabaseField(canBeNull = false)
    private String path;
    /**
     * Set in the constructors from the file's current length; findDownloadedAll filters on this
     * stored flag.
     */
    @DatabaseField(canBeNull = false)
    private boolean downloaded = false;
    @DatabaseField(canBeNull = false)
    private String url;
    /**
     * Content key after FileUtils.encryptBytes, stored as raw bytes. It is an empty array when
     * encryption threw.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] encryptedKey;
    @DatabaseField(canBeNull = false)
    private String title;
    @DatabaseField(canBeNull = false)
    private long duration;
    @DatabaseField(canBeNull = false)
    private long fileSize;
    /**
     * Starts at 0 in both data constructors; only the setter changes it in this class.
     */
    @DatabaseField(canBeNull = false)
    private long lastseen;
    /**
     * Both updateToNewRevision methods set old_revision equal to revision. A difference between
     * the two therefore marks a row whose revision was changed by a constructor or update since
     * then.
     */
    @DatabaseField(canBeNull = false)
    private int revision = 0;
    @DatabaseField(canBeNull = false)
    private int old_revision = 0;

    /**
     * No-argument constructor that ORMLite needs to build objects from query rows; every field
     * keeps its default.
     */
    public ObAudioChapterData() {

    }

    /**
     * Builds a row from service file info and chapter info. Only the object is filled; nothing
     * reaches the database until save is called.
     */
    public ObAudioChapterData(ObAudioUserData userData, AudioFileInfo fileInfo, AudioChapterInfo chapterInfo) {
        this.userdata_id = userData.getId();
        this.chapter = chapterInfo.getNumber();
        this.url = fileInfo.getFileUrl();
        title = chapterInfo.getTitle();
        duration = chapterInfo.getDuration();
        fileSize = chapterInfo.getFileSize();
        lastseen = 0;
        this.revision = fileInfo.getContentRevision();


        // Starts as an empty array, so a failed encryption stores an empty key rather than null.
        byte[] encryptedKey = new byte[0];
        try {
            encryptedKey = FileUtils.encryptBytes((fileInfo.getKey()).getBytes("UTF-8"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.encryptedKey = encryptedKey;

        // Takes the last path segment of the URL and drops any query string. For example,
        // "files/ch1.mp3?sig=x" gives "ch1.mp3", which becomes <storage root>/obaudio/<audiobook
        // id>/ch1.mp3.
        String filename = url.split("/")[url.split("/").length - 1].split("\\?")[0];
        File file = new File(AppConfig.getStorageRoot() + "/obaudio/" + userData.getAudiobookId(), filename);
        this.path = file.getAbsolutePath();
        // File.length() is 0 for a missing file. A chapter therefore counts as downloaded only
        // when the file on disk has reached fileSize, or when fileSize is 0 or less.
        this.downloaded = (new File(path).length() >= fileSize);
    }

    /**
     * Same derivation as the other constructor, but from a player AudioChapter. revision is not
     * set here, so it stays 0.
     */
    public ObAudioChapterData(ObAudioUserData userData, AudioChapter chapter) {

        this.chapter = chapter.getNumber();
        url = chapter.getFileUrl();
        userdata_id = userData.getId();
        title = chapter.getTitle();
        duration = chapter.getDuration();
        fileSize = chapter.getSize();
        lastseen = 0;

        byte[] encryptedKey = new byte[0];
        try {
            encryptedKey = FileUtils.encryptBytes((chapter.getMkey()).getBytes("UTF-8"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.encryptedKey = encryptedKey;

        String filename = url.split("/")[url.split("/").length - 1].split("\\?")[0];
        File file = new File(AppConfig.getStorageRoot() + "/obaudio/" + userData.getAudiobookId(), filename);
        this.path = file.getAbsolutePath();
        downloaded = (new File(path).length() >= fileSize);
    }

    /**
     * Turns the stored row back into a player chapter. If decryption throws, the key string is
     * empty.
     */
    public AudioChapter toObAudioChapter(){
        byte[] k;

        k = getEncryptedKey();

        try {
            k = FileUtils.decryptBytes(k, false);
        }catch (Exception ex){
            ex.printStackTrace();
            k = new byte[0];
        }

        // Turns the key bytes back into text with the platform default charset, while the
        // constructors and update methods encode the key as UTF-8.
        AudioChapter audioChapter = new AudioChapter(getChapter(), getUrl(), new String(k));
        audioChapter.setTitle(getTitle());
        audioChapter.setDuration(getDuration());
        audioChapter.setSize(getFileSize());
        return audioChapter;
    }

    /**
     * Sets revision to the given value and then copies it into old_revision, so both end equal.
     * The row is saved at once.
     */
    public void updateToNewRevision(int revision, Context context) {
        this.revision = revision;
        this.old_revision = this.revision;
        this.save(context);
    }

    /**
     * Marks this row current and gives its revision to every stored row whose path matches this
     * one once the storage root is removed, ignoring case and surrounding spaces, so rows sharing
     * one file stay in step. Each match is saved by the other overload, and this row is saved
     * last, so if it is already stored it is written twice. The whole table is loaded to compare
     * paths.
     */
    public void updateToNewRevision(Context context) {
        old_revision = revision;

        String log = "\n" + "start : " + "\n";
        String relativePath = new File(path).getAbsolutePath().replace(AppConfig.getStorageRoot().getAbsolutePath(), "");

        for (ObAudioChapterData c : findAll(context)) {
            if (new File(c.getPath()).getAbsolutePath().replace(AppConfig.getStorageRoot().getAbsolutePath(), "").trim().equalsIgnoreCase(relativePath.trim())) {
                log += c.getPath() + "\n";
                c.updateToNewRevision(revision, context);
            }
        }

        this.save(context);
    }

    /**
     * Refreshes URL, revision, key and path from new file info, but leaves downloaded and fileSize
     * as they were and does not save. The owning ObAudioUserData must be stored, because its
     * audiobook id picks the folder.
     */
    public void update(AudioFileInfo chapter, Context context) {
        url = chapter.getFileUrl();
        revision = chapter.getContentRevision();

        byte[] encryptedKey = new byte[0];
        try {
            encryptedKey = FileUtils.encryptBytes((chapter.getKey()).getBytes("UTF-8"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.encryptedKey = encryptedKey;

        String filename = url.split("/")[url.split("/").length - 1].split("\\?")[0];
        ObAudioUserData userData = ObAudioUserData.findById(getUserdataId(), context);
        File file = new File(AppConfig.getStorageRoot() + "/obaudio/" + userData.getAudiobookId(), filename);
        path = file.getAbsolutePath();
    }

    /**
     * Copies only the descriptive chapter fields; path, key and revision are left as they are.
     */
    public void update(AudioChapterInfo chapter) {
        title = chapter.getTitle();
        duration = chapter.getDuration();
        fileSize = chapter.getFileSize();
    }

    /**
     * Applies the field changes of both other update methods in one call. Like them, it neither
     * saves nor recomputes downloaded.
     */
    public void update(AudioFileInfo fileInfo, AudioChapterInfo chapter, Context context) {
        url = fileInfo.getFileUrl();
        title = chapter.getTitle();
        duration = chapter.getDuration();
        fileSize = chapter.getFileSize();
        revision = fileInfo.getContentRevision();
        byte[] encryptedKey = new byte[0];
        try {
            encryptedKey = FileUtils.encryptBytes((fileInfo.getKey()).getBytes("UTF-8"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.encryptedKey = encryptedKey;

        String filename = url.split("/")[url.split("/").length - 1].split("\\?")[0];
        ObAudioUserData userData = ObAudioUserData.findById(getUserdataId(), context);
        File file = new File(AppConfig.getStorageRoot() + "/obaudio/" + userData.getAudiobookId(), filename);
        path = file.getAbsolutePath();
    }

    public int getId() {
        return id;
    }

    public int getUserdataId() {
        return userdata_id;
    }

    public void setUserdataId(int userdataId) {
        userdata_id = userdataId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the first row for this user data and chapter number, or null when none matches or
     * the query throws. The cast is needed because getChapterDataDao returns a raw Dao.
     */
    public static ObAudioChapterData find(int userdata_id, int chapter, Context context) {
        ObAudioChapterData result = null;
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            result = (ObAudioChapterData) manager.getHelper().getChapterDataDao().queryBuilder()
                    .where().eq(ObAudioChapterData.USERDATA_ID_FIELD_NAME, userdata_id).and().eq(ObAudioChapterData.CHAPTER_FIELD_NAME, chapter)
                    .queryForFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Relies on the stored downloaded flag, not on the file on disk; returns an empty list on
     * error.
     */
    public static List<ObAudioChapterData> findDownloadedAll(int userData_id, Context context) {
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioChapterData> chapters = new ArrayList<>();
        try {
            chapters = manager.getHelper().getChapterDataDao().queryBuilder().where().eq(USERDATA_ID_FIELD_NAME, userData_id).and()
                    .eq(DOWNLOADED_FIELD_NAME, true)
                    .query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    public static List<ObAudioChapterData> findAll(int userData_id, Context context) {
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioChapterData> chapters = new ArrayList<>();
        try {
            chapters = manager.getHelper().getChapterDataDao().queryBuilder().where().eq(USERDATA_ID_FIELD_NAME, userData_id).query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Matches the path column exactly, unlike the case-insensitive relative comparison in
     * updateToNewRevision(Context).
     */
    public static List<ObAudioChapterData> findAll(String path, Context context) {
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioChapterData> chapters = new ArrayList<>();
        try {
            chapters = manager.getHelper().getChapterDataDao().queryBuilder().where().eq(PATH_FIELD_NAME, path).query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Only SQLException is caught here, while the other finders catch any exception.
     */
    public static List<ObAudioChapterData> findAll(Context context) {
        List<ObAudioChapterData> chapters = new ArrayList<>();
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            chapters = manager.getHelper().getChapterDataDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Deletes by this object's id. Returns true once the DAO call finishes without throwing, even
     * if no row had that id.
     */
    public boolean delete(Context context) {
        boolean result = false;
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            String log = "Delete ObAudioChapterData";
            for (StackTraceElement element : trace) {
                log += "\t" + element + "\n";
            }
            log += "\nDownloaded : " + isDownloaded();


            manager.getHelper().getChapterDataDao().delete(this);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * createOrUpdate inserts when the id is new and updates otherwise. Returns false on failure
     * and prints the exception.
     */
    public boolean save(Context context) {
        boolean result = false;
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String log = "Update ObAudioChapterData";
        for (StackTraceElement element : trace) {
            log += "\t" + element + "\n";
        }
        log += "\nDownloaded : " + isDownloaded();

        try {
            manager.getHelper().getChapterDataDao().createOrUpdate(this);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    /**
     * Returns the decrypted key as text, decoded with the platform default charset, or an empty
     * string if decryption throws.
     */
    public String getStringEncryptedKey(){
        String k = "";
        try {
            byte[] bytes = FileUtils.decryptBytes(encryptedKey, false);
            k = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return k;
    }

    public void setEncryptedKey(byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    /**
     * Takes the plain key text and encrypts its UTF-8 bytes. On failure the previous encrypted
     * value is kept.
     */
    public void setEncryptedKey(String encryptedKey) {
        try {
            this.encryptedKey = FileUtils.encryptBytes((encryptedKey).getBytes("UTF-8"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastseen() {
        return lastseen;
    }

    public void setLastseen(long lastseen) {
        this.lastseen = lastseen;
    }

    public int getOldRevision() {
        return old_revision;
    }

    public void setOldRevision(int old_revision) {
        this.old_revision = old_revision;
    }

    /**
     * There is no setter; revision changes only through the constructors, the update methods and
     * updateToNewRevision.
     */
    public int getRevision() {
        return revision;
    }
}
