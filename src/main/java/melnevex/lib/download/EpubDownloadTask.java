/*
 * Makes sure an issue's EPUB content is present in its base folder and records its details in an
 * epInfo.ob file. When the holder is null or no book.ob file exists, it asks the ApiClient for the
 * issue's file list, takes the first entry, and either downloads book.zip or, if book.ob is
 * already there, records that file. A finished lookup marks the EpubInfo complete, saves it and
 * posts success; errors post a failure carrying a message.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.FileInfo;
import melnevex.lib.purchase.listener.StateListener;
import melnevex.lib.ui.callback.issue.IssueItem;

import org.json.JSONObject;

public class EpubDownloadTask extends CallbackTask<EpubInfo> {
	
	private File rootDir;
	private IssueItem issueSource;
	private DataHolder<EpubInfo> holder;
	private EpubInfo epubInfo;
	private RequestTask<List<FileInfo>> fileListTask;
	private FileInfo fileInfo;
	private File downloadedZip;
	private File baseDir;
	private Handler handler4;
	private ApiClient dataSource;
	private StateListener callback;

	public void setCallback(StateListener callback) {
		this.callback = callback;
	}

	public EpubDownloadTask(DataHolder<EpubInfo> holder, IssueItem issueSource, ApiClient dataSource) {
		this.issueSource = issueSource;
		this.holder = holder;
		this.dataSource = dataSource;
	}

	@Override
	protected void onStart(Handler handler) {
		super.onStart(handler);
		this.handler4 = handler;
		if (holder == null) {
			fetchFileList();
		} else {
			// With a holder, the stored info is reused; if book.ob exists and the info is already
			// complete, no request is made and nothing is posted.
			epubInfo = holder.getValue();
			File bookFile = new File(getBaseDir(), "book.ob");
			if (bookFile.exists() == false ) {
				fetchFileList();
			} else if (epubInfo.isComplete() == false) {
				epubInfo.complete();
				saveEpubInfo();
				postResult(Result.success(epubInfo, "complete file."));
			}
		}
	}

	private void fetchFileList() {
		List<String> fileNames = new ArrayList<String>();
		fileNames.add("0");
		// Asks for a single file named "0" of kind EPUB/PAGE; only the first returned FileInfo is
		// used.
		JSONObject info = dataSource.buildFileRequest(fileNames, "EPUB", "PAGE", 0);
		List<JSONObject> parameters = new ArrayList<JSONObject>();
		parameters.add(info);
		fileListTask = dataSource.getAssetFiles(issueSource.getIssueCode(), parameters);
		fileListTask.setListener(new ResultCallback<List<FileInfo>>() {
			public void onResult(Result<List<FileInfo>> result) {
				if (result.isSuccess()) {
					List<FileInfo> fileList = result.getValue();
					if (fileList.size() > 0) {
						fileInfo = fileList.get(0);
						File bookFile = new File(getBaseDir(), "book.ob");
						if (bookFile.exists() == false ) {
							downloadZip();
						} else {
							// The existing book.ob is recorded with the PP and PS values from the
							// file info, without downloading.
							epubInfo = new EpubInfo(bookFile.getPath(), fileInfo.getPP(), fileInfo.getPS());
							epubInfo.complete();
							saveEpubInfo();
							postResult(Result.success(epubInfo, "download complete"));
						}
					} else {
						Result<EpubInfo> error = new Result<EpubInfo>(null, "file not found.", false);
						postResult(error);
					}
				} else {
					Result<EpubInfo> error = new Result<EpubInfo>(null, result.getMessage(), false);
					postResult(error);
				}
			}
		});
		fileListTask.start2(context);
	}
	
	private File getRootDir() {
		if (rootDir == null) {
			rootDir = FileUtils.getEpubDirectory(issueSource);
		}
		return rootDir;
	}

	private File getBaseDir() {
		if (baseDir == null) {
			// mkdir creates only the last level, so the directory from FileUtils.getEpubDirectory
			// must already exist.
			baseDir = new File(getRootDir(), "base");
			if (!baseDir.exists()) {
				baseDir.mkdir();
			}
		}
		return baseDir;
	}

	private void downloadZip() {
		// The StateListener from setCallback is handed to the downloader, so it must be set before
		// start to receive the downloader's updates.
		FileDownloader downloader = new FileDownloader(fileInfo.getPrimaryUrl(), getBaseDir(), "book.zip", callback, false);
		downloader.setListener(new ResultCallback<File>() {
			@Override
			public void onResult(Result<File> result) {
				if (result.isSuccess()) {
					downloadedZip = result.getValue();
					File baseDir = new File(getRootDir(), "base");
					if (!baseDir.exists()) {
						baseDir.mkdir();
					}
					File bookFile = new File(baseDir, "book.zip");
					// The downloaded file is moved to base/book.zip, and the new EpubInfo points
					// at that zip path.
					downloadedZip.renameTo(bookFile);
					epubInfo = new EpubInfo(bookFile.getPath(), fileInfo.getPP(), fileInfo.getPS());
					epubInfo.complete();
					saveEpubInfo();
					
					postResult(Result.success(epubInfo, "download complete"));
				} else {
					Result<EpubInfo> error = new Result<EpubInfo>(null, result.getMessage(), false);
					postResult(error);
				}
			}
		});
		downloader.start2(context);
	}

	private void saveEpubInfo() {
		String epubInfoString = epubInfo.parseToJson().toString();
		// Written to the issue folder for the current user, not the EPUB folder, through
		// writeFileAtomic.
		File infoFile = new File(FileUtils.getIssueDir(issueSource, AppSession.getInstance().getCurrentUser().getUserName()), "epInfo.ob");
		// getBytes() uses the platform default charset.
		byte[] epInfo = epubInfoString.getBytes();
		FileUtils.writeFileAtomic(infoFile, epInfo, false);
	}
}
