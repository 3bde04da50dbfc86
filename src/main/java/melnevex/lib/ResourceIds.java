package melnevex.lib;

/**
 * Resource ids of the lib module, grouped by kind. Each field aliases the field of R with the same name.
 */
public final class ResourceIds {

	private ResourceIds() {
	}

	public static final class ViewIds {
		public static final int action_container = R.id.action_container;
		public static final int action_icon = R.id.action_icon;
		public static final int action_title = R.id.action_title;
		public static final int arrow_bottom = R.id.arrow_bottom;
		public static final int arrow_top = R.id.arrow_top;
		public static final int backButton = R.id.backButton;
		public static final int bookmark_icon = R.id.bookmark_icon;
		public static final int brightness_seek_bar = R.id.brightness_seek_bar;
		public static final int btn_change_mode = R.id.btn_change_mode;
		public static final int btn_close = R.id.btn_close;
		public static final int btn_confirm = R.id.btn_confirm;
		public static final int btn_delete = R.id.btn_delete;
		public static final int btn_email = R.id.btn_email;
		public static final int btn_facebook = R.id.btn_facebook;
		public static final int btn_menu_toggle = R.id.btn_menu_toggle;
		public static final int btn_mms = R.id.btn_mms;
		public static final int btn_orientation = R.id.btn_orientation;
		public static final int btn_twitter = R.id.btn_twitter;
		public static final int cancel_download_button = R.id.cancel_download_button;
		public static final int contentLayout = R.id.contentLayout;
		public static final int date_text = R.id.date_text;
		public static final int delete_icon = R.id.delete_icon;
		public static final int download_progress_button = R.id.download_progress_button;
		public static final int download_progress_container = R.id.download_progress_container;
		public static final int due_date_text = R.id.due_date_text;
		public static final int edit_bookmark_name = R.id.edit_bookmark_name;
		public static final int edit_button = R.id.edit_button;
		public static final int font_size_14 = R.id.font_size_14;
		public static final int font_size_16 = R.id.font_size_16;
		public static final int font_size_18 = R.id.font_size_18;
		public static final int font_size_20 = R.id.font_size_20;
		public static final int font_size_22 = R.id.font_size_22;
		public static final int font_size_24 = R.id.font_size_24;
		public static final int font_size_group = R.id.font_size_group;
		public static final int image_clear_name = R.id.image_clear_name;
		public static final int image_confirm = R.id.image_confirm;
		public static final int image_edit = R.id.image_edit;
		public static final int image_left_page = R.id.image_left_page;
		public static final int image_right_page = R.id.image_right_page;
		public static final int index_text = R.id.index_text;
		public static final int invert_button = R.id.invert_button;
		public static final int issueActionButton = R.id.issueActionButton;
		public static final int issue_menu_button = R.id.issue_menu_button;
		public static final int issue_name_text = R.id.issue_name_text;
		public static final int left_thumbnail_container = R.id.left_thumbnail_container;
		public static final int left_thumbnail_image = R.id.left_thumbnail_image;
		public static final int left_thumbnail_label = R.id.left_thumbnail_label;
		public static final int library_issue_grid = R.id.library_issue_grid;
		public static final int library_swipe_refresh = R.id.library_swipe_refresh;
		public static final int loadingProgress = R.id.loadingProgress;
		public static final int magazine_cover = R.id.magazine_cover;
		public static final int mask_button = R.id.mask_button;
		public static final int menu_debug = R.id.menu_debug;
		public static final int overlay_layout = R.id.overlay_layout;
		public static final int page_counter_layout = R.id.page_counter_layout;
		public static final int progressPanel = R.id.progressPanel;
		public static final int progress_layout = R.id.progress_layout;
		public static final int quick_action_title = R.id.quick_action_title;
		public static final int right_thumbnail_container = R.id.right_thumbnail_container;
		public static final int right_thumbnail_image = R.id.right_thumbnail_image;
		public static final int right_thumbnail_label = R.id.right_thumbnail_label;
		public static final int scroll_pager = R.id.scroll_pager;
		public static final int scroller = R.id.scroller;
		public static final int seek_brightness = R.id.seek_brightness;
		public static final int seek_thumbnail = R.id.seek_thumbnail;
		public static final int spinner_button = R.id.spinner_button;
		public static final int syncMessageText = R.id.syncMessageText;
		public static final int syncProgressBar = R.id.syncProgressBar;
		public static final int tab_bookmark = R.id.tab_bookmark;
		public static final int tab_bookmarks = R.id.tab_bookmarks;
		public static final int tab_contents = R.id.tab_contents;
		public static final int tab_first_page = R.id.tab_first_page;
		public static final int tab_resume = R.id.tab_resume;
		public static final int tab_thumbnail = R.id.tab_thumbnail;
		public static final int tab_toc = R.id.tab_toc;
		public static final int text_bookmark_info = R.id.text_bookmark_info;
		public static final int text_page_number = R.id.text_page_number;
		public static final int thumbnail_container = R.id.thumbnail_container;
		public static final int thumbnail_controller = R.id.thumbnail_controller;
		public static final int thumbnail_layout = R.id.thumbnail_layout;
		public static final int thumbnail_left = R.id.thumbnail_left;
		public static final int thumbnail_right = R.id.thumbnail_right;
		public static final int titleText = R.id.titleText;
		public static final int toc_item_title = R.id.toc_item_title;
		public static final int toc_list = R.id.toc_list;
		public static final int toc_tabs = R.id.toc_tabs;
		public static final int toolbar_layout = R.id.toolbar_layout;
		public static final int txt_loaded_count = R.id.txt_loaded_count;
		public static final int txt_page_count = R.id.txt_page_count;
		public static final int txt_progress = R.id.txt_progress;
		public static final int txt_title = R.id.txt_title;
		public static final int webView = R.id.webView;
		public static final int add_bookmark_button = R.id.add_bookmark_button;
		public static final int author_text = R.id.author_text;
		public static final int back_button = R.id.back_button;
		public static final int blurred_background = R.id.blurred_background;
		public static final int bookmarkBackButton = R.id.bookmarkBackButton;
		public static final int bookmarkChapter = R.id.bookmarkChapter;
		public static final int bookmarkDeleteButton = R.id.bookmarkDeleteButton;
		public static final int bookmarkDescription = R.id.bookmarkDescription;
		public static final int bookmarkEmptyView = R.id.bookmarkEmptyView;
		public static final int bookmarkList = R.id.bookmarkList;
		public static final int bookmarkTime = R.id.bookmarkTime;
		public static final int bookmark_cancel_button = R.id.bookmark_cancel_button;
		public static final int bookmark_chapter_title = R.id.bookmark_chapter_title;
		public static final int bookmark_input = R.id.bookmark_input;
		public static final int bookmark_save_button = R.id.bookmark_save_button;
		public static final int bookmarks_button = R.id.bookmarks_button;
		public static final int buffer_bar = R.id.buffer_bar;
		public static final int chapterDownloadIcon = R.id.chapterDownloadIcon;
		public static final int chapterDuration = R.id.chapterDuration;
		public static final int chapterListCloseButton = R.id.chapterListCloseButton;
		public static final int chapterListCover = R.id.chapterListCover;
		public static final int chapterPlayIcon = R.id.chapterPlayIcon;
		public static final int chapterProgress = R.id.chapterProgress;
		public static final int chapterTitle = R.id.chapterTitle;
		public static final int chapter_count_text = R.id.chapter_count_text;
		public static final int chapter_list_button = R.id.chapter_list_button;
		public static final int chapter_name_text = R.id.chapter_name_text;
		public static final int chapter_number_text = R.id.chapter_number_text;
		public static final int chapter_text = R.id.chapter_text;
		public static final int char_count = R.id.char_count;
		public static final int checkIcon = R.id.checkIcon;
		public static final int closeButton = R.id.closeButton;
		public static final int close_button = R.id.close_button;
		public static final int cover_image = R.id.cover_image;
		public static final int dialogList = R.id.dialogList;
		public static final int elapsed_text = R.id.elapsed_text;
		public static final int first_name = R.id.first_name;
		public static final int forward_button = R.id.forward_button;
		public static final int info_text = R.id.info_text;
		public static final int loading_progress = R.id.loading_progress;
		public static final int loading_text = R.id.loading_text;
		public static final int login_button = R.id.login_button;
		public static final int menu_button = R.id.menu_button;
		public static final int message_input = R.id.message_input;
		public static final int message_text = R.id.message_text;
		public static final int next_button = R.id.next_button;
		public static final int overlay = R.id.overlay;
		public static final int placeholder = R.id.placeholder;
		public static final int play_button = R.id.play_button;
		public static final int playerContainer = R.id.playerContainer;
		public static final int playerCover = R.id.playerCover;
		public static final int playerElapsedTime = R.id.playerElapsedTime;
		public static final int playerPlayButton = R.id.playerPlayButton;
		public static final int playerSeekBar = R.id.playerSeekBar;
		public static final int playerStopButton = R.id.playerStopButton;
		public static final int playerSubtitle = R.id.playerSubtitle;
		public static final int playerTitle = R.id.playerTitle;
		public static final int playerTotalTime = R.id.playerTotalTime;
		public static final int previous_button = R.id.previous_button;
		public static final int profile_picture = R.id.profile_picture;
		public static final int progress_bar = R.id.progress_bar;
		public static final int remaining_text = R.id.remaining_text;
		public static final int rewind_button = R.id.rewind_button;
		public static final int sample_button = R.id.sample_button;
		public static final int share_button = R.id.share_button;
		public static final int share_caption = R.id.share_caption;
		public static final int share_description = R.id.share_description;
		public static final int share_image = R.id.share_image;
		public static final int sleepCloseButton = R.id.sleepCloseButton;
		public static final int sleepOptionCheck = R.id.sleepOptionCheck;
		public static final int sleepOptionLabel = R.id.sleepOptionLabel;
		public static final int speedLabel = R.id.speedLabel;
		public static final int speedList = R.id.speedList;
		public static final int speed_text = R.id.speed_text;
		public static final int status_text = R.id.status_text;
		public static final int title_text = R.id.title_text;
		public static final int volume_button = R.id.volume_button;
	}

