/*
 * Maps a bookmark, a time within one chapter of one audio book with an optional description, to
 * the AudioBookmark table through ORMLite. The static finders and the instance save and delete
 * each get the bookmark DAO from the ObAudioDatabaseManager instance for the given context. On
 * failure they print the exception and return null, an empty list or false instead of throwing.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "AudioBookmark")
public class ObAudioBookmark {

    /**
     * The database generates the id on insert; allowGeneratedIdInsert also allows inserting a row
     * whose id is already set.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int bookmark_id;

    @DatabaseField(canBeNull = false)
    private int audiobook_id;

    @DatabaseField(canBeNull = false)
    private int chapter;

    @DatabaseField(canBeNull = false)
    private long time;

    @DatabaseField
    private String description;

    public ObAudioBookmark(final int audiobook_id, final int chapter, final long time, final String description) {
        this.audiobook_id = audiobook_id;
        this.chapter = chapter;
        this.time = time;
        this.description = description;
    }

    /**
     * No-argument constructor that ORMLite uses to build instances when reading rows.
     */
    public ObAudioBookmark() {
    }

    public int getAudiobookId() {
        return this.audiobook_id;
    }

    public void setAudiobookUd(final int audiobook_id) {
        this.audiobook_id = audiobook_id;
    }

    public int getChapter() {
        return this.chapter;
    }

    public void setChapter(final int chapter) {
        this.chapter = chapter;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public int getBookmarkId() {
        return this.bookmark_id;
    }

    public void setBookmarkId(final int bookmark_id) {
        this.bookmark_id = bookmark_id;
    }

    /**
     * Returns null when no row has this id or when the query throws an SQLException.
     */
    public static ObAudioBookmark findById(int id, Context context) {
        ObAudioDatabaseManager database = ObAudioDatabaseManager.getInstance(context);
        ObAudioBookmark result = null;
        try {
            Dao<ObAudioBookmark, Integer> bookmark_dao = database.getHelper().getBookmarkDao();
            result = bookmark_dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty list if the query fails.
     */
    public static List<ObAudioBookmark> findAll(Context context) {
        ObAudioDatabaseManager database = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioBookmark> result = new ArrayList();
        try {
            Dao<ObAudioBookmark, Integer> bookmark_dao = database.getHelper().getBookmarkDao();
            result = bookmark_dao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns bookmarks whose column named field holds any value in compare, such as audiobook_id.
     * compare must hold at least one element, because the first is read for logging before the
     * query runs. A failed query gives an empty list.
     */
    public static List<ObAudioBookmark> findAll(String field, List<?> compare, Context context) {
        ObAudioDatabaseManager database = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioBookmark> bookmarks = new ArrayList();
        Log.d("Audio.Bookmark.Query", "Query : "  + field + " = " + compare.get(0).toString());
        try {
            Dao<ObAudioBookmark, Integer> bookmark_dao = database.getHelper().getBookmarkDao();
            bookmarks = bookmark_dao.queryBuilder().where().in(field, compare).query();
            Log.d("Audio.Bookmark.Query", "Query : "  + field + ", Got :" + bookmarks.size());
            for (ObAudioBookmark bookmark : bookmarks) {
                Log.d("Audio.Bookmark.Query", "" +  bookmark.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookmarks;
    }

    /**
     * Deletes the row matching this object's id; returns false only when an exception is thrown.
     */
    public boolean delete(Context context) {
        ObAudioDatabaseManager database = ObAudioDatabaseManager.getInstance(context);
        try {
            Dao<ObAudioBookmark, Integer> bookmark_dao = database.getHelper().getBookmarkDao();
            bookmark_dao.delete(this);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * createOrUpdate inserts when no row has this id and updates otherwise; after an insert,
     * ORMLite sets the generated id on this object.
     */
    public boolean save(Context context) {
        ObAudioDatabaseManager database = ObAudioDatabaseManager.getInstance(context);
        try {
            Dao<ObAudioBookmark, Integer> bookmark_dao = database.getHelper().getBookmarkDao();
            bookmark_dao.createOrUpdate(this);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
