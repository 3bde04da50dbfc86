/*
 * Holds the rendering state for one page: its PageInfo and PageFullInfo, a decoded PDF, a root
 * scale and a matrix. setupPDF returns a task that, when run, decodes the page file into a PDF and
 * then hands this object to the PdfViewFactory listener. clearPDF releases that PDF on the
 * download manager's PDF handler and resets the ready state. The layout getters forward to
 * PageFullInfo, so setPageInfo must be called first.
 */
package melnevex.lib.data.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
import melnevex.lib.MagazineLoader;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.task.CallbackTask;
import melnevex.lib.ui.bookmark.PdfViewFactory;
import melnevex.lib.ui.custom.PDF;

public class PDFViewInfo {
    private PageInfo _pageInfo;
    private PageFullInfo _pageFullInfo;
    private Rect _rect;
    private PDF _pdf;
    private Bitmap _rootImage;
    private int _marginX;
    private int _marginY;
    private float _rootScale = 1.0f;
    private boolean _readyPDF;
    private Matrix _matrix = new Matrix();
    private static List<CallbackTask> _listPDFDecoder = new ArrayList<CallbackTask>();
    /**
     * Lets the anonymous task in setupPDF pass this object to the listener.
     */
    private PDFViewInfo _self;
    private PdfViewFactory _adjustPageListener;
    private CallbackTask _runnerDecodePDF;
    private float mInteractiveScale=1f;
    public PDFViewInfo(PdfViewFactory adjustPageListener) {
    	_adjustPageListener=adjustPageListener;
    	_self=this;
    }
    
    public Rect getRect(){
    	return _rect;
    }
    
    public Matrix getMatrix(){
    	return _matrix;
    }
	
	public CallbackTask getDecodePDFRunner() {
		return _runnerDecodePDF;
	}

	public void setPageInfo(PageInfo pageInfo, PageFullInfo pageFullInfo) {
		_pageInfo = pageInfo;
		_pageFullInfo = pageFullInfo;
	}

	/**
	 * This getter and the four below dereference _pageFullInfo directly. They throw
	 * NullPointerException if setPageInfo has not been called or was given null.
	 */
	public int[] getInset() {
		return _pageFullInfo.getInset();
	}

	public float getMediaBoxWidth() {
		return _pageFullInfo.getMediaBoxWidth();
	}

	public float getMediaBoxHeight() {
		return _pageFullInfo.getMediaBoxHeight();
	}

	public boolean isSupportMediaBox() {
		return _pageFullInfo.isSupportMediaBox();
	}

	public int getCropboxX() {
		return _pageFullInfo.getCropboxX();
	}

	public int getCropboxY() {
		return _pageFullInfo.getCropboxY();
	}

	public List<WidgetInfo> getListWidget() {
		// The only page getter that accepts a missing PageFullInfo; it answers with a fresh empty
		// list.
		return _pageFullInfo==null ?  new ArrayList<WidgetInfo>():_pageFullInfo.getListWidget();
	}

	public PageInfo getPageInfo() {
		return _pageInfo;
	}

	public PDF getPDF() {
		return _pdf;
	}

	public boolean isReadyPDF() {
		return _readyPDF;
	}

	public void setPDF(PDF pdf) {
		_pdf = pdf;
		// Setting a PDF also marks it ready, so a separate setReadyPDF call is not needed.
		_readyPDF = true;
	}

	public void setReadyPDF() {
		_readyPDF = true;
	}

	public void clearPDF() {
		if (_pdf != null) {
			
			// Captured in a final local because _pdf is nulled below, before the posted task runs.
			// Posting at the front of the queue runs the release ahead of work already waiting on
			// that handler.
			final PDF pdf = _pdf;
			DownloadManager.getInstance().getPdfHandler().postAtFrontOfQueue(new Runnable() {
				public void run() {
					pdf.finalize();
				}
			});
		}
		// These fields are reset whether or not a PDF was held.
		_pdf = null;
		_marginX = 0;
		_marginY = 0;
		_readyPDF = false;
	}

	public CallbackTask setupPDF(final Context context, final File pageFile, int width) {

		// Only builds and stores the task; nothing is decoded until a caller runs it.
		_runnerDecodePDF = new CallbackTask() {

			@Override
			public void run() {
				// If the page file is missing, the task does nothing: no PDF is built, the ready
				// flag is not set and the listener is not called.
				if(pageFile.exists()){
					MagazineLoader.getBackgroundFile(pageFile);

					File copy2 = null;
					try {
						// The PDF is opened from a cache copy, and the copy is deleted once the
						// PDF is built or building fails. The listener is called only when no
						// exception was thrown.
						copy2 = FileUtils.copyToCache(pageFile, context,false);
						_pdf = new PDF(context, copy2, 2);
						_readyPDF = true;
						copy2.delete();
						// The listener is called only after _pdf and _readyPDF are set, so it sees
						// a ready PDF.
						_adjustPageListener.create(_self);
					} catch (Exception e) {
						if (copy2 != null) {
							copy2.delete();
						}
						e.printStackTrace();
					}					
				}
				
			}
		};

		return _runnerDecodePDF;
	}

	public float getRootScale() {
		return _rootScale;
	}

	public void setRootScale( float scale) {
		_rootScale = scale;
	}
	
}
