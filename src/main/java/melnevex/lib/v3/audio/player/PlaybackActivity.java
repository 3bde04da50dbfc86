/*
 * Runs the full-screen audiobook player: it binds to MusicService, shows the service's state in
 * text labels, the main seek bar and the chapter-list dialog's controls, and passes button presses
 * back to the service. onCreate sets the layout, binds views and starts binding. When
 * serviceConnection receives the service, the restore and refresh start listeners build the
 * controls and start progressTicker. The ticker polls position and buffer every second and pauses
 * playback when the position outruns the buffer with no network. Service callbacks and broadcast
 * receivers for connectivity and bookmarks drive updateUi. The musicService field is read by most
 * methods and is null before binding and after a disconnect or destroy.
 */
package melnevex.lib.v3.audio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.MiscUtils;
import melnevex.lib.R;
import melnevex.lib.config.AppConfig;
import melnevex.lib.tracking.TrackedActivity;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioShareResponse;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.model.ObAudioBookmark;
import melnevex.lib.v3.audio.player.download.AudioDownloader;
import melnevex.lib.v3.ui.FacebookShareDialogForItem;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.lib.v3.util.DeviceUtils;

/**
 * Holds the state of one playback screen. musicService, playerViews and bufferedPosition are read
 * by the ticker, the seek listener and updateUi, so any change to when they are set or cleared
 * affects all three.
 */
public class PlaybackActivity extends TrackedActivity {

	/**
	 * Replaced by a new Dialog on every add-bookmark click.
	 */
	private Dialog bookmarkDialog;
	private SleepDialog sleepDialog;
	private View overlayView;
	private TextView messageText;
	private TextView chapterListButton;
	private TextView speedText;
	private SeekBar progressBar;
	private SeekBar bufferBar;
	private TextView elapsedText;
	private TextView remainingText;
	private TextView chapterNumberText;
	private TextView chapterCountText;
	private TextView titleText;
	private TextView chapterNameText;
	private TextView authorText;
	private TextView infoText;

	private ChapterListDialog chapterListDialog;

	private MusicService musicService;

	private TimeFormatter timeFormatter;
	/**
	 * Last seek bar value reported during a drag, in seconds, because the bar's max is the chapter
	 * duration in seconds.
	 */
	private int pendingProgress;
	private View placeholderView;

	private SpeedSelector speedSelector;

	private AudioManager audioManager;

	private AlertDialog stopConfirmDialog;

	private TextView addBookmarkButton;

	private TextView bookmarksButton;

	private ContextHolder contextHolder;

	private ImageView menuButton;

	private ImageView playButtonView;

	private ImageLoader imageLoader;

	private ImageView nextButtonView;

	private ImageView previousButtonView;

	/**
	 * Controls inside the chapter-list dialog; assigned when the dialog calls setChapterListener
	 * and set back to null on dismiss, so every update of them checks for null first.
	 */
	private ChapterListDialog.PlayerViews playerViews;

	private ImageView rewindButtonView;

	private ImageView forwardButtonView;

	private ImageView sampleButtonView;

	private AudioBook currentBook;

	private Bitmap coverBitmap;

	/**
	 * True only on screens where the is_large_screen resource is false; then landscape uses the
	 * alternate layout.
	 */
	private boolean alternateLayout;
	/**
	 * Orientation read in onCreate before the screen is locked to portrait; onPause restores it.
	 */
	private int defaultOrientation;

	private ImageView coverImage;

	private ImageView blurredBackground;

	private Bitmap blurredCover;

	private ImageView backButtonView;

	private ImageView volumeButtonView;


	/**
	 * Set in bindMusicService; false when a service instance already exists for the same book, so
	 * onServiceConnected runs the start listeners at once instead of waiting for the service to
	 * start.
	 */
	private boolean startPlayback = true;
	/**
	 * Set when back is pressed before the service is bound; onServiceConnected then stops the
	 * service instead of wiring it up.
	 */
	private boolean stopRequested = false;

