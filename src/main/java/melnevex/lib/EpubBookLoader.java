/*
 * Loads an EPUB issue for the reader and opens it in EPUBActivity. reload() prepares a fresh
 * EpubInfoPacker and the handler, then startLoading picks one of three paths from the current
 * user's stored EpubInfo: download the archive, unzip and convert it, or open the encrypted copy
 * made by an earlier run. The unzip path writes every resource into a "source" folder and stores
 * the whole book encrypted as book.ob. Extraction and opening run as CallbackTasks posted to the
 * handler, and every path ends in onBookReady. The cancelled flag, contentReady and state are
 * shared across these steps, and load() resets them.
 */
package melnevex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.epub.EpubWriter;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.IOUtils;

import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.EpubInfoPacker;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.ChangeLog;
import melnevex.lib.download.DataHolder;
import melnevex.lib.download.EpubDownloadTask;
import melnevex.lib.download.EpubInfoLoader;
import melnevex.lib.download.ProgressListener;
import melnevex.lib.download.Result;
import melnevex.lib.purchase.listener.StateListener;
import melnevex.lib.task.CallbackTask;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.bookmark.IssueItemController;
import melnevex.lib.ui.bookmark.ReaderDataSource;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.callback.issue.PageProgressListener;

public class EpubBookLoader implements StateListener, ReaderDataSource {

	/**
	 * Downloading is set in startDownload and Extracting in extractAndOpen; load() and onBookReady
	 * set Blank.
	 */
	public enum LoadState{Blank, Downloading, Extracting, Complete};

	public Book book;

	public LoadState state = LoadState.Blank;

	private Activity activity;
	private Handler handler;

	private IssueItemController listener;
	private IssueItem view;
	/**
	 * Set true by load() and false by reload(); onBookReady checks it so a reset stops a pending
	 * launch of the reader.
	 */
	private boolean cancelled;
	/**
	 * True only after onBookReady has started the reader; unload() uses it to reopen the same
	 * book.
	 */
	private boolean contentReady;
	private EpubInfoPacker epubInfoPacker;
	/**
	 * Non-null only while a download is running; it is cleared by load() and at the end of the
	 * download result.
	 */
	private EpubDownloadTask downloadTask;

	private CallbackTask extractTask;
	private CallbackTask openTask;

	public EpubBookLoader(Activity activity, IssueItem view, IssueItemController listener){
		this.activity = activity;
		this.view = view;
		this.listener = listener;
	}

	@Override
	public IssueItem getCurrentIssue() {
		return this.view;
	}

	@Override
	public PListInfo getPListInfo(){
		return null;
	}

	@Override
	public List<ThumbnailInfo> getThumbnails(){
		return null;
	}

	@Override
	public List<PageInfo> getPages() {
		return null;
	}

	@Override
	public int getPageCount(){
		return 0;
	}

