/*
 * Orders MagazineIssueInfo objects by one of four modes chosen with setSortMode(). Name and author
 * modes first rank the leading character by charGroup() and only then compare text. Date mode puts
 * newer issues first, and sort-index mode sorts ascending.
 */
package melnevex.lib.sort;

import java.util.Comparator;
import java.util.Date;

import melnevex.lib.data.MagazineIssueInfo;

public class IssueComparator implements Comparator {
	
	/**
	 * 1 sorts by issue date (the default), 0 by name, 2 by sort index and 3 by author. Any other
	 * value makes every pair compare equal.
	 */
	private	int		sortMode = 1;
	
	public IssueComparator()
	{
	}
	
	// implements Comparator
	public int compare(Object object1, Object object2) 
	{
		// This is a raw Comparator, so elements that are not MagazineIssueInfo throw
		// ClassCastException.
		MagazineIssueInfo	issue1 = (MagazineIssueInfo)object1;
		MagazineIssueInfo	issue2 = (MagazineIssueInfo)object2;
		return compareIssues(issue1, issue2);
		
	}
	public int compareIssues(MagazineIssueInfo issue1, MagazineIssueInfo issue2) 
	{
		int c  = 0;

		if (sortMode == 1) {
			c = compareIssueDate(issue1, issue2); 
			
		} else if (sortMode == 0) {
			c = compareMagazineName(issue1, issue2);
			
		} else if (sortMode == 2) {
			c = compareSortIndex(issue1, issue2);
			
		} else if (sortMode == 3) {
			c = compareAuthor(issue1, issue2);
		}
		
		return c;
	}
	
	public void setSortMode(int sortMode)
	{
		this.sortMode = sortMode;
	}


	// 1 for Thai characters, 2 for Latin letters, 0 for anything else
	private final int charGroup(char c)
	{
		int  g = 0;
		if (0x0E01 <= c && c <= 0x0E5B) {
			g = 1;
		} else if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {
			g = 2;
		}
		return g;
	}
	
	private int compareSortIndex(MagazineIssueInfo issue1, MagazineIssueInfo issue2) 
	{
		int	c = 0;
		int	i1 = issue1.getSortIndex();
		int	i2 = issue2.getSortIndex();

		// Compares explicitly rather than returning i1 - i2, so very large or negative indexes
		// cannot overflow the result.
		if (i1 < i2) {
			c = -1;
		} else if (i1 > i2) {
			c = 1;
		}
		return c;
	}
	
	private int compareMagazineName(MagazineIssueInfo issue1, MagazineIssueInfo issue2) 
	{
		int	c = 0;
		String name1 = issue1.getMagazineName().toLowerCase();
		String name2 = issue2.getMagazineName().toLowerCase();
		
		// An empty name throws StringIndexOutOfBoundsException. Names in different groups sort by
		// group number, 0 then 1 then 2, so a name starting with a digit comes before a Latin one.
		// Within one group, lowercased names compare by UTF-16 code units.
		int g1 = charGroup(name1.charAt(0));
		int g2 = charGroup(name2.charAt(0));
		
		if (g1 == g2) {
			c = name1.compareTo(name2);
		} else if (g1 < g2) {
			c = -1;
		} else {
			c = 1;
		}
		return c;
	}
	
	private int compareAuthor(MagazineIssueInfo issue1, MagazineIssueInfo issue2) 
	{
		// Starting at -1 means an empty first author returns -1 unless both are empty. Group order matches
		// compareMagazineName, but this compareTo is case-sensitive.
		int	c = -1;
		String author1 = issue1.getAuthor();
		String author2 = issue2.getAuthor();
		
		if (author1.length() != 0) {
			if (author2.length() == 0) {
				c = 1;
			} else {
				int g1 = charGroup(author1.charAt(0));
				int g2 = charGroup(author2.charAt(0));
				
				if (g1 == g2) {
					c = author1.compareTo(author2);
				} else if (g1 > g2) {
					c = 1;
				}
			}
		} else if (author2.length() == 0) {
			c = 0;
		}
		return c;
	}

	
	private int compareIssueDate(MagazineIssueInfo issue1, MagazineIssueInfo issue2) 
	{
		int	c = 0;
		Date dt1 = issue1.getIssueDate();
		Date dt2 = issue2.getIssueDate();
		
		// If either date is null, the pair counts as equal.
		if (dt1 != null && dt2 != null) {
			// The arguments are swapped: when dt1 is later than dt2 this returns a negative
			// number, so issue1 sorts first.
			c = dt2.compareTo(dt1); // latest first
		}
		return c;
		
	}
	
}
