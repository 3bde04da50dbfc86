/*
 * Drives the signed-in profile dialog under Robolectric. Each test registers and signs in a fresh
 * account, starts the main screen, opens the dialog from the drawer header and checks one of its
 * pages: account detail, avatar editing, password change or logout. openProfile is the shared
 * entry point, and it waits for the settings button to show before any test touches the dialog.
 * Because the session is static, the After hook signs out after every test.
 */
package melnevex.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.EditProfileFragment;
import melnevex.libv3.ui.base.dialog.UserProfileDialog;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** Section C for a signed-in user: the profile dialog the drawer header opens, its pages, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Main activity started in setUp; its fragment manager locates the dialogs, and its shadow
     * captures the activities the dialog starts.
     */
    private FragmentTabs tabs;
    /**
     * Address of the account created in setUp; the tests expect it as the user name and on the
     * edit page, and it is used to sign in again with the new password.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        // Signing in happens before startMain, so the main screen comes up with a signed-in
        // session rather than a guest one.
        email = ShellHost.signUpAndIn();
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    /** The session is static: later tests start as a guest again. */
    @org.junit.After
    public void signOut() {
        melnevex.server.AppTasks.signOut();
    }

    private UserProfileDialog openProfile() throws Exception {
        ShellHost.tapProfileHeader(tabs);
        // If the header tap did not add the dialog, this lookup yields null and the next line
        // fails with a NullPointerException.
        UserProfileDialog profile = (UserProfileDialog) tabs.getSupportFragmentManager().findFragmentByTag("USER_PROFILE_DIALOG_FRAGMENT_TAG");
        View settings = profile.getView().findViewById(R.id.settings_button);
        // The tests rely on the dialog's detail being in place once this button is visible.
        AccountJobsTest.await(() -> settings.getVisibility() == View.VISIBLE);
        return profile;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawer header opens the profile with the account's id and, once loaded, its detail. */
    @Test
    public void profileShowsTheAccount() throws Exception {
        View profile = openProfile().getView();
        assertEquals(email, text(profile, R.id.profile_user_name));
        assertEquals("Test  Reader", text(profile, R.id.profile_display_name));
        // Compared against the string resource, so the check follows whatever locale the resources
        // resolve to.
        assertEquals(tabs.getString(R.string.status_logged_in), text(profile, R.id.login_status_text));
    }

    /** The settings button slides in the edit page; a picked image becomes the avatar. */
    @Test
    public void editProfilePicksAnAvatar() throws Exception {
        UserProfileDialog profile = openProfile();
        profile.getView().findViewById(R.id.settings_button).performClick();
        // Runs pending main-thread work so the edit page's fragment transaction is committed
        // before the lookup below.
        ShadowLooper.idleMainLooper();
        // The edit page lives in the dialog's child fragment manager, not the activity's.
        Fragment edit = profile.getChildFragmentManager().findFragmentByTag("USER_PROFILE_SETTING_FRAGMENT_TAG");
        assertTrue(edit instanceof EditProfileFragment);
        assertEquals(email, text(edit.getView(), R.id.edit_profile_email));

        edit.getView().findViewById(R.id.edit_profile_avatar_button).performClick();
        // Taking the intent removes it from the shadow's queue; the same intent is handed to
        // receiveResult below so the result reaches the matching request.
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // An 8x8 PNG is written to the cache directory so the picked URI points at a real image
        // file.
        java.io.File png = new java.io.File(tabs.getCacheDir(), "me.png");
        java.io.FileOutputStream out = new java.io.FileOutputStream(png);
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        android.widget.ImageView avatar = (android.widget.ImageView) profile.getView().findViewById(R.id.avatar_image);
        // Simulates the picker returning RESULT_OK with the file's URI as data.
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        String shown = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getLoadingUriForView(avatar);
        // startsWith lets anything after the path pass; the message argument shows the actual URI
        // on failure.
        assertTrue(shown, shown.startsWith("file:///" + png.getPath()));
    }

    /** The profile row opens the password page; the new password is the one that signs in. */
    @Test
    public void changePassword() throws Exception {
        UserProfileDialog profile = openProfile();
        // The password page replaces the content in the same dialog view, so the fields are found
        // under the profile's view.
        profile.getView().findViewById(R.id.profile_layout).performClick();
        ShadowLooper.idleMainLooper();
        View page = profile.getView();
        ((EditText) page.findViewById(R.id.old_password_field)).setText("secret-1");
        ((EditText) page.findViewById(R.id.new_password_field)).setText("secret-2");
        ((EditText) page.findViewById(R.id.confirm_password_field)).setText("secret-3");
        // The confirm field differs from the new password here; the assertion only requires an
        // error on the confirm field.
        page.findViewById(R.id.password_submit_button).performClick();
        assertTrue(((EditText) page.findViewById(R.id.confirm_password_field)).getError() != null);

        ((EditText) page.findViewById(R.id.confirm_password_field)).setText("secret-2");
        page.findViewById(R.id.password_submit_button).performClick();
        // Waits for a toast mentioning the password before checking its exact text.
        AccountJobsTest.await(() -> ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast().contains("password"));
        assertEquals("Successfully change password.", ShadowToast.getTextOfLatestToast());
        // A separate service instance signs in with the new password, independent of the app's own
        // session, and is stopped afterwards.
        ApiSpiceService spice = ServerCalls.startSpice();
        ServerCalls.ok(spice, ServerCalls.login(spice, email, "secret-2", "en"));
        spice.shouldStop();
    }

    /** Log out from the profile's login row: a guest session, the account no longer saved, the drawer shows a guest. */
    @Test
    public void logOut() throws Exception {
        UserProfileDialog profile = openProfile();
        // The login row logs the user out; idling the looper lets the logout finish on the main
        // thread.
        profile.getView().findViewById(R.id.login_layout).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(SessionManager.getInstance().getSession().isLoggedIn());
        assertTrue(ShadowToast.showedToast("You now logged out."));
        java.io.File saved = new java.io.File(tabs.getFilesDir(), "token.ob");
        // Passes when the token file is absent, or present but without the account's address.
        assertFalse(saved.exists() && new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains(email));
        android.widget.ListView drawer = (android.widget.ListView) tabs.findViewById(R.id.left_drawer);
        // The header is rebuilt from the adapter's position 0, so it reflects the session as it is
        // now.
        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(View.VISIBLE, header.findViewById(R.id.txtGuest).getVisibility());
    }
}
