package melnevex.lib.download;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.database.OrmDatabaseManager;
import melnevex.lib.download.ChangeLog.ChangeType;

public class MagazineSyncTask extends MagazineIssueTask {

	private RequestTask<List<MagazineIssueInfo>> currentRequest;
	
	/**
	 * Total number of batches and the divisor in updateProgress. It is at least 1 whenever a batch
	 * is synced.
	 */
	private int batchCount;

	private int batchIndex;

	/**
	 * Pending batches. The head is the one in flight, and it is removed only after it has been
	 * saved.
	 */
	private List<List<String>> batches;

	private TaskQueue2 bookDownloader;

	private Handler handler2; 
	
	/**
	 * Constructor of MagazineSyncTask
	 * @param shopCode
	 * @param holder
	 * @param metaTask
	 * @param apiClient
	 */
	public MagazineSyncTask(String shopCode, DataHolder<List<MagazineIssueInfo>> holder,RequestTask<List<MetaMagazineIssueInfo>> metaTask, ApiClient apiClient) {
		super(shopCode, holder, metaTask, apiClient);
		batches = new ArrayList<List<String>>();

		storageMode = 0;
	}
	
	/**
	 * onStart Listener of MagazineSyncTask
	 * @param handler::Handler;
	 */
	@Override
	protected void onStart(Handler handler) {
		// Kept so the path without covers can post its continuation onto this handler.
		this.handler2 = handler;
		
		// The listener is attached from a posted Runnable, so it runs on the handler's thread
		// rather than inline here.
		handler.post(new Runnable() {
			@Override
			public void run() {
				metaTask.setListener(new ResultCallback<List<MetaMagazineIssueInfo>>() {
					@Override
					public void onResult(Result<List<MetaMagazineIssueInfo>> metaResult) {
						if(metaResult.isSuccess()) {
							List<MetaMagazineIssueInfo> metaInfos = metaResult.getValue();
							System.out.println("metasize = "+metaInfos.size());
							// An empty meta list deletes the local library and saves an empty
							// list. It then posts a failed result, "no meta".
							if(metaInfos.size() > 0) {
								// compare meta magazines and magazines in the DB
								List<String> created = diffIssues(metaInfos, holder.getValue());
								// record the deleted magazines
								notifyResult(differ.getIssues(), ChangeType.Delete);

								// With no new issues the result is "no update" with success false,
								// even though deletions were recorded.
								if (created.size() != 0) {
									// prepare to sync newly added books
									splitIntoBatches(created);

									// Batches run one at a time. Each next batch starts from the
									// previous batch's completion callback.
									syncBatch(batches.get(0));
								} else {
									Result<List<MagazineIssueInfo>> result = new Result<List<MagazineIssueInfo>>(null, "no update", false);
									postResult(result);
								}
							} else {
								// delete library from Database
								new OrmDatabaseManager(context, shopCode).deleteFromServer(holder.getValue(), 0);
								saveMagazines(new ArrayList<MagazineIssueInfo>());
								Result<List<MagazineIssueInfo>> result = new Result<List<MagazineIssueInfo>>(null, "no meta", false);
								postResult(result);
							}
						} else {
							Result<List<MagazineIssueInfo>> result = new Result<List<MagazineIssueInfo>>(null, metaResult.getMessage(), false);
							postResult(result);
						}
					}
				});
			}
		});		
		
		super.onStart(handler);
	}	

	/**
	 * report the progress
	 * @param requestCount
	 */
	private void updateProgress( int requestCount) {
		reportProgress(requestCount, batchCount);

		// Integer percent: with 3 batches, batch 2 reports 2*100/3 = 66.
		reportPercent(requestCount * 100 / batchCount);
	}