	/**
	 * Started in onStart and asked to stop in onStop; it runs only the share-info request.
	 */
	private melnevex.lib.ookbeeme.service.ApiSpiceService spiceService = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);

	/**
	 * Buffered part of the chapter in seek bar units (seconds); computed by updateBuffered and
	 * compared with positions by the ticker, the forward button and the seek listener.
	 */
	private int bufferedPosition = 0;

	/**
	 * The activity itself, kept so anonymous listeners can pass a Context without qualifying this.
	 */
	private Context hostContext = this;



	/**
	 * True between onServiceConnected and onServiceDisconnected; the speed button ignores taps
	 * while it is false.
	 */
	private boolean serviceBound = false;


	/**
	 * Created on the main thread with the activity, so everything posted here, including
	 * progressTicker, runs on the main thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Separate main-thread handler used only for the download-progress row updates in
	 * onTrackChange.
	 */
	private final Handler listHandler = new Handler();
	private boolean seekTracking = false;
	private boolean waitingForBuffer = false;
	/**
	 * Music stream volume captured by saveVolume; the volume button sets the stream back to this
	 * level.
	 */
	private int savedVolume = 0;

	private boolean pendingRestore = false;
	private boolean stalled = false;
	private SeekBar.OnSeekBarChangeListener seekListener;


	/**
	 * Registered on Settings.System in setupControls and unregistered in onDestroy.
	 */
	private PlaybackObserver volumeObserver = new PlaybackObserver(new Handler(), this);
	private boolean destroyed = false;
	protected final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	protected final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	/**
	 * When a CONNECTIVITY_CHANGE broadcast reports a connection while wasConnected is false, asks
	 * the service to refresh its position and recheck the track download. Any exception, including
	 * a broadcast without an action, is swallowed.
	 */
	protected class ConnectivityReceiver extends BroadcastReceiver {
		boolean wasConnected = true;
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// A missing EXTRA_NO_CONNECTIVITY defaults to false, so such a broadcast
					// counts as connected.
					boolean isDisconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
					if (!wasConnected && musicService != null && !isDisconnected ) {
						musicService.updatePosition();
						musicService.checkTrackDownload();
					}

					wasConnected = false;
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * One-shot setup that runs once the service has a track. It builds controls and the sleep
	 * dialog, starts the ticker and refreshes labels. One second later it pauses a service that is
	 * not playing and copies the seek position to both bars.
	 */
	private MusicService.StartListener restoreListener = new MusicService.StartListener() {

		public void onStart() {
			// The service may invoke this from another thread, so all view work is moved to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupControls();
					sleepDialog = new SleepDialog(hostContext, musicService, PlaybackActivity.this);
					progressTicker.run();
					updateUi();
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!musicService.isPlaying()) {
								musicService.pauseInstance();
							}

							progressBar.setProgress((int) musicService.getSeekPosition());
							if(playerViews != null) {
								playerViews.seekBar.setProgress((int) musicService.getSeekPosition());
							}
						}
					}, 1000);
					// Removing itself means a later restart of the service does not build the
					// controls a second time; refreshListener keeps handling the label updates.
					musicService.removeStartListener(restoreListener);
				}
			});
		}
	};

	/**
	 * Stays registered until onDestroy, so each service start restarts the ticker and refreshes
	 * the labels.
	 */
	private MusicService.StartListener refreshListener = new MusicService.StartListener() {

		public void onStart() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressTicker.run();
					updateUi();
				}
			});
		}
	};


	private FilterOption shareMenuItem = new FilterOption(0, "Share", null);
	private FilterOption sleepMenuItem = new FilterOption(1, "Sleep Timer", null);

	/**
	 * Kept separately so updateUi can put the same text back after the views are rebuilt on a
	 * configuration change.
	 */
	private String speedLabel = "1x";
	/**
	 * Set by the play button; the state listener uses it to resume or restart the sleep timer on
	 * the next start or stop.
	 */
	private boolean sleepTimerPaused = false;
	SpeedChangeListener speedListener = new SpeedChangeListener() {
		@Override
		public void onSpeedSelected(String speed) {
			// Stored before display so updateUi shows the same speed later.
			speedLabel = speed;
			speedText.setText("Speed " + speed);
		}
	};

	/**
	 * Selecting the chapter whose download is currently shown in the list (downloadingChapter) is
	 * ignored; any other chapter dismisses the dialog, saves the current position and switches
	 * chapter unless the service is still loading.
	 */
	ChapterSelectListener chapterSelectListener = new ChapterSelectListener() {
		@Override
		public void onChapterSelected(int chapterNumber) {
			if(chapterNumber != downloadingChapter) {

				if (chapterListDialog != null && chapterListDialog.isShowing()) {
					chapterListDialog.dismiss();
				}

				musicService.saveCurrent();
				if(!musicService.isLoading()) {
					// Clears the bar before the switch so the old chapter's position does not show
					// while the new one loads.
					resetProgress();
					musicService.setPendingAdvance(true);
					musicService.playChapter(chapterNumber);
					uiHandler.post(progressTicker);
				}
			}
		}
	};

	/**
	 * Once-per-second poll that keeps the bars and labels in step with the service. A tick reposts
	 * itself only while the player is inactive, while the service is started without a player, or
	 * while auto-resume is on; any other tick ends the loop until something posts it again.
	 */
	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			// Drops the service reference instead of rescheduling, so a tick that was already
			// queued when the activity was destroyed ends the loop.
			if(destroyed) {
				musicService = null;
				return;
			}
			if (musicService.getPlayer() != null) {

				// The player exists but is not active yet, so only check again in a second.
				if(!musicService.isPlayerActive()) {
					uiHandler.postDelayed(this, 1000);
				} else {
					updateProgress();
					updateBuffered();
					progressBar.setSecondaryProgress(bufferedPosition);
					if(playerViews != null) {
						playerViews.seekBar.setSecondaryProgress(bufferedPosition);
					}
					// watch out for buffer changes
					if ((musicService.getCurrentPositionSeconds() > bufferedPosition
							|| musicService.getCurrentPositionSeconds() >= getBufferThreshold())
							&& bufferedPosition != progressBar.getMax() && !DeviceUtils.isNetworkAvailable(PlaybackActivity.this)) {
						// Reached when the position is past the buffered mark or its threshold,
						// the buffer is not full and there is no network. Example: max 600 and
						// buffered 300 give a threshold of 258, so at position 260 offline the
						// service is paused and a toast is shown.
						try {
							if (musicService.isPlaying()) {
								musicService.togglePlayPause();

								Toast.makeText(PlaybackActivity.this, noNetworkMessage, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception ex) {
						}

					}

					// The service is started but has no player yet, so keep polling.
					if (musicService.isStarted() && !musicService.hasPlayer()) {
						uiHandler.postDelayed(this, 1000);
					} else {
						waitingForBuffer = true;
						stalled = false;
						// onStartTrackingTouch turns auto-resume off, so the ticker stops for the
						// length of a seek drag and onStopTrackingTouch restarts it.
						if(musicService.isAutoResume()) {
							uiHandler.postDelayed(this, 1000);
						}
					}
				}
			}
		}
	};


	/**
	 * Receives start and stop notices from the service, registered through setPlayerListener in
	 * onServiceConnected.
	 */
	private PlaybackStateListener stateListener = new PlaybackStateListener() {

		public void onStarted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The play button set sleepTimerPaused, so a start after that press resumes
					// the running sleep timer.
					if (sleepTimerPaused && sleepDialog != null) {
						sleepDialog.resumeTimer();
					}
					updateUi();
				}
			});
		}

		public void onStopped() {
			// A stop after a play-button press restarts the sleep timer and clears the flag;
			// unlike onStarted, this method does not switch to the UI thread.
			if (sleepTimerPaused) {
				sleepDialog.startTimer();
				sleepTimerPaused = false;
			}
			progressTicker.run();

			updateUi();
		}
	};
	/**
	 * Builds a new dropdown on every tap. The top level has Sleep Timer (5) and Share (1); Share's
	 * sub-items are Back (-1), Facebook (7), Twitter (8), Mail (9) and Message (10). The switch
	 * below handles ids 5, 7, 8, 9 and 10, so Share and Back run no action of their own.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			List<FilterOption> options = new ArrayList<FilterOption>();
			FilterOption goBack = new FilterOption(-1, "Back", getResources().getDrawable(R.drawable.ic_back));
			FilterOption sleepTimer = new FilterOption(5, "Sleep Timer", getResources().getDrawable(R.drawable.ic_sleep_timer));
			FilterOption share =  new FilterOption(1, "Share", getResources().getDrawable(R.drawable.ic_share));
			FilterOption facebook = new FilterOption(7, "Facebook", getResources().getDrawable(R.drawable.ic_facebook));
			FilterOption twitter = new FilterOption(8, "Twitter", getResources().getDrawable(R.drawable.ic_twitter));
			FilterOption mail = new FilterOption(9, "Mail", getResources().getDrawable(R.drawable.ic_mail));
			FilterOption message = new FilterOption(10, "Message", getResources().getDrawable(R.drawable.ic_message));
			List<FilterOption> shareOptions = new ArrayList<FilterOption>();
			shareOptions.add(goBack);
			shareOptions.add(facebook);
			shareOptions.add(twitter);
			shareOptions.add(mail);
			shareOptions.add(message);
			share.setSubItems(shareOptions);
			options.add(sleepTimer);
			options.add(share);


			FilterDropdown.PopupMenuListener popupClickListener = new FilterDropdown.PopupMenuListener()
			{
				@Override
				public void onItemSelected(FilterDropdown quickAction,
						int pos,
						final int actionId,
						List<FilterOption> subItems) {
					switch (actionId) {
					case 5:
						// sleep
						sleepDialog = new SleepDialog(hostContext, musicService, PlaybackActivity.this);
						sleepDialog.build();
						sleepDialog.show();
						uiHandler.post(progressTicker);
						break;
					case 7:
						// facebook

						fetchShareInfo(new RequestListener<AudioShareResponse>() {
							@Override
							public void onSuccess(AudioShareResponse audioShareResponse) {
								// The share data comes from fetchShareInfo; currentName is the
								// book name stored by the last updateUi.
								FacebookShareDialogForItem shareDialog = new FacebookShareDialogForItem(PlaybackActivity.this, audioShareResponse.getData(), AppConfig.appFolderName,currentName);
								shareDialog.show(getSupportFragmentManager(), "");
							}

							@Override
							public void onError(ServiceError error) {
							}
						});
						break;
					case 8:
						fetchShareInfo(new RequestListener<AudioShareResponse>() {
							@Override
							public void onSuccess(AudioShareResponse audioShareResponse) {
								// Appending an empty string turns a null link into the text "null"
								// instead of passing null into the intent extras.
								String content = audioShareResponse.getData().getLinkUrl()+"";

								Intent TI = new Intent(Intent.ACTION_SEND);
								TI.putExtra(Intent.EXTRA_TITLE, content);
								TI.putExtra(Intent.EXTRA_TEXT, content);
								TI.setType("text/plain");
								// Targets the Twitter app package directly; startActivity throws
								// ActivityNotFoundException when that app is not installed, and
								// the catch below then opens the tweet web intent instead.
								TI.setPackage("com.twitter.android");
								try {
									hostContext.startActivity(TI);
								} catch (ActivityNotFoundException ex)
								{
									Intent i = null;

									try {
										// The text goes into a query string, so it is URL-encoded
										// as UTF-8.
										i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(content, "UTF-8") + "&t=" + URLEncoder.encode(String.valueOf(content), "UTF-8")));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									hostContext.startActivity(i);
								}
							}

							@Override
							public void onError(ServiceError error) {
							}
						});
						break;
					case 9:
						fetchShareInfo(new RequestListener<AudioShareResponse>() {
							@Override
							public void onSuccess(AudioShareResponse audioShareResponse) {
								// Plain ACTION_SEND with no chooser, so the system decides which
								// app handles the text.
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TITLE, audioShareResponse.getData().getTitle());
								intent.putExtra(Intent.EXTRA_TEXT, audioShareResponse.getData().getLinkUrl());

								hostContext.startActivity(intent);
							}

							@Override
							public void onError(ServiceError error) {
							}
						});
						break;
					case 10:
						fetchShareInfo(new RequestListener<AudioShareResponse>() {
							@Override
							public void onSuccess(AudioShareResponse audioShareResponse) {
								// Builds the same text/plain send intent as the Mail item.
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TITLE, audioShareResponse.getData().getTitle());
								sendIntent.putExtra(Intent.EXTRA_TEXT, audioShareResponse.getData().getLinkUrl());

								hostContext.startActivity(sendIntent);
							}

							@Override
							public void onError(ServiceError error) {
							}
						});
						break;
					}
				}
			};


			// Anchored to the tapped menu view; animation is turned off before the items are set.
			FilterDropdown popupMenu = new FilterDropdown(hostContext, 1, R.layout.quick_action_popup);
			popupMenu.setAnimated(false);
			popupMenu.setListener(popupClickListener);
			popupMenu.setItems(options);
			popupMenu.show(view);


		}
	};
	/**
	 * Built once, from the book that is current at the first share, and reused for later shares.
	 */
	private com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<AudioShareResponse> shareRequest = null;
	/**
	 * Caches the first successful share response, so later menu picks skip the network call.
	 */
	private AudioShareResponse shareResponse = null;
	/**
	 * Book name stored by updateUi, shown by the Facebook share dialog.
	 */
	private String currentName;


	/**
	 * With the chapter dialog open, shows its controls and hides the loading spinner and text, but
	 * only if the controls were hidden. Without the dialog it shows the spinner and loading text.
	 */
	private void showControls() {
		if(playerViews != null) {
			if(playerViews.container.getVisibility() != View.VISIBLE) {
				playerViews.container.setVisibility(View.VISIBLE);
				findViewById(R.id.loading_progress).setVisibility(View.GONE);
				findViewById(R.id.loading_text).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns the player's buffered length into seek bar units by its share of the track's expected
	 * length. Example: 250 of 1000 buffered with a max of 600 gives 150.
	 */
	private void updateBuffered() {
		bufferedPosition = (int) ((float)musicService.getPlayer().getBufferedLength() / (float) musicService.getPlayer().getTrack().getExpectedLength() * (float) progressBar.getMax());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with shouldStop in onStop, so share requests only run while the activity is
		// visible.
		spiceService.start(this);
	}

	/**
	 * Sends listener the share response, from the cache or from a single network request whose
	 * result is then cached.
	 */
	public void fetchShareInfo(final RequestListener<AudioShareResponse> listener) {
		if(shareRequest == null ) {
			shareRequest = SessionManager.getInstance().getService().getAudioService().createShareRequest(AudioBook.getCurrent().getBookId()+"", AppConfig.appFolderName);
		}
		if(shareResponse == null) {
			spiceService.execute(shareRequest, new RequestListener<AudioShareResponse>() {
				@Override
				public void onSuccess(AudioShareResponse audioShareResponse) {
					shareResponse = audioShareResponse;
					listener.onSuccess(audioShareResponse);
				}

				// The caller's listener is never told about errors, so a failed share does nothing
				// on screen.
				@Override
				public void onError(ServiceError error) {
					// NOP
				}
			});
		} else {
			listener.onSuccess(shareResponse);
		}
	}

	/**
	 * Safe to call from service callbacks on any thread, because the view change is posted to the
	 * UI thread.
	 */
	public void setControlsVisible(final boolean visibility) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visibility) {
					showControls();
				} else {
					hideControls();
				}
			}
		});
	}

	/**
	 * Hides the loading spinner and text, and the dialog's player controls when the dialog is
	 * open.
	 */
	private void hideControls() {
		findViewById(R.id.loading_progress).setVisibility(View.GONE);
		findViewById(R.id.loading_text).setVisibility(View.GONE);

		if(playerViews != null) {
			// also hide player controls in dialog
			playerViews.container.setVisibility(View.GONE);
		}
	}

	/**
	 * Check if the MusicService is running and start a new one if it isn't already.
	 */
	private void bindMusicService() {
		Intent serviceIntent = new Intent(this, MusicService.class);

		// A running service is playing a different book than AudioBook.getCurrent, so it has to be
		// stopped and a new one bound for the new book.
		if(MusicService.getInstance() != null && (AudioBook.getCurrent() != null) && (MusicService.getInstance().getAudiobook() != null) && (AudioBook.getCurrent().getBookId() != MusicService.getInstance().getAudiobook().getBookId())) {
			startPlayback = true;
			// Binding is delayed until the old instance calls this callback back; the callback
			// then clears itself so it fires only once.
			MusicService.getInstance().setCallback(new ServiceBindListener() {
				@Override
				public void onServiceBound(MusicService service) {
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
					startService(serviceIntent);
					((MusicService)service).setCallback(null);
				}
			});
			stopService(serviceIntent);
		} else {
			// Same book (or no book to compare): an existing instance is reused without a restart,
			// while a missing instance means playback starts from scratch.
			if(MusicService.getInstance() != null){
				startPlayback = false;
			} else if(MusicService.getInstance() == null){
				startPlayback = true;
			}
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			startService(serviceIntent);
		}
	}

	/**
	 * Releases the player and stops the service only when the service reports it was started;
	 * otherwise nothing happens.
	 */
	private void releaseService() {
		if(musicService.isStarted()) {
			musicService.releasePlayer();
			stopService(new Intent(this, MusicService.class));
		}
	}

	public void updateSampleIcon(boolean isSampleMode) {
		if (isSampleMode) {
			sampleButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sample_mode));
		} else {
			sampleButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sample_mode));
		}
	}

	/**
	 * Shows the play icon when not playing and the pause icon when playing, on the main button and
	 * on the dialog's button when the dialog is open.
	 */
	public void updatePlayIcon(boolean isPlaying) {
		if(!isPlaying) {
			playButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
			if(playerViews != null) {
				playerViews.playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
			}
		} else {
			playButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
			if(playerViews != null) {
				playerViews.playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
			}
		}
	}

	/**
	 * Reads a boolean resource, so its value comes from the resource qualifiers of the current
	 * configuration.
	 */
	private static boolean isLargeScreen(Context context) {
		return context.getResources().getBoolean(R.bool.is_large_screen);
	}

	/**
	 * Initializes a new playback session.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On screens that are not large, the screen is locked to portrait, and the orientation
		// seen before the lock chooses the layout.
		if(!isLargeScreen(this)) {
			alternateLayout = true;
			// Read before setRequestedOrientation, so it records the orientation the screen had on
			// entry; onPause puts it back.
			defaultOrientation = MiscUtils.getScreenOrientation(this);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if(defaultOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_playback);
			} else {
				setContentView(R.layout.activity_playback_alternate);
			}
		} else {
			setContentView(R.layout.activity_playback);
		}
		imageLoader = ImageLoader.getInstance();

		getResources();
		// The placeholder is hidden before bindViews, which looks it up again later.
		findViewById(R.id.placeholder).setVisibility(View.GONE);
		showControls();
		bindViews();
		// bindMusicService needs the views to exist, since the connection callbacks write to them.
		// The connection arrives later on the main thread, after onCreate returns, so
		// timeFormatter is set by then.
		bindMusicService();
		timeFormatter = new TimeFormatter();
	}

	private final String noNetworkMessage = "No network connection ";

	/**
	 * Looks up every view again; onConfigurationChanged calls it after replacing the layout, so
	 * the fields never keep views from the old layout.
	 */
	private void bindViews() {
		sampleButtonView = (ImageView) findViewById(R.id.sample_button);
		elapsedText = (TextView) findViewById(R.id.elapsed_text);
		remainingText = (TextView) findViewById(R.id.remaining_text);
		chapterNumberText = (TextView) findViewById(R.id.chapter_number_text);
		chapterCountText = (TextView) findViewById(R.id.chapter_count_text);
		titleText = (TextView) findViewById(R.id.title_text);
		chapterNameText = (TextView) findViewById(R.id.chapter_name_text);
		authorText = (TextView) findViewById(R.id.author_text);
		infoText = (TextView) findViewById(R.id.info_text);
		addBookmarkButton = (TextView) findViewById(R.id.add_bookmark_button);
		bookmarksButton = (TextView) findViewById(R.id.bookmarks_button);
		menuButton = (ImageView) findViewById(R.id.menu_button);
		playButtonView = (ImageView) findViewById(R.id.play_button);
		nextButtonView = (ImageView) findViewById(R.id.next_button);
		previousButtonView = (ImageView) findViewById(R.id.previous_button);

		rewindButtonView = (ImageView) findViewById(R.id.rewind_button);
		forwardButtonView = (ImageView) findViewById(R.id.forward_button);
		backButtonView = (ImageView) findViewById(R.id.back_button);
		blurredBackground = (ImageView) findViewById(R.id.blurred_background);
		speedText = (TextView) findViewById(R.id.speed_text);
		chapterListButton = (TextView) findViewById(R.id.chapter_list_button);
		volumeButtonView = (ImageView) findViewById(R.id.volume_button);
		placeholderView = (View) findViewById(R.id.placeholder);
		overlayView = (View) findViewById(R.id.overlay);
		messageText = (TextView) findViewById(R.id.message_text);
		coverImage = (ImageView) findViewById(R.id.cover_image);
		progressBar = (SeekBar) findViewById(R.id.progress_bar);
		bufferBar = (SeekBar) findViewById(R.id.buffer_bar);

		// A tap anywhere on the overlay hides it.
		overlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				overlayView.setVisibility(View.GONE);
			}
		});

		// Loads the cover with the book's author value as the image URI, and only when that value
		// is non-null and non-empty.
		if(AudioBook.getCurrent() != null && (AudioBook.getCurrent().getAuthor() != null && !AudioBook.getCurrent().getAuthor().isEmpty()) ) {
			loadCoverImage(AudioBook.getCurrent().getAuthor(), 0);

		}

	}

	/**
	 * Tries up to four times (attempts 0 through 3), starting again after each failure or cancel.
	 * On success it keeps the bitmap and a copy blurred with radius 20 as the background; that
	 * copy is also passed to the chapter dialog when the dialog is first created.
	 */
	private void loadCoverImage(final String url, final int attempt) {
		if(attempt<=3) {
			imageLoader.displayImage(url, coverImage, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String s, View view) {

				}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {
					loadCoverImage(url, attempt+1);

				}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					coverBitmap = bitmap;
					blurredCover = MiscUtils.blurBitmap(hostContext, coverBitmap, 20);
					blurredBackground.setImageBitmap(blurredCover);
				}

				@Override
				public void onLoadingCancelled(String s, View view) {
					loadCoverImage(url, attempt+1);

				}
			});
		}
	}


	/**
	 * Creates every listener and dialog for the bound musicService. It runs from restoreListener
	 * and again after each configuration change, so each step here must still work when repeated.
	 */
	private void setupControls() {

		// Only creates the handler's shared instance with this activity and service; the returned
		// value is not used here.
		SleepTimerHandler.getInstance(hostContext, musicService, this); // just create
		final Intent resultIntent = new Intent();
		// Stop chooses RESULT_CANCELED with result "stop" and shuts playback down. Keep Playing
		// chooses RESULT_OK with result "play" and leaves. Cancel matches no case, so the dialog
		// just closes.
		DialogInterface.OnClickListener stopDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					resultIntent.putExtra("result", "stop");
					setResult(Activity.RESULT_CANCELED, resultIntent);
					stopPlaybackAndExit();
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					resultIntent.putExtra("result", "play");
					setResult(Activity.RESULT_OK, resultIntent);

					// If the service is not ready, playback cannot go on without this screen, so
					// Keep Playing falls back to the Stop branch.
					if (musicService.isReady()) {
						PlaybackActivity.super.onBackPressed();
					} else {
						onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
					}
					break;
				}
			}
		};
		stopConfirmDialog = new AlertDialog.Builder(this).setMessage("Do you want to stop the audio?").setPositiveButton(
				"Stop", stopDialogListener).setNegativeButton("Keep Playing", stopDialogListener).setNeutralButton("Cancel",
				stopDialogListener).create();


		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Unregistering first keeps repeated setupControls calls from registering the same
		// observer twice.
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		// Must follow the audioManager assignment, since saveVolume does nothing while
		// audioManager is null.
		saveVolume();
		speedSelector = new SpeedSelector(hostContext, musicService, speedListener);
		speedSelector.setUp();
		speedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!serviceBound) {
					return;
				}

				speedSelector.show();
			}
		});
		contextHolder = new ContextHolder(hostContext);
		bookmarkDialog = new Dialog(hostContext);
		// Next and previous show the loading state and clear the bar before asking the service to
		// change chapter.
		View.OnClickListener nextButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setControlsVisible(true);
				resetProgress();
				goNext();
			}
		};

		View.OnClickListener previousButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setControlsVisible(true);
				resetProgress();
				goPrevious();
			}
		};
		// Position, chapter and book id are read when the dialog opens, so the bookmark keeps that
		// moment even if playback moves on before Save is tapped.
		View.OnClickListener bookmarkListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                bookmarkDialog = new Dialog(hostContext);
				bookmarkDialog.setContentView(R.layout.dialog_add_bookmark);
				bookmarkDialog.setTitle("Add Bookmark");

				TextView currentChapterTitleView = (TextView)bookmarkDialog.findViewById(R.id.bookmark_chapter_title);
				TextView saveButton = (TextView)bookmarkDialog.findViewById(R.id.bookmark_save_button);
				TextView cancelButton = (TextView)bookmarkDialog.findViewById(R.id.bookmark_cancel_button);
				final EditText bookmarkInput = (EditText)bookmarkDialog.findViewById(R.id.bookmark_input);
				final long position = musicService.getCurrentPositionSeconds();
				final int chapterIndex = musicService.getChapterIndex();
				String chapterName = musicService.getPlayers().get(chapterIndex).getTitle();
				final int bookId = musicService.getAudiobookRef().getBookId();

				// The position is in seconds and formatTime takes milliseconds; for example, 95
				// seconds is passed as 95000.
				currentChapterTitleView.setText(chapterName + " at " + timeFormatter.formatTime(position*1000));
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ObAudioBookmark bookmark = new ObAudioBookmark(bookId, chapterIndex, position, bookmarkInput.getText().toString());
						bookmark.save(hostContext);
						Toast.makeText(hostContext, "Bookmark added", Toast.LENGTH_SHORT).show();
						bookmarkDialog.dismiss();

						List<ObAudioBookmark> list = ObAudioBookmark.findAll(hostContext);

						for(ObAudioBookmark b : list) {
						}
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						bookmarkDialog.dismiss();
					}
				});
				bookmarkDialog.show();
			}
		};
		View.OnClickListener bookmarksListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(hostContext, BookmarkActivity.class);
				startActivity(intent);
			}
		};
		// Sets sleepTimerPaused before toggling, so whichever start or stop follows deals with the
		// sleep timer.
		View.OnClickListener playButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sleepTimerPaused = true;
				musicService.togglePlayPause();
				uiHandler.post(progressTicker);
				updateUi();
			}
		};

		// Seeks 30 seconds back, but only when the service is ready, the position is within the
		// duration and the player is active.
		View.OnClickListener rewindListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(musicService.isReady() && musicService.getCurrentPositionSeconds() <= musicService.getDuration()) {
					if(musicService.isPlayerActive()) {
						musicService.seekTo(musicService.getCurrentPositionSeconds() - 30, false);
						updateProgress();
					}
				}
			}
		};
		// Seeks 30 seconds ahead only inside the buffered part. Example: position 100 with 700
		// buffered (threshold 600) seeks to 130; position 590 would target 620, past the
		// threshold, so the tap is ignored unless the whole chapter is buffered.
		View.OnClickListener forwardListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(musicService.isReady() && musicService.getCurrentPositionSeconds() <= musicService.getDuration() ) {
					if(musicService.isPlayerActive()) {
						long nextPosition = musicService.getCurrentPositionSeconds() + 30;
						int bufferedSeconds = getBufferThreshold();
						musicService.setPendingAdvance(true);

						// Near the end of the chapter: park one second before the end and toggle
						// play/pause.
						if (musicService.getDurationSeconds() <= nextPosition) {
							musicService.seekTo((long) (musicService.getDurationSeconds() - 1), false);
							musicService.togglePlayPause();
						} else {
							if ((nextPosition <= bufferedPosition
									&& nextPosition < bufferedSeconds)
									|| bufferedPosition == musicService.getDurationSeconds()) {
								musicService.seekTo(nextPosition, false);
							} else {
								return;
							}
						}
						updateProgress();
					}
				}
			}
		};
		// Restores the saved music volume and shows the system volume panel.
		View.OnClickListener volumeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
			}
		};
		View.OnClickListener sampleModeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				musicService.setSampleMode(!musicService.isSampleMode());
				updateSampleIcon(musicService.isSampleMode());
			}
		};
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		};
		
		// The dialog is created on the first tap and reused after that, so it keeps the blurred
		// cover that existed at that moment.
		View.OnClickListener chapterListListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(chapterListDialog == null) {
					chapterListDialog = new ChapterListDialog(hostContext, musicService, currentBook, chapterSelectListener, blurredCover) {
						@Override
						public void setChapterListener(PlayerViews views) {
							// The dialog hands its controls over here; their taps are forwarded to
							// the main buttons, so each action has a single implementation.
							playerViews = views;
							// forward the dialog's controls to the main controls
							playerViews.playButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									playButtonView.performClick();
								}
							});
							// Taps on coverView act as the previous button and taps on stopButton
							// as the next button; updateChapterButtons greys them out on the same
							// rules.
							playerViews.coverView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									previousButtonView.performClick();
								}
							});
							playerViews.stopButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									nextButtonView.performClick();
								}
							});
							if(playerViews != null) {
								playerViews.seekBar.setOnSeekBarChangeListener(seekListener);
							}
							updateUi();

						}
					};
					// On dismiss the dialog controls are forgotten, and the loading indicator
					// stays only while the service is still loading.
					chapterListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							playerViews = null;
							if(!musicService.isLoading()) {
								hideControls();
							} else {
								showControls();
							}
						}
					});
				}
				chapterListDialog.show();
			}
		};

		// One listener shared by the main bar and the dialog bar; each change is written to both
		// bars so they stay the same.
		seekListener = new SeekBar.OnSeekBarChangeListener() {
			int lastProgress = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (seekBar.getProgress() <= musicService.getDuration()) {
					if (musicService.isPlayerActive()) {

						int newPosition = seekBar.getProgress();

						// Refreshes bufferedPosition so the clamp below uses the current buffer,
						// not the one from the last tick.
						updateBuffered();
						// clamp the position to the buffered part
						if ((newPosition > bufferedPosition
								|| newPosition >= getBufferThreshold())
								&& bufferedPosition != seekBar.getMax()) {
							// A target past the buffer or its threshold moves back to the
							// threshold. Example: 600 of 1000 buffered gives 600 - 85 = 515, so a
							// drag to 800 seeks to 515.
							newPosition = getBufferThreshold();

							waitingForBuffer = true;
							if(newPosition < 0) {
								newPosition = 0;
							}
							progressBar.setProgress(newPosition);
							if(playerViews != null) {
								playerViews.seekBar.setProgress(newPosition);
							}
						}

						// Seeking to or past the end also starts playback if it was paused.
						if (newPosition >= seekBar.getMax()) {
							musicService.seekTo((long) newPosition, false);
							if(!musicService.isPlaying()) {
								musicService.togglePlayPause();
							}
						} else {
							// While playing normally, seek in place; otherwise pause first (if
							// playing) and then seek.
							if (!musicService.isBlocked() && musicService.isPlaying()) {
								musicService.seekTo((long) newPosition, false);
							} else {
								if(musicService.isPlaying()) {
									musicService.togglePlayPause();
								}
								musicService.seekTo((long) newPosition, false);
							}
						}
						// Restarts the ticker and turns auto-resume back on, undoing
						// onStartTrackingTouch.
						uiHandler.post(progressTicker);
						musicService.setAutoResume(true);
						}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the ticker so its updates do not move the thumb while the user drags it.
				uiHandler.removeCallbacks(progressTicker);
				musicService.setAutoResume(false);

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Updates the labels and both bars live during a drag, while the player is active
				// and the value is within the duration.
				if (seekBar.getProgress() <= musicService.getDuration()) {
					if(musicService.isPlayerActive()) {
						lastProgress = progress;
						pendingProgress = progress;
						String progressString = timeFormatter.formatTime((long) (pendingProgress * 1000));
						elapsedText.setText(String.valueOf(progressString));
						// Remaining time is the distance to the end in milliseconds; for example,
						// 120 seconds into a 600-second chapter shows 480 seconds left.
						long remainingTime = Math.abs((pendingProgress - musicService.getDurationSeconds()) * 1000);
						remainingText.setText("-" + timeFormatter.formatTime(remainingTime));
						progressBar.setProgress(pendingProgress);
						if(playerViews != null) {
							playerViews.seekBar.setProgress(pendingProgress);
						}
					}
				}
			}
		};

		addBookmarkButton.setOnClickListener(bookmarkListener);
		bookmarksButton.setOnClickListener(bookmarksListener);
		menuButton.setOnClickListener(menuClickListener);
		playButtonView.setOnClickListener(playButtonListener);
		nextButtonView.setOnClickListener(nextButtonListener);
		previousButtonView.setOnClickListener(previousButtonListener);
		rewindButtonView.setOnClickListener(rewindListener);
		forwardButtonView.setOnClickListener(forwardListener);
		sampleButtonView.setOnClickListener(sampleModeListener);
		progressBar.setOnSeekBarChangeListener(seekListener);
		// Only has an effect when the chapter dialog is already open during a rebuild; otherwise
		// setChapterListener attaches the listener later.
		if(playerViews != null) {
			playerViews.seekBar.setOnSeekBarChangeListener(seekListener);
		}
		backButtonView.setOnClickListener(backListener);
		chapterListButton.setOnClickListener(chapterListListener);
		volumeButtonView.setOnClickListener(volumeListener);
		elapsedText.setText("00:00");
		progressBar.setProgress(0);
		if(playerViews != null) {
			playerViews.seekBar.setProgress(0);
		}
	}

	private void stopPlaybackAndExit() {
		try {
			// Pauses first, then runs finish, service shutdown and release on an AsyncTask; if
			// that task cannot be created or executed, the same steps run directly. Exceptions
			// from any step are swallowed.
			if (musicService.isPlaying()) {
				musicService.togglePlayPause();
			}

			try {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... unused) {
						finish();
						MusicService.shutdown();

						releaseService();

						return null;
					}
				}.execute();
			} catch(Exception ex) {
				MusicService.shutdown();
				releaseService();
				finish();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Cleanup to prevent leaks
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the callbacks are removed, so a tick that still runs drops its service
		// reference and stops.
		destroyed = true;

		uiHandler.removeCallbacks(progressTicker);
		if (musicService != null) {
			// Detaches every listener and the activity from the service, so the service holds no
			// reference to this destroyed activity.
			musicService.removeListener(playbackListener);
			musicService.removeStartListener(restoreListener);
			musicService.removeStartListener(refreshListener);
			musicService.setPlayerListener(null);
			musicService.setActivity(null);
		}
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
		if (sleepDialog != null) {
			sleepDialog.cancel();
			sleepDialog = null;
		}

		// The bookmark receiver is unregistered and the service unbound only when SDK_INT is at
		// least 16 and both objects exist.
		if (16 <= Build.VERSION.SDK_INT && bookmarkReceiver != null) {
			if (serviceConnection != null) {
				try {
					unregisterReceiver(bookmarkReceiver);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				unbindService(serviceConnection);
			}

		}
	}

	/**
	 * Only updates the saved volume; the views are not touched.
	 */
	public void rebuildContent() {
		saveVolume();
	}

	/**
	 * Sets the layout for the new orientation, then binds views, builds the controls and refreshes
	 * them, because every field still points at views of the old layout. It ends with the loading
	 * indicators hidden.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.activity_playback);
		} else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Only screens that are not large use the alternate layout in landscape.
			if(alternateLayout) {
				setContentView(R.layout.activity_playback_alternate);
			} else {
				setContentView(R.layout.activity_playback);
			}
		}
		bindViews();
		setupControls();
		updateUi();
		setControlsVisible(false);
	}


	@Override
	protected void setupContent() {
	}
	/**
	 * Does nothing until setupControls has fetched the AudioManager.
	 */
	private void saveVolume() {
		if (audioManager != null) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Update the interface with new state information.
	 */
	private void updateUi() {
		// Copies chapter, book and play state from the service into the labels, icons and dialog
		// controls; before binding it does nothing.
		if(musicService != null) {
			int chapterIndex = musicService.getChapterIndex();
			// An index of -1 means the service has no valid chapter, so the screen closes with a
			// toast instead of indexing the chapter list.
			if(chapterIndex == -1 ) {
				Toast.makeText(hostContext, "Something went wrong about chapter size, please try again", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				updateChapterButtons();
				if(playerViews != null) {
					playerViews.titleView.setText(musicService.getAudiobookRef().getTitle());
					playerViews.subtitleView.setText(musicService.getPlayers().get(musicService.getChapterIndex()).getTitle());
					playerViews.adapter.notifyDataSetChanged();
				}
				updateProgress();

				// Chapter indexes start at 0 but are shown from 1, so index 0 is shown as "Chapter
				// 1".
				chapterNumberText.setText("Chapter " + Integer.toString(chapterIndex + 1));
				chapterCountText.setText("" + musicService.getAudiobookRef().getChapters().size());
				titleText.setText(musicService.getAudiobookRef().getTitle());
				chapterNameText.setText(musicService.getPlayers().get(chapterIndex).getTitle());
				authorText.setText(musicService.getAudiobookRef().getName());
				currentName = musicService.getAudiobookRef().getName();
				infoText.setText(musicService.getAudiobookRef().getImageUrl());
				// A blocked service shows the play icon even while it reports playing.
				updatePlayIcon(!musicService.isBlocked() && musicService.isPlaying());
				updateSampleIcon(musicService.isSampleMode());
				speedText.setText("Speed " + speedLabel);
			}
		}
	}

	/**
	 * Sets each bar's max to the chapter length in seconds before setting progress. Example:
	 * position 90 of 600 shows elapsed 90 s and remaining -510 s.
	 */
	private void updateProgress() {
		progressBar.setMax(musicService.getDurationSeconds());
		progressBar.setProgress((int) musicService.getCurrentPositionSeconds());
		elapsedText.setText(timeFormatter.formatTime(musicService.getCurrentPositionSeconds() * 1000));
		remainingText.setText("-" + timeFormatter.formatTime(Math.abs((musicService.getCurrentPositionSeconds() - musicService.getDurationSeconds()) * 1000)));

		if(playerViews != null) {
			playerViews.seekBar.setMax(musicService.getDurationSeconds());
			playerViews.seekBar.setProgress((int) musicService.getCurrentPositionSeconds());
			playerViews.elapsedView.setText(timeFormatter.formatTime(musicService.getCurrentPositionSeconds() * 1000));
			playerViews.totalView.setText("-" + timeFormatter.formatTime(Math.abs((musicService.getCurrentPositionSeconds() - musicService.getDurationSeconds()) * 1000)));
		}
	}

	/**
	 * Clears only the main bar and its labels; the dialog bar catches up on the next
	 * updateProgress.
	 */
	private void resetProgress() {
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		elapsedText.setText("00:00");
		remainingText.setText("-00:00");
	}

	/**
	 * Ignored while loading. The ticker is removed here and resumes when something posts it again,
	 * such as refreshListener or a play tap.
	 */
	private void goNext() {
		if(!musicService.isLoading()) {
			uiHandler.removeCallbacks(progressTicker);
			showControls();
			musicService.setPendingAdvance(true);
			musicService.playNext(false);
			updateUi();
		}
	}

	/**
	 * Same steps as goNext, except that the service moves back one chapter.
	 */
	private void goPrevious() {
		if(!musicService.isLoading()) {
			uiHandler.removeCallbacks(progressTicker);
			showControls();
			musicService.setPendingAdvance(true);
			musicService.playPrevious();
			updateUi();
		}
	}

	/**
	 * Greys out and disables previous/next at the ends of the chapter list. Example: with 5
	 * chapters, index 0 disables previous and index 4 disables next.
	 */
	private void updateChapterButtons() {
		int size = musicService.getPlayers().size();
		int chapterIndex = musicService.getChapterIndex();

		// With one chapter or none, both main buttons are disabled; the dialog's buttons are not
		// changed in this branch.
		if (size <= 1) {
			previousButtonView.setColorFilter(Color.GRAY);
			previousButtonView.setClickable(false);
			nextButtonView.setColorFilter(Color.GRAY);
			nextButtonView.setClickable(false);
		} else if (chapterIndex == 0) {
			previousButtonView.setColorFilter(Color.GRAY);
			previousButtonView.setClickable(false);
			nextButtonView.setColorFilter(null);
			nextButtonView.setClickable(true);
			if(playerViews != null) {
				playerViews.coverView.setColorFilter(Color.GRAY);
				playerViews.coverView.setClickable(false);
				playerViews.stopButton.setColorFilter(null);
				playerViews.stopButton.setClickable(true);
			}

		} else {
			previousButtonView.setColorFilter(null);
			previousButtonView.setClickable(true);
			if(playerViews != null) {
				playerViews.coverView.setColorFilter(null);
				playerViews.coverView.setClickable(true);
			}

			if (chapterIndex == size - 1) {
				nextButtonView.setColorFilter(Color.GRAY);
				nextButtonView.setClickable(false);
				if(playerViews != null) {
					playerViews.stopButton.setColorFilter(Color.GRAY);
					playerViews.stopButton.setClickable(false);
				}

			} else {
				nextButtonView.setColorFilter(null);
				nextButtonView.setClickable(true);
				if(playerViews != null) {
					playerViews.stopButton.setColorFilter(null);
					playerViews.stopButton.setClickable(true);
				}

			}
		}
	}
	/**
	 * Enable callback broadcasts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!isLargeScreen(this)) {
			// Locks portrait again on every resume, because onPause gives back the entry
			// orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		try {
			// Exceptions are swallowed so a second registration does not crash the resume.
			registerReceiver(connectivityReceiver, connectivityFilter);
		} catch(Exception ex){
		}
		if(musicService != null) {
			// Shows the loading indicator only if the service is still loading a track.
			setControlsVisible(musicService.isLoading());
		}
		imageLoader.resume();
	}

	@Override
	protected void onStop() {
		// Stops the image loader and the request service while the activity is not visible.
		imageLoader.stop();
		spiceService.shouldStop();
		super.onStop();

	}

	/**
	 * Disable callback broadcasts.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume: pauses image loading, restores the entry orientation and unregisters
		// the connectivity receiver, ignoring an unregistration that fails.
		imageLoader.pause();
		if(!isLargeScreen(this)) {
			setRequestedOrientation(defaultOrientation);
		}
		try {
			unregisterReceiver(connectivityReceiver);
		} catch(Exception ex){
		}
	}

	/**
	 * Shows a text message in the shared message view; hideMessage hides it again.
	 */
	public void showMessage(String message) {
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(message);
	}

	public void showTime(int seconds) {
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(timeFormatter.formatTime(seconds));
	}

	public void hideMessage() {
		messageText.setVisibility(View.GONE);
	}

	/**
	 * Display an exit confirmation when the back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		// Before binding, the back key marks a stop request and leaves. While loading, it stops
		// and releases playback and leaves. Otherwise it shows the stop confirmation once that
		// dialog exists, and only falls back to the default back action before that.
		if(musicService == null) {
			stopRequested = true;
			MusicService.shutdown();
			finish();
		} else if(musicService.isLoading()) {
			musicService.stopPlayback();
			MusicService.shutdown();
			releaseService();
			finish();
		} else if (stopConfirmDialog != null) {
			stopConfirmDialog.show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows the overlay view.
	 */
	public void showOverlay() {
		// Hides the loading controls before showing the overlay; a tap on the overlay hides it
		// again.
		setControlsVisible(false);
		overlayView.setVisibility(View.VISIBLE);

	}

	/**
	 * Keeps a margin of one seventh below the buffered mark, using integer division. Example: 700
	 * buffered gives 700 - 100 = 600; below 7, the threshold equals the buffer.
	 */
	public int getBufferThreshold() {
		return bufferedPosition - (int) bufferedPosition / 7;

	}

	/**
	 * Defines callbacks for service binding, passed to
	 * bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears the reference so the null checks in other methods treat the service as gone.
			serviceBound = false;
			musicService = null;
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// Starting the service as well as binding it lets it keep running after this activity
			// unbinds.
			startService(new Intent(PlaybackActivity.this, MusicService.class));

			serviceBound = true;
			musicService = ((MusicService.LocalBinder) binder).getService();

			if (musicService != null) {
				musicService.clearStopped();
				musicService.addListener(playbackListener);
				// Back was pressed before the connection arrived, so the new service stops itself
				// instead of being wired up.
				if (stopRequested) {
					musicService.stopSelf();
				} else {
					musicService.setPlayerListener(stateListener);
					// An instance that is reused, or one already prepared, will not start again,
					// so both start listeners run at once; otherwise they wait for the service's
					// start.
					if (!startPlayback || musicService.isPrepared()) {
						restoreListener.onStart();
						refreshListener.onStart();
					} else {
						musicService.addStartListener(restoreListener);
						musicService.addStartListener(refreshListener);
					}
					musicService.setActivity(PlaybackActivity.this);

					// Bookmark playback requests come in as an ACTION_PLAYBOOKMARK broadcast to
					// this receiver, registered on every connection.
					IntentFilter bookmarkFilter = new IntentFilter();
					bookmarkFilter.addAction("ACTION_PLAYBOOKMARK");
					registerReceiver(bookmarkReceiver, bookmarkFilter);

				}

			}
		}
	};
	/**
	 * Chapter whose download percentage is shown in the list, or -1; the chapter selection
	 * listener ignores taps on this chapter.
	 */
	private int downloadingChapter = -1;
	private ImageView rowPlayIcon;
	private TextView rowProgressText;
	private boolean notificationsEnabled = true;
	/**
	 * Last percentage shown; onTrackChange only redraws when the value changes, and resets it to 0
	 * at 100.
	 */
	private int lastDownloadPercent = 0;
	/**
	 * Service events registered in onServiceConnected; most methods only switch the loading
	 * indicator or redraw the chapter list.
	 */
	private PlaybackListener playbackListener = new PlaybackListener() {

		@Override
		public void onNext() {

		}

		@Override
		public void onPrevious() {

		}

		@Override
		public void onProgress(int seconds, int progress) {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onTime(long currentTime, long totalTime) {

		}

		@Override
		public void onTick() {
			// Every tick hides the loading indicator.
			setControlsVisible(false);
		}

		@Override
		public void onPrepared() {

			int numChapters = musicService.getPlayers().size();
			int currentChapter = musicService.getChapterIndex();
			// Resets the remaining label when a chapter is prepared.
			remainingText.setText("-0.00");

			// Every chapter except the last shows the loading controls; the last chapter instead
			// toggles play/pause.
			if (currentChapter != numChapters - 1) {
				setControlsVisible(true);
			} else {
				musicService.togglePlayPause();
			}

		}

		@Override
		public void onBeforeChange() {
			// The loading indicator is shown before a change only while the service is still
			// loading.
			if (musicService.isLoading()) {

				setControlsVisible(true);
			} else {
				setControlsVisible(false);
			}

		}

		@Override
		public void onNetworkWait() {
			// Moves to the UI thread, shows the no-network toast, hides the loading indicator and
			// refreshes the labels.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PlaybackActivity.this, noNetworkMessage, Toast.LENGTH_SHORT).show();
					setControlsVisible(false);
					updateUi();
				}
			});
		}

		@Override
		public void onExit() {
			// The service asks the screen to close, using the same steps as the stop dialog's Stop
			// button.
			stopPlaybackAndExit();

		}

		@Override
		public void onRunnable(Runnable r) {
			// Lets the service run code on this activity's UI thread.
			runOnUiThread(r);
		}

		@Override
		public void onDownloadDone() {
			// A finished download turns the list's progress display back on.
			if(chapterListDialog != null) {
				chapterListDialog.setShowProgress(true);
			}
		}

		@Override
		public void onTrackChange(final AudioDownloader downloader, final int chapter, final int progress) {
			// show the download percentage in the chapter's row while the chapter list is open
			if(lastDownloadPercent != progress) {
				// The new value is recorded before posting, so repeated reports of the same
				// percentage are dropped.
				lastDownloadPercent = progress;
				final String progressString = lastDownloadPercent + " %";

				try {
					if(chapterListDialog != null && chapterListDialog.isShowing()) {
						listHandler.post(new Runnable() {
							@Override
							public void run() {

								downloadingChapter = chapter;
								// List children exist only for visible rows, so the chapter is
								// shifted by the first visible position. Example: chapter 7 with
								// first visible 5 is child 2, and an off-screen row gives null and
								// is skipped.
								ChapterRowView row = (ChapterRowView) chapterListDialog.getListView().getChildAt(chapter - chapterListDialog.getListView().getFirstVisiblePosition());
								if (row != null) {
									rowPlayIcon = (ImageView) row.findViewById(R.id.chapterPlayIcon);
									rowProgressText = (TextView) row.findViewById(R.id.chapterProgress);
									// Hides the row's play icon and shows its percentage text
									// while the download is running.
									if (rowPlayIcon.getVisibility() == View.VISIBLE) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rowPlayIcon.setVisibility(View.INVISIBLE);
											}
										});
									}

									if (rowProgressText.getVisibility() != View.VISIBLE) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rowProgressText.setVisibility(View.VISIBLE);
											}
										});
									}
									rowProgressText.setText(progressString);

									// At 100 percent the row markers are hidden,
									// downloadingChapter goes back to -1 and the list is redrawn.
									if(progress >= 100) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rowPlayIcon.setVisibility(View.INVISIBLE);
												rowProgressText.setVisibility(View.INVISIBLE);
												downloadingChapter = -1;

												if (chapterListDialog != null && chapterListDialog.isShowing()) {
													playerViews.adapter.notifyDataSetChanged();
												}

												lastDownloadPercent = 0;
											}
										});
									}
								}
							}});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onChapterEnd() {
			try {
				// Redraws the open chapter list when a chapter ends; any exception is swallowed.
				if(chapterListDialog != null && chapterListDialog.isShowing()) {
					playerViews.adapter.notifyDataSetChanged();
				}
			} catch(Exception ex) {
			}
		}
	};

	/* Receives requests to play a bookmark */
	private final BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The chapter comes from the "STOP" extra and the position from "PAUSE"; requests
			// without "STOP", or that arrive before binding, are ignored.
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("STOP") && musicService != null) {
				int chapter = extras.getInt("STOP");
				long position = extras.getLong("PAUSE");
				// Rejects a chapter outside the loaded chapter list or a negative position, so
				// seekToChapter only gets valid values.
				if (chapter < 0 || chapter >= musicService.getPlayers().size() || position < 0) {
					return;
				}
				// A jump to another chapter shows the loading indicator and adds a one-shot start
				// listener that pauses the new chapter once it starts, so a bookmark opens paused.
				if(musicService.getChapterIndex() != chapter) {
					setControlsVisible(true);
					musicService.addStartListener(new MusicService.StartListener() {
						@Override
						public void onStart() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									musicService.pauseInstance();
								}
							});
							musicService.removeStartListener(this);
						}
					});
				}
				// Seeks to the bookmark, restarts the ticker and refreshes the labels.
				musicService.seekToChapter(chapter, position);
				uiHandler.post(progressTicker);
				updateUi();
			}
		}
	};
}
