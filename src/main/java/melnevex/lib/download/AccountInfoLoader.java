/*
 * Loads the current user's saved account info from an encrypted JSON file in a per-user folder,
 * and supplies a task that saves it. createDataHolder reads, decrypts and parses the file, and
 * records the user name that createTask later passes to AccountInfoSaveTask, so createDataHolder
 * must run before createTask.
 */
package melnevex.lib.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.AccountInfo;

public class AccountInfoLoader extends TaskFactory<AccountInfo> {

    /**
     * Set by createDataHolder and null until then, so createTask called first passes null.
     */
    private String userName;

    @Override
    protected DataHolder<AccountInfo> createDataHolder() {
        userName = AppSession.getInstance().getCurrentUser().getUserName();
        File userFolder = new File(AppConfig.getAppDir(), userName);
        // Makes the per-user folder under the app directory on first use.
        if (!userFolder.isDirectory() || !userFolder.exists()) {
            userFolder.mkdir();
        }
        File file = new File(userFolder, "accountInfomation.txt");
        AccountInfo accountInfo = null;
        // With no saved file, or on any read, decrypt or parse failure, the holder wraps null.
        if (file.exists()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                byte[] bytes = FileUtils.readBytes(fin);
                fin.close();
                byte[] temp = FileUtils.decryptBytes(bytes, true);
                String json = new String(temp, "UTF-8");
                AccountInfoParser parser = new AccountInfoParser();
                accountInfo = (AccountInfo) parser.parse(json);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                Log.e("JsonConvertException", "convert json error");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream when reading or decrypting threw before the close inside the
                // try.
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return new DataHolder<AccountInfo>(accountInfo);

    }

    @Override
    public CallbackTask<AccountInfo> createTask(DataHolder<AccountInfo> dataHolder) {
        return new AccountInfoSaveTask(userName, AppSession.getInstance().getApiClient());
    }

}
