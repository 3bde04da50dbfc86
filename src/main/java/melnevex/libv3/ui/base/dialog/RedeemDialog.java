/*
 * Collects an email and a promotion code and sends them as one redeem request through the API
 * client of the AppSession singleton. The constructor sets the window size, full screen on phones
 * and from dimension resources on tablets, then binds the fields and both buttons to one click
 * listener. OK hides the keyboard and sends the request; the result callback closes the dialog,
 * toasts the server message and, on success, sets AppConfig.needReloadOfflineBooks.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;

import melnevex.lib.data.RedeemInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.download.Result;
import melnevex.libv3.R;

public class RedeemDialog extends Dialog {

    // Layout
    private EditText promotionCodeField;
    private EditText userField;
    private TextView titleText;
    private ImageView headerImage;


    public RedeemDialog(Context context) {
        super(context);
        // The title feature must be dropped before setContentView, or Android rejects the request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_redeem);
        if(!AppConfig.isTablet){
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }else{
            getWindow().setLayout((int)getContext().getResources().getDimension(R.dimen.redeem_dialog_width),
                    (int)getContext().getResources().getDimension(R.dimen.redeem_dialog_height));
        }
        bindViews();
    }


    private void bindViews(){
        promotionCodeField = (EditText)findViewById(R.id.edit_promotion_code);
        userField = (EditText)findViewById(R.id.edit_redeem_email);
        titleText = (TextView)findViewById(R.id.text_title);
        // The title is hidden here, so the text set by setTitleText never appears on screen.
        titleText.setVisibility(View.GONE);
        headerImage = (ImageView)findViewById(R.id.image_header);
        setTitleText();

        Button cancelButton = (Button)findViewById(R.id.button_cancel);
        Button confirmButton = (Button)findViewById(R.id.button_ok);
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    private void setTitleText(){
        titleText.setText("Special Code");
    }


    private void redeemCode(){
        // hide soft key board ...
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(promotionCodeField.getWindowToken(), 0);
        sendRedeemRequest(userField.getText().toString(), promotionCodeField.getText().toString(), "Redeem");
    }

    private void sendRedeemRequest(String email, String promotionCode, String p){
        String emailAddress = "";
        if(email != null){
            emailAddress = email;
        }
        if(promotionCode != null && !promotionCode.equals("")){
            // payload format: version;email;code
            String request = "1.0;" + emailAddress + ";" + promotionCode;
            RequestTask<RedeemInfo> redeemInfoRequestHandle = AppSession.getInstance().getApiClient()
                    .redeem(request, "", p);
            redeemInfoRequestHandle.setListener(new ResultCallback<RedeemInfo>() {
                @Override
                public void onResult(Result<RedeemInfo> taskResult) {
                    // The dialog is closed before the result is examined, so every outcome,
                    // success or not, ends it.
                    dismiss();
                    if(taskResult.isSuccess()){
                        RedeemInfo info = taskResult.getValue();
                        if(info.isSuccess()){
                            Toast.makeText(getContext(), info.getMessage(), Toast.LENGTH_LONG).show();
                            AppConfig.needReloadOfflineBooks = true;
                        }else{
                            Toast.makeText(getContext(), info.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(getContext(), taskResult.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            redeemInfoRequestHandle.start2(getContext());
            // The "Sending..." toast is shown right after the task starts, before any result comes
            // back.
            Toast.makeText(getContext(), "Sending...", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(), "Invalid promotionCode", Toast.LENGTH_SHORT).show();
        }
    }


    // Event
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.button_ok){
                redeemCode();
            }else if(view.getId() == R.id.button_cancel){
                RedeemDialog.this.dismiss();
            }
        }
    };
}
