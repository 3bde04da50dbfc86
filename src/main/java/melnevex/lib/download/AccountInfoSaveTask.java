/*
 * Fetches the account info through the ApiClient and, when the request succeeds, stores it as an
 * encrypted JSON file in a per-user folder under the app directory. The request's result is posted
 * to this task's listener whether or not the write worked, and write errors are only printed.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoSaveTask extends CallbackTask<AccountInfo> {

	private String userDir;
	private JSONObject json = new JSONObject();
	private ApiClient source;


	public AccountInfoSaveTask(String userDir, ApiClient source) {
		this.userDir = userDir;
		this.source = source;
	}

	@Override
	protected void onStart(Handler handler) {
		// Keeps the handler in CallbackTask, where notifyResult needs it, before the request
		// starts.
		super.onStart(handler);
		RequestTask<AccountInfo> accountTask = source.getAccountInfo();

		accountTask.setListener(new ResultCallback<AccountInfo>() {
			public void onResult(Result<AccountInfo> result) {
				if (result.isSuccess()) {
					AccountInfo account = result.getValue();
					saveAccount(account);
				}
				// Runs on both branches, so a failed request is passed on unchanged and a
				// successful one is passed on even if saving failed.
				postResult(result);
			}
		});
		accountTask.start2(context);
	}

	private void saveAccount(AccountInfo account) {
		try {
			// The account JSON is wrapped under key "d"; the field is reused, so a second save
			// replaces that key rather than adding another.
			json.put("d", account.parseToJson());
			writeFile(json.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private boolean writeFile(byte[] bytes) {
		File dir = new File(AppConfig.getAppDir(), userDir);
		// mkdir creates only the last folder, so the app directory must already exist for the file
		// to be opened.
		if (dir.isDirectory() == false || dir.exists() == false) {
			dir.mkdir();
		}
		File file = new File(dir, "accountInfomation.txt");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			try {
				byte[] encryptBytes = FileUtils.encryptBytes(bytes, true);
				fos.write(encryptBytes);
				fos.close();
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
}
