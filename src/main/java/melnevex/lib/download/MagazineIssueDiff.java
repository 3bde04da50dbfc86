/*
 * Compares locally stored issues with remote metadata, both in maps keyed by code. The constructor
 * first removes from the local map, which is the caller's own map, every issue whose code is
 * absent remotely. compareIssues then lists the remote codes that need fetching. New codes are
 * recorded as added. Local issues with no cover file, or with a null or different hash, are
 * recorded as removed, and in the hash case their cover file is deleted.
 */
package melnevex.lib.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melnevex.lib.FileUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;

public class MagazineIssueDiff {
	private Map<String, MagazineIssueInfo> localIssues;
	private Map<String, MetaMagazineIssueInfo> remoteIssues;
	private List<String> removedCodes = new ArrayList<String>();
	private List<String> addedCodes = new ArrayList<String>();
	private List<MagazineIssueInfo> issues = new ArrayList<MagazineIssueInfo>();
	/**
	 * Used only to locate cover files through FileUtils.
	 */
	private int userId;
	
	public MagazineIssueDiff(Map<String, MagazineIssueInfo> localIssues, Map<String, MetaMagazineIssueInfo> remoteIssues, int userId) {
		this.localIssues = localIssues;
		this.remoteIssues = remoteIssues;
		this.userId = userId;
		removeMissingLocal();
	}
	public List<MagazineIssueInfo> getIssues(){
		return issues;
	}
	public void removeMissingLocal(){
		List<String> removeCodes = new ArrayList<String>();
		for(MagazineIssueInfo info : localIssues.values()){
			if(!remoteIssues.containsKey(info.getMagazineIssueCode())){
				removeCodes.add(info.getMagazineIssueCode());
			}
		}
		
		// Codes are collected first and removed afterwards, because removing while iterating
		// values() would throw ConcurrentModificationException.
		for(String code : removeCodes){
			localIssues.remove(code);
		}
	}
	
	public List<String> compareIssues(){
		List<String> issuesToUpdate = new ArrayList<String>();
		for(MetaMagazineIssueInfo metaInfo : this.remoteIssues.values()){
			String newCode = metaInfo.getBookCode();
			MagazineIssueInfo local = this.localIssues.get(newCode);
			if(local != null){
				boolean isDownloaded = isDownloaded(local);
				// A null local hash counts as outdated and keeps the equals call below from
				// running on null.
				boolean needUpgrade = local.getHashCode() == null;
				if(!isDownloaded){
					issuesToUpdate.add(newCode);
					this.removedCodes.add(newCode);
				}
				else if(needUpgrade || !local.getHashCode().equals(metaInfo.getHashCode())){
					// outdated local copy: drop its cover so it gets downloaded again
					if(isDownloaded){
						// Example: local hash "a1", remote "b2" and the cover is present, so the
						// cover is deleted and the code goes into both issuesToUpdate and
						// removedCodes. With no cover, the code is listed the same way but nothing
						// is deleted.
						FileUtils.deleteCoverFile(local, userId);
					}
					issuesToUpdate.add(newCode);
					this.removedCodes.add(newCode);
				}
			}
			else{
				issuesToUpdate.add(newCode);
				// A code not in the local map is treated as new, added to both issuesToUpdate and
				// addedCodes.
				addedCodes.add(newCode);
			}
		}
		
		return issuesToUpdate;
	}
	
	private boolean isDownloaded(MagazineIssueInfo local){
		if(local != null){
				// An issue counts as downloaded when its cover file exists; no other file is
				// checked.
				File coverFile = FileUtils.getCoverFile(local, userId);
				if(coverFile.exists()){
					return true;
				}
		}
		return false;
	}
}
