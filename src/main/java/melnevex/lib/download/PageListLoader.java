/*
 * Loads the page list of one issue described by a PListCache. createDataHolder reads a cached page
 * list from a per-user magazine or books folder, chosen by the source type, and parses it with
 * PageInfoParser. createTask builds a single PageLoader on that holder and hands back the same one
 * until release cancels and drops it. With no source, the holder is an empty list and createTask
 * returns null.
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

public class PageListLoader extends TaskFactory<List<PageInfo>> {

    /**
     * The one PageLoader shared across createTask calls. It is null before the first call with a
     * source and after release.
     */
    private PageLoader provider;
    /**
     * Also read by SamplePageListLoader to build its own file path and loader. When null,
     * createDataHolder reads no file.
     */
    public PListCache source;

    public PageListLoader(PListCache source) {
        super();
        this.source = source;
    }

    @Override
    protected DataHolder<List<PageInfo>> createDataHolder() {
        DataHolder<List<PageInfo>> holder = null;
        if (source == null) {
            holder = new DataHolder<List<PageInfo>>(new ArrayList<PageInfo>());
        } else {
            File inventoryFile = null;

            // Type 0 selects the magazine folder and any other value selects books. For example,
            // type 0 gives <user>/magazine/<issueCode>/pagelist.ob.
            if (source.getType() == 0) {
                inventoryFile = new File(AppConfig.getAppDir(),
                        AppSession.getInstance().getCurrentUser().getUserName() + "/magazine/" + source.getState().getIssueCode()
                                + "/pagelist.ob");
            } else {
                inventoryFile = new File(AppConfig.getAppDir(),
                        AppSession.getInstance().getCurrentUser().getUserName() + "/books/" + source.getState().getIssueCode()
                                + "/pagelist.ob");
            }

            List<PageInfo> info = new ArrayList<PageInfo>();
            if (inventoryFile.exists()) {
                try {
                    final FileInputStream stream = new FileInputStream(inventoryFile);
                    final byte[] bytes;
                    try {
                        bytes = FileUtils.readBytes(stream);
                    } finally {
                        stream.close();
                    }
                    // A null read yields an empty-list holder at once, before any decoding is
                    // tried.
                    if (bytes == null) {
                        System.out.println(" cannot read cache");
                        return new DataHolder<List<PageInfo>>(info);
                    }
                    final byte[] out = FileUtils.decryptBytes(bytes, true);
                    // Bytes are decoded as UTF-8 before JSON parsing.
                    final String json = new String(out, "UTF-8");
                    final PageInfoParser parser = new PageInfoParser();
                    final JsonConverter converter = parser.listConverter();
                    // Unchecked cast of the list converter's result to a List of PageInfo.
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
            holder = new DataHolder<List<PageInfo>>(info);
        }
        return holder;
    }

    @Override
    public CallbackTask<List<PageInfo>> createTask(final DataHolder<List<PageInfo>> data) {
        final ApiClient apiClient = AppSession.getInstance().getApiClient();
        CallbackTask<List<PageInfo>> task = null;
        // Once a PageLoader exists, it is returned again and the new data argument is ignored.
        if (provider != null) {
            task = provider;
        } else if (source == null) {
            task = provider;
        } else {
            provider = new PageLoader(data, source, apiClient);
            provider.configure("Libraries", "PAGE", 0, 0);
            task = provider;
        }
        return task;
    }

    /**
     * Cancels the running PageLoader and clears the field, so the next createTask with a source
     * builds a fresh one.
     */
    public void release() {
        if (provider != null) {
            provider.cancel();
            provider = null;
        }
    }
}
