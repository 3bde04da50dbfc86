/*
 * Builds a four-page issue in memory and serves it through the ReaderDataSource interface, so the
 * reader screen can open without any download. The constructor fills pages, pageMap and thumbnails
 * from one name array. Page i has presentation and source index i, so its list position, map key
 * and index fields all agree. The constructor then parses the PLIST string into a PListInfo whose
 * table-of-contents name points at the third page. The accessors return these live collections,
 * the lifecycle methods do nothing, and the four status flags report false.
 */
package melnevex.reader;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.bookmark.ReaderDataSource;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.callback.issue.PageProgressListener;

/**
 * A downloaded four-page issue (cover, two pages, the contents page named in the plist) handed to
 * the reader the way MagazineLoader hands it: as DownloadManager's current task.
 */
final class ReaderFixture implements ReaderDataSource {

    /**
     * The TableOfContentPageName value "contents" matches names[2] in the constructor, so the
     * contents page resolves to index 2; the page order here follows the same names array.
     */
    static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>TableOfContentPageName</key><string>contents</string><key>Pages</key><array>"
            + "<dict><key>PageName</key><string>cover</string></dict>"
            + "<dict><key>PageName</key><string>news</string></dict>"
            + "<dict><key>PageName</key><string>contents</string></dict>"
            + "<dict><key>PageName</key><string>back</string></dict>"
            + "</array></dict></plist>";

    final MagazineIssueInfo issue = new MagazineIssueInfo("ISSUE-7");
    final List<PageInfo> pages = new ArrayList<PageInfo>();
    /**
     * Keyed by the loop index, which equals PresentationPageIndex, so key i maps to the same
     * instance as pages.get(i).
     */
    final Map<Integer, PageInfo> pageMap = new HashMap<Integer, PageInfo>();
    final List<ThumbnailInfo> thumbnails = new ArrayList<ThumbnailInfo>();
    final PListInfo plist;

    ReaderFixture() throws Exception {
        issue.setMagazineName("Weekly");
        issue.setIssueName("No. 7");
        String[] names = { "cover", "news", "contents", "back" };
        for (int i = 0; i < names.length; i++) {
            // Presentation and source index are both i, so the pages keep one order whether read
            // by position or by index field; FilePath follows the page_i.ob pattern.
            PageInfo page = new PageInfo(new JSONObject().put("PresentationPageIndex", i).put("SourcePageIndex", i)
                    .put("Revision", 1).put("PageName", names[i]).put("FilePath", "/data/issue7/page_" + i + ".ob"));
            pages.add(page);
            pageMap.put(i, page);
            // Each thumbnail carries index i and refers to the very PageInfo instance stored in
            // pages and pageMap.
            thumbnails.add(new ThumbnailInfo(i, "/none/t" + i + ".ob", page, names[i]));
        }
        PListXMLParser parser = new PListXMLParser();
        // The parser is initialized before the handler is set and the XML parsed; the handler
        // keeps the parsed tree, which is read back below.
        parser.initParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);
        parser.parse(PLIST);
        // The cast holds because the outermost element inside plist in PLIST is a dict.
        plist = new PListInfo((Dict) handler.getPlist().getRootElement());
    }

    @Override public IssueItem getCurrentIssue() { return issue; }
    @Override public PListInfo getPListInfo() { return plist; }
    @Override public List<ThumbnailInfo> getThumbnails() { return thumbnails; }
    @Override public List<PageInfo> getPages() { return pages; }
    @Override public int getPageCount() { return pages.size(); }
    @Override public Map<Integer, PageInfo> getPageMap() { return pageMap; }
    /**
     * The status flags are false and the load methods are empty because all data is already in
     * place once the constructor returns.
     */
    @Override public boolean isLoaded() { return false; }
    @Override public boolean isReady() { return false; }
    @Override public boolean isEmpty() { return false; }
    @Override public void load() { }
    @Override public void unload() { }
    @Override public void reload() { }
    @Override public boolean hasContent() { return false; }
    @Override public void setPageListener(PageProgressListener listener) { }
}
