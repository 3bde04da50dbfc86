/*
 * Asks the user to type the exact word Yes before erasing the app's storage, then runs the reset.
 * A confirmed click dismisses this dialog, switches a logged-in user to a guest session through a
 * posted runnable, stops image loading, shows a progress dialog and reloads the shelf tab. A
 * worker thread then deletes the storage root, closes the progress dialog and calls
 * ResetCallback.onConfirmed. showProgress sets the progressDialog field before the worker thread
 * starts, and finishReset relies on that order.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.download.ApiClient;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.utilities.AppContextHolder;

public class ConfirmResetDialog extends Dialog {

    private Activity activity;
    private EditText confirmInput;
    /**
     * Called from the worker thread started in confirmReset, not from the UI thread, after storage
     * has been deleted.
     */
    private ResetCallback callback;
    private FragmentManager fragmentManager;

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.confirmButton) {
                confirmReset();
            } else if (v.getId() == R.id.cancelButton) {
                dismiss();
            }
        }

        private void confirmReset() {
            String inputVal = confirmInput.getText().toString();
            // The match is exact and case-sensitive, so "yes", or "Yes" with a trailing space,
            // falls to the toast branch and nothing is erased.
            if (inputVal.equals("Yes")) {
                dismiss();
                if (SessionManager.getInstance().getSession().isLoggedIn()) {
                    wipeUserData();
                }
                ImageLoader.getInstance().stop();

                showProgress("Please wait formating...");

                // wipeUserData only posts the guest switch to the handler, so that switch has not
                // run yet and this check still sees the session as it was before the click.
                if (SessionManager.getInstance().getSession().isLoggedIn()) {
                    ShelfSyncFragment currentTab = (ShelfSyncFragment) fragmentManager.findFragmentByTag(AppContextHolder.getStringRes(activity, R.string.shelfTabTag));
                    if (currentTab != null) {
                        currentTab.reloadTabs();
                    }
                }

                // Deleting the storage tree runs off the UI thread; finishReset needs
                // progressDialog, which showProgress assigned just above.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        finishReset();
                        callback.onConfirmed();
                    }
                }).start();
            } else {
                Toast.makeText(activity, "Your input is not match. Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    };
    private ProgressDialog progressDialog;

    public ConfirmResetDialog(Activity activity, ResetCallback callback, FragmentManager fragmentManager) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        this.fragmentManager = fragmentManager;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_reset_dialog);

        // Phones get a full-width dialog whose height fits its content; tablets get a fixed size
        // from two dimension resources, cast from float pixels to int by truncation.
        if (!AppConfig.isTablet) {
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            int width = (int) getContext().getResources().getDimension(R.dimen.resetDialogWidth);
            int height = (int) getContext().getResources().getDimension(R.dimen.resetDialogHeight);
            getWindow().setLayout(width, height);
        }

        initViews();
    }

    private void initViews() {
        confirmInput = findViewById(R.id.confirmInput);
        Button cancelBtn = findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener(confirmClickListener);
        Button okBtn = findViewById(R.id.confirmButton);
        okBtn.setOnClickListener(confirmClickListener);
    }

    /**
     * Creates a new dialog on each call and stores it in progressDialog, which finishReset later
     * dismisses; tapping outside does not cancel it.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void finishReset() {
        FileUtils.deleteRecursively(AppConfig.getStorageRoot());
        progressDialog.dismiss();
    }

    /**
     * Clears the current user's subscriptions at once, then posts the rest of the logout to the
     * handler, so it runs after the current click handling returns.
     */
    private void wipeUserData() {
        AppSession session = AppSession.getInstance();
        session.getCurrentUser().clearSubscriptions();
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                String guestAccessToken = "d";
                AppSession.getInstance().switchUser(guestAccessToken, false);
                AppSession.getInstance().getApiClient().setConnectionState(ApiClient.ConnectionState.Empty);
                AppConfig.setDebugMode(false);
                // Deletes two files in the app directory and one in the files directory;
                // File.delete returns false without throwing when a file is absent.
                new File(AppConfig.getAppDir(), "user.txt").delete();
                new File(AppConfig.getAppDir(), "token.txt").delete();
                new File(getContext().getFilesDir(), "token.ob").delete();
                SessionManager.getInstance().startSession(new UserAccount("Guest"), new AccessToken());
            }
        });
    }

    public interface ResetCallback {
        public void onConfirmed();
    }
}
