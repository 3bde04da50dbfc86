/*
 * Lets the user type an email address and builds a send-email request from it, shown as a dialog.
 * The constructor sets up the window and wires both buttons to one shared click listener.
 * Submitting reads the field and gets a request from the session's data service. That request runs
 * on the spice manager, which is started in onStart and told to stop in onStop. A success toast
 * closes the dialog, while a failure toast leaves it open.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.libv3.R;

public class EmailDialog extends Dialog {

    private Context context;
    private EditText emailInput;

    /**
     * Runs the send-email request; it is started in onStart before any click can execute a
     * request, and is told to stop when the dialog stops.
     */
    private ApiSpiceService spiceManager = new ApiSpiceService( JacksonSpringAndroidSpiceService.class);

    /**
     * One listener serves both buttons and branches on the clicked view's id; a click from any
     * other view id does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.submitButtonId) {
                submitEmail();
            } else if (v.getId() == R.id.closeButtonId) {
                dismiss();
            }
        }
    };

    public EmailDialog(Context context) {
        super(context);
        this.context = context;
        // The title feature has to be requested before setContentView, because the platform
        // rejects feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.email_dialog_layout);

        // Phones fill the whole screen; tablets get a fixed size read from dimension resources,
        // with the float pixel values truncated to int.
        if (!AppConfig.isTablet) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            int width = (int) getContext().getResources().getDimension(R.dimen.dialogWidth);
            int height = (int) getContext().getResources().getDimension(R.dimen.dialogHeight);
            getWindow().setLayout(width, height);
        }
        // Runs after setContentView so the ids below resolve inside the inflated layout.
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(context);
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    private void initViews() {
        emailInput = (EditText) findViewById(R.id.emailInputId);
        Button closeButton = (Button) findViewById(R.id.closeButtonId);
        closeButton.setOnClickListener(clickListener);
        Button submitButton = (Button) findViewById(R.id.submitButtonId);
        submitButton.setOnClickListener(clickListener);
    }

    private void submitEmail() {
        // Only a completely empty field is rejected; text made only of spaces still goes through.
        if (emailInput.getText().toString().equals("")) {
            Toast.makeText(getContext(), "Please fill out Email", Toast.LENGTH_SHORT).show();
        } else {
            String email = "";
            try {
                // The field is cleared as soon as its text is read, so it is blank again whether
                // or not the request later succeeds.
                email = emailInput.getText().toString();
                emailInput.setText("");
            } catch (Exception ex) {
            }

            // The request comes from the current session's service, cast to ServiceHub, so a
            // session must already exist when submit is pressed.
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ((ServiceHub) SessionManager.getInstance().getSession().getService())
                    .getDataService().sendEmail(email);


            // Only a success dismisses the dialog; a failure keeps it open so the user can retry.
            spiceManager.execute(request, new RequestListener<SuccessResponse>() {
                @Override
                public void onRequestSuccess(SuccessResponse result) {
                    handleSuccess(result);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    Toast.makeText(getContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                }


                public void handleSuccess(SuccessResponse result) {
                    Toast.makeText(getContext(), "Please check your Email.", Toast.LENGTH_SHORT).show();
                    dismiss();
                }


            });
        }
    }
}
