package melnevex.lib.data;

/**
 * Code, content revision, sort index and hash of one issue, as listed by the meta-info calls.
 */
public class MetaMagazineIssueInfo {

	private String _bookCode;
	private int _revision;
	private int _sortIndex;
	private String _hashCode;

	public MetaMagazineIssueInfo(String code, int revision, int sortIndex, String hash) {
		_bookCode = code;
		_revision = revision;
		_sortIndex = sortIndex;
		_hashCode = hash;
	}

	public String getBookCode() {
		return _bookCode;
	}

	public int getRevision() {
		return _revision;
	}

	public int getSortIndex() {
		return _sortIndex;
	}

	public String getHashCode() {
		return _hashCode;
	}
}
