/*
 * Parses a small issue plist with the longevitysoft parser, wraps its root dictionary in
 * PListInfo, and checks the pages, their boxes and widgets, and the lookups by page name. The
 * parse helper builds a new parser and handler for each input, so no test shares parser state with
 * another. Boxes, insets and frames are given as strings of four comma-separated numbers in
 * braces.
 */
package melnevex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.ui.PageLink;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.data.ui.WidgetType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The issue plist as the reader gets it (parsed the way PListCache and PListRequestTask parse it). */
@RunWith(RobolectricTestRunner.class)
public class PListPagesTest {

	/**
	 * Two pages: the cover, with an inset, media and crop boxes and three widgets, one of an
	 * unknown type, and the contents page, which the table-of-contents key names.
	 */
	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"
			+ "<plist version=\"1.0\"><dict>"
			+ "<key>TableOfContentPageName</key><string>contents</string>"
			+ "<key>Pages</key><array>"
			+ "<dict><key>PageName</key><string>cover</string>"
			+ "<key>Inset</key><string>{1,2,3,4}</string>"
			+ "<key>MediaBox</key><string>{0,0,612,792}</string><key>CropBox</key><string>{10,20,600,780}</string>"
			+ "<key>Widgets</key><array>"
			+ "<dict><key>WidgetType</key><string>UrlLink</string><key>Frame</key><string>{10,20,30,40}</string>"
			+ "<key>TargetURL</key><string>http://shop.example/item</string></dict>"
			+ "<dict><key>WidgetType</key><string>Hologram</string></dict>"
			+ "<dict><key>WidgetType</key><string>PageLink</string><key>Frame</key><string>{0,0,5,5}</string>"
			+ "<key>PageName</key><string>contents</string></dict>"
			+ "</array></dict>"
			+ "<dict><key>PageName</key><string>contents</string></dict>"
			+ "</array></dict></plist>";

	private static PListInfo parse(String xml) throws Exception {
		PListXMLParser parser = new PListXMLParser();
		// initParser runs before setHandler and parse; the handler collects the tree that getPlist
		// returns afterwards.
		parser.initParser();
		PListXMLHandler handler = new PListXMLHandler();
		parser.setHandler(handler);
		parser.parse(xml);
		// The root element is cast to Dict, so a plist whose root is not a dictionary fails here
		// with ClassCastException.
		return new PListInfo((Dict) handler.getPlist().getRootElement());
	}

	@Test
	public void pagesAreReadWithTheirBoxesAndKnownWidgets() throws Exception {
		PageFullInfo cover = parse(PLIST).getPage(0);
		// "{1,2,3,4}" becomes an int array in the same order.
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, cover.getInset());
		// With a MediaBox present, its height is the fourth number, 792.
		assertTrue(cover.isSupportMediaBox());
		assertEquals(792f, cover.getMediaBoxHeight(), 0f);
		// The crop box "{10,20,600,780}" gives y as its second number, 20.
		assertEquals(20, cover.getCropboxY());
		// The Hologram widget is dropped, so three entries give two, kept in source order:
		// UrlLink, then PageLink.
		assertEquals(2, cover.getListWidget().size());
		UrlLink link = (UrlLink) cover.getListWidget().get(0);
		assertEquals(WidgetType.UrlLink, link.getWidgetType());
		assertEquals("http://shop.example/item", link.getTargetUrl());
		// The frame "{10,20,30,40}" comes out with a right edge of 40.
		assertEquals(40f, link.getButtonProterty().getFrame().right, 0f);
		assertEquals("contents", ((PageLink) cover.getListWidget().get(1)).getPageName());
	}

	@Test
	public void pageNamesMapToSourceIndexes() throws Exception {
		PListInfo plist = parse(PLIST);
		// The contents page is the second entry, so its source index is 1; the lookup gives -99
		// for an unknown name.
		assertEquals(1, plist.getSorcePageIndexFromPageName(plist.getTableOfContentPageName()));
		assertEquals(-99, plist.getSorcePageIndexFromPageName("missing"));
		// Index 2 is past the two pages, and getPage returns null instead of throwing, as it does
		// for a plist with no Pages key.
		assertNull(plist.getPage(2));
		assertNull(parse("<plist version=\"1.0\"><dict/></plist>").getPage(0));
	}
}
