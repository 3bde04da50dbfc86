/*
 * Ten widget kinds as enum constants; their declared order sets each ordinal.
 */
package melnevex.lib.data.ui;

public enum WidgetType {
	AudioPlayer, EmailLink, EmbeddedVideo, ImageScrollWidget, ImageView360, ImageWidget, PageLink, PopupVideoButton, SlideshowButton, UrlLink
}