	public static final class LayoutIds {
		public static final int action_item = R.layout.action_item;
		public static final int bookmarkDialog = R.layout.bookmark_dialog;
		public static final int bookmark_item = R.layout.bookmark_item;
		public static final int buyWebLayout = R.layout.buy_web_layout;
		public static final int magazine_issue_item = R.layout.magazine_issue_item;
		public static final int quick_action = R.layout.quick_action;
		public static final int quick_action_bottom = R.layout.quick_action_bottom;
		public static final int quick_action_center = R.layout.quick_action_center;
		public static final int quick_action_top = R.layout.quick_action_top;
		public static final int reader_main = R.layout.reader_main;
		public static final int syncProgressLayout = R.layout.sync_progress_layout;
		public static final int thumbnail_pair_item = R.layout.thumbnail_pair_item;
		public static final int toc_dialog = R.layout.toc_dialog;
		public static final int toc_item = R.layout.toc_item;
		public static final int activity_playback = R.layout.activity_playback;
		public static final int activity_playback_alternate = R.layout.activity_playback_alternate;
		public static final int bookmarkActivity = R.layout.bookmark_activity;
		public static final int bookmarkRow = R.layout.bookmark_row;
		public static final int chapterListDialog = R.layout.chapter_list_dialog;
		public static final int chapterRow = R.layout.chapter_row;
		public static final int dialog_add_bookmark = R.layout.dialog_add_bookmark;
		public static final int facebook_share_dialog = R.layout.facebook_share_dialog;
		public static final int notification_player = R.layout.notification_player;
		public static final int sleepDialog = R.layout.sleep_dialog;
		public static final int sleepOptionRow = R.layout.sleep_option_row;
		public static final int speedDialog = R.layout.speed_dialog;
		public static final int speedItem = R.layout.speed_item;
		public static final int quick_action_popup = R.layout.quick_action_popup;
	}

