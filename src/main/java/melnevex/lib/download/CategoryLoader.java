/*
 * Supplies the category list for one CategoryType and preview flag. createDataHolder reads a
 * per-user cache file, runs it through FileUtils.decryptBytes and parses it with the list
 * converter of CategoryInfoParser. createTask wraps that holder in a CategorySaveTask that uses
 * the session's ApiClient. The type name and preview flag together select both the cache file and
 * the task's parameters. Any read or parse failure leaves an empty list in the holder.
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
import melnevex.lib.data.CategoryInfo;

public class CategoryLoader extends TaskFactory<List<CategoryInfo>> {

    private CategoryType type;
    private boolean preview;

    public CategoryLoader(CategoryType type, boolean preview) {
        this.type = type;
        this.preview = preview;
    }

    @Override
    protected DataHolder<List<CategoryInfo>> createDataHolder() {
        // Enum name, flag and suffix are joined with no separator. For example, user u with
        // Magazine and preview true gives u/Magazinetruecategory.txt under the app directory.
        File inventoryFile = new File(AppConfig.getAppDir(),
                AppSession.getInstance().getCurrentUser().getUserName() + "/"
                        + type.name() + preview + "category.txt");

        List<CategoryInfo> info = new ArrayList<CategoryInfo>();
        // With no cache file the holder carries the empty list created above.
        if (inventoryFile.exists()) {
            try {
                final FileInputStream stream = new FileInputStream(inventoryFile);
                final byte[] out;
                try {
                    final byte[] pad = FileUtils.readBytes(stream);
                    out = FileUtils.decryptBytes(pad, true);
                } finally {
                    // Closing in finally releases the file even when reading or decoding throws.
                    stream.close();
                }
                // Decodes with the platform default charset, whereas the page and subscription
                // loaders decode as UTF-8.
                String json = new String(out);
                final CategoryInfoParser parser = new CategoryInfoParser();
                final JsonConverter converter = parser.listConverter();
                // Unchecked cast: the list converter's result is taken to be a List of
                // CategoryInfo.
                info = (List<CategoryInfo>) converter.parse(json);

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
        return new DataHolder<List<CategoryInfo>>(info);
    }

    @Override
    public CallbackTask<List<CategoryInfo>>  createTask(DataHolder<List<CategoryInfo>> data) {
        final ApiClient apiClient = AppSession.getInstance().getApiClient();

        // type.name() passes the enum constant's name, for example "Book".
        return new CategorySaveTask(data, type.name(), preview, apiClient);
    }


    public enum CategoryType {
        Book,
        Magazine,
    }
}