	/**
	 * split the created codes into batches of at most 24 items
	 * @param created
	 */
	private void splitIntoBatches(List<String> created) {
        // Example: 50 codes give batches of 24, 24 and 2, so 3 batches. Batches are subList views
        // of created, so created must not be structurally changed while they are pending.
        int totalCount = created.size();
		int batchSize = 24;
		int nOfBatches = totalCount / 24;
		if(totalCount % batchSize != 0) {
			nOfBatches++;
		}
		
		batchCount = nOfBatches;
		
		// start at ZERO
		batchIndex = 0;

        int first = 0;

		for(int index = 0; index < nOfBatches; index++) {
			int last = first + batchSize;
			// check if last request is incomplete (includes less than 'batchSize' items)
			if(last > totalCount) {
				last = totalCount;
			}
			// slice the items into multi-batches and prepared for sync
			List<String> batch = created.subList(first, last);
			batches.add(batch);
			
			// move first index
			first = last;			
		}
	}

	/**
	 * sync the batch
	 * @param batch
	 */
	private void syncBatch(final List<String> batch) {
        // increment the current batch
		batchIndex++;
		// Incremented first, so the first report is 1 of batchCount rather than 0.
		updateProgress(batchIndex);
		
		currentRequest = AppSession.getInstance().getApiClient().getMagazineIssueInfos(batch);
		currentRequest.setListener(new ResultCallback<List<MagazineIssueInfo>>() {
			@Override
			public void onResult(Result<List<MagazineIssueInfo>> magazinesResult) {
				if(magazinesResult.isSuccess()) {
					final List<MagazineIssueInfo> list = magazinesResult.getValue();
					// get file revisions for newly added books/revised books
					mergeRevisions(list);
					// collect cover image files to be downloaded
					final List<CoverDownloader> downloaders = collectCoverTasks(list);
					
					// record the updated magazines (regardless of if they have cover image files)
					notifyResult(list, ChangeType.UpDateResult);
					
					// Both branches save, drop the batch, then either continue or finish; only the
					// trigger differs.
					if(downloaders.size() > 0) {					
						// download assets of the revised/added book
						bookDownloader = new TaskQueue2(downloaders);				
						// Saving and advancing wait until every cover download in the queue has
						// finished.
						bookDownloader.setCompletionListener(new QueueListener() {						
							@Override
							public void onQueueEmpty() {										
								// save magazine issue resources to DB
								saveMagazines(list);

								// remove the finished batch
								batches.remove(batch);

								// start next batch if still has items left
								if(!batches.isEmpty()) {// Done current Batch -> do next Batch
									syncBatch(batches.get(0));
								} else {// Finished Does not has more Batch
									Result<List<MagazineIssueInfo>> result = new Result<List<MagazineIssueInfo>>(null, "library request finished", true);
									postResult(result);
								}
							}
						});
						// start downloading cover image files
						bookDownloader.start(context);
						
					} else {
						// Without covers the continuation is posted rather than run inline, so it
						// runs on handler2's thread.
						handler2.post(new Runnable() {						
							@Override
							public void run() {		
								// save magazine issue resources to DB
								saveMagazines(list);
								
								// remove the finished batch
								batches.remove(batch);
																				
								// start next batch if still has items left
								if(!batches.isEmpty()) {// Done current Batch -> do next Batch
									syncBatch(batches.get(0));
								} else {// Finished Does not has more Batch
									Result<List<MagazineIssueInfo>> result = new Result<List<MagazineIssueInfo>>(null, "library request finished", true);
									postResult(result);
								}
							}
						});
					}
				} else {
					// A failed batch ends the sync, and the remaining batches are never requested.
					postResult(magazinesResult);
				}
			}
		});
		
		// start fetching list of revised books
		currentRequest.start2(context);
	}

	/**
	 * save the list of magazines in DB
	 * @param list
	 */
	private void saveMagazines(List<MagazineIssueInfo> list) {
		new OrmDatabaseManager(context, shopCode).updateMultiMagazine(list, 0);
	}
	
	/**
	 * called when canceled
	 */
	@Override
	protected void onCancel() {
		// Pending batches are dropped first, then the downloader and both requests are stopped.
		batches.clear();
		
		if(bookDownloader != null) {
			bookDownloader.release();
		}
		if(metaTask.isRequesting()) {
			metaTask.cancel();
		}
		if(currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
		
		super.onCancel();
	}

	/**
	 * called when finished
	 */
	@Override
	protected void onFinished() {
		currentRequest = null;
		super.onFinished();
	}
}