	public static final class StringIds {
		public static final int categoryFeature = R.string.categoryFeature;
		public static final int categoryTopSeller = R.string.categoryTopSeller;
		public static final int categoryNewArrival = R.string.categoryNewArrival;
		public static final int categorySpecialIssue = R.string.categorySpecialIssue;
		public static final int categoryFree = R.string.categoryFree;
		public static final int categoryAll = R.string.categoryAll;
		public static final int categoryLibraries = R.string.categoryLibraries;
		public static final int deleteBookmarkCancel = R.string.deleteBookmarkCancel;
		public static final int deleteBookmarkConfirm = R.string.deleteBookmarkConfirm;
		public static final int deleteBookmarkMessage = R.string.deleteBookmarkMessage;
		public static final int deleteBookmarkTitle = R.string.deleteBookmarkTitle;
		public static final int due_date_label = R.string.due_date_label;
		public static final int errorButton = R.string.errorButton;
		public static final int errorTitle = R.string.errorTitle;
		public static final int facebook_app_id = R.string.facebook_app_id;
		public static final int noNetworkButton = R.string.noNetworkButton;
		public static final int noNetworkMessage = R.string.noNetworkMessage;
		public static final int noNetworkTitle = R.string.noNetworkTitle;
		public static final int resume_cancel = R.string.resume_cancel;
		public static final int resume_confirm = R.string.resume_confirm;
		public static final int resume_message = R.string.resume_message;
		public static final int resume_title = R.string.resume_title;
		public static final int tracker_key = R.string.tracker_key;
		public static final int permission_dialog_message = R.string.permission_dialog_message;
		public static final int permission_dialog_ok = R.string.permission_dialog_ok;
		public static final int permission_dialog_title = R.string.permission_dialog_title;
		public static final int share_title_middle = R.string.share_title_middle;
		public static final int share_title_prefix = R.string.share_title_prefix;
	}

