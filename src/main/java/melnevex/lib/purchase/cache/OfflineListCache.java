/*
 * Keeps a per-user list of strings in a JSON array file and hands it out through a DataHolder. The
 * file path is resolved on first use, and the file is read once, after which the same holder is
 * returned. save writes the holder's current list back with FileUtils.writeFileAtomicEncrypted.
 * Because save reads cachedList, createDataHolder must run before save.
 */
package melnevex.lib.purchase.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.DataHolder;
import melnevex.lib.download.TaskFactory;

import org.json.JSONArray;

public class OfflineListCache extends TaskFactory<List<String>> {

    private DataHolder<List<String>> cachedList;
    private File file;
    private int type;
    private String baseName;
    /**
     * Set only when reading hits an I/O error. save then returns without writing, so the existing
     * file is not replaced by the empty list loaded in its place.
     */
    private boolean loadFailed;

    public OfflineListCache(int type, String filePath) {
        this.type = type;
        this.baseName = filePath;
    }

    private void initFile(String fileName) {
        // Type 0 adds "Magazine.txt" and any other value adds "Book.txt", so base "offline" with
        // type 0 gives "offlineMagazine.txt" inside the current user's folder.
        if (type == 0) {
            fileName += "Magazine.txt";
        } else {
            fileName += "Book.txt";
        }
        // The user name is read only here and the file is kept afterwards, so a later change of
        // user does not move the path.
        file = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName() + "/" + fileName);
    }

    @Override
    protected DataHolder<List<String>> createDataHolder() {
        if(file == null) {
            initFile(baseName);
        }
        if (cachedList == null) {
            List<String> list = new ArrayList<String>();
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    byte[] rawBytes = FileUtils.readBytes(fis);
                    fis.close();
                    String decryptedJson = new String(rawBytes, "UTF-8");
                    JSONArray jList = new JSONArray(decryptedJson);
                    fillList(list, jList);
                } catch (FileNotFoundException e) {
                    loadFailed = true;
                    e.printStackTrace();
                } catch (IOException e) {
                    loadFailed = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    // Other failures, such as malformed JSON, are only printed and leave
                    // loadFailed false.
                    e.printStackTrace();
                }
            } else {
                list = new ArrayList<String>();
            }
            cachedList = new DataHolder<List<String>>(list);
        }
        return cachedList;
    }

    private void fillList(List<String> list, JSONArray jList) {
        int size = jList.length();
        for (int i = 0; i < size; i++)
            list.add(jList.optString(i));
    }

    public void save() {
        if (loadFailed) {
            return;
        }
        List<String> list = cachedList.getValue();
        JSONArray jList = new JSONArray();
        for (String s : list) {
            jList.put(s);
        }
        if(file == null) {
            initFile(baseName);
        }
        FileUtils.writeFileAtomicEncrypted(file, jList.toString().getBytes(), false, false);
    }
}
