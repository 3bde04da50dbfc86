package melnevex.lib.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import melnevex.lib.data.GetMagazineLibraryInfo;
import melnevex.lib.data.MagazineIssueInfo;

/**
 * The user's shelf database (one database per user, named by the caller). It holds one OrmLib row
 * per item type (0 magazines, 1 books) and the MagazineIssueInfo rows that belong to it.
 */
public class OrmDatabaseManager extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "OrmDatabaseManager";
	private static final int DATABASE_VERSION = 1;

	public OrmDatabaseManager(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, OrmLib.class);
			TableUtils.createTableIfNotExists(connectionSource, MagazineIssueInfo.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, MagazineIssueInfo.class, true);
			TableUtils.dropTable(connectionSource, OrmLib.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	private Dao<OrmLib, Integer> libDao() throws SQLException {
		return getDao(OrmLib.class);
	}

	private Dao<MagazineIssueInfo, String> issueDao() throws SQLException {
		return getDao(MagazineIssueInfo.class);
	}

	/**
	 * The library row of that item type, created on first use.
	 */
	private OrmLib getOrmLib(int type) throws SQLException {
		OrmLib lib = libDao().queryForId(type);
		if (lib == null) {
			lib = new OrmLib(type);
			libDao().create(lib);
			lib = libDao().queryForId(type);
		}
		return lib;
	}

	public List<MagazineIssueInfo> getListsOfMagazineFromLib() {
		try {
			return getOrmLib(0).getMagItems();
		} catch (SQLException e) {
			Log.e(TAG, "getListsOfMagazineFromLib", e);
			return new ArrayList<MagazineIssueInfo>();
		}
	}

	public List<MagazineIssueInfo> getListsOfBookFromLib() {
		try {
			return getOrmLib(1).getBookItems();
		} catch (SQLException e) {
			Log.e(TAG, "getListsOfBookFromLib", e);
			return new ArrayList<MagazineIssueInfo>();
		}
	}

	/**
	 * Items of that type whose removed flag equals isRemove.
	 */
	public List<MagazineIssueInfo> getListFromLib(int type, boolean isRemove) {
		try {
			return getOrmLib(type).getItems(isRemove, type);
		} catch (SQLException e) {
			Log.e(TAG, "getListFromLib", e);
			return new ArrayList<MagazineIssueInfo>();
		}
	}

	/**
	 * Items of that type changed on the device and not yet sent to the server.
	 */
	public List<MagazineIssueInfo> getUnsyncListFromLib(int type) {
		try {
			return getOrmLib(type).getUnsyncItems(type);
		} catch (SQLException e) {
			Log.e(TAG, "getUnsyncListFromLib", e);
			return new ArrayList<MagazineIssueInfo>();
		}
	}

	/**
	 * Inserts or updates the item in the library of that type.
	 */
	public void updateMagLib(MagazineIssueInfo issue, int type) {
		try {
			issue.setMagazineType(type);
			issue.setOrmLib(getOrmLib(type));
			issueDao().createOrUpdate(issue);
		} catch (SQLException e) {
			Log.e(TAG, "updateMagLib", e);
		}
	}

	public void updateMultiMagazine(final List<MagazineIssueInfo> issues, final int type) {
		try {
			issueDao().callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (MagazineIssueInfo issue : issues) {
						updateMagLib(issue, type);
					}
					return null;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "updateMultiMagazine", e);
		}
	}

	/**
	 * Deletes items that the server no longer lists.
	 */
	public void deleteFromServer(List<MagazineIssueInfo> issues, int type) {
		if (issues == null || issues.isEmpty()) {
			return;
		}
		try {
			issueDao().delete(issues);
		} catch (SQLException e) {
			Log.e(TAG, "deleteFromServer", e);
		}
	}

	/**
	 * Adds the server library entries (keyed by item code) that the local library of that type does
	 * not hold yet, as purchased items; entries of the other kind (books for type 1) are skipped. Items already stored are kept as they are.
	 */
	public void updateMagazinesFromRequestByIssueCode(Map<String, GetMagazineLibraryInfo> items, int type) {
		try {
			for (Map.Entry<String, GetMagazineLibraryInfo> entry : items.entrySet()) {
				if (entry.getKey() == null || issueDao().idExists(entry.getKey())
						|| "Book".equalsIgnoreCase(entry.getValue().getItemType()) != (type == 1)) {
					continue;
				}
				GetMagazineLibraryInfo item = entry.getValue();
				MagazineIssueInfo issue = new MagazineIssueInfo(entry.getKey());
				issue.setMagazineType(type);
				issue.setIssueName(item.getName());
				issue.setMagazineName(item.getName());
				issue.setHeadCode(item.getHeadCode());
				issue.setCoverUrl(item.getCoverUrl());
				issue.setIsPurchase(true);
				updateMagLib(issue, type);
			}
		} catch (SQLException e) {
			Log.e(TAG, "updateMagazinesFromRequestByIssueCode", e);
		}
	}
}
