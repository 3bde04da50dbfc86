/*
 * Declares one factory method that turns a PDFViewInfo into a PDF.PageSize.
 */
package melnevex.lib.ui.bookmark;

import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.ui.custom.PDF;

public interface PdfViewFactory {
    PDF.PageSize create(PDFViewInfo viewInfo);
}
