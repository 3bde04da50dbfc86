/*
 * A title-less dialog that asks the user to choose between a regular option and a one-time option.
 * It reports the choice through an IndexCallback that carries the pay method given at
 * construction. The click handler keeps the two radio buttons exclusive by hand, OK goes to
 * summit, and Cancel just dismisses. A spice request manager is started and stopped along with the
 * dialog's own start and stop.
 */
package melnevex.libv3.service.shop.payment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.libv3.R;
import melnevex.libv3.callback.IndexCallback;

public class SMARTAirtimeDialog extends Dialog {

    private Context context;
    private IndexCallback _listener;
    private RadioButton radioRegular;
    private RadioButton radioOnetime;

    private int mPayMethod;

    private ApiSpiceService mSpiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);

    private Button btnOK;
    private Button btnCancel;

    public SMARTAirtimeDialog(Context context, IndexCallback listener, int payMethod)
    {
        super(context);
        mPayMethod = payMethod;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_smart_airtime);
        // On phones the window is sized to its content. On tablets it uses a fixed width and
        // height from dimension resources, truncated to whole pixels.
        if(!AppConfig.isTablet) {
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout((int) getContext().getResources().getDimension(R.dimen.dialog_width), (int) getContext().getResources().getDimension(R.dimen.dialog_height));
        }
        // A transparent window background means only the layout's own drawing shows around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        _listener = listener;
        // init looks up views in the content view, so it must run after setContentView.
        init();
    }

    private void init()
    {
        radioRegular = (RadioButton)findViewById(R.id.radio_regular);
        radioRegular.setOnClickListener(_click);

        radioOnetime = (RadioButton)findViewById(R.id.radio_onetime);
        radioOnetime.setOnClickListener(_click);

        btnCancel = (Button)findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(_click);

        btnOK = (Button)findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(_click);
    }

    /**
     * Clicking one radio unchecks the other, so at most one stays checked.
     */
    private View.OnClickListener _click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_ok) {
                summit();
            } else if(v.getId() == R.id.btn_cancel) {
                dismiss();
            } else if(v.getId() == R.id.radio_regular) {
                radioOnetime.setChecked(false);
            } else if(v.getId() == R.id.radio_onetime) {
                radioRegular.setChecked(false);
            }
        }
    };

    /**
     * If regular is checked, onIndexSelected is called. Otherwise, including when neither radio is
     * checked, onIndexChanged is called. Both pass mPayMethod, and the dialog then closes.
     */
    private void summit()
    {
        if(radioRegular.isChecked()) {
            _listener.onIndexSelected(mPayMethod);
        } else {
            _listener.onIndexChanged(mPayMethod);
        }

        dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSpiceManager.start(getContext());
    }

    @Override
    protected void onStop() {
        // shouldStop runs before super.onStop and pairs with the start in onStart.
        mSpiceManager.shouldStop();
        super.onStop();
    }
}
