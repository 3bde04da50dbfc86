/*
 * Checks issue ordering on the plain JVM: the default sort by issue date, the name comparator's
 * grouping by script, and picking each magazine's latest issue by head code. The issue helper
 * builds an issue from its code, head code, name and a day count since the epoch.
 */
package melnevex.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import melnevex.lib.MagazineIssues;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.sort.IssueComparator;

import org.junit.Test;

public class IssueOrderTest {

	private static MagazineIssueInfo issue(String code, String head, String name, long day) {
		MagazineIssueInfo i = new MagazineIssueInfo(code);
		i.setHeadCode(head);
		i.setMagazineName(name);
		// A day count becomes milliseconds, e.g. day 3 is 259200000 ms; a negative day leaves the
		// issue with no date.
		i.setIssueDate(day < 0 ? null : new Date(day * 86400000L));
		return i;
	}

	private static List<String> codes(List<MagazineIssueInfo> issues) {
		List<String> out = new ArrayList<String>();
		for (MagazineIssueInfo i : issues) out.add(i.getMagazineIssueCode());
		return out;
	}

	@Test
	public void defaultOrderIsLatestIssueFirst() {
		List<MagazineIssueInfo> issues = Arrays.asList(issue("a", "H", "x", 1), issue("b", "H", "x", 3), issue("c", "H", "x", 2));
		// Days 1, 3 and 2 sort to b (3), c (2), a (1), newest first.
		assertEquals(Arrays.asList("b", "c", "a"), codes(MagazineIssues.sortIssues(issues)));
	}

	@Test
	public void nameOrderPutsOtherThenThaiThenLatin() {
		List<MagazineIssueInfo> issues = new ArrayList<MagazineIssueInfo>(Arrays.asList(
				issue("latin", "H", "Zeta", 1), issue("thai", "H", "\u0e01\u0e02", 1), issue("digit", "H", "9 lives", 1), issue("latin2", "H", "alpha", 1)));
		IssueComparator byName = new IssueComparator();
		// Mode 0 is the one that orders by name here.
		byName.setSortMode(0);
		Collections.sort(issues, byName);
		// The digit-led name comes first, then the Thai name, then the Latin names, with "alpha"
		// before "Zeta" although 'Z' comes before 'a' in plain code-point order.
		assertEquals(Arrays.asList("digit", "thai", "latin2", "latin"), codes(issues));
	}

	@Test
	public void shelfShowsTheLatestIssueOfEachMagazine() {
		List<MagazineIssueInfo> issues = Arrays.asList(issue("h1-old", "H1", "x", 1), issue("h2", "H2", "x", 2),
				issue("h1-new", "H1", "x", 5), issue("h1-mid", "H1", "x", 3));
		// One issue per head code: for H1 the day-5 issue beats days 1 and 3, and H2 keeps its
		// only issue.
		assertEquals(Arrays.asList("h1-new", "h2"), codes(MagazineIssues.latestIssuesPerHeadCode(issues)));
		// filterByHeadCode keeps only the H1 issues and gives them newest first (days 5, 3, 1),
		// not in input order.
		assertEquals(Arrays.asList("h1-new", "h1-mid", "h1-old"), codes(MagazineIssues.filterByHeadCode(issues, "H1")));
	}
}
