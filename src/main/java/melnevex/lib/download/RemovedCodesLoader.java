/*
 * Builds, once per loader, a holder of codes read from a plain, unencrypted JSON array file in the
 * current user's folder. A missing or unreadable file gives an empty list. The list is read when
 * the holder is first created.
 */
package melnevex.lib.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;

public class RemovedCodesLoader extends TaskFactory<List<String>>{
	private DataHolder<List<String>> result;
	private int type;
	
	public RemovedCodesLoader(int type){
		this.type = type;
	}
	
	@Override
	protected DataHolder<List<String>> createDataHolder() {
		// The holder is cached, so later calls return the same list even after the current user
		// changes.
		if(result == null){
			File file;
			// Type 0 selects removeMagazine.txt; any other value selects removeBookMagazine.txt.
			if(this.type == 0){
				file = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/removeMagazine.txt");
			}
			else{
				file = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/removeBookMagazine.txt");
			}
			
			List<String> removeCodes = new ArrayList<String>();
			if(file.exists()){
				FileInputStream in;
				try{
					in = new FileInputStream(file);
					byte[] data = FileUtils.readBytes(in);
					in.close();
					
					String serverData = new String(data, "UTF-8");
					// If the text is not a JSON array this throws before fillList runs, so the
					// list stays empty instead of partly filled.
					JSONArray array = new JSONArray(serverData);
					
					fillList(removeCodes, array);
				}
				catch(FileNotFoundException ex){
					ex.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}else{
				removeCodes = new ArrayList<String>();
			}
			result = new DataHolder<List<String>>(removeCodes);
		}
		return result;
	}
	
	private void fillList(List<String> codes, JSONArray array){
		int count = array.length();
		for(int i = 0; i < count; i++){
			// Non-string entries are turned into their text form, e.g. 42 becomes "42".
			codes.add(array.optString(i));
		}
	}
}
