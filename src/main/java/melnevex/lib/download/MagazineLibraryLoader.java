/*
 * A TaskFactory for the magazine library. The holder starts from the current user's local database
 * list of magazines, and refreshing uses a MagazineSyncTask fed by a metadata request for
 * "Libraries" with an empty sort and zero page values. The constructor ignores its argument.
 */
package melnevex.lib.download;

import android.content.Context;

import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;

public class MagazineLibraryLoader extends TaskFactory<List<MagazineIssueInfo>>{
	private Context context;
	private DataHolder<List<MagazineIssueInfo>> result;
	private MagazineSyncTask updateTask;
	
	public MagazineLibraryLoader(AppSession session){
		
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	@Override
	protected DataHolder<List<MagazineIssueInfo>> createDataHolder() {
		OrmDatabaseManager orm = new OrmDatabaseManager(context, AppSession.getInstance().getCurrentUser().getUserName());
		result = new DataHolder<List<MagazineIssueInfo>>(orm.getListsOfMagazineFromLib());
		return result;
	}
	public DataHolder<List<MagazineIssueInfo>> getResult(){
		if(result == null){
			getDataHolder();
		}
		return result;
	}

	@Override
	public CallbackTask<List<MagazineIssueInfo>> createTask(DataHolder<List<MagazineIssueInfo>> h) {
		ApiClient apiClient = AppSession.getInstance().getApiClient();
		RequestTask<List<MetaMagazineIssueInfo>> metaTask = apiClient.getMetaMagazineIssueInfos("Libraries", "", 0, 0);
		
		// A task still requesting is reused; one that has finished is replaced by a new one,
		// unlike MagazineBookLoader, which keeps its task until cleared.
		if(updateTask != null && updateTask.isRequesting()){
			return this.updateTask;
		}
		
		this.updateTask = new MagazineSyncTask(AppSession.getInstance().getCurrentUser().getUserName(), h, metaTask, apiClient);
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
