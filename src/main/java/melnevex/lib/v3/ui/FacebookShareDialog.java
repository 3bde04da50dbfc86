/*
 * Shows a dialog fragment where a signed-in user types a message of up to maxMessageLength
 * characters and publishes it to Facebook with a caption, description, link and image. The share
 * button builds feed parameters in shareStatus and passes them, with the embedded LoginButton, to
 * FacebookShareHelper.shareWithLogin. The login button's status callback resumes the publish once
 * the session holds publish_actions, using the pendingPublish flag and the helper kept in
 * shareHelper. A second session callback, fed through UiLifecycleHelper from the lifecycle
 * methods, handles PendingAction and refreshes the profile view. Content fields are saved to and
 * restored from the instance-state bundle, and session events plus the resulting post id go to an
 * optional FacebookStateListener.
 */
package melnevex.lib.v3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.util.Arrays;

import melnevex.lib.R;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.download.adapter.item.ItemInfo;
import melnevex.lib.v3.ui.share.FacebookShareHelper;
import melnevex.lib.v3.ui.share.FeedDialogParams;
import melnevex.lib.v3.ui.share.ShareCallback;
import melnevex.lib.v3.util.FacebookStateListener;

public class FacebookShareDialog extends DialogFragment {

	/**
	 * Marks a status post that must wait for a loaded user and publish permission; only
	 * POST_STATUS_UPDATE causes work in handlePendingAction.
	 */
	private enum PendingAction {
		NONE, POST_STATUS_UPDATE
	}

	/**
	 * Set by the content constructors, or in onCreate from getActivity() when the no-argument
	 * constructor was used.
	 */
	private Activity activity;

	private View rootView;

	private ProfilePictureView profilePictureView;

	private TextView firstNameText;
	private TextView charCountText;
	private EditText messageInput;

	private String caption;
	private String description;
	private String link;
	private String imageUrl;
	private String suffix;
	private String title;
	private String appId;
	private TextView userNameText;
	/**
	 * Checked by the share button and shown by the live counter; the field accepts longer text,
	 * but sharing is refused until it is cut back.
	 */
	private int maxMessageLength = 200;

	private boolean shareEnabled = true;
	private boolean includeUserName;
	/**
	 * Set by the share button before shareStatus runs; the login callback clears it before calling
	 * shareHelper.share(false), so one click publishes at most once.
	 */
	private boolean pendingPublish = false;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions = AppConfig.getInstance().getImageOptions().build();

	private FacebookStateListener listener = null;
	private boolean appendFooter = false;

	private PendingAction pendingAction = PendingAction.NONE;
	private GraphUser user;
	private UiLifecycleHelper lifecycleHelper;
	/**
	 * Last built post text, filled by shareStatus and put back into the input if the view is
	 * created again.
	 */
	private String message = "";

	private Context hostContext;
	private ProgressDialog progressDialog;

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Lets the framework recreate the fragment; the content fields then come from the saved bundle
	 * in onCreate.
	 */
	public FacebookShareDialog() {
	}

	@Override
	public void onStop() {
		super.onStop();

	}
	/**
	 * The title argument is stored in suffix and title stays null, so onCreateView composes the
	 * title.
	 */
	public FacebookShareDialog(FragmentActivity context, String caption, String description, String link, String imageUrl, String title, String appId){

		this.hostContext = context;
		this.activity = context;
		this.caption = caption;
		this.description = description;
		this.link = link;
		this.imageUrl = imageUrl;
		this.suffix = title;
		this.appId = appId;

	}