	@Override
	public Map<Integer, PageInfo> getPageMap(){
		return null;
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public boolean isReady() {
		// Reports false whenever no download task exists.
		return (this.downloadTask == null) ? false : this.downloadTask.isRequesting();
	}

	@Override
	public boolean isEmpty(){
		return true;
	}

	@Override
	public void setPageListener(PageProgressListener listener) {
	}

	@Override
	public void load(){
		// Acts as a reset: the flag stops any queued extract or open task from launching the
		// reader when it finishes.
		this.cancelled = true;
		if(this.downloadTask != null){
			this.downloadTask.cancel();
			this.downloadTask = null;
		}
		this.contentReady = false;
		this.state = LoadState.Blank;
	}

	@Override
	public void unload(){
		if(this.contentReady){
			// Reopens the reader with the book and packer already held, without reading any files
			// again.
			onBookReady(this.epubInfoPacker, this.book);
		}
	}

	@Override
	public void reload(){
		// The handler has to be set before startLoading, because every extract and open task is
		// posted to it.
		this.handler = DownloadManager.getInstance().getPdfHandler();
		this.epubInfoPacker = new EpubInfoPacker(view);
		this.cancelled = false;
		startLoading();
	}

	@Override
	public boolean hasContent() {
		return false;
	}

	@Override
	public void onFinished() {
	}

	@Override
	public void onItemSelected(int id) {
		// Integer division, so id 2500 gives a cover size of 2.
		view.setCurrentCoverSize(id / 1000);
	}

	@Override
	public void onItemRemoved(int id) {
		view.setMaxCoverSize(id / 1000);
	}

	/**
	 * Start Loading EpubInfo
	 */
	private void startLoading(){
		EpubInfoLoader epubInfoLoader = AppSession.getInstance().getCurrentUser().getEpubInfoLoader(this.epubInfoPacker.getMagazineIssueInfo());
		DataHolder<EpubInfo> holder = epubInfoLoader.getDataHolder();
		// No holder or an incomplete EpubInfo leads to a download; a complete but unextracted one
		// is unzipped and converted; otherwise the cached book.ob is decrypted and opened.
		if(holder == null){
			this.startDownload(epubInfoLoader);
		} else{
			EpubInfo epubInfo = holder.getValue();
			this.epubInfoPacker.setEpubInfo(epubInfo);
			if(!epubInfo.isComplete()){
				startDownload(epubInfoLoader);
			} else{
				Log.d("epub", "isExtracted = " + epubInfo.isExtracted());
				if(!epubInfo.isExtracted()){
					extractTask = new CallbackTask() {
						@Override
						public void run() {
							extractAndOpen(epubInfoPacker);
						}
					};
					handler.post(extractTask);
				} else{
					openTask = new CallbackTask() {
						@Override
						public void run() {
							Book book = readCachedBook(epubInfoPacker);
							onBookReady(epubInfoPacker, book);
						}
					};
					handler.post(openTask);

				}
			}
		}
	}

	/**
	 * Read cached book from ob file.
	 *
	 * @param epubInfoPacker epub info packer
	 * @return cached book
	 */
	private Book readCachedBook(EpubInfoPacker epubInfoPacker){
		EpubInfo epubInfo = epubInfoPacker.getEpubInfo();
		File epubFile = new File(epubInfo.getFilePath());
		File bookFile = new File(epubInfoPacker.getBaseDir(), "book.ob");

		Book book = null;
		FileInputStream fileInputStream = null;
		try{
			fileInputStream = new FileInputStream(bookFile);
			// book.ob here is the copy written through the encrypt cipher in extractAndOpen, so
			// reading it through the decrypt cipher gives back plain EPUB data.
			Cipher decryptCipher = FileUtils.createDecryptCipher(false);
			CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, decryptCipher);
			EpubReader epubReader = new EpubReader();
			book = epubReader.readEpub(cipherInputStream);
			assignChapterTitles(book);
		} catch(Exception e){
			e.printStackTrace();
			// Any failure (missing file, cipher or parse error) gives null, which onBookReady
			// reports with a toast.
			book = null;
		} finally{
			IOUtils.closeQuietly(fileInputStream);
		}
		return book;
	}

	/**
	 * Convert epub to ob files and read.
	 *
	 * @param epubInfoPacker epubInfoPacker
	 * @return book
	 */
	private Book convertAndReadBook(EpubInfoPacker epubInfoPacker){
		EpubInfo epubInfo = epubInfoPacker.getEpubInfo();
		File epubFile = new File(epubInfo.getFilePath());

		// After conversion book.ob is still the unencrypted EPUB, so it is read without a cipher
		// and then deleted; extractAndOpen later writes the encrypted book.ob in its place.
		if(this.convertEpubToOb(epubFile, epubInfoPacker)){
			File bookFile = new File(epubInfoPacker.getBaseDir(), "book.ob");
			FileInputStream fileInputStream = null;
			try{
				fileInputStream = new FileInputStream(bookFile);
				EpubReader epubReader = new EpubReader();
				Book book = epubReader.readEpub(fileInputStream);
				IOUtils.closeQuietly(fileInputStream);
				bookFile.delete();
				return book;
			} catch(Exception e){
				e.printStackTrace();
				IOUtils.closeQuietly(fileInputStream);
			}
		}
		return null;
	}

