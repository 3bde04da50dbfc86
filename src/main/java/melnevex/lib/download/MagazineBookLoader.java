/*
 * A TaskFactory for a searched, paged book list. The data holder starts from the current user's
 * local database list, and the refresh task is a MagazineSyncTask2 driven by a metadata request
 * that uses the same query, sort order, page index and page size. The task is built once and
 * returned on every later call until clearTask() drops it; cancelTask() cancels the held task.
 * setContext must be called before the holder is created, because the database is opened with that
 * context.
 */
package melnevex.lib.download;

import android.content.Context;

import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;

public class MagazineBookLoader extends TaskFactory<List<MagazineIssueInfo>>{
	private UserDataManager session;
	private Context context;
	private DataHolder<List<MagazineIssueInfo>> result;
	private CallbackTask<List<MagazineIssueInfo>> updateTask;
	private String searchQuery;
	private String sortOrder = "";
	private int pageIndex;
	private int pageSize;
	
	public MagazineBookLoader(UserDataManager session, String searchQuery, String sortOrder, int pageIndex, int pageSize){
		this.session = session;
		this.searchQuery = searchQuery;
		this.sortOrder = sortOrder;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	
	
	@Override
	protected DataHolder<List<MagazineIssueInfo>> createDataHolder() {
		// Opens the database of AppSession's current user, not of the UserDataManager given to the
		// constructor.
		OrmDatabaseManager orm = new OrmDatabaseManager(context, AppSession.getInstance().getCurrentUser().getUserName());
		result = new DataHolder<List<MagazineIssueInfo>>(orm.getListsOfBookFromLib());
		return result;
	}
	public DataHolder<List<MagazineIssueInfo>> getResult(){
		if(result == null){
			// result is set only inside createDataHolder.
			getDataHolder();
		}
		return result;
	}

	@Override
	public CallbackTask<List<MagazineIssueInfo>> createTask(DataHolder<List<MagazineIssueInfo>> h) {
		
		// Returns the held task even after it has finished; a new query needs clearTask() first.
		if(this.updateTask != null){
			return this.updateTask;
		}
		
		ApiClient apiClient = AppSession.getInstance().getApiClient();
		RequestTask<List<MetaMagazineIssueInfo>> metaTask = apiClient.getMetaBookInfos(searchQuery, sortOrder, pageIndex, pageSize);
		
		this.updateTask = new MagazineSyncTask2(session.getUserName(), h, metaTask, apiClient, searchQuery, sortOrder, pageIndex, pageSize);
		return this.updateTask;
	}
	
	public void cancelTask(){
		if(this.updateTask != null){
			this.updateTask.cancel();
		}
	}
	
	public void clearTask(){
		this.updateTask = null;
	}
}
