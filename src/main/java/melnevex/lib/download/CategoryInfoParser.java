/*
 * Builds a CategoryInfo tree from JSON. Each object's Name, Code and Summary strings are read, and
 * an optional Subcategories array is parsed into child nodes through the same method. parseCore is
 * the JsonConverter entry point.
 */
package melnevex.lib.download;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.CategoryInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryInfoParser extends JsonConverter {

    @Override
    protected Object parseCore(JSONObject element) throws JSONException {
        return parseCategory(element);
    }

    protected CategoryInfo parseCategory(JSONObject element) throws JSONException {
        // getString throws JSONException for a missing key, so all three fields are required at
        // every level.
        String name = element.getString("Name");
        String code = element.getString("Code");
        String sum = element.getString("Summary");
        List<CategoryInfo> data = new ArrayList<CategoryInfo>();
        // When Subcategories is absent the node still gets an empty list, not null.
        if (element.has("Subcategories")) {
            JSONArray sub = element.getJSONArray("Subcategories");
            for (int i = 0, size = sub.length(); i < size; i++) {
                JSONObject obj = sub.getJSONObject(i);
                // Each child object goes through parseCategory on a fresh parser, so nested levels
                // of any depth are read the same way.
                CategoryInfo child = new CategoryInfoParser().parseCategory(obj);
                data.add(child);
            }
        }


        CategoryInfo item = new CategoryInfo();
        item.setCategoryName(name);
        item.setCategoryCode(code);
        item.setSummary(sum);

        item.setSubcategories(data);
        return item;
    }
}
