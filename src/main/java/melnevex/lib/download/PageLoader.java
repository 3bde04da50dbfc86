/*
 * Loads an issue's page list and fetches whatever page files and interactive widget assets are not
 * yet on disk, reporting progress and list changes to the caller. onStart either requests the page
 * list from ApiClient or reuses the list in the DataHolder. findMissingPages then checks each page
 * file and its plist widgets, and downloadPages turns the gaps into FileListDownloader jobs run by
 * a PageLoader2 on the start handler. Progress is completedCount over totalCount, which the
 * collection code and the download callbacks both change. On finish or cancel the page list is
 * written once, encrypted; mode and apiKey are read during start and saving, so configure belongs
 * before start.
 */
package melnevex.lib.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.download.ChangeLog.ChangeType;
import melnevex.lib.purchase.listener.StateListener;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.interactive.FileSelectListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLoader extends CallbackTask<List<PageInfo>> {
	/**
	 * Supplies the issue state, the storage type (0 means magazine folders, anything else book
	 * folders) and the PListInfo that widget checks read.
	 */
	private PListCache provider;
	/**
	 * An empty value here makes onStart fetch the page list from the server instead of reusing it.
	 */
	private DataHolder<List<PageInfo>> cache;
	private ApiClient api;

	/**
	 * Kept from onStart so downloadPages can post the PageLoader2 setup onto the same handler.
	 */
	private Handler handler5;

	// config
	private String mode;
	private String apiKey;
	private int pageFrom;
	private int pageTo;
	private IssueItem issueInfo;

	/**
	 * Kept so onCancel can cancel the page-list request.
	 */
	private RequestTask<List<PageInfo>> pendingRequest;
	private PageLoader2 downloader;

	/**
	 * The page list whose file paths are filled in place as downloads arrive; savePageList
	 * serialises it.
	 */
	private List<PageInfo> pages;
	/**
	 * Copied from AppConfig.debugMode; when true, collection failures show dialogs and abort the
	 * whole load.
	 */
	private boolean showErrors;
	private String errorMessage;
	/**
	 * Doubles, so getProgress divides without integer truncation. Starts as the page count and
	 * gains one for each collected page that has widgets, standing for that page's asset step.
	 */
	private double totalCount;
	private double completedCount;

	/**
	 * Guards savePageList so it writes only once, because both the finish path and onCancel call
	 * it.
	 */
	private boolean pageListSaved;
	/**
	 * Accumulates the page JSON; the pageListSaved guard keeps it from being filled twice.
	 */
	private JSONArray pageJson = new JSONArray();
	private IssueItemController finishListener;

	/**
	 * Attached only to the separate download for source page 0.
	 */
	private StateListener fileCallback;

	/**
	 * Sink for the page-mode downloads; each delivered file counts one completed step. The file id
	 * is compared with each page's source index as a decimal string, e.g. id "5" matches the page
	 * whose getSourcePageIndex() is 5. The first match gets the new path and is reported as an
	 * Update.
	 */
	private FileSelectListener interactiveCallback = new FileSelectListener() {
		@Override
		public void onFileSelected(FileInfo selection) {
			completedCount++;
			String fileStr = selection.getFileId();

			List<PageInfo> changes = new ArrayList<PageInfo>();
			for (PageInfo page : pages) {
				if (fileStr.equals(Integer.toString(page.getSourcePageIndex()))) {
					page.setFilePath(selection.getFilePath());
					changes.add(page);
					break;
				}
			}
			notifyResult(changes, ChangeType.Update);

			reportPercent(getProgress());
		}
	};

	/**
	 * Listener for per-page asset downloads; counts one step whether or not the result succeeded.
	 */
	private ResultCallback<List<FileInfo>> fileSuccessCallback = new ResultCallback<List<FileInfo>>() {
		@Override
		public void onResult(Result<List<FileInfo>> result) {
			completedCount++;
			reportPercent(getProgress());
		}
	};

	/**
	 * Listener for the page-mode downloads; it only refreshes progress on success and adds no
	 * count, because interactiveCallback already counted each file.
	 */
	private ResultCallback<List<FileInfo>> fileDoneCallback = new ResultCallback<List<FileInfo>>() {
		@Override
		public void onResult(Result<List<FileInfo>> result) {
			if (result.isSuccess()) {
				reportPercent(getProgress());
			}
		}
	};

	// constructor
	public PageLoader(DataHolder<List<PageInfo>> holder, PListCache cache,
			ApiClient service) {
		provider = cache;
		api = service;

		showErrors = AppConfig.debugMode;
		// Read once here; supplies the issue code for createDownload and the value handed to
		// finishListener.
		issueInfo = cache.getState();
		this.cache = holder;
	}

	public void setFileCallback(StateListener listener) {
		fileCallback = listener;
	}

	public void configure(String mode, String key, int from, int to) {
		this.mode = mode;
		apiKey = key;
		pageFrom = from;
		pageTo = to;
	}

	@Override
	protected void onStart(final Handler callback) {
		super.onStart(callback);
		handler5 = callback;
		// An empty holder means no page list yet, so it is requested; otherwise the cached list is
		// reused.
		if (cache.getValue().size() == 0) {
			pendingRequest = api.getBookPages(provider.getState()
					.getIssueCode(), mode);

			pendingRequest.setListener(new ResultCallback<List<PageInfo>>() {
				@Override
				public void onResult(Result<List<PageInfo>> result) {
					if (!result.isSuccess()) {
						// A failed list request is forwarded unchanged and no downloads start.
						postResult(result);
					} else {
						pages = result.getValue();
						totalCount = pages.size();
						notifyResult(pages, ChangeType.Add);

						List<PageInfo> missingPages = findMissingPages(pages);
						// Pages already present count as done, e.g. 10 pages with 3 missing gives
						// 7, so progress starts at 70%.
						completedCount = totalCount - missingPages.size();
						downloadPages(pages, missingPages);
					}
				}
			});

			pendingRequest.start2(context);
		} else {
			this.pages = cache.getValue();
			totalCount = pages.size();
			notifyResult(pages, ChangeType.Add);
			// Offline with a cached list, the pages are still announced as Add, but the task ends
			// with a failed "work offline" result.
			if (AppConfig.isNetworkAvailable(context, false)) {
				List<PageInfo> missingPages = findMissingPages(pages);
				completedCount = totalCount - missingPages.size();

				if (missingPages.size() > 0) {
					downloadPages(pages, missingPages);
				} else {
					// Nothing is missing, so the task ends at once as a success; the page list is
					// not rewritten on this path.
					if (finishListener != null)
						finishListener.setIssue(issueInfo);
					Result<List<PageInfo>> result = new Result<List<PageInfo>>(
							null, "requestPage finish", true);
					postResult(result);
				}
			} else {
				postResult(new Result<List<PageInfo>>(null, "work offline",
						false));
			}
		}
	}

	/**
	 * A page counts as missing when its path is null, its file is absent, the plist has no entry
	 * for it, or any widget fails isWidgetReady. The plist is looked up here by list position i,
	 * whereas collectPageDownloads looks it up by source page index.
	 */
	private List<PageInfo> findMissingPages(List<PageInfo> pages) {
		int num = pages.size();
		List<PageInfo> missingPages = new ArrayList<PageInfo>();

		PageInfo pageInfo;
		for (int i = 0; i < num; i++) {
			pageInfo = pages.get(i);

			String path = pageInfo.getFilePath();
			if (path == null) {
				missingPages.add(pages.get(i));
				continue;
			}
			File file = new File(path);
			PListInfo pList = provider.getPListInfo();
			if (pList == null) {
				// A null plist empties the whole result, dropping any pages already collected, so
				// nothing is downloaded.
				return new ArrayList<PageInfo>();
			}
			if (!file.exists()) {
				missingPages.add(pages.get(i));
			} else {
				PageFullInfo pageInfo1 = pList.getPage(i);
				if (pList.getPage(i) != null) {
					List<WidgetInfo> widgetList = pageInfo1.getListWidget();
					for (WidgetInfo widgetInfo : widgetList) {
						if (!isWidgetReady(widgetInfo, pageInfo, file)) {
							// One unready widget is enough; the break keeps the page from being
							// added more than once.
							missingPages.add(pages.get(i));
							break;
						}
					}
				} else {
					missingPages.add(pages.get(i));
				}
			}
		}

		return missingPages;
	}

	/**
	 * Pages whose file is already in the issue folder only get asset requests. Absent pages are
	 * also queued into page-mode requests: source page 0 alone under index 8898, all others
	 * batched under 8899. Output files are named from the source index, e.g. page_3.ob for index
	 * 3.
	 */
	private void downloadPages(final List<PageInfo> pages,
			List<PageInfo> missingPages) {
		final List<FileListDownloader> downloads = new ArrayList<FileListDownloader>();
		File folder = getIssueDir();

		int num = missingPages.size();
		PageInfo page;
		int sourceIdx;
		File outputFile;
		List<String> pag = new ArrayList<String>();
		FileListDownloader plisDownload = null;

		for (int i = 0; i < num; i++) {
			page = missingPages.get(i);
			sourceIdx = page.getSourcePageIndex();
			outputFile = new File(folder, "page_"
					+ page.getSourcePageIndex() + ".ob");
			List<JSONObject> requests = new ArrayList<JSONObject>();
			if (outputFile.exists()) {
				// The file found on disk counts as a completed step and its path is restored on
				// the page.
				completedCount++;
				// update new source path
				page.setFilePath(outputFile.getPath());
				boolean finished = collectPageDownloads(requests, outputFile,
						sourceIdx);

				// In debug mode a collection failure shows the error, posts a failed result and
				// abandons every download. Otherwise the failure is passed over and this page gets
				// no asset requests.
				if (showErrors && !finished) {
					showErrorDialog(errorMessage);
					postResult(new Result<List<PageInfo>>(null, errorMessage, false));
					return;
				} else if (requests.size() > 0) {
					FileListDownloader download = createDownload(sourceIdx,
							outputFile, requests);
					download.setListener(fileSuccessCallback);
					downloads.add(download);
				}
			} else {
				// Source page 0 gets its own downloader, the only one given the progress listener.
				// It is created paused.
				if (page.getSourcePageIndex() == 0) {
					List<String> pazIdx = new ArrayList<String>();
					pazIdx.add("0");

					JSONObject request = buildRequestJson(pazIdx, "PDF", 8898);
					List<JSONObject> pla = new ArrayList<JSONObject>();
					pla.add(request);
					plisDownload = createDownload(8898, folder, pla);
					plisDownload.enablePageMode();
					plisDownload.setSink(interactiveCallback);
					plisDownload.setListener(fileDoneCallback);
					plisDownload.setProgressListener(fileCallback);
					plisDownload.pause();
				} else
					pag.add(Integer.toString(page.getSourcePageIndex()));
				// Asset checks use the parent folder of outputFile, which is the issue folder, so
				// they work even before the page file exists.
				boolean finished = collectPageDownloads(requests, outputFile,
						sourceIdx);

				if (showErrors && !finished) {
					showErrorDialog(errorMessage);
					postResult(new Result<List<PageInfo>>(null, errorMessage, false));
					return;
				} else if (requests.size() > 0) {
					FileListDownloader download = createDownload(sourceIdx,
							outputFile, requests);
					download.setListener(fileSuccessCallback);
					downloads.add(download);
				}
			}
		}
		if (pag.size() > 0) {
			JSONObject request = buildRequestJson(pag, "PDF", 8899);
			List<JSONObject> pag1 = new ArrayList<JSONObject>();
			pag1.add(request);
			FileListDownloader fileDownload = createDownload(8899, folder, pag1);
			fileDownload.enablePageMode();
			fileDownload.setSink(interactiveCallback);
			fileDownload.setListener(fileDoneCallback);
			// Both add(0) calls leave the order: page 0 download, then the batched page download,
			// then the per-page asset downloads.
			downloads.add(0, fileDownload);
		}
		if (plisDownload != null)
			downloads.add(0, plisDownload);
		if (downloads.size() > 0) {
			// PageLoader2 is built and started on the handler's thread. On finish it saves the
			// page list and reports success only if downloader.isFinished().
			handler5.post(new Runnable() {
				@Override
				public void run() {
					downloader = new PageLoader2(downloads);

					downloader.setFinishListener(new FinishListener() {
						@Override
						public void onFinished() {
							savePageList();
							Result<List<PageInfo>> result = new Result<List<PageInfo>>(null,
								"requestPage finish", downloader.isFinished());
							if (finishListener != null)
								finishListener.setIssue(issueInfo);
							postResult(result);
						}
					});
					downloader.start(handler5, context);
				}
			});
		} else {
			// Nothing to download: the page list is saved and success is posted straight away.
			savePageList();
			Result<List<PageInfo>> result = new Result<List<PageInfo>>(null,
				"requestPage finish", true);
			if (finishListener != null)
				finishListener.setIssue(issueInfo);
			postResult(result);
		}
	}

	private JSONObject buildRequestJson(List<String> pag, String transition,
			int sourceIdx) {
		return api.buildFileRequest(pag, transition, apiKey, sourceIdx);
	}

	private FileListDownloader createDownload(int sourceIdx,
			File outputFile, List<JSONObject> requests) {
		RequestTask<List<FileInfo>> request = api.getAssetFiles(issueInfo
				.getIssueCode(), requests);
		return new FileListDownloader(request, outputFile, apiKey, sourceIdx);
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Plist Error")
				.setMessage(message)
				.setNegativeButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void setFinishListener(IssueItemController controller) {
		this.finishListener = controller;
	}

	private double getProgress() {
		// A percentage, e.g. 7 of 10 gives 70.0. With zero pages, 0/0 in double arithmetic yields
		// NaN rather than throwing.
		return completedCount * 100 / totalCount;
	}

	private void savePageList() {
		// A null list means the list request never succeeded.
		if(pages == null || pageListSaved)
			return;

		// Set before writing, so a failed write is not retried on a later call.
		pageListSaved = true;

		addPagesToJson(pages);

		JSONObject obj = new JSONObject();
		try {
			obj.put("d", pageJson);

			String s1 = obj.toString();
			byte[] data = s1.getBytes("UTF-8");

			// The list is stored as {"d":[...]}, in samplepagelist.ob for Sample mode and
			// pagelist.ob otherwise.
			if(mode.equals("Sample")) {
				writeCacheFile(data, "samplepagelist.ob");
			} else {
				writeCacheFile(data, "pagelist.ob");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

	}

	private void addPagesToJson(List<PageInfo> pages) {
		int count = pages.size();
		PageInfo pageInfo;
		for (int i = 0; i < count; i++) {
			pageInfo = pages.get(i);
			pageJson.put(pageToJson(pageInfo));
		}
	}

	/**
	 * Writes to appDir/<user>/magazine or books/<issue code>/<filename>, creating each level in
	 * turn since mkdir makes only one. The data goes through FileUtils.encryptBytes(data, true).
	 * Returns true only after write and close succeed; failures are logged and give false.
	 */
	private boolean writeCacheFile(byte[] data, String filename) {

		File appDir = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName());
		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File issueType = null;
		if (provider.getType() == 0) {
			issueType = new File(appDir, "magazine");
		} else {
			issueType = new File(appDir, "books");
		}

		if (!issueType.exists()) {
			issueType.mkdir();
		}


		File magazine = new File(issueType, provider.getState().getIssueCode());
		if (!magazine.exists()) {
			magazine.mkdir();
		}


		File payFile = new File(magazine, filename);

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(payFile);
			try {
				fos.write(FileUtils.encryptBytes(data, true));
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds storage root/obmagazines or obbooks/<magazine code>/<issue code>, creating each
	 * missing level. Page files and assets live here, apart from the app directory that holds the
	 * saved page list.
	 */
	private File getIssueDir() {
		IssueItem issue = provider.getState();
		File type;
		if(provider.getType() == 0) {
			type = new File(AppConfig.getStorageRoot(), "obmagazines");
		}
		else {
			type = new File(AppConfig.getStorageRoot(), "obbooks");
		}
		if (!type.exists())
			type.mkdir();

		File magazine = new File(type, issue.getMagazineCode());
		if (!magazine.exists())
			magazine.mkdir();

		File issceFolder = new File(magazine, issue.getIssueCode());
		if (!issceFolder.exists())
			issceFolder.mkdir();

		return issceFolder;
	}

	/**
	 * A JSONException leaves the object holding only the fields put before it.
	 */
	private JSONObject pageToJson(PageInfo page) {
		JSONObject obj = new JSONObject();

		try {
			obj.put("PresentationPageIndex",
					page.getPresentationPageIndex());
			obj.put("SourcePageIndex", page.getSourcePageIndex());
			obj.put("FilePath", page.getFilePath());
			obj.put("Revision", page.getRevision());
			obj.put("PageName", page.getPageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Checks that each asset the widget names exists for this page in the folder holding the page
	 * file. Image scroll widgets judge themselves through verifyWidget and isReady. Types not
	 * listed, and an empty 360 list, count as ready.
	 */
	private boolean isWidgetReady(WidgetInfo widgetInfo, PageInfo pageInfo,
			File path) {
		int sourceIdx = pageInfo.getSourcePageIndex();
		WidgetType type = widgetInfo.getWidgetType();
		switch (type) {
		case PopupVideoButton:
			String videoName = ((PopupVideoButton) widgetInfo)
					.getVideoFileName();
			if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
					videoName, pageInfo.getSourcePageIndex()))
				return false;
			break;
		case EmbeddedVideo:
			String videoName1 = ((EmbeddedVideo) widgetInfo).getID();
			if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
					videoName1, sourceIdx))
				return false;
			break;
		case SlideshowButton:
			SlideshowButton slideshow = (SlideshowButton) widgetInfo;
			Iterator<String> itrImg = slideshow.getImageFileNames().iterator();
			while (itrImg.hasNext()) {
				if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
						itrImg.next(), sourceIdx))
					return false;
			}
			break;
		case AudioPlayer:
			String audioName = ((AudioPlayer) widgetInfo)
					.getAudioFileName();
			if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
					audioName, sourceIdx))
				return false;
			break;
		case ImageWidget:
			String imageName = ((ImageWidget) widgetInfo)
					.getImageFileName();
			if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
					imageName, sourceIdx))
				return false;
			break;
		case ImageScrollWidget:
			ImageScrollWidget imageScroll = (ImageScrollWidget) widgetInfo;
			imageScroll.verifyWidget(pageInfo);
			if (!imageScroll.isReady())
				return false;
			break;
		case ImageView360:
			List<String> imgList = ((ImageView360) widgetInfo)
					.getListName();
			if (imgList.size() > 0) {
				Iterator<String> itrImg1 = imgList.iterator();
				while (itrImg1.hasNext()) {
					if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
							itrImg1.next(), sourceIdx))
						return false;
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Appends one request object per group of assets that are absent for each widget, recursing
	 * into the sub-widgets of image scroll widgets.
	 */
	private void collectWidgetDownloads(List<JSONObject> downloadingList,
			File path, int sourceIdx, List<WidgetInfo> listWidget) {
		String videoName;
		for (WidgetInfo widgetInfo : listWidget) {
			WidgetType type = widgetInfo.getWidgetType();
			try {
				switch (type) {
				case PopupVideoButton:
					videoName = ((PopupVideoButton) widgetInfo)
							.getVideoFileName();
					if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
							videoName, sourceIdx)) {
						// Videos are requested under two names, the original and an "_android"
						// variant, e.g. "intro.mp4" and "intro_android.mp4". A name without '.'
						// makes substring throw, and the catch below takes it.
						int videoIndex = videoName.lastIndexOf('.');
						String videoFormat = videoName.substring(videoIndex + 1);
						String androidName = videoName.substring(0, videoIndex)
								+ "_android." + videoFormat;
						videoFormat = videoFormat.toUpperCase();
						List<String> videoList = new ArrayList<String>();
						videoList.add(videoName);
						videoList.add(androidName);
						downloadingList.add(api.buildFileRequest(videoList,
								"DEFUALT", "INTERACTIVE", sourceIdx));
					}
					break;
				case EmbeddedVideo:
					String embeddedVideoName = ((EmbeddedVideo) widgetInfo)
							.getID();
					if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
							embeddedVideoName, sourceIdx)) {
						int videoIndex1 = embeddedVideoName.lastIndexOf('.');
						String videoFormat1 = embeddedVideoName.substring(videoIndex1 + 1);
						String androidName1 = embeddedVideoName.substring(0,
								videoIndex1)
								+ "_android." + videoFormat1;
						videoFormat1 = videoFormat1.toUpperCase();
						List<String> embeddedList = new ArrayList<String>();
						embeddedList.add(embeddedVideoName);
						embeddedList.add(androidName1);
						downloadingList.add(api.buildFileRequest(embeddedList,
								"DEFUALT", "INTERACTIVE", sourceIdx));
					}
					break;
				case SlideshowButton:
					SlideshowButton slideshow = (SlideshowButton) widgetInfo;
					List<String> slidePng = new ArrayList<String>();
					List<String> slideJpg = new ArrayList<String>();
					List<String> imgList = slideshow.getImageFileNames();
					for (String imgName : imgList) {
						if (!FileUtils.hasInteractiveAssetAt(path
								.getParentFile(), imgName, sourceIdx)) {
							String imageFormat = imgName
									.substring(imgName.lastIndexOf('.') + 1);
							imageFormat = imageFormat.toUpperCase();
							// Slideshow images are split into a PNG request and one request for
							// every other extension.
							if (imageFormat.equals("PNG"))
								slidePng.add(imgName);
							else
								slideJpg.add(imgName);
						}
					}
					if (slidePng.size() > 0)
						downloadingList.add(api.buildFileRequest(slidePng,
								"DEFUALT", "INTERACTIVE", sourceIdx));
					if (slideJpg.size() > 0)
						downloadingList.add(api.buildFileRequest(slideJpg,
								"DEFUALT", "INTERACTIVE", sourceIdx));
					break;
				case AudioPlayer:
					String audioName = ((AudioPlayer) widgetInfo)
							.getAudioFileName();
					if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
							audioName, sourceIdx)) {
						String audioFormat = audioName.substring(audioName
								.lastIndexOf('.') + 1);
						audioFormat = audioFormat.toUpperCase();
						List<String> audioList = new ArrayList<String>();
						audioList.add(audioName);
						downloadingList.add(api.buildFileRequest(audioList,
								"DEFUALT", "INTERACTIVE", sourceIdx));
					}
					break;
				case ImageWidget:
					String imageName = ((ImageWidget) widgetInfo)
							.getImageFileName();
					if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
							imageName, sourceIdx)) {
						String imageFormat = imageName.substring(imageName
								.lastIndexOf('.') + 1);
						imageFormat = imageFormat.toUpperCase();
						List<String> imageList = new ArrayList<String>();
						imageList.add(imageName);
						downloadingList.add(api.buildFileRequest(imageList,
								"DEFUALT", "INTERACTIVE", sourceIdx));
					}
					break;
				case ImageScrollWidget:
					ImageScrollWidget imageScroll = (ImageScrollWidget) widgetInfo;
					List<String> imagePng = new ArrayList<String>();
					List<String> imageJpg = new ArrayList<String>();
					List<ImageWidget> imageScrollImage = imageScroll
							.getListImageWidget();
					for (ImageWidget subimageWidget : imageScrollImage) {
						imageName = subimageWidget.getImageFileName();
						String imageFormat2 = imageName.substring(imageName
								.lastIndexOf('.') + 1);
						imageFormat2 = imageFormat2.toUpperCase();
						if (!FileUtils.hasInteractiveAssetAt(path
								.getParentFile(), imageName, sourceIdx)) {
							if (imageFormat2.equals("PNG"))
								imagePng.add(imageName);
							else
								imageJpg.add(imageName);
						}
						// These adds sit inside the loop over sub-images, so they run once per
						// sub-image with the lists gathered so far.
						if (imagePng.size() > 0)
							downloadingList.add(api.buildFileRequest(imagePng,
									"DEFUALT", "INTERACTIVE", sourceIdx));
						if (imageJpg.size() > 0)
							downloadingList.add(api.buildFileRequest(imageJpg,
									"DEFUALT", "INTERACTIVE", sourceIdx));
						collectWidgetDownloads(downloadingList, path,
								sourceIdx, subimageWidget.getSubWidget());
					}
					collectWidgetDownloads(downloadingList, path, sourceIdx,
							imageScroll.getSubWidget());
					break;
				case ImageView360:
					List<String> imageList360 = ((ImageView360) widgetInfo).getListName();
					List<String> png360 = new ArrayList<String>();
					List<String> jpg360 = new ArrayList<String>();
					if (imageList360.size()>0) {

						for (String nameImage360 : imageList360){
							if (!FileUtils.hasInteractiveAssetAt(path.getParentFile(),
									nameImage360, sourceIdx))
							{
								String nameFormat360 = nameImage360.substring(nameImage360
										.lastIndexOf('.') + 1);
								nameFormat360 = nameFormat360.toUpperCase();
								if(nameFormat360.equals("PNG"))
									png360.add(nameImage360);
								else
									jpg360.add(nameImage360);
							}
						}
					}
					if (png360.size() > 0)
						downloadingList.add(api.buildFileRequest(png360,
								"DEFUALT", "INTERACTIVE", sourceIdx));
					if (jpg360.size() > 0)
						downloadingList.add(api.buildFileRequest(jpg360,
								"DEFUALT", "INTERACTIVE", sourceIdx));
				}

			} catch (Exception e) {
				// Failures are caught per widget so the remaining widgets are still examined. In
				// debug mode the widget type is appended to errorMessage.
				if (showErrors)
					errorMessage += "source " + sourceIdx + " error interactive " + widgetInfo.getWidgetType().name();
			} finally {
				// Runs after every widget, so once errorMessage is set in debug mode a dialog
				// appears for each later widget as well.
				if (showErrors && errorMessage != null)
					new AlertDialog.Builder(context)
							.setTitle("error Plist ")
							.setMessage(errorMessage)
							.create().show();
			}

		}
	}

	/**
	 * Returns false with errorMessage set when the plist or this page's entry is missing. Each
	 * page with widgets adds one step to totalCount, completed at once if no asset is needed. E.g.
	 * 4 pages with one present file missing from the list: completed goes 3 to 4, total 4 to 5,
	 * then completed 5 gives 100%.
	 */
	private boolean collectPageDownloads(List<JSONObject> downloadingList,
			File path, int sourceIdx) {
		PListInfo pList = provider.getPListInfo();
		if (pList == null) {
			errorMessage = "plist is null";
			return false;
		} else {
			List<WidgetInfo> listWidget;
			try {
				listWidget = pList.getPage(sourceIdx)
						.getListWidget();
			} catch (NullPointerException e) {
				// getPage returning null surfaces here as a NullPointerException; a toast shows
				// the page index.
				Toast.makeText(context, " on page " + sourceIdx,
						Toast.LENGTH_SHORT).show();
				errorMessage = "error page " + sourceIdx;
				return false;
			}
			if (listWidget.size() > 0) {
				totalCount++;
				collectWidgetDownloads(downloadingList, path, sourceIdx,
						listWidget);
				// downloadingList is the fresh per-page list from downloadPages, so this tests
				// only this page's requests.
				if (downloadingList.size() <= 0) {
					completedCount++;
				}
			}
		}

		return true;
	}

	@Override
	protected void onCancel() {
		// Either stage may be active. The page list is saved after stopping; the pageListSaved
		// guard prevents a second write.
		if (downloader != null) {
			downloader.stop();
			savePageList();
		}
		if (pendingRequest != null) {
			pendingRequest.cancel();
			savePageList();
		}
		super.onCancel();
	}

}
