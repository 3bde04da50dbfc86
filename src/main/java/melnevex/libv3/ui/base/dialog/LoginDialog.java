/*
 * Shows a full-screen sign-in dialog with email/password login and Facebook login, plus links, a
 * back-navigable two-page switcher and a swipeable image pager with a dot indicator. Both login
 * paths run the same three-step chain on the request presenter: fetch a nonce, trade it with
 * credentials or a Facebook access token for a session, then fetch the user profile. Only when the
 * profile request succeeds is the account stored in the SessionManager singleton, the token
 * written to a file and the ServiceListener told which provider was used. A tag and ShareInfo
 * given to setPending are forwarded to that listener after a successful login. Requests go through
 * the presenter that onStart starts and onStop stops.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import melnevex.lib.config.AppConfig;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.LoginProvider;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.Session2;
import melnevex.lib.ookbeeme.service.account.NonceResponse;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.SessionResponse;
import melnevex.lib.ookbeeme.service.account.ShareInfo;
import melnevex.lib.ookbeeme.service.account.UserInfoRequest;
import melnevex.lib.v3.util.DeviceUtils;
import melnevex.lib.v3.util.FileUtils;
import melnevex.libv3.R;
import melnevex.libv3.callback.ServiceListener;
import melnevex.libv3.utilities.AppContextHolder;

public class LoginDialog extends Dialog {
    private LinearLayout contentLayout;
    private LinearLayout buttonLayout;
    /**
     * Runs every account request (nonce, login, profile) for both login paths; it is started in
     * onStart and stopped in onStop.
     */
    private melnevex.lib.ookbeeme.service.ApiSpiceService presenter = new melnevex.lib.ookbeeme.service.ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    private ViewSwitcher viewSwitcher;
    private Animation inAnimation;
    private Animation outAnimation;
    /**
     * Set only through setPending; when true, each successful login also passes pendingTag and
     * pendingCallback to the listener.
     */
    private boolean hasPendingCallback = false;
    private String pendingTag;
    private ShareInfo pendingCallback;
    private TextView registerText;
    private TextView showNextText;
    private TextView facebookLoginText;
    private TextView websiteText;
    private TextView forgotPasswordText;
    private TextView cancelText;
    private TextView termsText;
    private TextView privacyText;
    private EditText emailField;
    private EditText passwordField;
    /**
     * Spinner for the email chain; each call to login replaces it, and every callback of that
     * chain dismisses this field, not a local copy.
     */
    private Dialog loadingDialog;
    private Dialog forgotPasswordDialog;
    private ViewPager imagePager;
    /**
     * Kept from the Graph request so the Facebook profile picture can be attached to the server
     * profile after login.
     */
    private GraphUser facebookUser;
    private String facebookEmail;
    private LinearLayout optionsLayout;

    /// ********* Listener ********** //
    private ServiceListener sessionListener;
    private Activity activity;
    /**
     * requestWindowFeature has to run before initViews calls setContentView, because Android
     * rejects window features requested after content is added.
     */
    public LoginDialog(Activity activity, ServiceListener serviceListener){
        super(activity, R.style.LoginDialogTheme);
        this.activity = activity;
        sessionListener = serviceListener;
        this.getWindow().getAttributes().windowAnimations = R.style.LoginDialogAnimation;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    /**
     * Call before the login finishes; both success paths read these values when they notify the
     * listener, and with hasCallback false the tag and info are ignored.
     */
    public void setPending(boolean hasCallback, String tag, ShareInfo info){
        this.hasPendingCallback = hasCallback;
        this.pendingTag = tag;
        this.pendingCallback = info;
    }

    private void initViews(){
        // The alternate layout is used when the app_folder_name string resource equals
        // AppConfig.appFolderName; both layouts must contain every id looked up below, or the
        // listener setup fails on a null view.
        if(AppContextHolder.getStringRes(activity, R.string.app_folder_name).equals(AppConfig.appFolderName)){
            setContentView(R.layout.dialog_login_alternate);
        }else{
            this.setContentView(R.layout.dialog_login);
        }
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        emailField = (EditText)this.findViewById(R.id.edit_email);
        passwordField = (EditText)this.findViewById(R.id.edit_password);
        // Enter on the password field submits the form; only ACTION_DOWN is acted on, so one key
        // press submits once instead of also on the key-up event, and returning true consumes the
        // key.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                            submitLogin();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        registerText = (TextView)findViewById(R.id.text_register);
        contentLayout = (LinearLayout)findViewById(R.id.layout_content);
        buttonLayout = (LinearLayout)findViewById(R.id.layout_buttons);
        cancelText = (TextView)findViewById(R.id.text_cancel);

        optionsLayout = (LinearLayout)findViewById(R.id.layout_options);
        // The show_options boolean resource decides whether the options row takes up space at all
        // (GONE) or is shown.
        if (getContext().getResources().getBoolean(R.bool.show_options)) {
            optionsLayout.setVisibility(View.VISIBLE);
        }else{
            optionsLayout.setVisibility(View.GONE);
        }

        privacyText = (TextView)findViewById(R.id.text_privacy);
        if(AppConfig.isTablet){
            contentLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
            buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        }
        Button confirmButton = (Button)findViewById(R.id.button_ok);
        viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
        showNextText = (TextView)findViewById(R.id.text_show_login);
        facebookLoginText = (TextView)findViewById(R.id.text_facebook_login);
        websiteText = (TextView)findViewById(R.id.text_website);
        forgotPasswordText = (TextView)findViewById(R.id.text_forgot_password);
        termsText = (TextView)findViewById(R.id.text_terms);
        forgotPasswordText.setOnClickListener(buttonClickListener);
        facebookLoginText.setOnClickListener(buttonClickListener);
        showNextText.setOnClickListener(buttonClickListener);
        websiteText.setOnClickListener(buttonClickListener);
        registerText.setOnClickListener(buttonClickListener);
        confirmButton.setOnClickListener(buttonClickListener);
        cancelText.setOnClickListener(buttonClickListener);
        termsText.setOnClickListener(buttonClickListener);
        privacyText.setOnClickListener(buttonClickListener);
        imagePager = (ViewPager)findViewById(R.id.pager_images);
        ImagePagerAdapter pagerAdapter = new LoginDialog.ImagePagerAdapter();
        imagePager.setAdapter(pagerAdapter);
        // Captured as final so the page listener can use it; with the adapter's three images it is
        // 3.
        final int pageCount = pagerAdapter.getCount();
        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Guards against a page index beyond the adapter's count before redrawing the
                // dots.
                if(i < pageCount) {
                    updatePageIndicator(i, pageCount);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Draws the dots once at start with the first page highlighted, since onPageSelected is
        // not fired for the initial page.
        updatePageIndicator(0, pageCount);
    }


    /**
     * Rebuilds the indicator from scratch on each call: removes every dot, then adds totalIndex
     * new ones with 10-pixel margins, tinting the current one white and the rest gray. For
     * currentIndex 1 and totalIndex 3 the dots are gray, white, gray.
     */
    private void updatePageIndicator(int currentIndex, int totalIndex){
        LinearLayout indicator = (LinearLayout)findViewById(R.id.layout_page_indicator);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 10);
        indicator.removeAllViews();
        for(int i = 0; i < totalIndex; i++){
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.page_indicator);
            imageView.setLayoutParams(lp);
            indicator.addView(imageView);
            if(currentIndex == i){
                imageView.setColorFilter(Color.WHITE);
            }else{
                imageView.setColorFilter(Color.GRAY);
            }
        }
        indicator.invalidate();
    }

    @Override
    public void onBackPressed() {
        // When the switcher shows the login form (any child but the first), Back slides back to
        // the first page with the reverse animations instead of closing the dialog.
        if(viewSwitcher.getDisplayedChild() != 0){
            inAnimation = AnimationUtils.loadAnimation(activity, R.anim.previous_in);
            outAnimation = AnimationUtils.loadAnimation(activity, R.anim.previous_out);
            viewSwitcher.setInAnimation(inAnimation);
            viewSwitcher.setOutAnimation(outAnimation);
            viewSwitcher.showPrevious();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Touches outside do not cancel the spinner, so a stray tap cannot hide it while a request is
     * still running.
     */
    private ProgressDialog createProgressDialog(String title ,String message){
        ProgressDialog p =  new ProgressDialog(getContext());
        p.setTitle(title);
        p.setMessage(message);
        p.setCanceledOnTouchOutside(false);
        return p;
    }

    /**
     * Shows only a dialog that exists, is not already showing and whose activity is still alive;
     * showing a window for a finishing activity can fail with a bad window token.
     */
    private void showDialog(Dialog dialog){
        if(dialog != null && !dialog.isShowing() && activity != null && !activity.isFinishing()){
            dialog.show();
        }
    }

    /**
     * Same guards as showDialog; if the activity is already finishing, the dismiss is skipped.
     */
    private void dismissDialog(Dialog dialog){
        if(dialog != null && dialog.isShowing() && activity != null && !activity.isFinishing()){
            dialog.dismiss();
        }
    }

    /**
     * Checks run in order, email first, and compare with "" without trimming, so a field holding
     * only spaces passes and is sent as typed.
     */
    private void submitLogin(){
        if(emailField.getText().toString().equals("")){
            Toast.makeText(getContext(), "Please fill out Email", Toast.LENGTH_SHORT).show();
        }else if(passwordField.getText().toString().toString().equals("")){
            Toast.makeText(getContext(), "Please fill out Password", Toast.LENGTH_SHORT).show();
        }else{
            login(emailField.getText().toString(), passwordField.getText().toString(), this);
        }
    }

    /**
     * Runs the email chain: nonce, then login with that nonce, then the profile for the returned
     * session data. Each step starts only inside the previous step's onSuccess, and every onError
     * dismisses the spinner and toasts the message unless the code is 503.
     */
    private void login(final String email, final String password, final Dialog dialog){
        loadingDialog = createProgressDialog("Loading", "Please Wait");
        showDialog(loadingDialog);
        // Captured as final so the nested callbacks read the server from the same session object.
        final Session2<ServiceHub> serviceSession = SessionManager.getInstance().getSession();
        ServiceHub server = (ServiceHub)serviceSession.getServer();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest nonceRequest = server.getAccountApi().requestNonce();
        presenter.execute(nonceRequest, new RequestListener<NonceResponse>() {
            @Override
            public void onError(ServiceError e) {
                dismissDialog(loadingDialog);
                if(e.getCode() != 503){
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(NonceResponse nonceResponse) {
                ServiceHub server = (ServiceHub)serviceSession.getServer();
                // The nonce from the first response is sent with the credentials, the default
                // language, the device name and the client key.
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest loginRequest = server.getAccountApi().login(email, password, AppConfig.defaultLanguage, nonceResponse.getData().getNonce(), DeviceUtils.getDeviceName()
                , melnevex.lib.v3.app.AppConfig.getInstance().getClientKey(), melnevex.lib.v3.app.AppConfig.getInstance().getClientKey());
                presenter.execute(loginRequest, new RequestListener<SessionResponse>() {
                    @Override
                    public void onError(ServiceError e) {
                        dismissDialog(loadingDialog);
                        if(e.getCode() != 503){
                            Toast.makeText(LoginDialog.this.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(final SessionResponse sessionResponse) {
                        ServiceHub server = (ServiceHub)serviceSession.getServer();
                        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest userInfoRequest = server.getAccountApi().getUserInfo(sessionResponse.getData());
                        presenter.execute(userInfoRequest, new RequestListener<UserInfoRequest>() {
                            @Override
                            public void onError(ServiceError e) {
                                dismissDialog(loadingDialog);
                                if(e.getCode() != 503){
                                    Toast.makeText(LoginDialog.this.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onSuccess(UserInfoRequest userInfoRequest) {
                                // setAccount must come first: the next lines and saveToken read
                                // the account and token back through getSession().getAccount().
                                // The account is keyed by the typed email.
                                SessionManager.getInstance().setAccount(new UserAccount(email), (AccessToken)sessionResponse.getData(), true);
                                SessionManager.getInstance().getSession().getAccount().getCache().clear();
                                SessionManager.getInstance().getSession().getAccount().setProfile(userInfoRequest.getData());
                                // Runs after the profile is set so the token written is the one
                                // just stored by setAccount.
                                saveToken();
                                // The chain's final step is handed to loginCallback, which closes
                                // both dialogs and notifies the listener.
                                loginCallback.onSuccess(sessionResponse);
                            }
                        });
                    }
                });
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter needs a context before it can execute requests, so it is started whenever
        // the dialog starts.
        presenter.start(getContext());
    }

    @Override
    protected void onStop() {
        // Stops the presenter before the dialog's own stop handling.
        presenter.shouldStop();
        super.onStop();
    }

    ///*********** Event section **********///
    private RequestListener<SessionResponse> loginCallback = new RequestListener<SessionResponse>() {
        @Override
        public void onError(ServiceError e) {
            dismissDialog(loadingDialog);
            if(e.getCode() == 401){
                Toast.makeText(LoginDialog.this.getContext(), "UnAuthorize", Toast.LENGTH_LONG).show();
            }else if(e.getCode() == 403){
                Toast.makeText(LoginDialog.this.getContext(), "Invalid User", Toast.LENGTH_LONG).show();
            }else if(e.getCode() != 503){
                Toast.makeText(LoginDialog.this.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSuccess(SessionResponse response) {
            // Closes the login dialog before the spinner, then reports LoginProvider.Melnevex and,
            // if one was set, the pending tag and ShareInfo.
            dismissDialog(LoginDialog.this);
            dismissDialog(loadingDialog);
            sessionListener.onDataLoaded(LoginProvider.Melnevex);
            if(hasPendingCallback){
                sessionListener.onServiceResult(pendingTag, pendingCallback);
            }
        }
    };

    // Forgot password ...
    private Dialog createForgotPasswordDialog(){
        // Builds a RegisterDialog sharing this dialog's listener, stores it in
        // forgotPasswordDialog and keeps it from closing on outside touches.
        forgotPasswordDialog = new RegisterDialog(activity, sessionListener);
        forgotPasswordDialog.setCanceledOnTouchOutside(false);
        return forgotPasswordDialog;
    }


    ///*********** facebook section **********///
    private void loginWithFacebook(){
        // Checks connectivity before opening a Facebook session; the email permission is requested
        // because the later flow aborts when the Graph user has no email.
        if(!DeviceUtils.isNetworkAvailable(getContext())){
            Toast.makeText(getContext(), "please check your internet connection", Toast.LENGTH_SHORT).show();
        }else{
            List<String> permissions = new ArrayList<String>();
            permissions.add("email");
            openFacebookSession(activity, true, facebookStatusCallback, permissions);
        }
    }

    /**
     * Builds a new Session each time and opens it for reading when a cached token was loaded or
     * the login UI is allowed; loginWithFacebook always passes true, so the session is always
     * opened. Otherwise it returns null without setting an active session.
     */
    private static Session openFacebookSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity)
        .setPermissions(permissions)
        .setCallback(callback);
        Session session = new Session.Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }else{
            return null;
        }

    }
    /**
     * Receives every Facebook session state change and forwards it unchanged to
     * onSessionStateChanged.
     */
    private Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    };
    private void onSessionStateChanged(final Session session, SessionState state, Exception exception){

        // Only an opened session continues; other states, including failures, are ignored with no
        // message.
        if(session.isOpened()) {
            final ProgressDialog progressDialog = createProgressDialog("Loading", "Please Wait");
            showDialog(progressDialog);
            // Builds and starts the asynchronous Graph "me" request on the UI thread; its callback
            // then shows toasts and starts the server login.
            activity.runOnUiThread(new Runnable() {


                @Override
                public void run() {

                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            dismissDialog(progressDialog);
                            // A null user means the Graph request gave no user; the spinner is
                            // closed and nothing else happens.
                            if (user != null) {
                                facebookUser = user;
                                if ((user.getProperty("email") != null))  {
                                    final String email = user.getProperty("email").toString();
                                    facebookEmail = email;
                                    // The server login starts only if this dialog is still on
                                    // screen, so closing it during the Graph request drops the
                                    // sign-in.
                                    if (isShowing()) {

                                        loginWithAccessToken(session.getAccessToken());
                                    }
                                } else {
                                    // Without an email the whole login dialog is closed after the
                                    // toast.
                                    Toast.makeText(activity, "can't access email", Toast.LENGTH_SHORT).show();
                                    dismissDialog(LoginDialog.this);
                                }
                            }
                        }
                    }).executeAsync();
                }
            });

        }
    }

    /**
     * Same three-step chain as login, but it sends the Facebook access token and the login_type
     * resource, uses a local spinner, and keys the account by its server account id instead of an
     * email.
     */
    private void loginWithAccessToken(final String accessToken){
        final Dialog progresDialog = createProgressDialog("Loading", "Signin....");
        showDialog(progresDialog);
        final Session2<ServiceHub> serviceSession = SessionManager.getInstance().getSession();
        ServiceHub server = (ServiceHub)serviceSession.getServer();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest nonceRequest = server.getAccountApi().requestNonce();
        presenter.execute(nonceRequest, new RequestListener<NonceResponse>() {
            @Override
            public void onError(ServiceError e) {
                dismissDialog(progresDialog);
                Toast.makeText(activity, "login fail please try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(NonceResponse nonceResponse) {
                ServiceHub server = (ServiceHub)SessionManager.getInstance().getSession().getServer();
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest loginRequest = server.getAccountApi()
                        .loginFacebook(nonceResponse.getData().getNonce(), accessToken, AppContextHolder.getStringRes(activity, R.string.login_type),
                                DeviceUtils.getDeviceName(), AppConfig.appFolderName, AppConfig.appFolderName);
                presenter.execute(loginRequest, new RequestListener<SessionResponse>() {
                    @Override
                    public void onError(ServiceError e) {
                        dismissDialog(progresDialog);
                        // A 401 closes the spinner silently; 403 is shown as reaching the device
                        // limit, any other code as a generic error.
                        if(e.getCode() != 401){
                            if(e.getCode() == 403){
                                Toast.makeText(activity, "maximum devices", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(activity, "error", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(final SessionResponse sessionResponse) {
                        ServiceHub server = (ServiceHub)SessionManager.getInstance().getSession().getServer();
                        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest userInfoRequest = server.getAccountApi().getUserInfo(sessionResponse.getData());
                        // This last step uses the library's own listener interface, so the result
                        // arrives as an Object cast to UserInfoRequest, and a failure only closes
                        // the spinner without a message.
                        presenter.execute(userInfoRequest, new com.octo.android.robospice.request.listener.RequestListener() {
                            @Override
                            public void onRequestSuccess(Object result) {
                                handleUserInfo((UserInfoRequest) result);
                            }

                            @Override
                            public void onRequestFailure(SpiceException e) {
                                dismissDialog(progresDialog);
                            }

                            public void handleUserInfo(UserInfoRequest userInfoRequest){
                                dismissDialog(progresDialog);
                                // The numeric account id is turned into text by appending an empty
                                // string; an id of 42 becomes "42".
                                UserAccount account = new UserAccount(((AccessToken)sessionResponse.getData()).getAccountId() + "");
                                SessionManager.getInstance().setAccount(account, (AccessToken)sessionResponse.getData(), true);
                                SessionManager.getInstance().getSession().getAccount().getCache().clear();
                                // setAccount and the cache clear run before this check, so a
                                // profile that reports failure still leaves the new account and
                                // token in the SessionManager; then only the error toast appears
                                // and the dialog stays open.
                                if(!userInfoRequest.isSuccess()){
                                    Toast.makeText(getContext(), userInfoRequest.getError().getMessage(), Toast.LENGTH_SHORT).show();
                                }else{
                                    if(facebookUser != null) {
                                        // The picture address is built from the Facebook user id
                                        // and replaces the image URL in the server profile before
                                        // it is stored.
                                        String link = String.format("https://graph.facebook.com/%s/picture", facebookUser.getId());
                                        userInfoRequest.getData().setUserImageUrl(link);
                                    }

                                    SessionManager.getInstance().getSession().getAccount().setProfile(userInfoRequest.getData());

                                    saveToken();
                                    sessionListener.onDataLoaded(LoginProvider.Facebook);
                                    if(hasPendingCallback){
                                        sessionListener.onServiceResult(pendingTag, pendingCallback);
                                    }
                                    // In this path the listener is notified before the dialog is
                                    // closed, the reverse of the email path.
                                    dismissDialog(LoginDialog.this);
                                }

                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Shared by every clickable view; the OK and cancel buttons are matched by resource id, the
     * rest by the ids of the fields found in initViews. Register and forgot-password close this
     * dialog before opening their own dialog; the website, terms and privacy links open an
     * ACTION_VIEW intent.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.button_ok){ // clicked login
                submitLogin();
            }else if(view.getId() == R.id.button_cancel){ // clicked cancel
                dismissDialog(LoginDialog.this);
            }else if(view.getId() == R.id.text_register){ // clicked register button
                dismissDialog(LoginDialog.this);
                Dialog dialog = new EmailDialog(LoginDialog.this.getContext());
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }else if(view.getId() == showNextText.getId()){ // switch to the login form
                inAnimation = AnimationUtils.loadAnimation(activity, R.anim.next_in);
                outAnimation = AnimationUtils.loadAnimation(activity, R.anim.next_out);
                viewSwitcher.setInAnimation(inAnimation);
                viewSwitcher.setOutAnimation(outAnimation);
                viewSwitcher.showNext();
            }else if(view.getId() == facebookLoginText.getId()){ // clicked login via facebook
                loginWithFacebook();
            }else if(view.getId() == websiteText.getId()){ // clicked our web site
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bookstore.example"));
                getContext().startActivity(intent);
            }else if(view.getId() == forgotPasswordText.getId()){
                dismissDialog(LoginDialog.this);
                createForgotPasswordDialog().show();
            }else if(view.getId() == cancelText.getId()){
                dismissDialog(LoginDialog.this);
            }else if(view.getId() == termsText.getId()){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bookstore.example/en/legal_notices.html"));
                getContext().startActivity(i);
            }else if(view.getId() == privacyText.getId()){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bookstore.example/en/legal_notices.html"));
                getContext().startActivity(i);
            }
        }
    };

    /**
     * Supplies three fixed login images; each page is a new ImageView added to the container and
     * returned as its own key, which is why isViewFromObject compares by identity and destroyItem
     * removes that same view.
     */
    private class ImagePagerAdapter extends PagerAdapter{
        int[] imageResIds = new int[]{
                R.drawable.login_image_1, R.drawable.login_image_2, R.drawable.login_image_3
        };

        @Override
        public int getCount() {
            return imageResIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView pageView = new ImageView(LoginDialog.this.getContext());
            pageView.setImageResource(imageResIds[position]);
            pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }


    // token section
    private void saveToken(){
        File file = new File(getContext().getFilesDir(), "token.ob");
        String value = SessionManager.getInstance().getSession().getAccount().getToken().toString();
        FileUtils.writeFileAtomically(file, value.getBytes());
    }
}