	public static final class StyleIds {
		public static final int anim_down_center = R.style.anim_down_center;
		public static final int anim_down_left = R.style.anim_down_left;
		public static final int anim_down_reflect = R.style.anim_down_reflect;
		public static final int anim_down_right = R.style.anim_down_right;
		public static final int anim_up_center = R.style.anim_up_center;
		public static final int anim_up_left = R.style.anim_up_left;
		public static final int anim_up_reflect = R.style.anim_up_reflect;
		public static final int anim_up_right = R.style.anim_up_right;
		public static final int bookmarkDialogAnimation = R.style.bookmarkDialogAnimation;
		public static final int bookmarkDialogTheme = R.style.bookmarkDialogTheme;
		public static final int dialogStyle = R.style.dialogStyle;
	}

	public static final class DisplayConstants {
		public static final int DEFAULT_BUTTON_ICON = R.drawable.default_button_icon;
		public static final int arrow = R.drawable.arrow;
		public static final int badge = R.drawable.badge;
		public static final int blingActive = R.drawable.bling_active;
		public static final int blingIcon = R.drawable.bling_icon;
		public static final int blingInactive = R.drawable.bling_inactive;
		public static final int bookShadow = R.drawable.book_shadow;
		public static final int bookSpine = R.drawable.book_spine;
		public static final int buttonHighlight = R.drawable.button_highlight;
		public static final int closeIcon = R.drawable.close_icon;
		public static final int corner = R.drawable.corner;
		public static final int cornerBadge = R.drawable.corner_badge;
		public static final int dialogBackground = R.drawable.dialog_background;
		public static final int disabledBlingIcon = R.drawable.disabled_bling_icon;
		public static final int dull = R.drawable.dull;
		public static final int invert_off = R.drawable.invert_off;
		public static final int invert_on = R.drawable.invert_on;
		public static final int magazineFrame = R.drawable.magazine_frame;
		public static final int markIcon = R.drawable.mark_icon;
		public static final int mask_bookmark = R.drawable.mask_bookmark;
		public static final int mask_bookmarked = R.drawable.mask_bookmarked;
		public static final int mode_night = R.drawable.mode_night;
		public static final int mode_normal = R.drawable.mode_normal;
		public static final int mode_sepia = R.drawable.mode_sepia;
		public static final int nextArrow = R.drawable.next_arrow;
		public static final int pagePlaceholder = R.drawable.page_placeholder;
		public static final int pageShadow = R.drawable.page_shadow;
		public static final int placeholder = R.drawable.placeholder;
		public static final int prevArrow = R.drawable.prev_arrow;
		public static final int progress_button_icon = R.drawable.progress_button_icon;
		public static final int ribbon = R.drawable.ribbon;
		public static final int rotate_locked = R.drawable.rotate_locked;
		public static final int rotate_unlocked = R.drawable.rotate_unlocked;
		public static final int slideshowIcon = R.drawable.slideshow_icon;
		public static final int stubImage = R.drawable.stub_image;
		public static final int topRight = R.drawable.top_right;
		public static final int videoIcon = R.drawable.video_icon;
		public static final int ic_back = R.drawable.ic_back;
		public static final int ic_facebook = R.drawable.ic_facebook;
		public static final int ic_mail = R.drawable.ic_mail;
		public static final int ic_message = R.drawable.ic_message;
		public static final int ic_pause = R.drawable.ic_pause;
		public static final int ic_play = R.drawable.ic_play;
		public static final int ic_sample_mode = R.drawable.ic_sample_mode;
		public static final int ic_share = R.drawable.ic_share;
		public static final int ic_sleep_timer = R.drawable.ic_sleep_timer;
		public static final int ic_twitter = R.drawable.ic_twitter;
		public static final int pauseIcon = R.drawable.pause_icon;
		public static final int playIcon = R.drawable.play_icon;
	}

	public static final class AnimIds {
		public static final int button_exit = R.anim.button_exit;
		public static final int menu_dismiss = R.anim.menu_dismiss;
		public static final int menu_enter = R.anim.menu_enter;
	}

	public static final class MenuIds {
		public static final int reader_menu = R.menu.reader_menu;
	}

	public static final class BoolIds {
		public static final int is_tablet = R.bool.is_tablet;
		public static final int is_large_screen = R.bool.is_large_screen;
	}
}
