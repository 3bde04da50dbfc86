/*
 * Base task for refreshing a shop's magazine issues: it starts a metadata request, compares that
 * metadata with the issues held locally, and keeps a JSON array of issues in step as their covers
 * download. Subclasses attach the meta task's listener and drive the sequence diffIssues, then
 * mergeRevisions and collectCoverTasks for each fetched list. The code-keyed maps built by
 * diffIssues are shared state that the later steps read and extend, and storageMode chooses where
 * cover files live.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.FileUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.ChangeLog.ChangeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineIssueTask extends CallbackTask<List<MagazineIssueInfo>> {
	
    public DataHolder<List<MagazineIssueInfo>> holder;
	protected Map<String, MetaMagazineIssueInfo> metaByCode;
	protected Map<String, MagazineIssueInfo> issuesByCode;
	protected List<MagazineIssueInfo> issues;
	protected JSONArray magazineJson;
	public MagazineIssueDiff differ;
	public RequestTask<List<MetaMagazineIssueInfo>> metaTask;
	public ApiClient dataSource;
    protected String shopCode;
    protected int storageMode;

	public MagazineIssueTask(String shopCode, DataHolder<List<MagazineIssueInfo>> holder, RequestTask<List<MetaMagazineIssueInfo>> metaTask, ApiClient dataSource) {
		this.holder = holder;
		this.metaTask = metaTask;
		this.dataSource = dataSource;
        this.shopCode = shopCode;
    }
	 
	@Override
	protected void onStart(Handler handler) {
	    // The array is recreated before the request starts, so each run begins with no issue JSON.
	    magazineJson = new JSONArray();	    
	    super.onStart(handler);
		// Only starts the request; the listener must already be set on metaTask, as subclasses do
		// before calling this.
		metaTask.start2(context); 
	}

    @Override
    protected void onCancel() {

    }

    public void addIssuesJson(List<MagazineIssueInfo> list) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			magazineJson.put(list.get(i).parseToJson());	
		}
	}
	
	protected void mergeRevisions(List<MagazineIssueInfo> list) {
		for (MagazineIssueInfo issue : list) {
			// Every issue's code must be a key in metaByCode, which diffIssues fills, or the
			// lookup gives null.
			issue.setRevision(metaByCode.get(issue.getMagazineIssueCode()).getRevision());
			issue.setHashCode(metaByCode.get(issue.getMagazineIssueCode()).getHashCode());
			issuesByCode.put(issue.getMagazineIssueCode(), issue);
		}
		// Rebuilt from all issues seen so far, so it grows across repeated calls, and a fetched
		// issue replaces a local one with the same code.
		issues = new ArrayList<MagazineIssueInfo>(issuesByCode.values());
	}
	
	protected List<CoverDownloader> collectCoverTasks(List<MagazineIssueInfo> list) {
		List<CoverDownloader> tasks = new ArrayList<CoverDownloader>();
		for (final MagazineIssueInfo issue : list) {	
			File file = coverFile(issue);
			if (file.exists() == false) {
				CoverDownloader task = createCoverTask(issue, ChangeType.Update);
				tasks.add(task);
			} else {
				// An existing cover file is reused: its path is set and the URL cleared so nothing
				// downloads it again.
				issue.setCoverPath(file.getPath());
				issue.setCoverUrl(null);
			}
		}
		return tasks;
	}

	protected List<String> diffIssues(List<MetaMagazineIssueInfo> metaIssues, List<MagazineIssueInfo> magazineIssues) {
		List<MagazineIssueInfo> removeIssues = new ArrayList<MagazineIssueInfo>();
		metaByCode = new HashMap<String, MetaMagazineIssueInfo>();
		issuesByCode = new HashMap<String, MagazineIssueInfo>();
		for (MetaMagazineIssueInfo descript : metaIssues) {
			metaByCode.put(descript.getBookCode(), descript);
		}
		for (MagazineIssueInfo issue : magazineIssues) {
		    // Local issues whose code is missing from the metadata are deleted through the
		    // database manager; the rest are kept for comparison.
		    if (metaByCode.get(issue.getMagazineIssueCode()) == null) {
		        removeIssues.add(issue);
		    } else {
	            issuesByCode.put(issue.getMagazineIssueCode(), issue);
		    }
		}
		OrmDatabaseManager manager = new OrmDatabaseManager(this.context, this.shopCode);
        manager.deleteFromServer(removeIssues, 0);
		differ = new MagazineIssueDiff(issuesByCode, metaByCode, storageMode);
		return differ.compareIssues();
	}

	private CoverDownloader createCoverTask(final MagazineIssueInfo issue, final ChangeType changeType) {
		String coverUrl = issue.getCoverUrl();
		CoverDownloader task = new CoverDownloader(coverUrl, true);
		task.setListener(new ResultCallback<byte[]>() {
			@Override
			public void onResult(Result<byte[]> result) {
				// The cover path is set even when the download failed, so it may point at a file
				// that does not exist.
				File file = coverFile(issue);
				String path = file.getPath();
				issue.setCoverPath(path);
				if (result.isSuccess()){
					saveCover(issue, result.getValue());
				}
				List<MagazineIssueInfo> list = new ArrayList<MagazineIssueInfo>();
				list.add(issue);
				if (changeType == ChangeType.Add) {
					addIssuesJson(list);
				} else if (changeType == ChangeType.Update) {
					try {
						// Update only replaces entries already in magazineJson; an issue with no
						// matching Code entry is not added.
						updateIssuesJson(list);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}});
		return task;
	}
	
	public void updateIssuesJson(List<MagazineIssueInfo> list) throws JSONException {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			MagazineIssueInfo info = list.get(i);
			int length = magazineJson.length();
			for (int j = 0; j < length; j++) {
				JSONObject json = magazineJson.getJSONObject(j);
				if (info.getMagazineIssueCode().equals(json.getString("Code"))) {
					// Replaces in place: if index 2 holds Code "A", the new JSON for "A" goes at
					// index 2 and the scan for that issue stops.
					magazineJson.put(j, info.parseToJson());
					break;
				}
			}
		}
	}
	
	public File coverFile(MagazineIssueInfo issue) {
		// storageMode is 0 unless a subclass sets it.
		return FileUtils.getCoverFile(issue, storageMode);
	}
	
	public boolean saveCover(MagazineIssueInfo issue, byte[] buffer) {
		return FileUtils.writeCoverFile(issue, buffer, storageMode);
	}


    @Override
    protected void onFinished() {
        super.onFinished();
    }
}
