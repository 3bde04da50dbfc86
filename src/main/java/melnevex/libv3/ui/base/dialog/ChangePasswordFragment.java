/*
 * Shows a change-password form and submits it through a request service. The view is inflated once
 * and kept in rootView. Each onStart looks up its children and attaches one shared click listener
 * that routes close to dismissDialog and submit to validateAndSubmit. Validation marks every
 * failing field before anything is sent. Only a fully valid form reaches changePassword, which
 * shows a loading dialog, builds the request from the current session's user id and token, and
 * reports the result in a toast.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.account.ProfileDetailInfo;
import melnevex.libv3.R;
import melnevex.libv3.utilities.AppContextHolder;

public class ChangePasswordFragment extends Fragment {

    private ImageView closeButton;
    private TextView submitButton;
    private ProfileDetailInfo userSession;
    private View rootView;
    private String logTag = " UserProfileSettingPasswordFragment :";
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private LoadingDialogHelper loadingDialog;
    private ApiSpiceService requestManager;
    /**
     * These error texts are HTML, so Html.fromHtml turns them into red spans inside the EditText
     * error popup.
     */
    private String requiredFieldError = "<font color='red'>This field is required</font>";
    private String passwordMismatchError = "<font color='red'>New password don't match. Please try again</font>";

    /**
     * Keeps the caller's request service, which executes each change-password request.
     */
    public ChangePasswordFragment(ApiSpiceService requestManager) {
        this.requestManager = requestManager;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only once means later calls return the same view, so the fields found in
        // findViews stay the ones on screen.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        }
        return rootView;
    }

    @Override public void onStart() {
        // Views are looked up here rather than in onCreateView, so listeners are reattached on
        // every start; repeat calls just set the same listener again.
        super.onStart();
        findViews();
        bindClickListeners();
    }

    // events
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            int id = v.getId();

            // Compares against the views' ids, so both views must be found before any click
            // arrives, which onStart ensures.
            if (id == closeButton.getId()) {
                dismissDialog();
            } else if (id == submitButton.getId()) {
                validateAndSubmit();
            }
        }
    };

    // bind click listeners to views
    private void bindClickListeners() {
        closeButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

    private void dismissDialog() {
        // Pops back through the entry named USER_PROFILE_DIALOG_FRAGMENT_TAG inclusively, so that
        // entry is removed too. popBackStack is asynchronous, so the view still exists when
        // hideKeyboard reads its window token.
        getFragmentManager().popBackStack("USER_PROFILE_DIALOG_FRAGMENT_TAG", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // validate text inputs
    public void validateAndSubmit() {
        // All checks run without returning early, so every bad field shows its error at once and
        // focusView ends on the last failing one.
        boolean hasError = false;
        View focusView = null;

        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        // clear errors first
        oldPasswordField.setError(null);
        newPasswordField.setError(null);
        confirmPasswordField.setError(null);

        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordField.setError(Html.fromHtml(requiredFieldError));
            focusView = oldPasswordField;
            hasError = true;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(Html.fromHtml(requiredFieldError));
            focusView = newPasswordField;
            hasError = true;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordField.setError(Html.fromHtml(requiredFieldError));
            focusView = confirmPasswordField;
            hasError = true;
        }

        // Runs even when fields are empty. Example: old "", new "x", confirm "y" marks old as
        // required and both new fields as mismatched, and focus goes to confirm. With new "" and
        // confirm "", the two values match, so only the required errors appear.
        if (!confirmPassword.equals(newPassword)) {
            confirmPasswordField.setError(Html.fromHtml(passwordMismatchError));
            newPasswordField.setError(Html.fromHtml(passwordMismatchError));
            focusView = confirmPasswordField;
            hasError = true;
        }

        // request focus if has error
        if (hasError) {
            focusView.requestFocus();
        } else { // submit to api
            changePassword(oldPassword, newPassword);
        }

    }

    private void changePassword(String oldPassword, String newPassword) {
        // A new loading dialog is made for each submission, and both callbacks hide it before any
        // toast.
        loadingDialog = new LoadingDialogHelper(getActivity());
        loadingDialog.show(false, AppContextHolder.getStringRes(getActivity(), R.string.loading_message));

        // The user id comes from SessionManager's account and the token from AppSession, so both
        // must be populated before submitting.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getUserApi()
                .createChangePasswordRequest(SessionManager.getInstance().getSession().getAccount().getUser().getId(), AppSession.getInstance().getToken(), oldPassword, newPassword);
        requestManager.execute(request, new RequestListener<SuccessResponse>() {
            @Override public void onError(ServiceError error) {
                loadingDialog.hide();
                // A null error only hides the loading dialog. Otherwise the error's message is
                // shown, falling back to its string form when there is no message.
                if (error != null) {
                    if (error.getMessage() != null) {

                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override public void onSuccess(SuccessResponse successResponse) {
                loadingDialog.hide();

                // A response can arrive without error yet still report failure in its data flag,
                // so the two outcomes get different toasts.
                if (successResponse.getData().isSuccess()) {
                    Toast.makeText(getActivity(), "Successfully change password.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Fail to change password. Please try again.", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    // find views in layout file
    private void findViews() {
        closeButton = (ImageView) rootView.findViewById(R.id.password_close_button);
        submitButton = (TextView) rootView.findViewById(R.id.password_submit_button);
        oldPasswordField = (EditText) rootView.findViewById(R.id.old_password_field);
        newPasswordField = (EditText) rootView.findViewById(R.id.new_password_field);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.confirm_password_field);
        userSession = SessionManager.getInstance().getSession().getAccount().getProfileDetail();
    }

}
