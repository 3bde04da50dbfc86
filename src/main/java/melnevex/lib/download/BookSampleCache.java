/*
 * Keeps an in-memory map of issues for the current user, keyed by issue code, and persists it as
 * an encrypted JSON file in that user's folder. loadIssues reads the file only while the current
 * user's subscriptions are not marked synced, then sets that mark, so later calls just return the
 * map. saveIssues puts every map value under the key "d" and hands the bytes to writeFile, which
 * encrypts them and writes them to the user's folder. Both paths look up the user name from
 * AppSession when they run, so they follow a user switch.
 */
package melnevex.lib.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MagazineIssueInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSampleCache {
	/**
	 * Entries with the same issue code overwrite each other; the last one put wins.
	 */
	private Map<String, MagazineIssueInfo> issues = new HashMap<String, MagazineIssueInfo>();
	
	public BookSampleCache() {
	}
	
	public Map<String, MagazineIssueInfo> loadIssues(){
		if(!AppSession.getInstance().getCurrentUser().isSubscriptionsSynced()){
			File file = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/booksample.ob");
			List<MagazineIssueInfo> infos = new ArrayList<MagazineIssueInfo>();
			if(file.exists()){
				FileInputStream in = null;
				try{
					in = new FileInputStream(file);
					byte[] data = FileUtils.readBytes(in);
					in.close();
					// Uses the same true flag that writeFile passes to encryptBytes, so a file
					// saved here reads back.
					data = FileUtils.decryptBytes(data, true);
					
					String dataString = new String(data, "UTF-8");
					
					@SuppressWarnings("unchecked")
					List<MagazineIssueInfo> issues = (List<MagazineIssueInfo>) new MagazineIssueParser().listConverter().parse(dataString);
					
					// Merges into the existing map without clearing it, so entries added before
					// loading stay unless a file entry has the same code.
					addIssues(issues);
				}
				catch(FileNotFoundException ex){
					ex.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				} 
				catch (JsonParseException e) {
					Log.e("JsonConvertException","convert json error");
				}
				catch(Exception e){
					e.printStackTrace();
				}
				finally{
					if(in != null){
						try{
							in.close();
						}catch(IOException e){
							e.printStackTrace();
						}
					}
				}
			}
			// Set even when the file is missing or reading failed, so later calls skip the file
			// while the flag stays set.
			AppSession.getInstance().getCurrentUser().markSubscriptionsSynced();
		}
		
		// Returns the live map, not a copy: changes made by callers are what saveIssues later
		// writes.
		return issues;
	}
	
	private void addIssues(List<MagazineIssueInfo> infos){
		for(MagazineIssueInfo info : infos){
			issues.put(info.getMagazineIssueCode(), info);
		}
	}
	
	public void removeIssue(MagazineIssueInfo info){
		issues.remove(info.getMagazineIssueCode());
	}
	
	/**
	 * Failures are only printed, and writeFile's boolean result is not checked, so callers cannot
	 * tell whether the save worked.
	 */
	public void saveIssues(){
		JSONObject issuesJson = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for(MagazineIssueInfo info : issues.values()){
			jsonArray.put(info.parseToJson());
		}
		try {
			issuesJson.put("d", jsonArray);
			writeFile(issuesJson.toString().getBytes("UTF-8"), "booksample.ob");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ConcurrentModificationException ex){
			ex.printStackTrace();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private boolean writeFile(byte[] data, String nameFile)
	{
		File dir = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName());
		// mkdir creates only the last folder, so AppConfig.getAppDir() must already exist for the
		// file to be written.
		if(!dir.isDirectory() || !dir.exists()){
			dir.mkdir();
		}
		Log.d("obsampleuser", AppSession.getInstance().getCurrentUser().getUserName());
		
		File file = new File(dir, nameFile);
		FileOutputStream out = null;
		try{
			out = new FileOutputStream(file);
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
			return false;
		}
		try {
			// Encrypts before writing; out is closed again in finally, so it is closed on success
			// as well as on failure.
			data = FileUtils.encryptBytes(data, true);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		// Reached when encryption or writing throws.
		return false;
	}
}