	FacebookShareHelper shareHelper;
	/**
	 * Caption takes the item id, description the issue code, link the format, image the cover URL
	 * and title the magazine code; isDownloadable decides whether shareStatus appends the link to
	 * the message.
	 */
	public FacebookShareDialog(FragmentActivity context, String title, String appId, ItemInfo diirectory) {
		this.hostContext = context;
		this.activity = context;
		this.caption = diirectory.getItemId();
		this.description = diirectory.getIssueCode();
		this.link = diirectory.getFormat();
		this.imageUrl = diirectory.getCoverUrl();
		this.title = diirectory.getMagazineCode();
		this.appendFooter = diirectory.isDownloadable();

		this.suffix = title;
		this.appId = appId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Covers recreation through the no-argument constructor, where neither the activity nor
		// the context was passed in.
		if (activity == null) {
			activity = getActivity();
			hostContext = activity;
		}

		// UiLifecycleHelper has to receive every lifecycle call below (resume, pause, save,
		// activity result, destroy) for sessionCallback to see session changes.
		lifecycleHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
		lifecycleHelper.onCreate(savedInstanceState);

		// Reads back the same keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
			caption = savedInstanceState.getString("caption");
			description = savedInstanceState.getString("description");
			link = savedInstanceState.getString("link");
			imageUrl = savedInstanceState.getString("imageUrl");
			suffix = savedInstanceState.getString("suffix");
			title = savedInstanceState.getString("title");
			appId = savedInstanceState.getString("appId");
			appendFooter = savedInstanceState.getBoolean("appendFooter");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Requesting a window feature must happen before the dialog's content is set, so it comes
		// before inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		rootView = inflater.inflate(R.layout.facebook_share_dialog, null, false);
		profilePictureView = (ProfilePictureView) rootView.findViewById(R.id.profile_picture);
		firstNameText = (TextView) rootView.findViewById(R.id.first_name);

		// Runs after rootView is assigned, because setupLoginButton looks up the login and share
		// buttons inside it.
		setupLoginButton();

		TextView textView = ((TextView) rootView.findViewById(R.id.share_caption));
		textView.setText(caption);

		userNameText = ((TextView) rootView.findViewById(R.id.share_description));
		userNameText.setText(description);

		// With caption "A12" and suffix "X" this gives prefix + " A12 " + middle + "X"; no space
		// is added before the suffix.
		if (title == null) {
			title = activity.getString(R.string.share_title_prefix) + " " + caption + " " + activity.getString(R.string.share_title_middle) +suffix;
		}
		
		ImageView imageView = (ImageView) rootView.findViewById(R.id.share_image);
		// Cancelling the earlier load and clearing the bitmap keeps a previous image from showing
		// while the new URL loads.
		imageLoader.cancelDisplayTask(imageView);
		imageView.setImageBitmap(null);
		imageLoader.displayImage(this.imageUrl, imageView, imageOptions);

		charCountText = (TextView)rootView.findViewById(R.id.char_count);

		messageInput = ((EditText) rootView.findViewById(R.id.message_input));
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// With the limit at 200 and 205 characters typed, the counter shows -5 and the
				// branch below turns it red.
				String countText = (maxMessageLength - messageInput.length()) + " Charactor left.";
				charCountText.setText(countText);

				if (maxMessageLength-messageInput.length()>=0){
					charCountText.setTextColor(Color.BLACK);
				}
				else {
					charCountText.setTextColor(Color.RED);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Restores the text from an earlier shareStatus when the view is rebuilt.
		if (message != null && !message.isEmpty()) {
			messageInput.setText(message);
		}

		ImageView closeButton = ((ImageView) rootView.findViewById(R.id.close_button));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.dismiss(FacebookShareDialog.this, true);
			}
		});

		return rootView;
	}

	private void setupLoginButton() {
		LoginButton loginButton = (LoginButton) rootView.findViewById(R.id.login_button);
		loginButton.setFragment(this);
		// Logging in through this button asks for publish_actions, which both callbacks below
		// check before posting.
		loginButton.setPublishPermissions(Arrays.asList("publish_actions"));
		loginButton.setSessionStatusCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d("Facebook.Listener", state.name().toString());

				// OPENED and OPENED_TOKEN_UPDATED both resume a pending publish once
				// publish_actions is granted.
				if (state == SessionState.OPENED) {
					notifyLogin();
					if (session.getPermissions().contains("publish_actions")) {
						if (pendingPublish) {
							pendingPublish = false;
							shareHelper.share(false);
						}
					}
				} else if (state == SessionState.CLOSED) {
					notifyLogout();
				} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					notifyLoginFailed();
				} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
					notifyTokenUpdated();

					if (session.getPermissions().contains("publish_actions")) {
						if (pendingPublish) {
							pendingPublish = false;
							shareHelper.share(false);
						}
					} else {
						// Without the permission the publish cannot go on, so the spinner is
						// removed instead of staying open.
						dismissProgress();
					}
				} else if (state == SessionState.OPENING) {
					notifyOpening();
				} else if (state == SessionState.CREATED) {
					notifyCreated();
				} else if (state == SessionState.CREATED_TOKEN_LOADED) {
					notifyTokenLoaded();
				}
			}
		});
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				// The stored user is what the share button requires and what updateProfileView
				// displays; a pending action is retried now that it exists.
				FacebookShareDialog.this.user = user;
				updateProfileView();
				handlePendingAction();
			}
		});



		getShareButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Exactly maxMessageLength characters is still allowed.
				if (messageInput.length() <= maxMessageLength) {
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
					}

					if (user == null) {
						DialogUtils.showToast(activity, "Please login facebook before share this.", Toast.LENGTH_SHORT);
					}
					else {
						// The spinner and pendingPublish are set before shareStatus so the login
						// callback can finish the publish after permission is granted.
						showProgress();
						pendingPublish = true;
						shareStatus();
					}
				} else {
					DialogUtils.showToast(activity, "Your message is too long.", Toast.LENGTH_SHORT);
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleHelper.onResume();

		AppEventsLogger.activateApp(activity);
		updateProfileView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		lifecycleHelper.onSaveInstanceState(outState);

		// Keys must match those read in onCreate.
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
		outState.putString("caption", caption);
		outState.putString("description", description);
		outState.putString("link", link);
		outState.putString("imageUrl", imageUrl);
		outState.putString("suffix", suffix);
		outState.putString("title", title);
		outState.putString("appId", appId);
		outState.putBoolean("appendFooter", appendFooter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards login activity results so the session can complete authorization.
		lifecycleHelper.onActivityResult(requestCode, resultCode, data, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		lifecycleHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lifecycleHelper.onDestroy();
	}

	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		// A cancelled or refused authorization while an action waits shows the permission dialog
		// and drops the action; a token update, such as newly granted permissions, retries it
		// instead.
		if (pendingAction != PendingAction.NONE &&
				(exception instanceof FacebookOperationCanceledException ||
						exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.permission_dialog_title)
					.setMessage(R.string.permission_dialog_message)
					.setPositiveButton(R.string.permission_dialog_ok, null)
					.show();
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		}
		updateProfileView();
	}

	/**
	 * Shows picture and first name only when a session is open and a user is loaded; otherwise
	 * both are cleared.
	 */
	private void updateProfileView() {
		Session session = Session.getActiveSession();
		boolean enableUserActions = session != null && session.isOpened();
		boolean hasUser = this.user != null;

		if (enableUserActions && hasUser) {
			profilePictureView.setProfileId(user.getId());
			firstNameText.setText(user.getFirstName());

			// The description view becomes the user's full name followed directly by the
			// description, with no separator.
			if (this.includeUserName) {
				this.userNameText.setText(user.getName() + this.description);
			}

		} else {
			profilePictureView.setProfileId(null);
			firstNameText.setText(null);
		}
	}

	/**
	 * Resets pendingAction before dispatching, so sharePendingStatus re-arms it only if it still
	 * cannot post.
	 */
	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
			case POST_STATUS_UPDATE:
				sharePendingStatus();
				break;
		}
	}

	/**
	 * Posts now if a user is loaded and the session has publish_actions; otherwise keeps the
	 * action waiting for the next session or user update.
	 */
	private void sharePendingStatus() {
		if (user != null && hasPublishPermission()) {
			shareStatus();
		} else {
			pendingAction = PendingAction.POST_STATUS_UPDATE;
		}
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}




	private static final String PENDING_ACTION_BUNDLE_KEY = "melnevex.libv3.ui.base.dialog.FacebookShareDialog:PendingAction";


	/**
	 * Looked up in rootView on each call, so it works only after onCreateView.
	 */
	protected Button getShareButton() {
		return (Button) rootView.findViewById(R.id.share_button);
	}

	/**
	 * Does nothing without an active session; when includeUserName is set it reads the user's
	 * name, so a loaded user is required.
	 */
	private void shareStatus() {
		Session session = Session.getActiveSession();
		if (session != null) {

			if (this.includeUserName) {
				this.description = this.user.getName() + this.description;
			}
			// Message "Hi" with link "L" becomes "Hi\n\nL".
			if (appendFooter && link!=null){
				this.message = messageInput.getText().toString()+"\n\n"+link;
			}
			else {
				this.message = messageInput.getText().toString();
			}

			FeedDialogParams feedDialogParams = new FeedDialogParams();
			Bundle parameters = feedDialogParams.buildParamsWithName(description, caption, link, message, imageUrl, appId);


			ShareCallback callback = new ShareCallback() {
				@Override
				public void onSessionClosed() {

				}

				@Override
				public void onUserInfoFetched() {

				}

				@Override
				public void onCompleted(Response response) {
					Log.d("Facebook.share","Complete");
					dismissProgress();

					try {
						JSONObject js = response.getGraphObject().getInnerJSONObject();

						String postId  = js.getString("id");
						if (listener!=null ){
							if (postId!=null){
								listener.onShareCompleted(postId);
							}
							else {
								listener.onShareCompleted("-1");
							}
						}

					}
					catch (Exception e) {
						Log.i("facebook", "JSON error " + e.getMessage());
					}

					FacebookRequestError error = response.getError();
					// The dialog closes whether the post failed or succeeded; only the toast text
					// differs.
					if (error != null) {
						DialogUtils.showToast(activity, error.getErrorMessage(), Toast.LENGTH_SHORT);

					} else {
						DialogUtils.showToast(activity, "Share Success.", Toast.LENGTH_LONG);
					}

					DialogUtils.dismiss(FacebookShareDialog.this,true);
				}

				@Override
				public void onPublishRequested() {
					dismissProgress();
				}

			};


			// Kept in a field so the login button callback can call share(false) after permission
			// is granted.
			shareHelper = new FacebookShareHelper(getActivity(), parameters, callback, 0);
			shareHelper.shareWithLogin(true, ((LoginButton) rootView.findViewById(R.id.login_button)));
		}
	}

	private void showProgress() {
		progressDialog = ProgressDialog.show(activity, "Loading", "Loading, Please wait...");
		// Touching outside cancels only the spinner, not the share in progress.
		progressDialog.setCanceledOnTouchOutside(true);
	}

	public void dismissProgress() {
		// The null check and reset make repeated calls harmless, as happens when both onCompleted
		// and onPublishRequested fire.
		if (progressDialog!=null) {
			DialogUtils.dismissProgress(activity, this.progressDialog);
			this.progressDialog = null;
		}
	}

	public void setListener(FacebookStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Each notify method forwards to the listener only when one is set; a null listener simply
	 * skips the event.
	 */
	public void notifyLogin() {
		Log.d("Facebook.Listener", "Login");
		if (this.listener != null) {
			listener.onLogin();
		}
	}

	public void notifyLogout() {
		Log.d("Facebook.Listener", "Logout");
		if (this.listener != null) {
			listener.onLogout();
		}
	}

	private void notifyTokenLoaded() {
		if (this.listener != null) {
			listener.onTokenLoaded();
		}
	}

	private void notifyCreated() {
		if (this.listener != null) {
			listener.onSessionCreated();
		}
	}

	private void notifyOpening() {
		if (this.listener != null) {
			listener.onSessionOpening();
		}
	}

	private void notifyTokenUpdated() {
		if (this.listener != null) {
			listener.onTokenUpdated();
		}
	}

	private void notifyLoginFailed() {
		if (this.listener != null) {
			listener.onLoginFailed();
		}
	}

}
