/*
 * Downloads one issue's pages, renders each PDF page into a background JPEG and a thumbnail JPEG,
 * and opens the reader once the cover is ready. reload must run first: it takes the handlers from
 * DownloadManager, gets the page list from cache or network and calls loadPages, whose page loader
 * reports through pageCallback. New pages go into pageMap and a thumbnail thread runs
 * createThumbnails, which queues renders on backgroundHandler, sets pagesReady and then runs any
 * pendingCallback. The cover render and the Add path either open the viewer at once or leave that
 * callback, both under the object's lock. load cancels the work and sets cancelled, which stops
 * later viewer launches.
 */
package melnevex.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import melnevex.lib.config.AppConfig;
import melnevex.lib.config.DisplayUtil;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.ChangeLog;
import melnevex.lib.download.DataHolder;
import melnevex.lib.download.PListCache;
import melnevex.lib.download.PageListLoader;
import melnevex.lib.download.PageLoader;
import melnevex.lib.download.ProgressListener;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.download.SamplePageListLoader;
import melnevex.lib.purchase.listener.StateListener;
import melnevex.lib.task.CallbackTask;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.bookmark.PageSelectListener;
import melnevex.lib.ui.bookmark.ReaderDataSource;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.callback.issue.PageProgressListener;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.custom.PDF;

public class MagazineLoader implements Serializable, StateListener, ReaderDataSource {

    /**
     * Queued render tasks keyed by source page index; each task removes its own entry on the
     * background thread when it finishes or fails, so the map must tolerate concurrent access.
     */
    public Map<Integer, CallbackTask> pendingTasks = new ConcurrentHashMap<Integer, CallbackTask>();
    /**
     * Set by reload; a second reload call throws.
     */
    public boolean started;
    /**
     * The running thumbnail pass; while it is set, an Add batch in pageCallback does not start
     * another pass.
     */
    public CallbackTask currentTask;
    /**
     * Deferred viewer launch, stored in pendingCallback and run by the thumbnail thread after
     * createThumbnails returns.
     */
    public interface DoneCallback {
        void onDone();
    }

    private MagazineLoader() {
    }

    public MagazineLoader(String issueId, Activity activity, IssueItem issueItem, IssueItemController listener, boolean sample) {
        this.issueId = issueId;
        this.activity = activity;
        this.issueView = issueItem;
        this.listener = listener;
        this.sample = sample;
    }

    /**
     * Copies the values first, so tasks removing themselves cannot disturb the loop; only posts
     * that have not started are removed from the handler, and a task already running still
     * finishes.
     */
    private void clearTasks() {
        List<CallbackTask> newList = new ArrayList<CallbackTask>(pendingTasks.values());
        for (CallbackTask task : newList) {
            task.isCallBack = false;
            backgroundHandler.removeCallbacks(task);
        }
        pendingTasks.clear();
        newList.clear();
    }