	private String stripExtension(String str) {
		// Cuts at the last dot: "chapter1.xhtml" becomes "chapter1", "a.b.html" becomes "a.b", and
		// a string with no dot is returned unchanged.
		return str.contains(".") ? str.substring(0, str.lastIndexOf(".")) : str;
	}

	/**
	 * Assign titles to the spine resources. Leading entries without a TOC entry
	 * get their resource id without extension, the rest take the TOC titles in order.
	 *
	 * @param book book
	 */
	private void assignChapterTitles(Book book) {
		List<SpineReference> spineList = book.getSpine().getSpineReferences();
		List<TOCReference> tocList = book.getTableOfContents().getTocReferences();
		// With 5 spine entries and 3 top-level TOC entries, diff is 2: the first 2 spine entries
		// take their id titles and the remaining 3 take TOC titles 0, 1 and 2. If the TOC is
		// longer, diff is negative and every spine entry takes a TOC title in order.
		int diff = spineList.size() - tocList.size();
		int i = 0;
		int j = 0;
		for (SpineReference reference : spineList) {
			if (i < diff) {
				reference.getResource().setTitle(stripExtension(reference.getResourceId()));
				i++;
			} else {
				reference.getResource().setTitle(tocList.get(j).getTitle());
				j++;
			}
		}
	}

	public Book getBook(){
		return this.book;
	}

	/**
	 * Opens the reader once the book is ready, or shows an error when it could not be read.
	 * @param epubInfoPacker epub info packer
	 * @param book book object
	 */
	private void onBookReady(EpubInfoPacker epubInfoPacker, Book book){
		// If load() ran in the meantime, the result is dropped and nothing is stored or shown.
		if(!this.cancelled){
			this.state = LoadState.Blank;
			SharedPreferences preferences = AppDateUtils.getReadingPreferences(this.activity);
			// Marks the issue code as true in the reading preferences before checking whether the
			// book could be read.
			preferences.edit().putBoolean(epubInfoPacker.getMagazineIssueInfo().getIssueCode(), true).commit();
			this.book = book;

			if(book == null){
				Toast.makeText(this.activity, "There was an error on this EPUB file. Contact support for more information", Toast.LENGTH_SHORT).show();
			} else{
				Intent intent = new Intent(this.activity, EPUBActivity.class);
				// The reader gets the issue folder; writeResources has placed the resource files
				// in its "source" subfolder.
				intent.putExtra("targetFolder", epubInfoPacker.getDir().getPath());
				intent.putExtra("isJuststart", true);
				// Save the issue information next to the book.
				File dirIssue = FileUtils.getIssueDir(epubInfoPacker.getMagazineIssueInfo(), AppSession.getInstance().getCurrentUser().getUserName());
				File file = new File(dirIssue, "information_issue.ob");
				byte[] data = epubInfoPacker.getMagazineIssueInfo().parseToJson().toString().getBytes();
				// The issue metadata is stored as encrypted JSON in the user's issue directory.
				FileUtils.writeFileAtomicEncrypted(file, data,false,false);
				// Checked again because load() may run while the information file is being
				// written.
				if(!this.cancelled){
					this.view.setIsDownloadedCover(true);
					this.view.setIsDownloadedContent(true);
					this.contentReady = true;
					this.activity.startActivity(intent);
				}
			}
		}
	}

