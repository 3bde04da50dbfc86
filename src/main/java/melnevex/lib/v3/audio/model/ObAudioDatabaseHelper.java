/*
 * Opens the audio SQLite database through ORMLite at schema version 8, creating the bookmark,
 * lastseen, user data and chapter tables on first use and upgrading older schemas step by step.
 * The four DAOs are cached in fields. onCreate fills them directly, and each getter fills its own
 * on first call; entity classes reach the database this way through ObAudioDatabaseManager.
 * Failures are printed and swallowed, so a getter may return null.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 */
public class ObAudioDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this makes Android call onUpgrade with the old value. Each step there is keyed to
     * the version that introduced its change.
     */
    private static final int DB_VERSION = 8;

    private Dao<ObAudioBookmark, Integer> mBookmarkDao;
    private Dao<ObAudioLastseen, Integer> mLastseenDao;
    private Dao<ObAudioUserData, Integer> mUserDataDao;
    private Dao<ObAudioChapterData, Integer> mChapterDataDao;

    public ObAudioDatabaseHelper(
            Context context, String databaseName, SQLiteDatabase.CursorFactory factory) {
        super(context, databaseName, factory, DB_VERSION);
    }

    public ObAudioDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // DAOs are made before the tables. Because all four creates share one try block, a failure
        // on one table skips the tables after it.
        try {
            mBookmarkDao = DaoManager.createDao(connectionSource, ObAudioBookmark.class);
            mLastseenDao = DaoManager.createDao(connectionSource, ObAudioLastseen.class);
            mUserDataDao = DaoManager.createDao(connectionSource, ObAudioUserData.class);
            mChapterDataDao = DaoManager.createDao(connectionSource, ObAudioChapterData.class);

            TableUtils.createTable(connectionSource, ObAudioBookmark.class);
            TableUtils.createTable(connectionSource, ObAudioLastseen.class);
            TableUtils.createTable(connectionSource, ObAudioUserData.class);
            TableUtils.createTable(connectionSource, ObAudioChapterData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Schemas older than 6 are dropped with all their data. The tables come back through
            // the onCreate call at the end of this method.
            if (oldVersion < 6) {
                TableUtils.dropTable(connectionSource, ObAudioBookmark.class, true);
                TableUtils.dropTable(connectionSource, ObAudioLastseen.class, true);
                TableUtils.dropTable(connectionSource, ObAudioUserData.class, true);
                TableUtils.dropTable(connectionSource, ObAudioChapterData.class, true);
            }
            // Adds the revision and old_revision columns that ObAudioChapterData maps.
            if (oldVersion < 7) {
                getChapterDataDao().executeRawNoArgs("ALTER TABLE 'obaudiochapterdata' " +
                        "ADD COLUMN " + "revision INTEGER" + ";");
                getChapterDataDao().executeRawNoArgs("ALTER TABLE 'obaudiochapterdata' " +
                        "ADD COLUMN " + "old_revision INTEGER" + ";");
            }
            // The chapter DAO is used only to run raw SQL here; these statements change the
            // AudioUserData table.
            if (oldVersion < 8) {
                getChapterDataDao().executeRawNoArgs("ALTER TABLE 'AudioUserData' " +
                        "ADD COLUMN " + "timestamp STRING" + ";");
                getChapterDataDao().executeRawNoArgs("ALTER TABLE 'AudioUserData' " +
                        "ADD COLUMN " + "must_update BOOLEAN" + ";");
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // OrmLiteSqliteOpenHelper's one-argument onCreate forwards to the overload above with this
        // helper's connection source, which recreates dropped tables. For a table that already
        // exists, createTable throws and the exception is printed.
        onCreate(database);
    }

    /**
     * Returns the cached DAO, creating it on first call. If getDao throws, the field stays null,
     * null is returned, and a later call tries again.
     */
    public Dao<ObAudioBookmark, Integer> getBookmarkDao() {
        if (mBookmarkDao == null) {
            try {
                mBookmarkDao = getDao(ObAudioBookmark.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mBookmarkDao;
    }


    public Dao<ObAudioLastseen, Integer> getLastseenDao() {
        if (mLastseenDao == null) {
            try {
                mLastseenDao = getDao(ObAudioLastseen.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mLastseenDao;
    }

    public Dao<ObAudioUserData, Integer> getUserDataDao() {
        if (mUserDataDao == null) {
            try {
                mUserDataDao = getDao(ObAudioUserData.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mUserDataDao;
    }

    /**
     * Returns a raw Dao type, so callers such as ObAudioChapterData.find cast the query results.
     */
    public Dao getChapterDataDao() {
        if (mChapterDataDao == null) {
            try {
                mChapterDataDao = getDao(ObAudioChapterData.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mChapterDataDao;
    }
}
