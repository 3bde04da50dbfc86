package melnevex.lib.ui.interactive;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.UrlLink;

/**
 * What the reader does when a page or one of its widgets is tapped: links, media and edge taps.
 */
public interface InteractionListener {
	/** A page link: jump to the page with this name. */
	void onMessage(String pageName);

	void onSlideshowClick(SlideshowButton button, PageInfo pageInfo);

	void onEmailLink(EmailLink link);

	void onUrlLink(UrlLink link);

	void onAudioPlay(AudioPlayer player, PageInfo pageInfo);

	void onCancel();

	void runAction(Runnable action);

	void onFileOpened(File file);

	/** A tap that hit no widget; returns true when it turned the page. */
	boolean hitTest(float x, float y);
}
