/*
 * Fetches the current user's subscriptions through ApiClient. On success it stores them as an
 * encrypted JSON file {"d":[...]} under the user's shop/subscription folder. Every result, success
 * or failure, is then forwarded to the handler given to onStart as Message.obj.
 */
package melnevex.lib.download;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.UserSubscriptionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionLoader extends CallbackTask<List<UserSubscriptionInfo>>{
	
	/**
	 * Never cleared, so a second successful run on the same instance appends to the earlier
	 * entries.
	 */
	public JSONArray subscriptionJson = new JSONArray();
	private RequestTask<List<UserSubscriptionInfo>> request;
	private ApiClient service;
	
	public SubscriptionLoader(ApiClient service) {
		this.service = service;
	}
	
	@Override
	protected void onStart(final Handler callback) {
		super.onStart(callback);
		request = service.getUserSubscriptions();
		request.setListener(new ResultCallback<List<UserSubscriptionInfo>>() {
			
			@Override
			public void onResult(Result<List<UserSubscriptionInfo>> result) {
				Message message = new Message();
				message.obj = result;
				
				if(result.isSuccess()) {
					addSubscriptionsToJson(result.getValue());
					
					JSONObject obj = new JSONObject();
					try {
						obj.put("d", subscriptionJson);
						String s1 = obj.toString();
						byte[] data = s1.getBytes("UTF-8");
						
						writeSubscriptionFile(data);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Sent after the file write, so a receiver handling a success finds the file
				// already written. Failures are sent as well, with nothing written.
				callback.sendMessage(message);
			}
		});
		
		request.start2(context);
	}
	
	private void addSubscriptionsToJson(List<UserSubscriptionInfo> values) {
		int count = values.size();
		UserSubscriptionInfo sub;
		for(int i = 0; i<count; i++) {
			sub = values.get(i);
			JSONObject subscriptionObj = sub.parseToJson();
			subscriptionJson.put(subscriptionObj);
		}
	}
	
	/**
	 * Writes to appDir/<user>/shop/subscription/usersubscription.txt, creating each level. Returns
	 * true only if the encrypted write and close succeed.
	 */
	private boolean writeSubscriptionFile(byte[] data) {

		File appDir = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName());
		if (!appDir.isDirectory() || !appDir.exists()) {
			appDir.mkdir();
		}
		
		File shopDirectory = new File(appDir, "shop");
		if(!shopDirectory.isDirectory() || !shopDirectory.exists()) {
			shopDirectory.mkdir();
		}
		
		File nemSubDirecory = new File(shopDirectory, "subscription");
		if(!nemSubDirecory.isDirectory() || !nemSubDirecory.exists()) {
			nemSubDirecory.mkdir();
		}
		
		
		File subscriptionFile = new File(nemSubDirecory, "usersubscription.txt");
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(subscriptionFile);
			try {
				fos.write(FileUtils.encryptBytes(data, true));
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
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected void onCancel() {
		// request exists only after onStart, so cancelling earlier just calls the superclass.
		if(request != null)
			request.cancel();
		super.onCancel();
	}
}
