/*
 * Keeps one ORMLite row in the AudioLastseen table per user and audiobook, holding a chapter
 * number and a time value. find is the main lookup, and it also cleans up: when several rows match
 * a user and audiobook, it deletes all but the last one returned. The other finders, save and
 * delete use the lastseen DAO from ObAudioDatabaseManager's helper. They print and swallow any
 * exception, returning null, an empty list or false.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "AudioLastseen")
public class ObAudioLastseen {
    /**
     * Column names for the query builders. They must equal the field names, which ORMLite uses as
     * column names here.
     */
    public static final String AUDIO_ID_FIELD_NAME = "audiobook_id";
    public static final String USER_ID_FIELD_NAME = "user_id";
    /**
     * Generated on insert. createOrUpdate in save inserts while the id is 0 and updates after
     * that.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private int audiobook_id;
    @DatabaseField(canBeNull = false)
    private int chapter = 0;
    /**
     * time and user_id, like chapter, default to 0, so a new row fills the not-null columns even
     * when they are never set.
     */
    @DatabaseField(canBeNull = false)
    private long time = 0;
    @DatabaseField(canBeNull = false)
    private int user_id = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAudiobookId() {
        return audiobook_id;
    }

    public void setAudiobookId(int audiobook_id) {
        this.audiobook_id = audiobook_id;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Returns null when no row has this id or the query throws.
     */
    public static ObAudioLastseen findById(int id, Context context) {
        ObAudioLastseen result = null;
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            result = manager.getHelper().getLastseenDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With 3 matching rows, rows 1 and 2 are deleted and row 3 is returned. With none, null is
     * returned and nothing is deleted. Because duplicates are removed while reading, calling this
     * can change the table.
     */
    public static ObAudioLastseen find(int user_id, int audiobook_id, Context context) {
        ObAudioLastseen result = null;
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            List<ObAudioLastseen> lastseens = manager.getHelper().getLastseenDao().queryBuilder()
                    .where().eq(USER_ID_FIELD_NAME, user_id).and().eq(AUDIO_ID_FIELD_NAME, audiobook_id)
                    .query();
            Log.d("Audio.Lastseen", "find lastseens " + lastseens.size());

            // Keep only one entry: delete duplicates until a single one remains
            while (lastseens.size() >= 1) {
                result = lastseens.get(0);
                Log.d("Audio.Lastseen", "find lastseen " + result.getAudiobookId());

                if (lastseens.size() == 1) {
                    break;
                } else {
                    // The delete result is ignored. The entry leaves the list either way, so the
                    // loop always ends.
                    result.delete(context);
                    lastseens.remove(0);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static List<ObAudioLastseen> findAll(Context context) {
        List<ObAudioLastseen> results = new ArrayList<ObAudioLastseen>();
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            results = manager.getHelper().getLastseenDao().queryForAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }

    public static List<ObAudioLastseen> findAll(int user_id, Context context) {
        List<ObAudioLastseen> results = new ArrayList<ObAudioLastseen>();
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            results = manager.getHelper().getLastseenDao().queryBuilder().where().eq(USER_ID_FIELD_NAME, user_id)
                    .query();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * queryForFieldValues matches rows where every given column equals its value. Keys must be
     * column names such as the constants above.
     */
    public static List<ObAudioLastseen> findAll(Map<String, Object> values, Context context) {
        List<ObAudioLastseen> results = new ArrayList<ObAudioLastseen>();
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            results = manager.getHelper().getLastseenDao().queryForFieldValues(values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Deletes by id; returns true whenever the DAO call does not throw, even if no row was
     * removed.
     */
    public boolean delete(Context context) {
        boolean result = false;
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

        try {

            manager.getHelper().getLastseenDao().delete(this);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts or updates depending on the id; returns false and prints the exception on failure.
     */
    public boolean save(Context context) {
        boolean result = false;
        ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
        try {
            manager.getHelper().getLastseenDao().createOrUpdate(this);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
