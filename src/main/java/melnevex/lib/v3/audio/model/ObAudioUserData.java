/*
 * Stores one user's library metadata for one audiobook as an ORMLite row in the AudioUserData
 * table, with a generated primary key and a lookup by the pair user_id plus audiobook_id. The
 * static finders reach the DAO through ObAudioDatabaseManager's helper, and most of them swallow
 * errors, returning null, an empty list or a fresh unsaved object. Instances are filled from an
 * AudioLibraryInfo and written with save, and they own chapter rows keyed by getId, which delete
 * removes first. The library-info lists filter a user's rows on isRemove and, for the played
 * variants, on downloaded chapters.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryInfo;
import melnevex.lib.v3.audio.AudioOfflineManager;

@DatabaseTable(tableName = "AudioUserData")
public class ObAudioUserData {
	/**
	 * Column-name strings; the queries below use string literals with the same values.
	 */
	public static final String MUST_SYNC_FIELD_NAME = "must_update";
	public static final String USER_ID_FIELD_NAME = "user_id";
	public static final String AUDIO_ID_FIELD_NAME = "audiobook_id";
	
	/**
	 * Stays 0 until the row is inserted, and getId passes it to chapter lookups, so an unsaved
	 * object looks up its chapters under id 0.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	private int userdata_id;

	@DatabaseField
	private String issueDate = "";
	@DatabaseField
	private String addedDate = "";
	@DatabaseField
	private boolean isRemove = false;
	@DatabaseField
	private String author = "";
	@DatabaseField
	private int duration = 0;
	@DatabaseField
	private String narrator = "";
	@DatabaseField
	private String title = "";
	@DatabaseField
	private String imageUrl = "";
	/**
	 * Neither constructor sets this, so new rows keep this default until setTimestamp is called.
	 */
	@DatabaseField
	private String timestamp = "2010-03-01T00:00:00Z";
	/**
	 * findAllUnsync selects rows where this is true; the constructors leave it false.
	 */
	@DatabaseField
	private boolean must_update = false;
	@DatabaseField(canBeNull = false)
	private int audiobook_id;
	@DatabaseField(canBeNull = false)
	private int user_id;
	
	/**
	 * ORMLite builds queried rows through this no-argument constructor.
	 */
	public ObAudioUserData() {
		
	}

	public ObAudioUserData(int audiobook_id, int user_id) {
		this.audiobook_id = audiobook_id;
		this.user_id = user_id;
	}

	/**
	 * The user id comes from the current session, not from the AudioLibraryInfo, so a session with
	 * an account and a user must exist. must_update and timestamp keep their defaults.
	 */
	public ObAudioUserData(AudioLibraryInfo retrieve) {
		super();
		this.user_id = SessionManager.getInstance().getSession().getAccount().getUser().getUserId();
		this.audiobook_id = retrieve.getAudioId();
		this.issueDate = retrieve.getIssueDate();
		this.addedDate = retrieve.getAddedDate();
		this.isRemove = retrieve.isRemove();
		this.author = retrieve.getAuthor();
		this.duration = retrieve.getDuration();
		this.narrator = retrieve.getNarrator();
		this.title = retrieve.getTitle();
		this.imageUrl = retrieve.getCoverImageUrl();
	}
	
	public int getAudiobookId() {
		return audiobook_id;
	}

	public int getId() {
		return userdata_id;
	}

	public void setAudiobookId(int audiobook_id) {
		this.audiobook_id = audiobook_id;
	}

	public int getUserId() {
		return user_id;
	}

	public void setUserId(int user_id) {
		this.user_id = user_id;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(String addedDate) {
		this.addedDate = addedDate;
	}

	public boolean isRemove() {
		return isRemove;
	}

	public void setRemove(boolean isRemove) {
		this.isRemove = isRemove;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getNarrator() {
		return narrator;
	}

	public void setNarrator(String narrator) {
		this.narrator = narrator;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Looks up by generated primary key; returns null when no row matches or a SQLException is
	 * caught.
	 */
	public static ObAudioUserData findById(int value, Context context) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		ObAudioUserData user_data = null;
		try {
			Dao<ObAudioUserData, Integer> dao = manager.getHelper().getUserDataDao();
			user_data = dao.queryForId(value);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return user_data;
	}

	/**
	 * The user_id argument only filters the query. When no row matches, or a SQLException is
	 * caught, the new object built from library_info takes its user id from the session instead.
	 * For example, with user_id 5 and a session user of 7, a miss returns an object with user id
	 * 7. A found row is refreshed in memory only, and the caller must call save to persist it.
	 */
	public static ObAudioUserData find(int user_id, AudioLibraryInfo library_info, Context context) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		try {
			Dao<ObAudioUserData, Integer> dao = manager.getHelper().getUserDataDao();
			// Probe the DAO; a NullPointerException means the helper must be recreated
			try {
				dao.queryForId(0);
			} catch(NullPointerException e) {
				// The new helper is stored on the manager, so later calls through the manager use
				// it too.
				manager.setHelper(new ObAudioDatabaseHelper(context, ObAudioDatabaseManager.DATABASE_NAME));
				dao = manager.getHelper().getUserDataDao();
				e.printStackTrace();
			}
			QueryBuilder<ObAudioUserData, Integer> query = dao.queryBuilder();
			Where<ObAudioUserData, Integer> where = query.where();
			where.eq("user_id", user_id).and().eq("audiobook_id", library_info.getAudioId());
			// Returns the first matching row, or null when none matches.
			ObAudioUserData user_data = where.queryForFirst();
			
			if(user_data == null) {
				user_data = new ObAudioUserData(library_info);
			} else {
				user_data.setIssueDate(library_info.getIssueDate());
				user_data.setAddedDate(library_info.getAddedDate());
				user_data.setRemove(library_info.isRemove());
				user_data.setAuthor(library_info.getAuthor());
				user_data.setDuration(library_info.getDuration());
				user_data.setNarrator(library_info.getNarrator());
				user_data.setTitle(library_info.getTitle());
				user_data.setImageUrl(library_info.getCoverImageUrl());
			}
			
			return user_data;
		} catch (SQLException e) {
		}
		// Reached only when a SQLException is caught.
		return new ObAudioUserData(library_info);
	}

	/**
	 * Because need_to_create is true, this returns null only when a SQLException is caught.
	 */
	public static ObAudioUserData find(int user_id, int audiobook_id, Context context) {
		return find(user_id, audiobook_id, context, true);
	}
	/**
	 * When several rows match, the first is returned. When none matches, the result is an unsaved
	 * object carrying only the two ids (its generated id still 0), or null when need_to_create is
	 * false. The prepared query runs on a DAO fetched again from the helper.
	 */
	public static ObAudioUserData find(int user_id, int audiobook_id, Context context, boolean need_to_create) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		try {
			Dao<ObAudioUserData, Integer> dao = manager.getHelper().getUserDataDao();
			QueryBuilder<ObAudioUserData, Integer> query = dao.queryBuilder();
			Where<ObAudioUserData, Integer> where = query.where();
			where.eq("user_id", user_id).and().eq("audiobook_id", audiobook_id);
			PreparedQuery<ObAudioUserData> preparedQuery = query.prepare();
			List<ObAudioUserData> users = manager.getHelper().getUserDataDao().query(preparedQuery);
			
			if(users.size() >= 1) {
				return users.get(0);
			} else {
				if(users.size() <= 0 && need_to_create) {
					ObAudioUserData new_user = new ObAudioUserData();
					new_user.setUserId(user_id);
					new_user.setAudiobookId(audiobook_id);
					return new_user;
				}
			}
		} catch (SQLException e) {
			
		}
		return null;
	}

	/**
	 * Returns rows for every user; any exception yields an empty list.
	 */
	public static List<ObAudioUserData> findAll(Context context) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		List<ObAudioUserData> items = new ArrayList<ObAudioUserData>();
		try {
			items = manager.getHelper().getUserDataDao().queryForAll();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Returns only rows whose user_id matches; any exception yields an empty list.
	 */
	public static List<ObAudioUserData> findAll(int user_id, Context context) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		List<ObAudioUserData> items = new ArrayList<ObAudioUserData>();
		try {
			QueryBuilder<ObAudioUserData, Integer> builder = manager.getHelper().getUserDataDao().queryBuilder();
			Where<ObAudioUserData, Integer> where = builder.where();
			where.eq("user_id", user_id);
			items = where.query();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * field_name must be a column name, and value supplies the IN set. The log line reads
	 * value.get(0) before the try block, so an empty list throws IndexOutOfBoundsException to the
	 * caller.
	 */
	public static List<ObAudioUserData> findAll(String field_name, List<?> value, Context context) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		List<ObAudioUserData> items = new ArrayList<ObAudioUserData>();
		Log.d("Audio.UserData.Query","Query : "+ field_name+" = "+value.get(0).toString());
		try {
			QueryBuilder<ObAudioUserData, Integer> builder = manager.getHelper().getUserDataDao().queryBuilder();
			Where<ObAudioUserData, Integer> where = builder.where();
			items = where.in(field_name, value).query();
			Log.d("Audio.UserData.Query","Query : "+ field_name+", Got :"+items.size());
			for(ObAudioUserData item : items) {
				Log.d("Audio.UserData.Query",""+item.getAudiobookId());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Returns rows for every user whose must_update flag is true, logging each audiobook id.
	 */
	public static List<ObAudioUserData> findAllUnsync(Context context) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		List<ObAudioUserData> datas = new ArrayList<ObAudioUserData>();
		try {
			QueryBuilder<ObAudioUserData, Integer> builder = manager.getHelper().getUserDataDao().queryBuilder();
			Where<ObAudioUserData, Integer> where = builder.where();
			datas = where.eq("must_update", true).query();
			for(ObAudioUserData data : datas) {
				Log.d("Audio.UserData.Query",""+data.getAudiobookId());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	
	/**
	 * Deletes the chapter rows before this row, and ignores the chapter deletions' results.
	 * Returns true once dao.delete runs without throwing, and false if an exception is caught.
	 */
	public boolean delete(Context context) {
		for(ObAudioChapterData chapter : getChapters(context)) {
			chapter.delete(context);
		}
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		try {
			Dao<ObAudioUserData, Integer> dao = manager.getHelper().getUserDataDao();
			dao.delete(this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * createOrUpdate inserts when the generated id is not yet in the table and updates otherwise.
	 * Returns false when neither happened or an exception was caught.
	 */
	public boolean save(Context context) {
		ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
		try {
			Dao<ObAudioUserData, Integer> dao = manager.getHelper().getUserDataDao();
			Dao.CreateOrUpdateStatus status = dao.createOrUpdate(this);
			if(status.isCreated() || status.isUpdated()) {
				return true;
			} else {
				Log.d("ObAudioUserData", "Not Created or Updated");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Chapters are matched on this row's generated id, then ordered by
	 * AudioOfflineManager.sortChapters.
	 */
	public List<ObAudioChapterData> getChapters(Context context) {
		return AudioOfflineManager.sortChapters(ObAudioChapterData.findAll(getId(), context));
	}

	/**
	 * Matches on the stored chapter number rather than list position, scanning the unsorted
	 * result. Returns null when no chapter matches.
	 */
	public ObAudioChapterData getChapterFromNumber(int number, Context context) {
		for(ObAudioChapterData chapter : ObAudioChapterData.findAll(getId(), context)) {
			if(chapter.getChapter() == number) {
				Log.d("ObAudioChapterData", " get "+chapter.toString());
				return chapter;
			}
		}
		return null;
	}

	public List<ObAudioChapterData> getDownloadedChapters(Context context) {
		return AudioOfflineManager.sortChapters(ObAudioChapterData.findDownloadedAll(getId(), context));
	}

	/**
	 * position indexes the sorted list, so 0 is the first chapter after sorting. A position
	 * outside the list throws IndexOutOfBoundsException. Before returning, it logs the chapter
	 * numbers in sorted order.
	 */
	public ObAudioChapterData getChapter(int position, Context context) {
		List<ObAudioChapterData> chapters = AudioOfflineManager.sortChapters(ObAudioChapterData.findAll(getId(), context));
		String check_chapters = "\n[";
		for(ObAudioChapterData chapter : chapters) {
			check_chapters += chapter.getChapter()+", ";
		}
		Log.d("ObAudioChapterData", check_chapters+"]");
		return chapters.get(position);
	}

	/**
	 * Loads every row and filters by user in memory, logging each matching book and its chapters'
	 * paths.
	 */
	public static void LogAll(Context context,int user_id) {
		for(ObAudioUserData user_data : findAll(context)) {
			
			if(user_id == user_data.getUserId()) {
				List<ObAudioChapterData> chapters = user_data.getChapters(context);
				Log.d("Audio.Meta", "- Meta of "+user_data.getUserId()+" and "+user_data.getAudiobookId()+" ("+user_data.getTitle()+")");
				for(ObAudioChapterData chapter : chapters) {
					Log.d("Audio.Meta", "---- chapter "+chapter.getChapter()+" ("+chapter.getPath()+")");
				}
			}
			
		}
	}
	
	public AudioLibraryInfo getAudioRetrieveLibraryInfo() {
		return new AudioLibraryInfo(this);
	}

	/**
	 * Passing active as true returns every non-removed row for the user.
	 */
	public static List<AudioLibraryInfo> getAudioRetrieveLibraryInfos(int user_id, Context context) {
		return getAudioRetrieveLibraryInfos(user_id, context, true);
	}

	/**
	 * Adds a book once if it is not removed and has at least one downloaded chapter; the break
	 * stops after the first downloaded chapter.
	 */
	public static List<AudioLibraryInfo> getPlayedAudioRetrieveLibraryInfos(int user_id, Context context) {
		List<AudioLibraryInfo> library_infos = new ArrayList<AudioLibraryInfo>();
		List<ObAudioUserData> datas = findAll(user_id, context);
		for(ObAudioUserData data : datas) {
			if(!data.isRemove()) {
				for(ObAudioChapterData chapter : data.getChapters(context)) {
					if(chapter.isDownloaded()) {
						library_infos.add(data.getAudioRetrieveLibraryInfo());
						break;
					}
				}
			}
		}
		return library_infos;
	}

	/**
	 * find is called with need_to_create set, so a missing row yields an unsaved object whose
	 * chapters are looked up under id 0. The result is true only if the book is not removed and
	 * some chapter is downloaded.
	 */
	public static boolean isPlayedAudio(int user_id, Context context, int audio_id) {
		List<AudioLibraryInfo> library_infos = new ArrayList<AudioLibraryInfo>();
		ObAudioUserData data = find(user_id, audio_id, context);
		for(ObAudioChapterData chapter : data.getChapters(context)) {
			if(chapter.isDownloaded() && !data.isRemove()) {
				library_infos.add(data.getAudioRetrieveLibraryInfo());
				return true;
			}
		}
		return false;
	}

	/**
	 * With active false, nothing is added, so the result is always empty.
	 */
	public static List<AudioLibraryInfo> getAudioRetrieveLibraryInfos(int user_id, Context context, boolean active) {
		List<AudioLibraryInfo> library_infos = new ArrayList<AudioLibraryInfo>();
		List<ObAudioUserData> datas = findAll(user_id, context);
		for(ObAudioUserData data : datas) {
			if(!data.isRemove()) {
				if(active) library_infos.add(data.getAudioRetrieveLibraryInfo());
			}
		}
		return library_infos;
	}

	/**
	 * Collects only the rows flagged as removed, the complement of the active list.
	 */
	public static List<AudioLibraryInfo> getRemoveAudioRetrieveLibraryInfos(int user_id, Context context) {
		List<AudioLibraryInfo> library_infos = new ArrayList<AudioLibraryInfo>();
		List<ObAudioUserData> datas = findAll(user_id, context);
		for(ObAudioUserData data : datas) {
			if(data.isRemove()) {
				library_infos.add(data.getAudioRetrieveLibraryInfo());
			}
		}
		return library_infos;
	}

	public boolean isMustUpdate() {
		return must_update;
	}

	public void setMustUpdate(boolean must_update) {
		this.must_update = must_update;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
