/*
 * Robolectric tests of book sharing. setUp starts the shop tabs. Each test opens a book or audio
 * book page, clicks a share control and checks the dialog, toast or Intent that follows. openBook
 * and nextStarted poll through ShopApp.await because page loads and activity starts arrive later
 * than the click. The comment test signs in first, then reads the post the page's share helper
 * prepared, by reflection through field.
 */
package melnevex.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melnevex.shell.ShellHost;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.FacebookShareDialog;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.ui.audiobook.detail.AudioBookDetailFragment;
import melnevex.lib.v3.ui.FacebookShareDialogForItem;
import melnevex.jobs.audio.AudioApp;

/** Sharing: what the app hands to Facebook, the mail, Twitter and SMS apps and the browser. */
@RunWith(RobolectricTestRunner.class)
public class ShopShareTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() {
        // Each test gets its own tabs activity, and every helper below reads started intents and
        // pushed fragments from it.
        tabs = ShopApp.start();
    }

    private View openBook(String code) throws Exception {
        tabs.openBook("melnevex://shop/book/issue?id=" + code, "");
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        // Returns only once the page shows "Related", so callers click controls on a page that has
        // loaded its book.
        ShopApp.await(() -> ShopApp.texts(detail.getView()).contains("Related"));
        return detail.getView();
    }

    private Intent nextStarted() throws Exception {
        // A one-element array holds the intent because the lambda cannot assign a local variable.
        // getNextStartedActivity takes the intent off Robolectric's queue, so successive calls
        // return successive activity starts.
        final Intent[] started = new Intent[1];
        ShopApp.await(() -> (started[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The page's Facebook button opens the share dialog for the book; sharing waits for a Facebook login. */
    @Test
    public void facebookShareOfABook() throws Exception {
        openBook("1001").findViewById(R.id.share_icon).performClick();
        FacebookShareDialog share = ShopApp.await(tabs, FacebookShareDialog.class);
        // The dialog's texts in view order are the book's title, its author and the two buttons.
        assertEquals("[The Quiet Harbour, Mara Lind, Log in with Facebook, Share]", ShopApp.texts(share.getView()).toString());
        share.getView().findViewById(R.id.shareButtonId).performClick();
        // No Facebook session exists yet, so Share only shows this toast.
        assertEquals("Please login with your facebook account first.", ShadowToast.getTextOfLatestToast());
    }

    /** E-mail, Twitter and SMS get the book's web link from the store. */
    @Test
    public void shareByMailTwitterAndSms() throws Exception {
        View page = openBook("1001");
        page.findViewById(R.id.favorite_button).performClick();
        Intent mail = nextStarted();
        // The mail, Twitter and SMS intents are all expected to carry this same web link.
        String link = "http://www.bookstore.example/book/1001";
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.wishlist_icon).performClick();
        Intent tweet = nextStarted();
        // The Twitter intent is addressed to the Twitter app's package rather than left to a
        // chooser.
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(link, tweet.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.menu_icon).performClick();
        Intent sms = nextStarted();
        // SMS uses the bare sms: URI and puts the link in the sms_body extra instead of
        // EXTRA_TEXT.
        assertEquals("sms:", sms.getDataString());
        assertEquals(link, sms.getStringExtra("sms_body"));
    }

    /** An audio book's page shares it on Facebook (the dialog for the book) and as text with its link. */
    @Test
    public void shareAudio() throws Exception {
        AudioBookDetailFragment detail = AudioApp.openFeaturedBook(tabs, 0);
        detail.getView().findViewById(R.id.share_dialog_button).performClick();
        AudioApp.await(() -> AudioApp.shown(tabs, FacebookShareDialogForItem.class) != null);
        FacebookShareDialogForItem share = AudioApp.shown(tabs, FacebookShareDialogForItem.class);
        assertEquals("[Night Shift Stories, Short tales told after dark., Log in with Facebook, Share]", ShopApp.texts(share.getView()).toString());
        // The Facebook dialog is dismissed before the text-share button on the page is clicked.
        share.dismiss();
        detail.getView().findViewById(R.id.share_text_button).performClick();
        final Intent[] started = new Intent[1];
        AudioApp.await(() -> (started[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, started[0].getAction());
        assertEquals("http://www.bookstore.example/audio/503", started[0].getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * After a signed-in reader comments on a book, the app offers to share the comment on Facebook; "Share"
     * builds the feed post (the comment, the book's link, title and summary) and, with no Facebook login yet, starts
     * Facebook's login for it.
     */
    @Test
    public void commentSharedToFacebook() throws Exception {
        // Signs in before the page opens, so the comment is sent as a signed-in reader.
        ShellHost.signUpAndIn();
        View page = openBook("1001");
        ((EditText) page.findViewById(R.id.comment_input)).setText("Read it twice.");
        page.findViewById(R.id.send_comment_button).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Share your comment on Facebook?", ((TextView) prompt.findViewById(R.id.txtMessage)).getText().toString());
        // buttonFirst accepts the prompt, which is expected to start Facebook's login straight
        // away.
        prompt.findViewById(R.id.buttonFirst).performClick();

        // Read once without polling, so the login activity must already have been started by the
        // click.
        Intent login = shadowOf(tabs).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        assertEquals(com.facebook.SessionState.OPENING, com.facebook.Session.getActiveSession().getState());
        // The post is the params field of the page's shareHelper field; field reads each level by
        // reflection.
        Bundle post = (Bundle) field(field(ShopApp.pushed(tabs, BookDetailFragment.class), "shareHelper"), "params");
        assertEquals("Read it twice.", post.getString("message"));
        // The feed post's link uses the info.aspx?pid= form, unlike the bookstore link handed to
        // mail and SMS.
        assertEquals("http://www.melnevex.com/info.aspx?pid=1001", post.getString("link"));
        assertEquals("A harbour town keeps a secret through one long winter.", post.getString("description"));
        assertEquals("The Quiet Harbour", post.getString("caption"));
    }

    /**
     * Looks the name up only among fields declared on the object's runtime class, whatever their
     * access. A field inherited from a superclass is not found, and getDeclaredField throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
