/*
 * Requests the category list through the ApiClient, converts each category and its nested
 * subcategories to JSON, and writes the whole array, wrapped under key "d" and encrypted, to a
 * file in the current user's folder. On success the original result is posted after the write is
 * attempted; on failure a fixed "connection problem" result replaces the source's message.
 * Cancelling also cancels the inner request.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.CategoryInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CategorySaveTask.java
 * 
 * 
 * 1. เป็น class ที่ใช้สำหรับ save category file
 * 2. writeFile ทำการเขียน encryption bytes into file
 * 
 * 
 */

public class CategorySaveTask extends CallbackTask<List<CategoryInfo>> {

	public JSONArray categoriesJson;
	private RequestTask<List<CategoryInfo>> categoryTask;

	public DataHolder<List<CategoryInfo>> holder;
	public ApiClient source;
	private boolean useCache;
	private String cacheKey;

	public CategorySaveTask(DataHolder<List<CategoryInfo>> holder, String cacheKey, boolean useCache, ApiClient source) {
		this.cacheKey = cacheKey;
		this.holder = holder;
		this.source = source;
		this.useCache = useCache;
	}

	@Override
	protected void onStart(Handler handler) {
		// Recreated on each start so a restarted task does not append to the previous run's array.
		categoriesJson = new JSONArray();
		categoryTask = source.getCategoryInfos(cacheKey, useCache);

		categoryTask.setListener(new ResultCallback<List<CategoryInfo>>() {
			public void onResult(Result<List<CategoryInfo>> result) {
				if (result.isSuccess()) {
					List<CategoryInfo> categories = result.getValue();

					addCategories(categories);

					JSONObject json = new JSONObject();
					try {
						json.put("d", categoriesJson);
						String response = json.toString();
						// The file name joins the cache key, the flag and "category": key "shop"
						// with useCache true gives shoptruecategory.txt.
						writeFile(response.getBytes("UTF-8"), cacheKey + useCache + "category");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					postResult(result);
				} else {
					Result<List<CategoryInfo>> fail = new Result<List<CategoryInfo>>(null, "connection problem", false);
					postResult(fail);
				}
			}
		});
		categoryTask.start2(context);
	}

	private void addCategories(List<CategoryInfo> list) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			categoriesJson.put(categoryToJson(list.get(i)));
		}
	}

	/**
	 * Recurses into subcategories to any depth; a category with null subcategories gets no
	 * Subcategories key, and a JSONException leaves the object with whatever keys were already
	 * set.
	 */
	private JSONObject categoryToJson(CategoryInfo category) {
		JSONObject j = new JSONObject();
		try {
			j.put("Name", category.getCategoryName());
			j.put("Code", category.getCategoryCode());
			j.put("Summary", category.getSummary());

			if (category.getSubcategories() != null) {
				List<CategoryInfo> childCategories = category.getSubcategories();
				int size = childCategories.size();
				JSONArray arr = new JSONArray();
				for (int i = 0; i < size; i++) {
					JSONObject child = categoryToJson(childCategories.get(i));
					arr.put(child);
				}
				j.put("Subcategories", arr);
			}
		} catch (JSONException e) {
		}
		return j;
	}

	private boolean writeFile(byte[] bytes, String type) {
		// The folder is named after the current user from AppSession rather than a parameter, so
		// the session must hold a current user when this runs.
		File dir = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName());
		if (dir.isDirectory() == false || dir.exists() == false) {
			dir.mkdir();
		}
		File file = new File(dir, type + ".txt");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			try {
				byte[] encryptBytes = FileUtils.encryptBytes(bytes, true);
				fos.write(encryptBytes);
				fos.close();
				// Returns true only when the encrypted bytes were written; every exception path
				// falls through to false.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onCancel() {
		// categoryTask is null if onStart never ran.
		if (categoryTask != null)
			categoryTask.cancel();
		super.onCancel();
	}
}
