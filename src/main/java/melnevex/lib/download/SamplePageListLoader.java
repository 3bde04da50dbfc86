/*
 * A PageListLoader variant for sample pages. It reads samplepagelist.ob under the user's books
 * folder for the source's issue and keeps its own PageLoader, configured with "Sample". Unlike the
 * parent, it requires a non-null source and uses the books folder whatever the source type. Its
 * release cancels the loader but keeps the reference.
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
import melnevex.lib.data.PageInfo;

public class SamplePageListLoader extends PageListLoader {
    /**
     * A separate field from the parent's private provider, so the parent's createTask and release
     * never touch this loader.
     */
    private PageLoader provider;

    public SamplePageListLoader(PListCache source) {
        super(source);
    }

    @Override
    protected DataHolder<List<PageInfo>> createDataHolder() {
        // source is dereferenced directly, so a null source throws NullPointerException here
        // rather than yielding an empty list.
        final File inventoryFile = new File(AppConfig.getAppDir(),
                AppSession.getInstance().getCurrentUser().getUserName() + "/books/" + source.getState().getIssueCode()
                        + "/samplepagelist.ob");

        List<PageInfo> info = new ArrayList<PageInfo>();
        if (inventoryFile.exists()) {
            try {
                final FileInputStream stream = new FileInputStream(inventoryFile);
                final byte[] pad;
                try {
                    pad = FileUtils.readBytes(stream);
                } finally {
                    stream.close();
                }
                // Decoding follows the parent's steps but without its null check on the read
                // bytes.
                final byte[] out = FileUtils.decryptBytes(pad, true);
                final String json = new String(out, "UTF-8");
                final PageInfoParser parser = new PageInfoParser();
                final JsonConverter converter = parser.listConverter();
                // Unchecked cast; on any caught failure the holder below carries the empty list.
                info = (List<PageInfo>) converter.parse(json);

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
        return new DataHolder<List<PageInfo>>(info);
    }

    @Override
    public CallbackTask<List<PageInfo>> createTask(final DataHolder<List<PageInfo>> data) {
        final ApiClient apiClient = AppSession.getInstance().getApiClient();
        CallbackTask<List<PageInfo>> task = null;
        // Once created, the same PageLoader is returned and later data arguments are ignored.
        if (provider != null) {
            task = provider;
        } else {
            provider = new PageLoader(data, source, apiClient);
            provider.configure("Sample", "PAGE", 0, 0);
            task = provider;
        }
        return task;
    }

    /**
     * Cancels the loader but leaves the field set, so a later createTask returns this same
     * instance rather than a new one.
     */
    @Override
    public void release() {
        if (null != provider) {
            provider.cancel();
        }
    }
}
