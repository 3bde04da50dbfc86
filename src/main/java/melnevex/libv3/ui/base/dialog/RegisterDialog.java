/*
 * Full-screen sign-up dialog that validates the form, registers the account and then logs the new
 * user in. submitRegistration copies the fields into instance state, and register fetches a nonce
 * and sends the registration. On success, login runs nonce, login and profile requests, stores the
 * account and calls loginAfterRegister. Every request goes through spiceManager, which is started
 * in onStart and stopped in onStop. A successful chain ends in loginListener, which closes the
 * dialogs and reports to the callback.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import melnevex.lib.StreamUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.config.LoginProvider;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.GenericResponse;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.Session2;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.NonceResponse;
import melnevex.lib.ookbeeme.service.account.ProfileResponse;
import melnevex.lib.ookbeeme.service.account.SessionResponse;
import melnevex.lib.ookbeeme.service.account.UserInfoRequest;
import melnevex.lib.v3.util.DeviceUtils;
import melnevex.libv3.R;
import melnevex.libv3.callback.ServiceListener;

public class RegisterDialog extends Dialog 
{
	private Context context;
	
	private EditText emailField;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText passwordField;
	private EditText retypePasswordField;

	private ServiceListener callback;
	private Dialog termsDialog;
	
	/**
	 * Every request in this dialog, including the nested ones inside response callbacks, runs on
	 * this one instance.
	 */
	private ApiSpiceService spiceManager = new ApiSpiceService(
		    JacksonSpringAndroidSpiceService.class);
	
	public RegisterDialog(Context context, ServiceListener callback) 
	{
		super(context, R.style.FullScreenDialog);
		this.context = context;
		this.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		this.callback = callback;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // API levels above 14 (15 and up) get dialog_register, and 14 and below get the legacy
	    // layout. initViews must run after this so findViewById finds the fields.
	    if (Build.VERSION.SDK_INT>14) setContentView(R.layout.dialog_register);
		else setContentView(R.layout.dialog_register_legacy);
	    // Set after the content view so the full-screen style fills the whole window.
	    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		initViews();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		spiceManager.start(getContext());
		// The session's logged-in flag is false while this dialog is visible. onStop sets it back
		// from the session's token, so it is true only after a login.
		AppSession.getInstance().setLoggedIn(false);
		
	}
	
	@Override
	protected void onStop() 
	{
		AppSession.getInstance().setLoggedIn(SessionManager.getInstance().getSession().hasValidToken());
		spiceManager.shouldStop();
	    super.onStop();
	}
	
	
	private void initViews()
	{
		firstNameField = ((EditText)findViewById(R.id.edit_first_name));
		lastNameField = ((EditText)findViewById(R.id.edit_last_name));
		emailField = ((EditText)findViewById(R.id.edit_email));
		passwordField = ((EditText)findViewById(R.id.edit_password));
		retypePasswordField = ((EditText)findViewById(R.id.edit_retype_password));
		

		Button btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(clickListener );
		findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
		findViewById(R.id.btn_terms).setOnClickListener(clickListener);
		
		
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		retypePasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	

	private void submitRegistration()
	{
		// Checks run in order and stop at the first failure: empty first name, last name, email,
		// password or retype, then mismatch, then length. For example, abc typed twice passes the
		// match check and fails on length, since 3 is less than 4. Text is not trimmed, so a lone
		// space counts as filled.
		if(firstNameField.getText().toString().equals("")){Toast.makeText(getContext(),"Please fill out Firstname",Toast.LENGTH_SHORT).show(); return;}
		if(lastNameField.getText().toString().toString().equals("")){Toast.makeText(getContext(),"Please fill out Lastname",Toast.LENGTH_SHORT).show(); return;}
		if(emailField.getText().toString().equals(""))	{Toast.makeText(getContext(),"Please fill out Email",Toast.LENGTH_SHORT).show(); return;}
		if(passwordField.getText().toString().equals("")){Toast.makeText(getContext(),"Please fill out Password",Toast.LENGTH_SHORT).show(); return;}
		if(retypePasswordField.getText().toString().equals("")){Toast.makeText(getContext(),"Please fill out Retype",Toast.LENGTH_SHORT).show(); return;}
		if(!(retypePasswordField.getText().toString().equals(passwordField.getText().toString())))
		{
			Toast.makeText(getContext(),"Password mismatch try again",Toast.LENGTH_SHORT).show();
			return;
		}
		if(passwordField.getText().toString().length() < 4)
		{
			Toast.makeText(getContext(),"Password must be at least 4 characters.",Toast.LENGTH_SHORT).show();
			return;
		}
		
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();
		
		// Stored in fields because register takes no arguments, and its response callbacks read
		// these values later, including for the follow-up login.
		this.email = email;
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
		
		register();
	}
	
	
	private View.OnClickListener clickListener	= new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// Dispatches on view id; clicks from any other view do nothing.
			if(v.getId() == R.id.btn_submit)submitRegistration();
			else if(v.getId() == R.id.btn_cancel)dismiss();
			else if(v.getId() == R.id.btn_terms)
			{
				showTerms();
			}
		}
	};

	
	void showTerms()
	{
		// A new terms dialog is built on every click and kept in termsDialog so the close button
		// can dismiss it.
		termsDialog = new Dialog(getContext());
		termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		termsDialog.setContentView(R.layout.dialog_terms);
		
		
		InputStream inputStream = getContext().getResources().openRawResource(R.raw.terms);

		byte[] termsContent = null;
		try 
		{
			termsContent = StreamUtils.readBytes(inputStream);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// The raw terms bytes are decoded with the platform default charset.
		String content = new String(termsContent);	
		
		((TextView)termsDialog.findViewById(R.id.text_terms)).setText(content);
		
		((Button)termsDialog.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				termsDialog.dismiss();
			}
		});
		
		
		termsDialog.show();
	}
	
	
	/**
	 * Shared by login and loginListener: login creates it and loginListener dismisses it, so
	 * loginListener must only be reached after login has run.
	 */
	private Dialog progressDialog_;
	private String email;
	private String firstName;
	private String password;
	private String lastName;
	
	/*
	 * 
	 * 
	 * Register
	 * 
	 * 
	 */
	private void register()
	{
		// Checked before any progress dialog opens, so a missing connection only shows a toast and
		// sends nothing.
		if(!DeviceUtils.isNetworkAvailable(getContext()))
		{
			Toast.makeText(getContext(), "No network connection please try again.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final ProgressDialog progressDialog;
		progressDialog = ProgressDialog.show(getContext(), "Register.", "Loading please wait...");

		Session2 session = SessionManager.getInstance().getSession();
		// A fresh nonce is fetched first and passed into the registration request.
		SpringAndroidSpiceRequest request = ((ServiceHub)session.getValue()).getDataService().getNonceRequest();
		
		spiceManager.execute(request, new RequestListener<NonceResponse>() 
	    {
            @Override
			public void onError(ServiceError e) 
            {
				progressDialog.dismiss();
				Toast.makeText(getContext(), "Register Fail.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(NonceResponse nonce) 
            {
				// The request also carries the app folder name and default language from
				// AppConfig, with null as the last argument.
				SpringAndroidSpiceRequest request2 =((ServiceHub)SessionManager.getInstance().getSession().getValue()).getDataService().register(
		        		email,
		        		password,
		        		firstName,
		        		lastName,
		        		nonce.getData().getNonce(),
		        		AppConfig.appFolderName,
		        		AppConfig.defaultLanguage, null);
		        
				spiceManager.execute(request2, new RequestListener<GenericResponse>()
		        {
		        	@Override
					public void onError(ServiceError e) 
		        	{
		        		progressDialog.dismiss();
		        		
		        		// Maps error codes to messages: 400 means bad email syntax, 409 means the
		        		// email is already taken, and anything else shows a generic error.
		        		if(e.getCode() == 400)Toast.makeText(getContext(), "The email address is not valid syntax. Please try again", Toast.LENGTH_SHORT).show();
		        		else if(e.getCode() == 409)Toast.makeText(getContext(), "The email address that you have entered is already registered. Please use another email address", Toast.LENGTH_SHORT).show();
		        		else Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT).show();
		        	}	

					@Override
					public void onSuccess(GenericResponse status) 
                    {
						progressDialog.dismiss();
						// Logs in with the same email and password kept in the fields, so the user
						// does not retype them.
						login(email, password); 
                    }
		        });
            }
	    });
	}
		
	
	
	/**
	 * Asks for user info using the app session token plus the new account's numeric id and access
	 * token. On success it stores the returned token and writes it to disk. Either way it then
	 * finishes the login through loginListener.
	 */
	private void loginAfterRegister(final SessionResponse response)
	{
		// The user info call combines the app session token with the numeric id and access token
		// from the login response.
		AccessToken token = response.getData();
		SpringAndroidSpiceRequest request3 = ((ServiceHub)SessionManager.getInstance().getSession().getValue()).getDataService().getUserInfo(
				AppSession.getInstance().getToken(), 
				token.getMelnevexNumericId(), 
				token.getAccessToken() );
		
		spiceManager.execute(request3, new RequestListener<ProfileResponse>() 
		{
			@Override
			public void onError(ServiceError e) 
			{
				// A 503 is not shown. Any error still ends in loginListener.onSuccess, so the
				// login finishes and the dialog closes even without user info.
				if(e.getCode() != 503 ) Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				loginListener.onSuccess(response);
			}

			@Override
			public void onSuccess(ProfileResponse profile) 
			{
				SessionManager.getInstance().getSession().getAccount().setProfileDetail(profile.getData());
				saveToken();
				loginListener.onSuccess(response);
			}
		});
	}
	
	private void saveToken()
	{
		SessionManager manager = SessionManager.getInstance();
		// Writes the account as JSON to token.ob in the app's files directory, using
		// default-charset bytes. A successful login runs it twice: after the profile, and again
		// after the user info is added.
		melnevex.lib.v3.util.FileUtils.writeFileAtomically(new File(getContext().getFilesDir(), "token.ob"), manager.getSession().getAccount().toJson().toString().getBytes()); 
	}
	

	
	
	/**
	 * Runs nonce, then login, then profile. A failure at any step dismisses the progress
	 * dialog and shows a message. The user is saved and notified only after the profile succeeds.
	 */
	final void login(final String email,final String password)
    {
		// It can be closed by touching outside while the requests keep running.
		progressDialog_ = ProgressDialog.show(getContext(), "Loading", "Please Wait");
		progressDialog_.setCanceledOnTouchOutside(true);
		
		final Session2 session = SessionManager.getInstance().getSession();
		SpringAndroidSpiceRequest nonceRequest = ((ServiceHub)session.getValue()).getDataService().getNonceRequest();
		
		spiceManager.execute(nonceRequest, new RequestListener<NonceResponse>() 
        {
			@Override
			public void onError(ServiceError e) 
			{
				loginListener.onError(e);
			}

			@Override
			public void onSuccess(NonceResponse nonce) 
			{
				// Sends the nonce, device name and default language, with the client key passed
				// for both of the last two arguments.
				SpringAndroidSpiceRequest loginRequest = ((ServiceHub)session.getValue()).getDataService().login(
		        		email,
		        		password, 
		        		AppConfig.defaultLanguage, 
		        		nonce.getData().getNonce(), 
		        		DeviceUtils.getDeviceName(), 
		        		melnevex.lib.v3.app.AppConfig.getInstance().getClientKey(), 
		        		melnevex.lib.v3.app.AppConfig.getInstance().getClientKey() );
		        
				spiceManager.execute(loginRequest, new RequestListener<SessionResponse>() 
				{
					@Override
					public void onError(ServiceError e) 
					{
						loginListener.onError(e);
					}

					@Override
					public void onSuccess(final SessionResponse response) 
					{
						// The profile request is built from the token in the login response.
						SpringAndroidSpiceRequest profileRequest = ((ServiceHub)session.getValue()).getDataService().getProfile(response.getData()); 
						spiceManager.execute(profileRequest, new RequestListener<UserInfoRequest>() 
				        {
							@Override
							public void onError(ServiceError e)
							{
								loginListener.onError(e);
							}
				
							@Override
							public void onSuccess(UserInfoRequest profile) 
			                {
								// Replaces the session account with one for this email and the
								// returned token before the profile is attached.
								SessionManager.getInstance().setAccount(new UserAccount(email), response.getData(), true);
								SessionManager.getInstance().getSession().getAccount().getToken().getId();
								// The profile is stored on the account before saveToken
								// writes the account.
								SessionManager.getInstance().getSession().getAccount().setProfile(profile.getData());
								saveToken();
								
								// Once the user info has answered, this dismisses the progress dialog and
								// this dialog, then reports LoginProvider.Melnevex to the callback.
					        	loginAfterRegister(response);
			                }
				        });
					}
				});
			}
        });
    }


	// Finishes a successful login: closes the dialogs and notifies the callback
	private RequestListener<SessionResponse> loginListener = new RequestListener<SessionResponse>() 
    {
		@Override
        public void onError(ServiceError error) 
        {
			// Dismisses the shared progress dialog, then maps 401 and 403 to fixed messages and
			// shows the server message for any other code. The register dialog itself stays open,
			// so the user can retry.
			progressDialog_.dismiss();
			if(error.getCode() == 401)Toast.makeText(getContext(), "UnAuthorize", Toast.LENGTH_LONG).show();
			else if(error.getCode() == 403)Toast.makeText(getContext(), "Invalid User", Toast.LENGTH_LONG).show();
			else Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
        }



		@Override
        public void onSuccess(SessionResponse response) 
        {
			progressDialog_.dismiss();
			// Dismissing this dialog runs onStop, which restores the logged-in flag before the
			// callback hears of the login.
			dismiss();
			callback.onDataLoaded(LoginProvider.Melnevex);
        }
    };
}
