/*
 * Wraps the MuPDF core for one document. It keeps the file, the mode and the document's width and
 * height as a PageSize, renders a region of page 0 into a caller's bitmap, and frees the core when
 * the object is collected.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;

public class PDF extends MuPDFCore {

    private File mFilePath;

    private int mMode;
    /**
     * Only stored and returned here; callers set it.
     */
    private PageSize pdfFitSize1X;
    private PageSize pdfSize;

    public PDF(Context context, String filename, int mode) throws Exception {
        this(context, new File(filename), mode);
    }

    public void setPdfFitSize1X(PageSize pdfFitSize1X) {
        this.pdfFitSize1X = pdfFitSize1X;
    }

    public PageSize getPdfFitSize1X() {
        return pdfFitSize1X;
    }

    public PDF(Context context, File file, int mode) throws Exception {
        super(context, file.getPath());

        mFilePath = file;
        mMode = mode;
        // Page 0's size is requested before getPDFWidth and getPDFHeight are read into pdfSize.
        getPageSize(0);
        pdfSize = new PageSize(getPDFWidth(), getPDFHeight());
    }

    public Bitmap drawPdfToPage(Bitmap bitmap, int pageviewWidth,
                                int pageviewHeight, int patchX, int patchY, int patchWidth,
                                int patchHeight) {

        Cookie cookie = new Cookie();

        // Always renders page 0, with a fresh Cookie, into the given bitmap, and returns that same
        // bitmap.
        drawPage(bitmap, 0, pageviewWidth, pageviewHeight, patchX, patchY,
                patchWidth, patchHeight, cookie);

        return bitmap;

    }

    @Override
    public void finalize() {
        // Releases the native core when the garbage collector finalizes this object.
        onDestroy();
    }

    public static class PageSize {
        public int width;
        public int height;

        public PageSize() {

        }

        public PageSize(int width, int height) {
            this.width = width;
            this.height = height;

        }
    }

}
