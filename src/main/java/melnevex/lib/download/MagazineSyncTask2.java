/*
 * Syncs a shop's issue list in batches. After the metadata arrives it diffs against the held
 * issues, splits the codes needing download into batches of up to 24, and for each batch fetches
 * book infos, merges metadata, downloads missing covers, then saves the batch to the database
 * before starting the next. A listener gets each batch's list as it is fetched plus batch
 * progress, and the task ends with a success result after the last batch, or a failure when
 * nothing needed updating, the metadata was empty or a request failed.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.ChangeLog.ChangeType;

public class MagazineSyncTask2 extends MagazineIssueTask {
	
	private int payType;
	private int batchCount;
	private int issueTotal;
	private int batchIndex;
	private List<List<String>> batches = new ArrayList<List<String>>();
	private TaskQueue2 shopBatch;
	private String userName;
	private String issueCode;
	private Handler handler3;
	private RequestTask<List<MagazineIssueInfo>> issueTask;

	public MagazineSyncTask2(String shopCode, DataHolder<List<MagazineIssueInfo>> holder,
			RequestTask<List<MetaMagazineIssueInfo>> metaTask, ApiClient source, String userName, String issueCode, int issueTotal, int payType) {
		super(shopCode, holder, metaTask, source);
		this.userName = userName;
		this.issueCode = issueCode;
		// Covers for this task are stored with mode 1.
		this.storageMode = 1;
		this.issueTotal = issueTotal;
		this.payType = payType;
	}

	@Override
	protected void onStart(Handler handler) {
		this.handler3 = handler;
		// The listener must be attached before super.onStart, which starts the meta request.
		metaTask.setListener(new ResultCallback<List<MetaMagazineIssueInfo>>() {
			public void onResult(Result<List<MetaMagazineIssueInfo>> result) {
				if (result.isSuccess()) {
					List<MetaMagazineIssueInfo> metaIssues = result.getValue();
					System.out.println("size = " + metaIssues.size());
					if (metaIssues.size() > 0) {
						List<String> downloadCodes = diffIssues(metaIssues, holder.getValue());
						if (downloadCodes.size() != 0) {
							splitBatches(downloadCodes);
							downloadBatch(batches.get(0), metaIssues);
						} else {
							Result<List<MagazineIssueInfo>> fail = new Result<List<MagazineIssueInfo>>(null, "no bookUpdate", false);
							postResult(fail);
						}
					} else {
						// An empty metadata list removes every held issue with mode 1 and saves an
						// empty list before reporting failure.
						OrmDatabaseManager manager = new OrmDatabaseManager(context, shopCode);
						manager.deleteFromServer(holder.getValue(), 1);
						saveIssues(new ArrayList<MagazineIssueInfo>());
						Result<List<MagazineIssueInfo>> fail = new Result<List<MagazineIssueInfo>>(null, "no Data", false);
						postResult(fail);
					}
				} else {
					Result<List<MagazineIssueInfo>> fail = new Result<List<MagazineIssueInfo>>(null, result.getMessage(), false);
					postResult(fail);
				}
			}
		});
		super.onStart(handler);
	}

	private void reportBatchProgress(int current) {
		reportProgress(current, batchCount);
		// Integer division: batch 2 of 3 gives 200 / 3 = 66. batchCount is not zero here because
		// at least one batch exists.
		reportPercent(current * 100 / batchCount);
	}

	private void applyMetaInfo() {
		// Runs over all metadata, so issues from earlier batches in issuesByCode get their hash
		// and sort index set again.
		for (MetaMagazineIssueInfo meta : metaByCode.values()) {
			MagazineIssueInfo issue = issuesByCode.get(meta.getBookCode());
			if (issue != null) {
				issue.setHashCode(meta.getHashCode());
				issue.setSortIndex(meta.getSortIndex());
			}
		}
	}

	private void downloadBatch(final List<String> codes, final List<MetaMagazineIssueInfo> metas) {

		// Incremented before reporting, so the first batch reports 1 of batchCount.
		batchIndex++;
		reportBatchProgress(batchIndex);

		// Uses the session's ApiClient, not the dataSource passed to the constructor.
		issueTask = AppSession.getInstance().getApiClient().getBookInfos(codes);
		issueTask.setListener(new ResultCallback<List<MagazineIssueInfo>>() {
			public void onResult(Result<List<MagazineIssueInfo>> result) {
				if (result.isSuccess()) {
					final List<MagazineIssueInfo> list = result.getValue();
					mergeRevisions(list);
					applyMetaInfo();
					List<CoverDownloader> tasks = collectCoverTasks(list);
					// Posted through the handler before any cover downloads finish, so listeners
					// can receive issues whose covers are not yet saved.
					notifyResult(list, ChangeType.UpDateResult);
					if (tasks.size() > 0) {
						shopBatch = new TaskQueue2(tasks);
						shopBatch.setCompletionListener(new QueueListener() {
							@Override
							public void onQueueEmpty() {
								saveIssues(list);
								// Removes the head batch, since every call passes batches.get(0)
								// as codes, then continues with the next one.
								batches.remove(codes);
								if (!batches.isEmpty()) {
									downloadBatch(batches.get(0), metas);
								} else {
									Result<List<MagazineIssueInfo>> fail = new Result<List<MagazineIssueInfo>>(null, "request Shopbook finish", true);
									postResult(fail);
								}
							}
						});
						shopBatch.start(context);
					} else {
						handler3.post(new Runnable() {
							@Override
							public void run() {
								// onCancel clears batches, so a runnable still queued after
								// cancelling stops here.
								if (batches.isEmpty()) {
									return;
								}
								saveIssues(list);
								batches.remove(codes);
								if (!batches.isEmpty()) {
									downloadBatch(batches.get(0), metas);
								} else {
									Result<List<MagazineIssueInfo>> fail = new Result<List<MagazineIssueInfo>>(null, "shelf book finish", true);
									postResult(fail);
								}
							}
						});
					}
				} else {
					postResult(result);
				}
			}
		});
		issueTask.start2(context);
	}

	private void saveIssues(List<MagazineIssueInfo> list) {
		OrmDatabaseManager manager = new OrmDatabaseManager(context, shopCode);
		manager.updateMultiMagazine(list, 1);
	}

	// Splits the codes into batches of at most 24 entries
	private void splitBatches(List<String> downloadCode) {
		int size = downloadCode.size();
		boolean need = (size % 24) != 0;
		batchCount = (size / 24) + (need ? 1 : 0);
		for (int i = 0, pos = 0; i < batchCount; i++) {
			int nextPos = pos + 24;
			if (nextPos > size) {
				nextPos = size;
			}
			// Each batch is a view of the list from diffIssues, so that list must not change in
			// size while batches remain. Example: 50 codes give batchCount 3 and ranges 0-24,
			// 24-48 and 48-50.
			List<String> batch = downloadCode.subList(pos, nextPos);
			batches.add(batch);
			pos = nextPos;
		}
	}

	@Override
	protected void onCancel() {
		if (shopBatch != null)
			shopBatch.release();
		if (metaTask.isRequesting()) {
			metaTask.cancel();
		}
		if (issueTask != null) {
			issueTask.cancel();
		}
		batches.clear();
		super.onCancel();
	}
}
