/*
 * Shows the signed-in user's account, either as a dialog or embedded in another screen. On view
 * creation it looks up the views, wires the click handlers and fills the profile section from the
 * shared SessionManager session. If the account has a valid token but no profile detail yet, it
 * requests that detail through the spice service, saves the updated account to a file and
 * refreshes again. A Facebook LoginButton and UiLifecycleHelper run alongside and update a
 * separate name label whenever the Facebook session or user changes. The login area hands logout
 * or login to the FragmentCallback and then closes; profile and settings taps swap child fragments
 * into the root container on a back stack.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.File;
import java.util.Arrays;

import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.Session2;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.ProfileDetailInfo;
import melnevex.lib.ookbeeme.service.account.ProfileResponse;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.ui.picker.ImagePickListener;
import melnevex.lib.v3.util.FileUtils;
import melnevex.lib.v3.util.LibraryManager;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.fragment.Callback;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.utilities.AppContextHolder;

/**
 * Authentication Dialog
 */
public class UserProfileDialog extends DialogFragment
{
	private final String tag = "UserProfileDialog ";
	private LoginButton loginButton;
	private ImageView avatarView, settingsButton, closeButton;
	private View contentView;
	private FrameLayout loginLayout, profileLayout, rootLayout;
	private TextView displayNameView, statusView, nameView, subtitleView;
	/**
	 * When true, the dialog window is left unstyled and the close button is hidden; closing after
	 * a login or logout goes through onCloseListener instead of dismiss.
	 */
	private boolean isEmbedded;
	private UiLifecycleHelper uiLifecycleHelper;
	/**
	 * Saved to and restored from instance state; any value other than NONE makes a cancelled or
	 * refused Facebook authorization show an alert.
	 */
	private enum PendingAction
	{
		NONE, POST_STATUS_UPDATE;
		public static PendingAction fromName(String someName)
		{
			// Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
			return PendingAction.valueOf(PendingAction.class, someName);
		}
	}
	private PendingAction pendingAction = PendingAction.NONE;
	/**
	 * Last user delivered by the LoginButton; updateUserName shows its name only while the active
	 * Facebook session is open.
	 */
	private GraphUser facebookUser;
	private Callback onCloseListener;
	private FragmentCallback authListener;
	private Activity activity;
	/**
	 * settingsFragment is kept so that onActivityResult can forward results to the most recently
	 * created settings screen.
	 */
	private Fragment loginFragment, settingsFragment;
	/**
	 * Read by setupLoginButton while the view is built, so setLoginFragment must be called before
	 * onCreateView to take effect.
	 */
	private boolean hasLoginFragment = false;
	/**
	 * The same service instance is passed to the change-password and edit-profile child fragments,
	 * so their requests share its start and stop calls.
	 */
	private ApiSpiceService spiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);

	/**
	 * The stored activity is used for toasts, the root FrameLayout, string lookups and starting
	 * the spice service; authListener receives the login and logout requests.
	 */
	public UserProfileDialog(Activity activity, FragmentCallback authListener,
			boolean isEmbedded)
	{
		this.activity = activity;
		this.authListener = authListener;
		this.isEmbedded = isEmbedded;
	}
	public void setLoginFragment(Fragment loginFragment)
	{
		hasLoginFragment = true;
		this.loginFragment = loginFragment;
	}
	@Override
	public void onStart()
	{
		super.onStart();
		spiceManager.start(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created with sessionCallback, so Facebook session changes reach onSessionStateChanged;
		// its lifecycle methods are forwarded from this fragment's matching callbacks below.
		uiLifecycleHelper = new UiLifecycleHelper(getActivity(),
				sessionCallback);

		if (savedInstanceState != null)
		{
			// Uses the same key that onSaveInstanceState writes, so the pending action survives
			// recreation.
			String name = savedInstanceState
					.getString("melnevex.libv3.ui.base.dialog.FacebookShareDialog:PendingAction");
			pendingAction = PendingAction.fromName(name);
		}

		// Phones only get a frameless style; pre-Honeycomb devices lack Holo themes and fall back
		// to Theme_Dialog.
		if (!melnevex.lib.config.AppConfig.isTablet)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				setStyle(DialogFragment.STYLE_NO_FRAME,
						android.R.style.Theme_Dialog);
			else
				setStyle(DialogFragment.STYLE_NO_FRAME,
						android.R.style.Theme_Holo_Light);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The window is only touched when shown as a dialog; requestFeature has to run before
		// content is added, which is why it sits here before the view is returned.
		if (!isEmbedded)
		{
			getDialog().getWindow().requestFeature(
					Window.FEATURE_NO_TITLE);
			getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
			if (!melnevex.lib.config.AppConfig.isTablet)
				getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		}
		// The wrapper has a fixed id so the child fragment transactions can replace its content
		// with the password and settings screens.
		rootLayout = new FrameLayout(activity);
		rootLayout.setId(R.id.user_profile_container);
		contentView = inflater.inflate(
				R.layout.dialog_user_profile, null);
		rootLayout.addView(contentView);

		setupViews();

		return rootLayout;
	}
	/**
	 * findViews must run first because every later step reads the view fields; refreshProfile
	 * draws the cached account at once, and loadAccessToken may fetch details and redraw later.
	 */
	private void setupViews()
	{
		findViews();
		setupListeners();
		refreshProfile();
		loadAccessToken();
	}
	/**
	 * Returns true only when a profile request was sent, which requires a valid token and no
	 * cached profile detail; otherwise it returns false and does nothing.
	 */
	private boolean loadAccessToken()
	{
		boolean isTokenLoading = false;
		Session2<ServiceHub> session = SessionManager
				.getInstance().getSession();
		if (session.hasValidToken())
		{
			final UserAccount account = session.getAccount();
			if (account.getProfileDetail() == null)
			{
				// get profile detail.
				final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest profileRequest = SessionManager
						.getInstance()
						.getSession()
						.getValue()
						.getDataService()
						.createProfileRequest(AppSession.getInstance()
								.getToken(),
								account.getToken().getUserId(),
								account.getToken().getAccessToken());
				// The listener captures the final account, so the fetched detail is attached to
				// the account read before the request.
				spiceManager.execute(profileRequest,
						new RequestListener<ProfileResponse>()
						{

							@Override
							public void onError(ServiceError error)
							{
								if (error != null)
								{
									// The error message is preferred for the toast, with toString
									// as the fallback; a null error shows no toast.
									if (error.getMessage() != null)
										Toast.makeText(
												activity,
												error.getMessage(),
												Toast.LENGTH_LONG)
												.show();
									else if (error.toString() != null)
									{
										Toast.makeText(
												activity,
												error.toString(),
												Toast.LENGTH_LONG)
												.show();
									}
								}
								// Redraws even on failure, so the view matches whatever the cached
								// account still holds.
								refreshProfile();
							}

							@Override
							public void onSuccess(ProfileResponse response)
							{
								// Success
								if (response != null
										&& response.getData() != null)
								{
									// The detail is stored on the account, then the whole account
									// JSON is written to token.ob in the app files directory so it
									// is not fetched again.
									account.setProfileDetail(response
											.getData());
									// write the account to the filesystem
									File tokenDatabase = new File(
											activity.getFilesDir(),
											"token.ob");
									FileUtils
											.writeFileAtomically(
													tokenDatabase,
													SessionManager
															.getInstance()
															.getSession()
															.getAccount()
															.toJson()
															.toString()
															.getBytes());
									refreshProfile();
								}
								else
								{
									// A missing response or missing data closes the dialog rather
									// than leaving a half-filled profile.
									dismiss();
								}
							}
						});
				isTokenLoading = true;
			}
		}
		return isTokenLoading;
	}
	private Session.StatusCallback sessionCallback = new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state,
					Exception exception)
			{
				onSessionStateChanged(session, state, exception);
			}

		};
	/** facebook */
	private void onSessionStateChanged(Session session,
			SessionState state, Exception exception)
	{
		// The alert appears only when an action was pending and authorization was cancelled or
		// refused; it then clears the action. A refreshed token clears it too, and either way the
		// Facebook name is updated.
		if (pendingAction != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException))
		{

			new AlertDialog.Builder(activity)
					.setTitle(R.string.permission_cancelled_title)
					.setMessage(R.string.permission_cancelled_message)
					.setPositiveButton(R.string.ok,
							null).show();
			pendingAction = PendingAction.NONE;
		}
		else if (state == SessionState.OPENED_TOKEN_UPDATED)
			resetPendingAction();

		updateUserName();
	}
	private void resetPendingAction()
	{
		pendingAction = PendingAction.NONE;
	}
	/**
	 * Without a valid token only the logged-out state is shown. With one, cached detail supplies
	 * the image URL and full name and shows the settings button. Without detail the name comes
	 * from the basic profile, the URL stays "" and the default avatar is used.
	 */
	private void refreshProfile()
	{
		Session2<ServiceHub> session = SessionManager
				.getInstance().getSession();
		UserAccount account = session.getAccount();

		if (session.hasValidToken())
		{
			showLoggedIn();
			displayNameView.setText(account.getProfile()
					.getMelnevexId());
			String imageUrlString = "";
			String profileName = "";
			if (account.getProfileDetail() != null)
			{
				ProfileDetailInfo details = account
						.getProfileDetail();
				imageUrlString = details
						.getProfileImageUrl();
				profileName = details.getFullName();
				// showLoggedIn already set the button visible; the else branch below hides it
				// again when no detail is cached.
				settingsButton.setVisibility(View.VISIBLE);
			}
			else
			{
				settingsButton.setVisibility(View.GONE);
				profileName = account.getProfile()
						.getFullName();
			}
			subtitleView.setText(profileName);
			// Only an empty string selects the default avatar; any other URL, including one from
			// the detail, is passed to ImageLoader.
			if ("".equals(imageUrlString))
			{
				avatarView
						.setImageResource(R.drawable.default_avatar);
			}
			else
			{
				ImageLoader.getInstance().displayImage(
						imageUrlString,
						avatarView,
						AppConfig.getInstance()
								.getImageOptions().build());
			}
		}
		else
		{
			showLoggedOut();
		}

	}
	private void setupLoginButton()
	{
		// LoginButton starts its login activity from the given fragment
		if (hasLoginFragment)
			loginButton.setFragment(loginFragment);
		else
			loginButton.setFragment(this);

		// Asking for publish permission makes the login request write access, not only read
		// access.
		loginButton.setPublishPermissions(Arrays
				.asList("publish_actions"));
		loginButton
				.setSessionStatusCallback(new Session.StatusCallback()
				{
					@Override
					public void call(Session session,
							SessionState state, Exception exception)
					{
						// Any status change only refreshes the name label; pending actions are
						// handled by the lifecycle helper's callback.
						updateUserName();
					}
				});
		loginButton
				.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback()
				{
					@Override
					public void onUserInfoFetched(GraphUser user)
					{
						facebookUser = user;
						updateUserName();
					}
				});
	}
	/**
	 * The Facebook name is shown only when both an open session and a fetched user exist; an open
	 * session whose user has not arrived yet still shows the logged-out text.
	 */
	private void updateUserName()
	{
		Session session = Session.getActiveSession();
		boolean enableButtons = (session != null && session.isOpened());
		if (enableButtons && facebookUser != null)
		{
			nameView.setText(facebookUser.getName());

		}
		else
		{
			// The activity check guards the string lookup when no activity was supplied.
			if (activity != null)
				nameView.setText(AppContextHolder
						.getStringRes(
								activity,
								R.string.facebook_logged_out_name));
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		updateUserName();
		// log an app activation event
		AppEventsLogger.activateApp(activity);
		uiLifecycleHelper.onResume();
	}
	@Override
	public void onStop()
	{
		// Paired with the start in onStart.
		spiceManager.shouldStop();
		super.onStop();
	}
	private void showLoggedOut()
	{
		statusView
				.setText(AppContextHolder
						.getStringRes(
								getActivity(),
								R.string.status_logged_out));
		settingsButton.setVisibility(View.GONE);
		profileLayout.setVisibility(View.GONE);
	}
	private void showLoggedIn()
	{
		statusView
				.setText(AppContextHolder
						.getStringRes(
								getActivity(),
								R.string.status_logged_in));
		settingsButton.setVisibility(View.VISIBLE);
		profileLayout.setVisibility(View.VISIBLE);
	}
	private void setupListeners()
	{
		// When embedded, the tap is ignored, matching the hidden button.
		closeButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!isEmbedded)
					dismiss();
			}
		});

		// Acts as a logout button when the token is valid and as a login button otherwise. Nothing
		// happens when authListener is null, and after either request the view closes.
		loginLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Session2<ServiceHub> session = SessionManager
						.getInstance().getSession();
				if (session.hasValidToken())
				{
					if (authListener != null)
					{
						authListener.onLogoutRequested();
						if (isEmbedded)
						{
							if (onCloseListener != null)
								onCloseListener.onComplete();
						}
						else
							dismiss();
					}
				}
				else
				{
					if (authListener != null)
					{
						authListener.showLogin();
						if (isEmbedded)
						{
							if (onCloseListener != null)
								onCloseListener.onComplete();
						}
						else
							dismiss();
					}
				}
			}
		});
		profileLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the child manager and replaces the root container's content; adding to the
				// back stack lets Back return to the profile view.
				final FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in,
						0, 0, R.anim.slide_out);
				transaction
						.replace(rootLayout.getId(),
								new ChangePasswordFragment(
										spiceManager));
				transaction
						.addToBackStack("USER_PROFILE_DIALOG_FRAGMENT_TAG");
				transaction.commit();
			}
		});
		settingsButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A new settings fragment is built on each tap and kept in the field so activity
				// results reach it.
				settingsFragment = new EditProfileFragment(
						spiceManager, activity,
						imageCallback);
				final FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in,
						0, 0, R.anim.slide_out);
				transaction
						.replace(rootLayout.getId(),
								settingsFragment,
								"USER_PROFILE_SETTING_FRAGMENT_TAG");
				transaction
						.addToBackStack("USER_PROFILE_DIALOG_FRAGMENT_TAG");
				transaction.commit();
			}
		});

		setupLoginButton();
	}
	private ImagePickListener imageCallback = new ImagePickListener()
		{

			@Override
			public void onImagePicked(Uri imageUri)
			{
				// Both caches are cleared before the picked file is displayed, so the avatar
				// reloads rather than reusing a cached image.
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance()
						.displayImage(
								"file:///"
										+ LibraryManager
												.getFilePath(
														activity,
														imageUri),
								avatarView,
								AppConfig.getInstance()
										.getImageOptions()
										.build());
			}

			@Override
			public void onImagePickCancelled()
			{
				String firstName = SessionManager
						.getInstance().getSession()
						.getAccount().getProfileDetail()
						.getFirstName();
				String lastName = SessionManager
						.getInstance().getSession()
						.getAccount().getProfileDetail()
						.getLastName();
				// The subtitle is replaced only when both names are non-empty, joined by two
				// spaces.
				if (!firstName.equals("")
						&& !lastName.equals(""))
					subtitleView.setText(firstName
							+ "  " + lastName);
			}

		};

	private void findViews()
	{
		displayNameView = (TextView) rootLayout
				.findViewById(R.id.profile_user_name);
		subtitleView = (TextView) rootLayout
				.findViewById(R.id.profile_display_name);
		nameView = (TextView) rootLayout
				.findViewById(R.id.facebook_user_name);
		closeButton = (ImageView) rootLayout
				.findViewById(R.id.close_button);
		settingsButton = (ImageView) rootLayout
				.findViewById(R.id.settings_button);
		profileLayout = (FrameLayout) rootLayout
				.findViewById(R.id.profile_layout);
		loginLayout = (FrameLayout) rootLayout
				.findViewById(R.id.login_layout);
		avatarView = (ImageView) rootLayout
				.findViewById(R.id.avatar_image);
		loginButton = (LoginButton) rootLayout
				.findViewById(R.id.facebook_login_button);
		statusView = (TextView) rootLayout
				.findViewById(R.id.login_status_text);
		// Embedded use hides the close button, since closing there belongs to the host.
		if (isEmbedded)
			closeButton.setVisibility(View.GONE);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		uiLifecycleHelper.onPause();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		uiLifecycleHelper.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The helper gets a null callback; the result is then forwarded to the settings fragment
		// if one has been created.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, null);
		if (settingsFragment != null)
			settingsFragment.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
		// Stores the enum by name under the key that onCreate reads back.
		outState.putString(
				"melnevex.libv3.ui.base.dialog.FacebookShareDialog:PendingAction",
				pendingAction.name());
	}
	/**
	 * @param onCloseListener
	 *            the onCloseListener to set
	 */
	public void setOnCloseListener(Callback onCloseListener)
	{
		// Only called after a login or logout request when the view is embedded; otherwise the
		// dialog dismisses itself.
		this.onCloseListener = onCloseListener;
	}
}
