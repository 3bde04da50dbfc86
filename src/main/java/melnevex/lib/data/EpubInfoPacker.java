/*
 * Bundles an issue item with its parsed EpubInfo and a viewing flag. It also resolves the issue's
 * storage directory and a "base" subfolder inside it, creating each only when first asked for.
 */
package melnevex.lib.data;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.ui.callback.issue.IssueItem;

public class EpubInfoPacker {
	private EpubInfo _eInfo;
	private File _dir;
	private File _baseDir;
	private IssueItem _issueInfo;
	private boolean _isSeeing;

	public EpubInfoPacker(IssueItem issueInfo) {
		_issueInfo = issueInfo;
	}
	
	/**
	 * eBook is seeing by user close to epub view 
	 */
	public boolean isSeeing(){
		return _isSeeing;
	}
	
	public void setSeeing(boolean isView){
		_isSeeing = isView;
	}

	public void setEpubInfo(EpubInfo eInfo) {
		_eInfo = eInfo;
	}

	public EpubInfo getEpubInfo() {
		return _eInfo;
	}

	public IssueItem getMagazineIssueInfo() {
		return _issueInfo;
	}

	public File getDir() {
		// Resolved once from the issue item and cached, so later calls reuse the same File.
		if (_dir == null) {
			_dir = FileUtils.getEpubDirectory(_issueInfo);
		}
		return _dir;
	}
	
	public File getBaseDir(){
		if(_baseDir == null){
			_baseDir = new File(getDir(), "base");
			// The folder is created only when missing, inside the directory from getDir().
			if(!_baseDir.exists()){
				_baseDir.mkdir();
			}
		}
		return _baseDir;
	}
}
