/*
 * Shows a promotion from a ShareInfo (title, subtitle, detail text and cover) with redeem, close
 * and dismiss controls. Redeem opens a LoginDialog carrying the promo code when the session is not
 * logged in. Otherwise it opens a Facebook share dialog for the item, and a share completing with
 * an id other than "-1" sends the code to the redeem API. The UiLifecycleHelper created in
 * onCreate receives each lifecycle call and activity result so the Facebook SDK can follow the
 * share. onCreateView builds the view tree, and setupViews binds fields before listeners and
 * content use them.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.MiscUtils;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.ShareInfo;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.download.adapter.item.ItemInfoAdapter;
import melnevex.lib.v3.util.FacebookStateListener;
import melnevex.lib.v3.ui.FacebookShareDialogForItem;
import melnevex.libv3.R;
import melnevex.libv3.callback.ServiceListener;
import melnevex.libv3.utilities.AppContextHolder;
import melnevex.libv3.utilities.OfflineStorageManager;

public class PromoDialogFragment extends DialogFragment {
    /**
     * Source of the displayed texts and cover; it is also passed to the share dialog and to
     * LoginDialog.
     */
    private final ShareInfo info;
    /**
     * The activity given at construction; toasts, the Facebook helper and the share dialog's
     * fragment manager use it instead of getActivity().
     */
    private final FragmentActivity host;
    private FrameLayout rootLayout;
    private View contentView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private Button redeemButton;
    private Button closeButton;
    private ImageView coverView;
    private ImageView dismissIcon;
    private UiLifecycleHelper facebookHelper;
    /**
     * Forwarded both to LoginDialog and to redeemCode.
     */
    private String promoCode;
    /**
     * Used only as the listener of the LoginDialog.
     */
    private ServiceListener callback;
    private boolean compact;

    public PromoDialogFragment(ShareInfo info, String promoCode,
            FragmentActivity host,
            ServiceListener callback, boolean compact) {
        this.info = info;
        this.host = host;
        this.promoCode = promoCode;
        this.callback = callback;
        this.compact = compact;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override below forwards to facebookHelper, so it has to be created here,
        // in the first lifecycle step.
        facebookHelper = new UiLifecycleHelper(host, null);
        facebookHelper.onCreate(savedInstanceState);

        // On a tablet the default style is kept. Otherwise a frameless dialog theme is
        // chosen.
        if (!AppConfig.isTablet) {
            // Holo themes exist only from Honeycomb on, so older versions fall back to the plain
            // dialog theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
            } else {
                setStyle(STYLE_NO_FRAME,
                        android.R.style.Theme_Holo_Light);
            }
        }
        // setStyle runs before super.onCreate so the style is already set when DialogFragment
        // builds its dialog.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the Facebook share activity are forwarded to the helper; the callback only
        // logs errors and success.
        facebookHelper.onActivityResult(requestCode, resultCode, data,
                new FacebookDialog.Callback() {

                    @Override
                    public void onError(FacebookDialog.PendingCall pendingCall,
                            Exception error, Bundle data) {
                        Log.e("Activity", String.format("Error: %s",
                                error.toString()));
                    }

                    @Override
                    public void onComplete(FacebookDialog.PendingCall pendingCall,
                            Bundle data) {
                        Log.i("Activity", "Success!");
                    }

                });
    }

    @Override
    public void onResume() {
        super.onResume();
        facebookHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        facebookHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        facebookHelper.onDestroy();
    }

    /**
     * Matches the clicked view by id; the close button and the dismiss icon both dismiss the
     * fragment the same way.
     */
    private final View.OnClickListener clickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            final int id = v.getId();
            if (id == redeemButton.getId()) {
                onRedeemClicked();
            } else if (id == closeButton.getId()) {
                DialogUtils.dismissFragment(PromoDialogFragment.this, true);
            } else if (id == dismissIcon.getId()) {
                DialogUtils.dismissFragment(PromoDialogFragment.this, true);
            }
        }
    };

    private void onRedeemClicked() {
        // Without a logged-in session the code is not redeemed; it goes into a pending LoginDialog
        // instead.
        if (!SessionManager.getInstance().getSession()
                .isLoggedIn()) {
            showPromoDialog(true, promoCode);
        } else {
            FacebookShareDialogForItem shareDialog = new FacebookShareDialogForItem(
                    host,
                    new ItemInfoAdapter(
                            info),
                    AppConfig.appFolderName,
                    "");
            // Of all the callbacks, only onShareCompleted acts; the rest are empty.
            shareDialog.setListener(new FacebookStateListener() {

                @Override
                public void onSessionCreated() {

                }

                @Override
                public void onSessionOpening() {

                }

                @Override
                public void onLogout() {

                }

                @Override
                public void onTokenLoaded() {

                }

                @Override
                public void onLogin() {

                }

                @Override
                public void onLoginFailed() {

                }

                @Override
                public void onTokenUpdated() {

                }

                @Override
                public void onShareCompleted(String id) {
                    // An id of "-1" shows the user-id error instead of redeeming; any other id
                    // redeems with an empty user id and the medium "Redeem".
                    if (!id.equals("-1")) {
                        redeemCode("",
                                promoCode,
                                "Redeem");
                    } else {
                        DialogUtils.showMessage(host, AppContextHolder
                                .getStringRes(getActivity(),
                                        R.string.redeemUserIdError), Toast.LENGTH_LONG);
                    }
                }
            });
            shareDialog.show(host.getSupportFragmentManager(), "");
        }

    }

    private void redeemCode(String userId, String promotionCode, String medium) {
        final LoadingDialogHelper loadingHelper = new LoadingDialogHelper(host);
        // A null user id becomes "" so the parameter never contains the text null.
        if (userId == null) {
            userId = "";
        }

        // A null or empty code shows a toast and sends nothing. Otherwise the parameter is built
        // as "1.0;" + userId + ";" + code: for userId "" and code "ABC" it is "1.0;;ABC".
        if (promotionCode != null && !promotionCode.equals("")) {
            String param = "1.0;" + userId + ";"
                    + promotionCode;
            RequestTask<RedeemInfo> task = AppSession
                    .getInstance()
                    .getApiClient(
                            ).redeemCode(param, "",
                            medium);

            // On any result the fragment is dismissed first. A completed call toasts the redeem
            // message whether it succeeded or not; a failed call toasts the request's own message.
            task.setListener(new ResultCallback<RedeemInfo>() {

                @Override
                public void onResult(Result<RedeemInfo> value) {
                    loadingHelper.hide();
                    DialogUtils.dismissFragment(PromoDialogFragment.this, true);
                    if (value.isSuccess()) {
                        RedeemInfo redeemInfo = value
                                .getValue();
                        if (redeemInfo.isSuccess()) {
                            Toast.makeText(host,
                                    redeemInfo
                                            .getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();

                            // A successful redeem refreshes the library fragments and sets
                            // needReloadOfflineBooks so the offline books are reloaded.
                            OfflineStorageManager
                                    .getInstance()
                                    .refreshLibraryFragments();
                            AppConfig.needReloadOfflineBooks = true;
                        } else {
                            Toast.makeText(host,
                                    redeemInfo
                                            .getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(host,
                                value.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }

                }
            });

            // "Sending..." appears as soon as the task starts, before any result arrives.
            task.start2(host);
            Toast.makeText(host, "Sending...", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(host, "Invalid promotionCode",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Runs before DialogFragment sets the returned view as the dialog's content, which feature
        // requests require.
        getDialog().getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);

        getDialog()
                .getWindow()
                .getAttributes().windowAnimations = R.style.promoDialogAnimation;

        // On phones the window fills the screen; on tablets it keeps the layout's size.
        if (!AppConfig.isTablet) {
            getDialog().getWindow()
                    .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // The inflated layout is wrapped in a FrameLayout that carries a fixed id.
        rootLayout = new FrameLayout(host);
        rootLayout.setId(R.id.promoRoot);
        contentView = inflater
                .inflate(
                        R.layout.promo_dialog,
                        null);
        // Taps outside the window do not close the promo.
        getDialog().setCanceledOnTouchOutside(false);
        rootLayout.addView(contentView);
        setupViews();
        return rootLayout;
    }

    private void setupViews() {
        // Order matters: bindListeners and populateViews use the fields that bindViews assigns.
        bindViews();
        bindListeners();
        populateViews();
    }

    private void bindViews() {
        titleView = (TextView) contentView.findViewById(R.id.promoTitle);
        subtitleView = (TextView) contentView
                .findViewById(R.id.promoSubtitle);
        descriptionView = (TextView) contentView
                .findViewById(R.id.promoDescription);
        redeemButton = (Button) contentView.findViewById(R.id.promoRedeemButton);
        closeButton = (Button) contentView.findViewById(R.id.promoCloseButton);
        coverView = (ImageView) contentView.findViewById(R.id.promoCover);
        dismissIcon = (ImageView) contentView.findViewById(R.id.promoDismissIcon);

        // Caps the cover at half of the pixel size dpToPx gives for the smallest screen width;
        // skipped when no activity is attached.
        if (getActivity() != null) {
            coverView
                    .setMaxHeight(MiscUtils
                            .dpToPx(MiscUtils
                                    .getSmallestScreenDp(getActivity()), getActivity()) / 2);
        }
    }

    private void bindListeners() {
        dismissIcon.setOnClickListener(clickHandler);
        closeButton.setOnClickListener(clickHandler);
        redeemButton.setOnClickListener(clickHandler);
    }

    private void populateViews() {
        titleView.setText(info.getTitle());
        subtitleView.setText(info.getSubTitle());
        descriptionView.setText(info.getDetail());

        // Loads the cover asynchronously with ImageLoader's default options.
        ImageLoader.getInstance().displayImage(info.getCoverUrl(), coverView);
    }

    private void showPromoDialog(boolean pending, String targetResources) {
        LoginDialog loginDialog = new LoginDialog(getActivity(),
                callback);

        loginDialog.setCanceledOnTouchOutside(false);
        // The promo code is passed as targetResources, together with info, into the LoginDialog's
        // pending state.
        loginDialog.setPending(pending, targetResources,
                info);
        loginDialog.show();
    }

}
