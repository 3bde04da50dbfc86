/*
 * Lets a logged-in Facebook user post a book or magazine issue to their feed with their own
 * message. The view shows the item's title, author and cover next to a login button. Pressing
 * share first fetches the item's URL with a spice request, then queues a POST_STATUS_UPDATE
 * action. That action either posts at once or waits for the publish_actions permission.
 * pendingAction links the share click, the login and session callbacks and the saved state.
 * Lifecycle callbacks are forwarded to the UiLifecycleHelper so the session sees activity results
 * and state changes.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Arrays;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObItemUrlCore;
import melnevex.libv3.service.shop.ObServiceContext;

public class FacebookShareDialog extends android.support.v4.app.DialogFragment {

    /**
     * Bundle key under which the pending action's enum name survives recreation of the fragment.
     */
    private static final String PENDING_ACTION_BUNDLE_KEY = "melnevex.libv3.ui.base.dialog.FacebookShareDialog:PendingAction";

    private Activity activity;

    private EditText messageInput;
    private TextView userNameView;
    private ProfilePictureView profilePictureView;
    private ProgressDialog progressDialog;

    /**
     * linkBase is the starting share link; shareLink is replaced by the fetched item URL only when
     * that request succeeds.
     */
    private String linkBase = "";
    private String shareLink = "";
    private String authorName;
    private String caption;
    private String description;
    private String pictureUrl;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = MainApplication.getDisplayOptions();

    private UiLifecycleHelper uiLifecycleHelper;
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private GraphUser user;
    /**
     * Action to run once the user and publish permission are both in place; NONE means nothing is
     * waiting.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private BookInfo bookInfo;
    private String itemCode = "";
    private int itemType;

    private View rootView;

    private enum PendingAction {
        NONE, POST_STATUS_UPDATE
    }

    /**
     * Type 1 shares by the item's code and any other type by its head code; the same type and code
     * are later sent in the item URL request.
     */
    public FacebookShareDialog(Activity a, BookInfo info, int type) {
        super();
        activity = a;
        bookInfo = info;
        itemType = type;
        if (itemType == 1)
            itemCode = bookInfo.getCode();
        else
            itemCode = bookInfo.getHeadCode();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sessionCallback is an instance field initializer, so it is already set when the helper
        // is created here, ahead of any session events.
        uiLifecycleHelper = new UiLifecycleHelper(activity, sessionCallback);
        uiLifecycleHelper.onCreate(savedInstanceState);

        // A recreated fragment resumes the action it was waiting on; onSaveInstanceState writes
        // this key on every save.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested before the layout is inflated and handed to the
        // dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.facebook_share_book_dialog, null, false);

        profilePictureView = (ProfilePictureView) rootView.findViewById(R.id.profilePictureId);
        userNameView = (TextView) rootView.findViewById(R.id.userNameId);

        TextView titleView = (TextView) rootView.findViewById(R.id.titleId);

        // Has to come after the inflate, because it and getShareButton look their views up through
        // rootView.
        setupLoginButton();

        shareLink = linkBase;

        pictureUrl = bookInfo.getCoverUrl();

        // Books show author, issue name and summary. Any other type uses the magazine name as
        // author and 'magazine | issue' as caption, for example 'Weekly | No. 5'. Its description
        // is built from two string resources around the magazine name.
        if (bookInfo.getType().equals("Book")) {
            authorName = bookInfo.getAuthor();

            caption = bookInfo.getIssueName();
            description = bookInfo.getSummary();

            titleView.setText(caption);
        } else {
            authorName = bookInfo.getMagazineName();

            caption = bookInfo.getMagazineName() + " | " + bookInfo.getIssueName();
            description = activity.getString(R.string.descriptionPrefix) + " " + authorName;
            description += " " + activity.getString(R.string.descriptionSuffix) + "ExampleReader";

            titleView.setText(caption);
        }

        TextView authorNameView = (TextView) rootView.findViewById(R.id.authorNameId);
        authorNameView.setText(authorName);

        ImageView coverImageView = (ImageView) rootView.findViewById(R.id.coverImageId);
        // Cancels any load still bound to this view and clears it before starting the new one, so
        // an earlier image cannot land over this cover.
        imageLoader.cancelDisplayTask(coverImageView);
        coverImageView.setImageBitmap(null);
        imageLoader.displayImage(pictureUrl, coverImageView, imageOptions);

        messageInput = (EditText) rootView.findViewById(R.id.messageInputId);


        ImageView closeButton = (ImageView) rootView.findViewById(R.id.closeIconId);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }


    private void setupLoginButton() {
        LoginButton authButton = (LoginButton) rootView.findViewById(R.id.loginButtonId);
        // Pointing the login button at this fragment routes its login result to onActivityResult,
        // which hands it to the lifecycle helper.
        authButton.setFragment(this);
        // Once the user's profile arrives, the header is refreshed and any action that was waiting
        // only for the user is retried.
        authButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                FacebookShareDialog.this.user = user;
                updateProfileView();
                runPendingAction();
            }
        });

        getShareButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                boolean enableButtons = (session != null && session.isOpened());

                // Sharing needs both an open session and a fetched user; otherwise a toast asks
                // for login and nothing is requested.
                if (enableButtons && user != null) {
                    showProgressDialog();

                    // The spice manager is started on each share click and told to stop in both
                    // outcomes below.
                    spiceManager.start(activity);
                    com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestItemUrl(itemType, itemCode);
                    spiceManager.execute(request, new RequestListener<ObItemUrlCore>() {

                        @Override
                        public void onRequestSuccess(ObItemUrlCore result) {
                            handleItemUrl(result);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            Log.d("testurl", "fail");
                            spiceManager.shouldStop();
                            // A failed URL lookup still goes on to post, with shareLink left at
                            // its current value.
                            queuePostStatus();
                        }

                        public void handleItemUrl(ObItemUrlCore result) {
                            Log.d("testurl", "" + result.getUrl());
                            spiceManager.shouldStop();
                            // The fetched URL becomes both the post's link and the tail of its
                            // message.
                            shareLink = result.getUrl();
                            queuePostStatus();
                        }
                    });
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Please login with your facebook account first.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        uiLifecycleHelper.onResume();
        // Reports app activation to Facebook's event logging on every resume, then refreshes the
        // header for the current session.
        AppEventsLogger.activateApp(activity);
        updateProfileView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper needs these results to finish the login and permission flows it started.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiLifecycleHelper.onDestroy();
    }

    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        // If a login or permission request is cancelled or refused while an action waits, a notice
        // is shown and the action is dropped. A refreshed token instead runs the waiting action,
        // as happens after publish permission is granted.
        if (pendingAction != PendingAction.NONE
                && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
            new AlertDialog.Builder(activity).setTitle(R.string.loginRequiredTitle).setMessage(R.string.loginRequiredMessage)
                    .setPositiveButton(R.string.okButtonText, null).show();
            pendingAction = PendingAction.NONE;
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            runPendingAction();
        }
        updateProfileView();
    }

    /**
     * Declared below its first use in source, but as an instance field it is set before onCreate
     * runs.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    };

    private void updateProfileView() {
        Session session = Session.getActiveSession();
        boolean enableButtons = (session != null && session.isOpened());

        // The picture and first name show only with an open session and a fetched user; otherwise
        // both are cleared.
        if (enableButtons && user != null) {
            profilePictureView.setProfileId(user.getId());

            userNameView.setText(user.getFirstName());
        } else {
            profilePictureView.setProfileId(null);
            userNameView.setText(null);
        }
    }


    private void runPendingAction() {
        // The action is read and cleared before it runs, so a nested call cannot run it twice;
        // postOrRequestPermission puts it back if posting still cannot happen.
        PendingAction pending = pendingAction;
        pendingAction = PendingAction.NONE;
        switch (pending) {
            case NONE:
                break;
            case POST_STATUS_UPDATE:
                postOrRequestPermission();
                break;
        }
    }

    private void queuePostStatus() {
        requestPublishPermission(PendingAction.POST_STATUS_UPDATE);
    }

    private void postOrRequestPermission() {
        // Without a user or publish permission the action stays pending for the next session or
        // user-info callback.
        if (user != null && hasPublishPermission()) {
            postFeed();
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // Permission is judged only from the active session's list of granted permissions.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * Marks the action as pending, then runs it at once if publish_actions is already granted.
     * With an open session that lacks it, asks for the permission and lets the session callback
     * run the action after the token updates. With no active session it only records the action.
     */
    private void requestPublishPermission(PendingAction post_status_update) {
        Session session = Session.getActiveSession();
        if (session != null) {
            pendingAction = post_status_update;
            if (hasPublishPermission()) {
                runPendingAction();
            } else if (session.isOpened()) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this,
                        Arrays.asList("publish_actions"));
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    protected Button getShareButton() {
        Button button = (Button) rootView.findViewById(R.id.shareButtonId);
        return button;
    }


    private void postFeed() {
        Session session = Session.getActiveSession();
        if (session != null) {
            Bundle parameters = new Bundle();
            parameters.putString("name", authorName);
            parameters.putString("description", description);
            parameters.putString("caption", caption);
            parameters.putString("link", shareLink);
            parameters.putString("picture", pictureUrl);
            // The message is the user's text, a blank line, then the link, so 'Great read' becomes
            // 'Great read', an empty line and the URL.
            parameters.putString("message", messageInput.getText().toString() + "\n\n" + shareLink);

            // Whatever the outcome, the progress dialog and this dialog are closed, after a toast
            // with the error text or a success note.
            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    dismissProgressDialog();

                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Toast.makeText(activity.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), "Share Success.", Toast.LENGTH_LONG).show();
                    }
                    dismiss();
                }
            };

            Request request = new Request(session, "me/feed", parameters, HttpMethod.POST, callback);

            // The post runs through an AsyncTask, off the UI thread.
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(activity, "Loading", "Loading, Please wait...");
        // Closing the progress dialog by an outside touch does not stop the request in flight.
        progressDialog.setCanceledOnTouchOutside(true);
    }

    public void dismissProgressDialog() {
        // Nulling the field makes a second call, such as from a later callback, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
