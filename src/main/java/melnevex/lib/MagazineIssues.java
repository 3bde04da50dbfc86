package melnevex.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.sort.IssueComparator;

/**
 * Shelf views of a magazine's issues; every result is a new list ordered by IssueComparator's
 * default order (latest issue date first).
 */
public class MagazineIssues {

	public static ArrayList<MagazineIssueInfo> sortIssues(List<MagazineIssueInfo> issues) {
		ArrayList<MagazineIssueInfo> result = new ArrayList<MagazineIssueInfo>(issues);
		Collections.sort(result, new IssueComparator());
		return result;
	}

	/** The issues of one magazine (same head code). */
	public static ArrayList<MagazineIssueInfo> filterByHeadCode(List<MagazineIssueInfo> issues, String headCode) {
		ArrayList<MagazineIssueInfo> result = new ArrayList<MagazineIssueInfo>();
		for (MagazineIssueInfo issue : issues) {
			if (headCode != null && headCode.equals(issue.getHeadCode())) {
				result.add(issue);
			}
		}
		return sortIssues(result);
	}

	/** One issue per magazine, the latest of each. */
	public static ArrayList<MagazineIssueInfo> latestIssuesPerHeadCode(List<MagazineIssueInfo> issues) {
		Map<String, MagazineIssueInfo> latest = new LinkedHashMap<String, MagazineIssueInfo>();
		for (MagazineIssueInfo issue : sortIssues(issues)) {
			if (!latest.containsKey(issue.getHeadCode())) {
				latest.put(issue.getHeadCode(), issue);
			}
		}
		return new ArrayList<MagazineIssueInfo>(latest.values());
	}
}
