/*
 * Exercises the JSON converters under Robolectric, which supplies a working org.json rather than
 * the stubs plain JVM tests get. Server replies are read from a "d" member, and a reply without it
 * fails with JsonParseException. An issue's price list is written back with parseToJson and read
 * again, and the page list parser's optional keys are checked.
 */
package melnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.PriceInfo;
import melnevex.lib.data.UserSyncBookMarkInfo;
import melnevex.lib.data.converter.UserSyncBookMarkInfoConverter;
import melnevex.lib.data.converter.UserWishListInfoConverter;
import melnevex.lib.download.JsonParseException;
import melnevex.lib.download.PageInfoParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {

	@Test
	public void statusRepliesAreReadFromD() throws Exception {
		// A single-object reply is unwrapped from "d" before its Message is read.
		assertEquals("Success", new UserWishListInfoConverter().parse("{\"d\":{\"Message\":\"Success\"}}").getMessage());
		// The second element has no IssueCode yet still yields an entry, so a missing key does not
		// drop an item, and list order follows the array.
		List<UserSyncBookMarkInfo> marks = new UserSyncBookMarkInfoConverter().listConverter()
				.parse("{\"d\":[{\"IssueCode\":\"I1\",\"PageIndex\":5},{\"PageIndex\":7}]}");
		assertEquals(2, marks.size());
		assertEquals(5, marks.get(0).getPageindex());
		assertEquals(7, marks.get(1).getPageindex());
	}

	/**
	 * The same payload without its "d" wrapper is a parse error rather than an empty result.
	 */
	@Test(expected = JsonParseException.class)
	public void replyWithoutDIsAParseError() throws Exception {
		new UserWishListInfoConverter().parse("{\"Message\":\"Success\"}");
	}

	@Test
	public void pricesSurviveTheIssueJsonRoundTrip() throws Exception {
		// The FREE entry has no PriceText or Currency, so those keys are optional when reading.
		MagazineIssueInfo issue = new MagazineIssueInfo(new JSONObject("{\"Code\":\"I1\",\"PrintListPrice\":99,\"Prices\":["
				+ "{\"Method\":\"FREE\",\"Price\":0,\"PurchaseCode\":\"P0\"},"
				+ "{\"Method\":\"PAYSBUY\",\"Price\":49.5,\"PriceText\":\"49.50 THB\",\"PurchaseCode\":\"P1\",\"Currency\":0}]}"));
		// The copy is rebuilt only from parseToJson's output, so every price field checked below
		// must be written back by parseToJson.
		MagazineIssueInfo copy = new MagazineIssueInfo(issue.parseToJson());
		List<PriceInfo> prices = copy.getPrices().getAllPrice();
		assertEquals(2, prices.size());
		assertEquals("FREE", prices.get(0).getMethod());
		// The price is a floating value, hence the comparison within 0.001.
		assertEquals(49.5, prices.get(1).getPrice(), 0.001);
		assertEquals("P1", prices.get(1).getPurchaseCode());
		assertEquals("49.50 THB", prices.get(1).getPriceText());
	}

	@Test
	public void pageListKeepsItsIndexesAndHasNoFileUntilDownloaded() throws Exception {
		// listConverter yields an untyped list here, hence the unchecked cast.
		@SuppressWarnings("unchecked")
		List<PageInfo> pages = (List<PageInfo>) new PageInfoParser().listConverter().parse(
				"{\"d\":[{\"PresentationPageIndex\":1,\"SourcePageIndex\":4,\"Revision\":2},"
				+ "{\"PresentationPageIndex\":2,\"SourcePageIndex\":5,\"Revision\":2,\"FilePath\":\"/x/page_5.ob\",\"PageName\":\"toc\"}]}");
		assertEquals(4, pages.get(0).getSourcePageIndex());
		// The first page has no FilePath key, and its getter gives null for it.
		assertNull(pages.get(0).getFilePath());
		assertEquals("/x/page_5.ob", pages.get(1).getFilePath());
		assertEquals("toc", pages.get(1).getPageName());
	}
}