    public void renderPage(final PageInfo pageInfo, final PageSelectListener listener) {
        try {
            // A page with no entry in pList gets four zero insets, so the whole PDF page is drawn.
            final int[] inset = pList.getPage(pageInfo.getSourcePageIndex()) != null
                    ? pList.getPage(pageInfo.getSourcePageIndex()).getInset() : new int[4];
            Runnable callback = new CallbackTask() {

                private int pageIndex;

                @Override
                public void run() {
                    // Runs on backgroundHandler's thread; a failed render drops the task without
                    // counting the page.
                    pageIndex = pageInfo.getSourcePageIndex();
                    if (!renderPdfPage(pageInfo, inset)) {
                        pendingTasks.remove(pageIndex);
                        return;
                    }
                    // The page counts as loaded once rendering has succeeded.
                    pendingTasks.remove(pageIndex);
                    // loadedCount is also incremented by the thumbnail thread, so both writers
                    // take this lock.
                    synchronized (MagazineLoader.this) {
                        loadedCount++;
                    }
                    if (viewListener != null) {
                        viewListener.onPageLoaded(pageInfo, loadedCount);
                    }
                    // The cover marks the issue's cover as downloaded, then decides under the lock
                    // whether the thumbnail pass has finished; if not, the viewer is opened by
                    // that pass through pendingCallback.
                    if (pageIndex == 0) {
                        issueView.setIsDownloadedCover(true);
                        if (MagazineLoader.this.listener != null) {
                            MagazineLoader.this.listener.reset();
                        }
                        synchronized (MagazineLoader.this) {
                        if (pagesReady) {
                            openViewer();
                        } else {
                            pendingCallback = new DoneCallback() {
                                @Override
                                public void onDone() {
                                    openViewer();
                                }
                            };
                        }
                        }
                    } else {
                        // This listener is the PageSelectListener parameter, not the
                        // IssueItemController field; downloadPage passes null, so pages rendered
                        // from there notify nobody.
                        if (listener != null) {
                            listener.onPageSelected(pageInfo);
                        }
                    }
                }
            };
            // A second render for the same index replaces the map entry, but the earlier post
            // stays queued.
            pendingTasks.put(pageInfo.getSourcePageIndex(), (CallbackTask) callback);
            backgroundHandler.post(callback);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Returns false when the page has no file path or when copying, opening or saving throws; the
     * PDF is opened from a copy in the app cache, not from the downloaded file.
     */
    private boolean renderPdfPage(PageInfo pageInfo, int[] inset) {
        boolean b = false;
        String pdfFile = pageInfo.getFilePath();
        if (pdfFile != null) {
            File sourceFile = new File(pdfFile);
            try {
                File copiedFile = FileUtils.copyToCache(sourceFile, activity, false);
                PDF pdf = new PDF(activity, copiedFile, 2);
                if (pdf != null) {
                    copiedFile.delete();
                }
                b = saveBackground(sourceFile, pdf, inset);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Returns true without drawing anything when the background and thumbnail files already exist,
     * so a page is rendered to disk again only when one is missing. Returns false only when the JPEG encode or the atomic write
     * fails.
     */
    private boolean saveBackground(File sourceFile, PDF pdf, int[] inset) {
        // Stays true when both output files already exist and nothing is drawn.
        boolean b = true;
        File bgFile = getBackgroundFile(sourceFile);
        if (!bgFile.exists() || !getThumbnailFile(sourceFile).exists()) {
            PDF.PageSize pageSize = new PDF.PageSize(pdf.getPDFWidth(), pdf.getPDFHeight());
            // Index 0 and 2 of the inset trim the width, 1 and 3 trim the height; 0 and 1 also
            // give the drawing offset below.
            pageSize.width -= inset[0];
            pageSize.width -= inset[2];

            pageSize.height -= inset[1];
            pageSize.height -= inset[3];
            boolean isWidthOverHeight = FileUtils.isRatioGreater(pageSize.width, pageSize.height, AppConfig.bookListMode, AppConfig.bookListSort);

            int[] newSize = FileUtils.scaleDimensions(pageSize.width, pageSize.height, AppConfig.bookListMode, AppConfig.bookListSort, isWidthOverHeight);
            float ratio;
            // The ratio maps original points to output pixels along the limiting side; for example
            // a 900-wide cropped page with a bound of 450 gives 0.5, so a left inset of 50 becomes
            // a 25-pixel offset.
            if (isWidthOverHeight) {
                ratio = (float) AppConfig.bookListMode / (float) pageSize.width;
            } else {
                ratio = (float) AppConfig.bookListSort / (float) pageSize.height;
            }
            pageSize.width = newSize[0];
            pageSize.height = newSize[1];
            Bitmap bm = Bitmap.createBitmap(pageSize.width, pageSize.height, Bitmap.Config.ARGB_8888);
            pdf.drawPdfToPage(bm, newSize[0], newSize[1], (int) (inset[0] * ratio), (int) (inset[1] * ratio), pageSize.width, pageSize.height);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // The rendered bitmap is scaled once more against the same bounds, and that smaller
            // copy is what gets saved and passed on as the thumbnail source.
            int[] miniSize = FileUtils.scaleDimensions(bm.getWidth(), bm.getHeight(), AppConfig.bookListMode, AppConfig.bookListSort, isWidthOverHeight);

            Bitmap miniBitmap = Bitmap.createScaledBitmap(bm, miniSize[0], miniSize[1], true);
            // The background is JPEG at quality 50; the return value follows only the background
            // write, not the thumbnail write.
            if (miniBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)) {
                b = FileUtils.writeFileAtomic(bgFile, stream.toByteArray(), false);
                saveThumbnail(sourceFile, miniBitmap, isWidthOverHeight);
                miniBitmap.recycle();
            } else {
                b = false;
            }
        }
        return b;
    }

    /**
     * Skips work when the thumbnail exists; it is scaled into the icon size bounds and stored as
     * JPEG at quality 65, and a failed encode or write is ignored.
     */
    private void saveThumbnail(File sourceFile, Bitmap bm, boolean isWidthOverHeight) {

        File thFile = getThumbnailFile(sourceFile);
        if (!thFile.exists()) {

            int[] miniSize = FileUtils.scaleDimensions(bm.getWidth(), bm.getHeight(), DisplayUtil.getSmallIconSize(), DisplayUtil.getLargeIconSize(),
                    isWidthOverHeight);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, miniSize[0], miniSize[1], true);
            if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 65, stream)) {
                FileUtils.writeFileAtomic(thFile, stream.toByteArray(), false);
            }
        }
    }

    /**
     * Creates the bg folder beside the PDF if needed, as a side effect even when only checking for
     * a file; mkdir makes just one level, so the PDF's folder must exist. The file keeps the PDF's
     * name.
     */
    public static File getBackgroundFile(File pdfFile) {
        File folder = new File(pdfFile.getParent(), "bg");
        if (!folder.exists()) {
            folder.mkdir();
        }
        String dir = folder.getPath();
        return new File(dir, pdfFile.getName());
    }

    /**
     * Same layout as getBackgroundFile, under a thumbnail folder beside the PDF.
     */
    public static File getThumbnailFile(File pdfFile) {
        File folder = new File(pdfFile.getParent(), "thumbnail");
        if (!folder.exists()) {
            folder.mkdir();
        }
        return new File(folder, pdfFile.getName());
    }

    /**
     * Pages known so far keyed by source page index; later batches with the same index replace
     * earlier entries.
     */
    private Map<Integer, PageInfo> pageMap = new HashMap<Integer, PageInfo>();
    private boolean coverDone;

    /**
     * Sorted view of pageMap, rebuilt only when its size differs from the map's.
     */
    private List<PageInfo> pageList = new ArrayList<PageInfo>();

    /**
     * Appended by the thumbnail thread under the object's lock and cleared by reset.
     */
    private List<ThumbnailInfo> thumbnails = new ArrayList<ThumbnailInfo>();

    /**
     * Set when a thumbnail pass finishes; read under the lock to choose between opening the viewer
     * now and leaving pendingCallback.
     */
    private boolean pagesReady = false;
    private PageLoader pageLoader;

    private PListCache issueSource;
    private Activity activity;
    private String issueId;
    private IssueItemController events;
    private RequestTask<PListInfo> pListRequest;
    private PListInfo pList;
    private IssueItem issueView;
    private boolean sample;
    private IssueItemController listener;
    /**
     * showing is set by openViewer and stops the Add path from launching the viewer again; load
     * clears both flags.
     */
    private boolean downloading, showing;

    private double progress = 0;

    private double maxProgress = 100;
    private Handler uiHandler;
    private Handler backgroundHandler;
    private int loadedCount;
    private PageProgressListener viewListener;
    /**
     * Set by load; once true, openViewer returns early and final results no longer mark content
     * downloaded.
     */
    private boolean cancelled;

    private PageListLoader issueLoader;

    @Override
    public boolean isReady() {
        // False until loadPages has created a page loader, then whatever that loader reports from
        // isRequesting.
        return pageLoader == null ? false : pageLoader.isRequesting();
    }

    @Override
    public boolean isEmpty() {
        // Reports the cancelled flag set by load.
        return cancelled;
    }

    @Override
    public void setPageListener(PageProgressListener listener) {
        this.viewListener = listener;
    }

    @Override
    public boolean isLoaded() {
        // True while fewer pages have been counted than pageMap holds; 3 counted of 10 known gives
        // true, 10 of 10 gives false.
        return loadedCount < pageMap.size();
    }

    @Override
    public int getPageCount() {
        return loadedCount;
    }

    @Override
    public List<PageInfo> getPages() {
        // Rebuilt and sorted whenever the number of pages in pageMap has changed. The comparator
        // never returns 0, which is acceptable
        // because the map keys make source indices unique.
        if (pageList.size() != pageMap.size()) {
            pageList.clear();
            pageList.addAll(pageMap.values());
            Comparator<PageInfo> comparator = new Comparator<PageInfo>() {
                @Override
                public int compare(PageInfo lhs, PageInfo rhs) {
                    return lhs.getSourcePageIndex() > rhs.getSourcePageIndex() ? 1 : -1;
                }

            };
            Collections.sort(pageList, comparator);
        }

        return pageList;
    }

    @Override
    public Map<Integer, PageInfo> getPageMap() {
        return pageMap;
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onItemSelected(int position) {
        // Integer division drops the remainder, so 2500 becomes 2.
        issueView.setCurrentCoverSize(position / 1000);

    }

    @Override
    public void onItemRemoved(int position) {
        // Same division as onItemSelected, applied to the maximum size.
        issueView.setMaxCoverSize(position / 1000);
    }

    @Override
    public PListInfo getPListInfo() {
        return pList;
    }

    @Override
    public List<ThumbnailInfo> getThumbnails() {
        return thumbnails;
    }

    @Override
    public IssueItem getCurrentIssue() {
        return issueView;
    }

    private ResultCallback<PListInfo> pListCallback;

    @Override
    public void load() {
        // Cancels rather than loads: setting cancelled first keeps callbacks that arrive later
        // from opening the viewer.
        cancelled = true;
        pListCallback = null;
        issueView.clearProgressDownloadListener();
        if (issueSource != null && pListRequest != null) {
            if (pListCallback == null) {
                // The listener is detached before cancelling so a late result cannot reach the old
                // callback.
                pListRequest.setListener((ResultCallback) null);
                pListRequest.cancel();
            } else {
                return;
            }
        }
        if (pageLoader != null) {
            try {
                // Exceptions from cancelling the page loader are ignored so the rest of the
                // teardown still runs.
                pageLoader.cancel();
            } catch (Exception exception) {
            }
        }
        if (issueLoader != null) {
            // Page state and queued renders are cleared only when a page list loader was created.
            issueLoader.release();
            pageMap.clear();
            clearTasks();
            reset();
        }
        downloading = false;
        showing = false;
    }

    @Override
    public void unload() {

        // Only acts after the viewer has been shown; openViewer itself returns early if load has
        // set cancelled.
        if (showing) {
            if (listener != null) {
                listener.reset();
            }
            coverDone = false;
            openViewer();
        }
    }

    private void reset() {
        // The running thumbnail pass keeps going, with its flag cleared, and any deferred viewer
        // launch is dropped.
        if (currentTask != null) {
            currentTask.isCallBack = false;
        }
        thumbnails.clear();
        loadedCount = 0;
        pendingCallback = null;
        currentTask = null;
        pagesReady = false;
    }

    @Override
    public void reload() {
        // One-shot: started is never cleared in this class, so each instance can run reload once.
        if (started) {
            throw new IllegalStateException("Don't start this object many time time");
        }
        uiHandler = DownloadManager.getInstance().getUiHandler();
        activity = DownloadManager.getInstance().getActivity();
        backgroundHandler = DownloadManager.getInstance().getPdfHandler();

        started = true;
        // Stores the issue's JSON, encrypted, in the issue directory before any page work starts.
        File targetFile = new File(FileUtils.getIssueDir(issueView, issueId), "information_issue.ob");
        FileUtils.writeFileAtomicEncrypted(targetFile, issueView.parseToJson().toString().getBytes(), false, false);

        issueSource = new PListCache(issueView, issueView.getMagazineIssueType(), issueId);

        Runnable task = new CallbackTask() {

            @Override
            public void run() {
                final Handler mainThread = DownloadManager.getInstance().getUiHandler();
                // Reads the cached page list on a plain thread, then hands the outcome to the UI
                // handler.
                pList = issueSource.load();
                mainThread.post(new Runnable() {

                    @Override
                    public void run() {
                        // With no cached list, a network request is made; without a network, an
                        // error dialog is shown and the current download is stopped.
                        if (pList == null) {
                            boolean isNetworkAvailable = AppConfig.isNetworkAvailable(activity, false);
                            if (isNetworkAvailable) {
                                pListRequest = issueSource.createRequest();
                                pListCallback = new ResultCallback<PListInfo>() {

                                    @Override
                                    public void onResult(Result<PListInfo> result) {
                                        if (result.isSuccess()) {
                                            pList = result.getValue();
                                            uiHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    loadPages();
                                                }
                                            });
                                        } else {
                                            DialogHelper.showDialog(activity, false, activity.getResources().getString(R.string.errorTitle),
                                                    result.getMessage(), activity.getResources().getString(R.string.errorButton), null, true,
                                                    true, null, null);
                                            // A failed request shows the result message and stops
                                            // the current download; pages are never loaded.
                                            DownloadManager.getInstance().stopCurrent();
                                        }
                                        pListCallback = null;
                                    }
                                };
                                pListRequest.setListener(pListCallback);

                                pListRequest.start2(activity);
                            } else {
                                DialogHelper.showDialog(activity, false, activity.getResources().getString(R.string.noNetworkTitle),

                                        activity.getResources().getString(R.string.noNetworkMessage),
                                        activity.getResources().getString(R.string.noNetworkButton), null, true, true,

                                        null, null);
                                DownloadManager.getInstance().stopCurrent();
                            }
                        } else {
                            // A cached list skips the network and loads pages at once.
                            loadPages();
                        }
                    }
                });
            }
        };
        new Thread(task).start();
    }

    @Override
    public boolean hasContent() {
        return sample;
    }

    private void loadPages() {
        if (issueView != null) {
            // Sample issues use SamplePageListLoader; otherwise the full page list loader is used.
            if (issueView.isSample()) {
                issueLoader = new SamplePageListLoader(issueSource);
            } else {
                issueLoader = new PageListLoader(issueSource);
            }
            DataHolder<List<PageInfo>> resultHolder = issueLoader.getDataHolder();
            final List<PageInfo> pages = resultHolder.getValue();
            // Pages already in the loader's holder get a thumbnail pass right away; the loader
            // reports further pages through pageCallback.
            if (pages.size() > 0) {
                addPages(pages);
                currentTask = new CallbackTask() {
                    @Override
                    public void run() {
                        createThumbnails(pages);
                        synchronized (MagazineLoader.this) {
                        if (pendingCallback != null) {
                            pendingCallback.onDone();
                            pendingCallback = null;
                        }
                        }
                    }
                };
                new Thread(currentTask).start();
            }
            // The loader reports progress and page batches to pageCallback and file events to this
            // object as its StateListener.
            pageLoader = (PageLoader) issueLoader.createTask(resultHolder);
            pageLoader.setFinishListener(events);
            pageLoader.setListener(pageCallback);
            pageLoader.setFileCallback(this);
            pageLoader.start2(activity);

        }
    }

    private void addPages(List<PageInfo> pages) {
        for (PageInfo page : pages) {
            pageMap.put(page.getSourcePageIndex(), page);
        }
    }

    private DoneCallback pendingCallback;

    private ProgressListener<List<PageInfo>> pageCallback = new ProgressListener<List<PageInfo>>() {

        // Final result of the page download; success tells the view listener to cancel its
        // progress display and hands the issue to the controller.
        @Override
        public void onResult(Result<List<PageInfo>> result) {
            Log.d("JDoe.testDownload", "finish Download");
            downloading = false;
            if (!cancelled) {
                issueView.setIsDownloadedContent(true);
                if (result.isSuccess()) {
                    if (viewListener != null) {
                        viewListener.onCancel();
                    }
                    if (listener != null) {
                        listener.setIssue(issueView);
                    }
                }
            }
        }

        @Override
        public void onProgress(int totalItems, int loadedItems) {
        }

        @Override
        public void onPercent(double percent) {
            // Progress is capped below 100, so 100 becomes 99.9 and, after the int cast, 99 is
            // stored.
            if (percent >= 100) {
                percent = 99.9;
            }
            issueView.setCurrentContentSize((int) percent);
            if (viewListener != null) {
                viewListener.onProgress(percent);
            }
        }

        @Override
        public void onResult(final List<PageInfo> pages, ChangeLog.ChangeType action) {
            // Add batches enter pageMap and may open the viewer; Update batches are rendered again
            // page by page.
            if (action == ChangeLog.ChangeType.Add) {
                addPages(pages);
                System.out.println("actionADD listinfo size " + pages.size());
                // The viewer is opened as soon as the cover background exists on disk, or deferred
                // until the thumbnail pass completes (decided under the lock that pass takes to read it).
                if (!showing && hasCover()) {
                    synchronized (MagazineLoader.this) {
                    if (pagesReady) {
                        openViewer();
                    } else {
                        pendingCallback = new DoneCallback() {

                            @Override
                            public void onDone() {
                                openViewer();
                            }
                        };
                    }
                    }
                }
                // When a pass already exists its flag is cleared and no new pass runs for this
                // batch.
                if (currentTask != null) {
                    currentTask.isCallBack = false;
                } else {
                    currentTask = new CallbackTask() {
                        @Override
                        public void run() {
                            createThumbnails(pages);
                            synchronized (MagazineLoader.this) {
                            if (pendingCallback != null) {
                                pendingCallback.onDone();
                                pendingCallback = null;
                            }
                            }
                        }
                    };
                    new Thread(currentTask).start();
                }
            } else if (action == ChangeLog.ChangeType.Update) {
                if (pages.size() > 0) {
                    for (PageInfo pageInfo : pages) {
                        downloadPage(pageInfo);
                    }
                }
            }
        }
    };

    private void downloadPage(final PageInfo pageInfo) {
        renderPage(pageInfo, null);
    }

    /**
     * Pages that already have a thumbnail count as loaded without rendering. Pages without a file
     * path are neither rendered nor counted. pagesReady becomes true once every page has been
     * processed.
     */
    private void createThumbnails(List<PageInfo> pages) {
        // Runs on the thumbnail thread; renders started here are only posted to backgroundHandler,
        // so pagesReady can become true before they finish.
        File magDir = FileUtils.getIssueDirectory(issueView, issueView.getMagazineIssueType());
        for (PageInfo page : pages) {
            int index = page.getSourcePageIndex();
            // Thumbnail path handed to the UI, named after the page index rather than the PDF
            // file.
            String file = magDir.getPath() + "/thumbnail/page_" + index + ".ob";
            String title = "";
            if (pList != null) {
                if (pList.getPage(index) != null && pList.getPage(index).getPageName() != null) {
                    title = pList.getPage(index).getPageName();
                }
            }
            ThumbnailInfo thumbnailInfo = new ThumbnailInfo(index, file, page, title);
            synchronized (MagazineLoader.this) {
                thumbnails.add(thumbnailInfo);
            }
            String pdfFile = page.getFilePath();
            if (pdfFile != null) {
                File sourceFile = new File(pdfFile);
                // A missing thumbnail file queues a render, and the page is counted when that
                // render succeeds; otherwise it is counted here.
                if (!getThumbnailFile(sourceFile).exists()) {
                    downloadPage(page);
                } else {
                    if (index == 0) {
                        issueView.setIsDownloadedCover(true);
                        if (listener != null) {
                            listener.reset();
                        }
                    }
                    synchronized (MagazineLoader.this) {
                        loadedCount++;
                    }
                }
            }
        }
        pagesReady = true;
    }

    private boolean hasCover() {
        // Checks the background of page index 0; this also creates the bg folder if it is missing.
        PageInfo info = pageMap.get(0);
        File sourceFile;
        if (info != null && info.getFilePath() != null) {
            sourceFile = new File(info.getFilePath());
            return getBackgroundFile(sourceFile).exists();
        } else
            return false;
    }

    public void openViewer() {
        // A cancelled loader never launches the viewer, whichever path calls this.
        if (cancelled) return;
        showing = true;
        // The image loader's memory cache is cleared before the viewer starts.
        ImageLoader.getInstance().clearMemoryCache();
        Intent intent = new Intent(activity, ObViewerMainView.class);
        intent.putExtra("buffet", false);
        AppSession.getInstance().getCurrentUser().releaseSessionProvider();
        downloading = false;
        // Sample and full issues start the viewer with different request codes.
        if (issueView.isSample()) {
            activity.startActivityForResult(intent, 68);
        } else {
            activity.startActivityForResult(intent, 91);
        }
    }

}
