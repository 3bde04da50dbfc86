/*
 * Provides the current user's subscription list. createDataHolder reads and parses the cached
 * usersubscription.txt once, keeps the resulting holder in cache and returns it on every later
 * call. createTask creates one SubscriptionLoader on first use and returns the same one after
 * that. The holder passed to createTask is not handed to the task, which receives only the
 * ApiClient.
 */
package melnevex.lib.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.UserSubscriptionInfo;

public class UserSubscriptionLoader extends TaskFactory<List<UserSubscriptionInfo>> {

    private SubscriptionLoader provider;
    /**
     * Once built, the holder is reused for this instance's lifetime, so later changes to the file
     * are not read.
     */
    private DataHolder<List<UserSubscriptionInfo>> cache;

    @Override
    protected DataHolder<List<UserSubscriptionInfo>> createDataHolder() {
        if (cache == null) {
            File inventoryFile = new File(AppConfig.getAppDir(),
                    AppSession.getInstance().getCurrentUser().getUserName() + "/shop/subscription/usersubscription.txt");

            List<UserSubscriptionInfo> info = new ArrayList<UserSubscriptionInfo>();
            if (inventoryFile.exists()) {
                try {
                    final FileInputStream stream = new FileInputStream(inventoryFile);
                    byte[] pad;
                    try {
                        pad = FileUtils.readBytes(stream);
                    } finally {
                        stream.close();
                    }
                    byte[] out = FileUtils.decryptBytes(pad, true);
                    // Bytes returned by FileUtils.decryptBytes are decoded as UTF-8 before list
                    // parsing.
                    String json = new String(out, "UTF-8");
                    UserSubscriptionInfoParser parser = new UserSubscriptionInfoParser();
                    JsonConverter converter = parser.listConverter();
                    // Unchecked cast of the list converter's result to a List of
                    // UserSubscriptionInfo.
                    info = (List<UserSubscriptionInfo>) converter.parse(json);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    Log.e("JsonConvertException", "convert json error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cache = new DataHolder<List<UserSubscriptionInfo>>(info);
        }
        return cache;
    }

    @Override
    public CallbackTask<List<UserSubscriptionInfo>> createTask(DataHolder<List<UserSubscriptionInfo>> data) {
        ApiClient apiClient = AppSession.getInstance().getApiClient();
        CallbackTask<List<UserSubscriptionInfo>> task;
        // The first SubscriptionLoader is reused; the data argument plays no part in either
        // branch.
        if (provider != null) {
            task = provider;
        } else {
            provider = new SubscriptionLoader(apiClient);
            task = provider;
        }
        return task;
    }

}
