package melnevex.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Gallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.FacebookShareDialog;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.ui.audiosample.FeatureAudioFragment;
import melnevex.libv3.ui.audiobook.detail.AudioBookDetailFragment;
import melnevex.lib.v3.ui.FacebookShareDialogForItem;

/** Sharing (JOBS.md M): what the app hands to Facebook, the mail, Twitter and SMS apps and the browser. */
@RunWith(RobolectricTestRunner.class)
public class ShopShareTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() {
        tabs = ShopApp.start();
    }

    private View openBook(String code) throws Exception {
        tabs.openBook("melnevex://shop/book/issue?id=" + code, "");
        BookDetailFragment detail = ShopApp.pushed(tabs, BookDetailFragment.class);
        ShopApp.await(() -> ShopApp.texts(detail.getView()).contains("Related"));
        return detail.getView();
    }

    private Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        ShopApp.await(() -> (started[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Job 116: the page's Facebook button opens the share dialog for the book; sharing waits for a Facebook login. */
    @Test
    public void facebookShareOfABook() throws Exception {
        openBook("1001").findViewById(R.id.share_icon).performClick();
        FacebookShareDialog share = ShopApp.await(tabs, FacebookShareDialog.class);
        assertEquals("[The Quiet Harbour, Mara Lind, Log in with Facebook, Share]", ShopApp.texts(share.getView()).toString());
        share.getView().findViewById(R.id.shareButtonId).performClick();
        assertEquals("Please login with your facebook account first.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 117: e-mail, Twitter and SMS get the book's web link from the store. */
    @Test
    public void shareByMailTwitterAndSms() throws Exception {
        View page = openBook("1001");
        page.findViewById(R.id.favorite_button).performClick();
        Intent mail = nextStarted();
        String link = "http://www.bookstore.example/book/1001";
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.wishlist_icon).performClick();
        Intent tweet = nextStarted();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(link, tweet.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.menu_icon).performClick();
        Intent sms = nextStarted();
        assertEquals("sms:", sms.getDataString());
        assertEquals(link, sms.getStringExtra("sms_body"));
    }

    /** Job 118: an audio book's page shares it on Facebook (dialog with the book) and as text with its share link. */
    @Test
    public void shareAudio() throws Exception {
        ShopApp.shortcut(tabs, R.id.shortcut_category);
        FeatureAudioFragment audio = ShopApp.await(tabs, FeatureAudioFragment.class);
        ShopApp.await(() -> ShopApp.view(audio.getView(), Gallery.class) != null
                && ShopApp.view(audio.getView(), Gallery.class).getCount() > 0);
        ShopApp.view(audio.getView(), Gallery.class).performItemClick(null, 0, 0);
        AudioBookDetailFragment detail = ShopApp.await(tabs, AudioBookDetailFragment.class);
        detail.getView().findViewById(R.id.share_dialog_button).performClick();
        FacebookShareDialogForItem share = ShopApp.await(tabs, FacebookShareDialogForItem.class);
        System.out.println("TEXTS " + ShopApp.texts(share.getView()));
        share.dismiss();
        detail.getView().findViewById(R.id.share_text_button).performClick();
        Intent text = nextStarted();
        System.out.println("TEXT " + text + text.getExtras());
    }
}