	private void extractAndOpen(EpubInfoPacker epubInfoPacker) {
		// Runs inside a task posted to the handler.
		this.state = LoadState.Extracting;
		Book book = convertAndReadBook(epubInfoPacker);
		if(book != null){
			try{
				// The encrypted copy and the extracted flag are written only if every resource was
				// written; otherwise control falls through to the cached-book fallback.
				if(writeResources(epubInfoPacker.getDir(), book)){
					assignChapterTitles(book);
					EpubInfo epubInfo = epubInfoPacker.getEpubInfo();
					if(epubInfo != null){
						// The loop only logs resources whose id contains "ncx"; it does not change
						// the book.
						for (Resource resource : book.getResources().getAll()) {
							if(resource.getId().contains("ncx")){
								Log.d("ncx","skip");
							}
						}
						File bookFile = new File(epubInfoPacker.getBaseDir(), "book.zip");
						bookFile.delete();

						// Save the extracted book encrypted as ob file.
						bookFile = new File(epubInfoPacker.getBaseDir(), "book.ob");
						// The book is written through the encrypt cipher so that readCachedBook
						// can decrypt it on later opens.
						FileOutputStream fileOutputStream = new FileOutputStream(bookFile);
						Cipher cipher = FileUtils.createEncryptCipher(false);
						CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
						EpubWriter epubWriter = new EpubWriter();
						epubWriter.write(book, cipherOutputStream);

						// Change extracted to true because the book is already extracted.
						epubInfo.extracted();
						// Saving the flag makes the next startLoading take the open-cached path
						// instead of extracting again.
						this.saveEpubInfo(epubInfoPacker);
						onBookReady(epubInfoPacker, book);
					}
					// Returns even when epubInfo is null, so the fallback below is skipped in that
					// case.
					return;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		// Reached when conversion, reading, resource writing or the encryption step fails; it
		// tries a book.ob left by an earlier extraction.
		Book book1 = readCachedBook(epubInfoPacker);
		if(book1 != null){
			onBookReady(epubInfoPacker, book1);
		} else{
			Toast.makeText(activity, "The problem occurred while trying to open a book.", Toast.LENGTH_LONG).show();
		}
	}

	private void saveEpubInfo(EpubInfoPacker epubInfoPacker){
		// Stored as plain JSON through writeFileAtomic, unlike the encrypted information file
		// written in onBookReady.
		String epubData = epubInfoPacker.getEpubInfo().parseToJson().toString();
		File dirIssue = FileUtils.getIssueDir(epubInfoPacker.getMagazineIssueInfo(), AppSession.getInstance().getCurrentUser().getUserName());
		File file = new File(dirIssue, "epInfo.ob");
		FileUtils.writeFileAtomic(file, epubData.getBytes(),false);
	}

	private boolean convertEpubToOb(File epubFile, EpubInfoPacker epubInfoPacker){
		EpubInfo epubInfo = epubInfoPacker.getEpubInfo();
		// The archive password comes from decrypting getPP() with getPS(); it is used only when
		// the zip is encrypted.
		String PP = FileUtils.decryptString(epubInfo.getPP(), epubInfo.getPS());

		try{
			ZipFile archive = new ZipFile(epubFile);
			if(archive.isEncrypted()){
				archive.setPassword(PP);
			}

			File baseDir = epubInfoPacker.getBaseDir();
			if(!baseDir.exists()){
				baseDir.mkdir();
			}

			// The archive is expected to contain book.epub, which is renamed to book.ob. The
			// rename result is not checked: true is returned once extractAll completes.
			archive.extractAll(baseDir.getPath());

			File from = new File(baseDir, "book.epub");
			File to = new File(baseDir, "book.ob");
			from.renameTo(to);
			return true;
		}
		catch(ZipException e){
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Start the download task for the epub file.
	 *
	 * @param epubInfoLoader epub info loader
	 */
	private void startDownload(EpubInfoLoader epubInfoLoader){
		this.state = LoadState.Downloading;
		// The task is created from the loader's own data holder.
		this.downloadTask = (EpubDownloadTask)epubInfoLoader.createTask(epubInfoLoader.getDataHolder());
		this.downloadTask.setListener(new ProgressListener<EpubInfo>(){
			@Override
			public void onPercent(double percent) {
			}

			@Override
			public void onResult(EpubInfo result, ChangeLog.ChangeType changeType) {
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onResult(Result<EpubInfo> result) {
				// On success the new EpubInfo goes into the packer and extraction is posted to the
				// handler, with onFinished run on the UI thread afterwards; on failure the result
				// message is shown. In both cases downloadTask is cleared, so isReady then returns
				// false.
				if(result.isSuccess()){
					view.setIsDownloadedCover(true);
					epubInfoPacker.setEpubInfo(result.getValue());

					extractTask = new CallbackTask() {
						@Override
						public void run() {
							extractAndOpen(epubInfoPacker);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onFinished();
								}
							});
						}
					};
					handler.post(extractTask);
				} else{
					Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
				}
				downloadTask = null;
			}
		});

		// This loader is passed as the task's StateListener callback.
		this.downloadTask.setCallback(this);
		this.downloadTask.start2(this.activity);
	}

	/**
	 * Write new resources to application storage.
	 *
	 * @param parentDir  parent dir
	 * @param epubBook   epub book
	 * @return resources has been written.
	 */
	private boolean writeResources(File parentDir, Book epubBook) {
		if (!parentDir.exists()){
			parentDir.mkdir();
		}
		File baseDir = new File(parentDir, "source");
		if (!baseDir.exists()){
			baseDir.mkdir();
		}

		int sizeResources = epubBook.getResources().size();
		Collection<Resource> resourceList = epubBook.getResources().getAll();
		List<TOCReference> tocs = epubBook.getTableOfContents().getTocReferences();

		// Used as the divisor for the progress percentage.
		final int maxSize = resourceList.size();

		view.setMaxContentSize(100);
		int index = 0;
		for(Resource resource : resourceList){
			String path = resource.getHref();
			File file = new File(path);
			// This flag decides whether parent folders are created before the file is written.
			boolean dir = (file.getParentFile() == null || !file.getParentFile().exists());
			// A missing href stops the whole write, and the caller then falls back to the cached
			// book.
			if(path == null){
				return false;
			}

			try {
				boolean useEncrypted = false;

				// HTML resources get the "ob" extension and are written encrypted; all others are
				// written as they are, and CSS files also update the progress before writing.
				if (MiscUtils.hasExtension(path, "html")) {
					path = MiscUtils.replaceExtension(path, "ob");
					useEncrypted = true;
				} else if (path.contains(".css")) {
					view.setCurrentContentSize(index * 100 / maxSize);
				}

				Uri.Builder uriBuilder = Uri.fromFile(baseDir).buildUpon();
				// The href is appended to the source folder URI, so nested hrefs such as
				// "text/ch1.ob" become subfolders.
				Uri uri = uriBuilder.appendPath(path).build();

				File paths = new File(uri.getPath());
				// Any resolved path outside the source folder (for example from an href beginning
				// with "../") stops the write with false.
				if (!isInsideDir(baseDir, paths)) {
					return false;
				}
				if (dir){
					paths.getParentFile().mkdirs();
				}

				if(!FileUtils.writeFileAtomicEncrypted(paths, resource.getData(), useEncrypted,false)){
					return false;
				}
			}
			catch (Exception e){
				System.out.println("error write file ");
				return false;
			}
			index ++;
			// Integer percentage: with 12 resources, the 6th finished resource shows 50.
			view.setCurrentContentSize(index * 100 / maxSize);
		}
		view.setIsDownloadedContent(true);

		return true;
	}

	private boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "source2" does not count as inside
		// "source"; the folder itself is not counted as inside either.
		return target.startsWith(base + File.separator);
	}

}
