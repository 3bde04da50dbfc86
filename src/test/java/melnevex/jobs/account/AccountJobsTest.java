package melnevex.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoginDialog;
import melnevex.server.AppTasks;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** Section C (account) from the drawer's profile header, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        AppTasks.signOut();
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    /** The session is static: later tests start as a guest again. */
    @org.junit.After
    public void signOut() {
        melnevex.server.AppTasks.signOut();
    }

    /**
     * Waits up to 20 s for the server's answers to reach the main looper without moving the app's clock: the shop
     * tab's banner gallery, scrolled on its 5 s tick, flings forever under a clock that stands still within a run.
     */
    static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000 && !done.call(); i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Log in with e-mail and password from the drawer's login prompt. */
    @Test
    public void logInWithEmailAndPassword() throws Exception {
        ShellHost.tapProfileHeader(tabs);
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        ShellHost.logIn(login, "reader@example.com", "reader-pass");

        assertTrue(SessionManager.getInstance().getSession().isLoggedIn());
        assertTrue(ShadowToast.showedToast("You now logged in."));
        assertEquals("reader@example.com", SessionManager.getInstance().getSession().getAccount().getProfile().getMelnevexId());
        assertTrue(new java.io.File(tabs.getFilesDir(), "token.ob").exists());
    }

    /** Log in with Facebook: the app opens a Facebook session asking for the e-mail permission. */
    @Test
    public void facebookLoginHandsTheEmailPermissionToFacebook() throws Exception {
        ShellHost.tapProfileHeader(tabs);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_facebook_login).performClick();
        ShadowLooper.idleMainLooper();

        com.facebook.Session session = com.facebook.Session.getActiveSession();
        assertEquals(com.facebook.SessionState.OPENING, session.getState());
        Intent facebook = org.robolectric.Shadows.shadowOf(tabs).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", facebook.getComponent().getClassName());
        Object request = facebook.getSerializableExtra("request");
        java.lang.reflect.Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        assertEquals(java.util.Collections.singletonList("email"), permissions.invoke(request));
    }

    private static void type(android.app.Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Register through the full form (the login form's second link), which then signs the new user in. */
    @Test
    public void registerThenSignedIn() throws Exception {
        ShellHost.tapProfileHeader(tabs);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_forgot_password).performClick();
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        String email = ServerCalls.newEmail();
        type(form, R.id.edit_first_name, "Ann");
        type(form, R.id.edit_last_name, "Lee");
        type(form, R.id.edit_email, email);
        type(form, R.id.edit_password, "abc");
        type(form, R.id.edit_retype_password, "abc");
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("Password must be at least 4 characters.", ShadowToast.getTextOfLatestToast());

        type(form, R.id.edit_password, "abcd");
        type(form, R.id.edit_retype_password, "abcd");
        form.findViewById(R.id.btn_submit).performClick();
        await(() -> !form.isShowing());
        assertTrue(ShadowToast.showedToast("You now logged in."));
        assertEquals(email, SessionManager.getInstance().getSession().getAccount().getProfile().getMelnevexId());
        assertEquals("Ann Lee", SessionManager.getInstance().getSession().getAccount().getProfile().getFullName());
        assertTrue(AppSession.getInstance().isLoggedIn());
    }

    /** The register form closed without registering leaves the guest signed out. */
    @Test
    public void registerFormClosedLeavesTheGuestSignedOut() {
        ShellHost.tapProfileHeader(tabs);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_forgot_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(AppSession.getInstance().isLoggedIn());
    }

    /** The login intro's "register" link: the e-mail dialog sends the address and closes. */
    @Test
    public void emailLinkSendsTheAddress() throws Exception {
        ShellHost.tapProfileHeader(tabs);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_register).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.emailInputId, "reader@example.com");
        dialog.findViewById(R.id.submitButtonId).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("Please check your Email.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A share-to-unlock link opens the promotion; a guest's redeem asks for a login, after which the app
     * hands the promotion to the Facebook share dialog (the share itself is Facebook's).
     */
    @Test
    public void shareToUnlockPromotion() throws Exception {
        android.support.v4.app.Fragment promo = openPromotion("melnevex://u/s/2");
        FragmentTabs linked = (FragmentTabs) promo.getActivity();

        promo.getView().findViewById(R.id.promoRedeemButton).performClick();
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        ShellHost.logIn(login, "reader@example.com", "reader-pass");

        boolean shared = false;
        for (android.support.v4.app.Fragment f : linked.getSupportFragmentManager().getFragments()) {
            shared |= f instanceof melnevex.lib.v3.ui.FacebookShareDialogForItem && f.isAdded();
        }
        assertTrue(shared);
    }

    /** The link's second form ("u/sp/") opens the same promotion. */
    @Test
    public void shareToUnlockPromotionFromTheSecondLinkForm() throws Exception {
        openPromotion("melnevex://u/sp/2");
    }

    /** Starts the app on a share-to-unlock link; the promotion it opens, once shown with its title. */
    private static android.support.v4.app.Fragment openPromotion(String link) throws Exception {
        FragmentTabs linked = ShellHost.startMain(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)));
        await(() -> linked.getSupportFragmentManager().findFragmentByTag("PROMOTIONSHAREBOOKDIALOG__DIALOG_FRAGMENT_TAG") != null);
        android.support.v4.app.Fragment promo = linked.getSupportFragmentManager().findFragmentByTag("PROMOTIONSHAREBOOKDIALOG__DIALOG_FRAGMENT_TAG");
        assertEquals("Cook along", ((android.widget.TextView) promo.getView().findViewById(R.id.promoTitle)).getText().toString());
        return promo;
    }

    /** The login dialog's website, terms and privacy links open the browser on the store's site. */
    @Test
    public void legalAndWebsiteLinks() {
        ShellHost.tapProfileHeader(tabs);
        android.app.Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.text_website).performClick();
        assertEquals("http://www.bookstore.example", org.robolectric.Shadows.shadowOf(tabs).getNextStartedActivity().getDataString());
        login.findViewById(R.id.text_terms).performClick();
        login.findViewById(R.id.text_privacy).performClick();
        for (int i = 0; i < 2; i++) {
            Intent legal = org.robolectric.Shadows.shadowOf(tabs).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, legal.getAction());
            assertEquals("http://www.bookstore.example/en/legal_notices.html", legal.getDataString());
        }
    }
}
