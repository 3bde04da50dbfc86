/*
 * Shows a user's audiobook library in a grid, either every book or only played ones, using locally
 * stored per-user records that are kept in step with a remote library service. On first start it
 * clears a local audio directory and loads the local list on a worker thread. If the server copy
 * hasn't been fetched yet, it first pushes pending local add and remove changes, then fetches the
 * server library, saves it locally and reloads the grid. Tapping a book chains a download-link
 * request and a chapter request, merges the results into stored chapter records on a worker
 * thread, and opens the player; if either request fails, already-downloaded chapters are offered
 * offline. A long press enters a selection mode where taps remove books, and a removed view lets
 * taps restore them; libraryInfos and libraryItems are shared between UI and worker threads, and
 * the tap handlers read both at the same grid position.
 */
package melnevex.libv3.ui.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import melnevex.lib.ookbeeme.service.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.account.ValueResponse;
import melnevex.lib.ookbeeme.service.audio.LibraryItemListResponse;
import melnevex.lib.ookbeeme.service.audio.AudioFileInfo;
import melnevex.lib.ookbeeme.service.audio.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryInfo;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryResponse;
import melnevex.lib.ookbeeme.service.audio.ChapterListResponse;
import melnevex.lib.ookbeeme.service.audio.LibraryService;
import melnevex.lib.ookbeeme.service.audio.SyncItem;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioDecryptor;
import melnevex.lib.v3.audio.AudioDownloader;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.v3.download.adapter.usage.AudioBookUsageItem;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.config.AppConfig;
import melnevex.lib.MiscUtils;
import melnevex.libv3.R;
import melnevex.libv3.service.manager.ServiceManager;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.library.ButtonBar;
import melnevex.libv3.utilities.OfflineStorageManager;

/**
 * The playedOnly flag picks which local query feeds the grid and hides the show-removed button.
 */
public class AudioLibraryFragment extends Fragment {
	public AudioLibraryFragment(boolean playedOnly) {
		this.playedOnly = playedOnly;
	}

	private boolean playedOnly = false;

	private Button showRemovedButton;
	private Button showLibraryButton;
	private Button cancelButton;
	/**
	 * When true, grid taps restore a book through addAudiobook instead of playing or removing it.
	 */
	private boolean showingRemoved = false;
	private View bottomBar;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ServiceManager spiceManager = new ServiceManager();
	private PlaybackState state = PlaybackState.IDLE;
	private AudioDownloader audioPlayer;
	private AudioDecryptor chapterPlayer;
	private boolean isAutoLoad = true;
	private AudioListAdapter libraryAdapter;
	/**
	 * Position of the item whose playback setup was last started, or -1 when none; startPlayback
	 * uses it to reset the previous item first.
	 */
	private int selectedIndex = -1;
	/**
	 * Wrapped in a synchronized list because reloadLibrary's worker thread fills and iterates it
	 * while the UI thread may read it. loadLibrary, loadRemovedLibrary and fetchFromServer replace
	 * it with a new list; reloadLibrary clears it in place.
	 */
	private List<AudioLibraryInfo> libraryInfos = Collections.synchronizedList(new ArrayList<AudioLibraryInfo>());
	private List<AudioItem> libraryItems = new ArrayList<AudioItem>();
	private String userId;
	private ButtonBar emptyView;
	private LinearLayout controlBar;
	private RelativeLayout contentContainer;
	/**
	 * Set only by a successful server fetch; cleared by addAudiobook. It decides whether onStart
	 * syncs, and whether exitSelectionMode reloads local data or fetches from the server again.
	 */
	private boolean libraryLoaded = false;
	private AudioBook currentAudio;
	private boolean selectionMode = false;
	private AudioItem defaultItem;
	private FragmentManager fragmentManager;
	/**
	 * Guards the one-time clear, load and sync in onStart, so later starts, such as after
	 * returning from the player, don't repeat them.
	 */
	private boolean started;
	private Context appContext;
	/**
	 * Set by openPlayer and by the request failure paths, and cleared when a tap starts playback.
	 * A second tap on the selected item only counts as a re-enable while this is false.
	 */
	private boolean isBusy = false;
	/**
	 * Created in onCreateView on the main thread; worker threads post every UI change through it,
	 * so it must exist before onStart calls reloadLibrary.
	 */
	private Handler handler;
	private AudioItem selectedItem;
	/**
	 * Item index recorded by openPlayer so onActivityResult can mark that item downloaded.
	 */
	private int playingPosition;

	@Override
	public void onStart() {
		super.onStart();
		// Requests are only executed between this start and the stop in onStop.
		spiceManager.start(this.getActivity());
		appContext = this.getActivity().getApplicationContext();
		if (!started) {
			started = true;
			final File libraryDir = new File(AppConfig.getStorageRoot().getAbsoluteFile() + "/obaudio/");
			// Empties the obaudio directory under the storage root on every first start of this
			// fragment.
			AudioOfflineManager.clearDirectory(libraryDir);
			reloadLibrary(playedOnly);
			// The local list is loaded first; a server round trip happens only if no server fetch
			// has succeeded yet.
			if (!libraryLoaded) {
				syncWithServer(appContext);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		spiceManager.stop();
	}

	/**
	 * Replaced by a fresh instance with the same arguments in fetchFromServer and in the removal
	 * path.
	 */
	private LibraryService audioApi = new LibraryService("http://audio.example/", "");

	public void syncLibrary() {
		syncWithServer(this.getActivity());

	}

	/**
	 * Does nothing for a null context. Reads the unsynced records on a worker thread, then
	 * continues on the UI thread through the handler.
	 */
	public void syncWithServer(final Context context) {
		if (context != null) {
			showingRemoved = false;
			new Thread(new Runnable() {

				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					final List<ObAudioUserData> list = ObAudioUserData.findAllUnsync(context);

					handler.post(new Runnable() {

						@Override
						public void run() {
							// Nothing pending, so go straight to the server fetch.
							if (list.size() == 0) {
								fetchFromServer(context);
							} else {
								String str = "\n";
								for (ObAudioUserData obAudioUserData : list) {
									str += obAudioUserData.getTitle() + " to be " + obAudioUserData.isRemove()
											+ "\n";
								}

								// Sends every pending record in one request. The server fetch
								// follows in every outcome (success with true, success with false,
								// or failure), so the grid is always refreshed.
								syncUpdates(list, new com.octo.android.robospice.request.listener.RequestListener<ValueResponse>() {

									@Override
									public void onRequestSuccess(ValueResponse arg0) {

										onSuccess(arg0);

									}

									@Override
									public void onRequestFailure(SpiceException arg0) {
										fetchFromServer(context);

									}

									// Only a true value clears mustUpdate on the sent records;
									// otherwise they stay pending and are sent again on the next
									// sync.
									public void onSuccess(ValueResponse value) {
										if (value.getData().getValue()) {
											for (ObAudioUserData obaudioUserData : list) {
												obaudioUserData.setMustUpdate(false);
												obaudioUserData.save(AudioLibraryFragment.this.getActivity());

											}
											fetchFromServer(context);
										} else {
											fetchFromServer(context);
										}
									}
								});

							}
						}
					});
				}
			}).start();
		}
	}

	public void refreshAdapter() {
		// The adapter is created in onCreateView; the started flag is set only in onStart, which
		// comes after it.
		if (started) {
			libraryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Restores a removed book. The local record is changed and saved before the request, so a
	 * failed request leaves it flagged mustUpdate for syncWithServer to resend.
	 */
	public void addAudiobook(int audioId) {

		final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest listReq = audioApi.getLibraryStatus(SessionManager.getInstance()
				.getSession().getAccount().getUser(), audioId, 2);
		final String currentTimestamp = MiscUtils.getCurrentTimestamp();
		final ObAudioUserData userData = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount()
				.getUser().getUserId(), audioId, this.getActivity(), false);
		if (userData != null) {

			userData.setRemove(false);
			userData.setTimestamp(currentTimestamp);
			userData.setMustUpdate(true);
			userData.save(this.getActivity());
		}
		// Forces the next exitSelectionMode to fetch from the server instead of only reloading
		// local records.
		libraryLoaded = false;
		// Re-reads the removed list from the records saved just above.
		this.loadRemovedLibrary();
		spiceManager.getSpiceManager().execute(listReq, new com.octo.android.robospice.request.listener.RequestListener<SuccessResponse>() {

			@Override
			public void onRequestSuccess(SuccessResponse arg0) {
				onSuccess(arg0);
			}

			// On failure the record keeps mustUpdate set.
			@Override
			public void onRequestFailure(SpiceException arg0) {

			}

			public void onSuccess(SuccessResponse value) {
				if (userData != null) {
					userData.setMustUpdate(false);
					userData.save(AudioLibraryFragment.this.getActivity());
				}

			}
		});
	}

	/**
	 * Loads on the calling thread, unlike reloadLibrary, and doesn't set the downloaded or enabled
	 * state of items. On an empty result it calls exitSelectionMode, which itself reloads or
	 * fetches.
	 */
	public void loadLibrary() {
		showingRemoved = false;
		libraryItems = new ArrayList<AudioItem>();

		if (playedOnly) {
			libraryInfos = Collections.synchronizedList(ObAudioUserData.getPlayedAudioRetrieveLibraryInfos(SessionManager.getInstance().getSession()
					.getAccount().getUser().getUserId(), this.getActivity()));
		} else {
			libraryInfos = Collections.synchronizedList(ObAudioUserData.getAudioRetrieveLibraryInfos(SessionManager.getInstance().getSession()
					.getAccount().getUser().getUserId(), this.getActivity()));

		}
		if (libraryInfos.isEmpty()) {
			exitSelectionMode();
		} else {
			for (AudioLibraryInfo libInfo : libraryInfos) {
				AudioItem item = new AudioItem(new AudioBook(libInfo, null, null));
				item.setAdapter(libraryAdapter);
				libraryItems.add(item);

			}

			libraryAdapter.setItems(libraryItems);
			libraryAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Same as loadLibrary but reads removed records and sets showingRemoved, which switches grid
	 * taps to restore.
	 */
	public void loadRemovedLibrary() {
		showingRemoved = true;
		libraryItems = new ArrayList<AudioItem>();

		libraryInfos = Collections.synchronizedList(ObAudioUserData.getRemoveAudioRetrieveLibraryInfos(SessionManager.getInstance().getSession()
				.getAccount().getUser().getUserId(), this.getActivity()));

		if (libraryInfos.isEmpty()) {
			exitSelectionMode();
		} else {
			for (AudioLibraryInfo libInfo : libraryInfos) {
				AudioItem item = new AudioItem(new AudioBook(libInfo, null, null));
				item.setAdapter(libraryAdapter);
				libraryItems.add(item);

			}

			libraryAdapter.setItems(libraryItems);
			libraryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the shared list in place, then on a worker thread reads the records, posts a swap of
	 * the container to the grid or the empty view, builds the items, and posts them to the
	 * adapter.
	 */
	public void reloadLibrary(final boolean played) {
		showingRemoved = false;
		libraryItems = new ArrayList<AudioItem>();
		libraryInfos.clear();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A background priority, so the database read does not
				// compete with the UI thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// The parameter, not the playedOnly field, chooses the query.
				if (played) {
					libraryInfos.addAll(ObAudioUserData.getPlayedAudioRetrieveLibraryInfos(SessionManager.getInstance()
							.getSession().getAccount().getUser().getUserId(), AudioLibraryFragment.this.getActivity()));

				} else {
					libraryInfos.addAll(ObAudioUserData.getAudioRetrieveLibraryInfos(SessionManager.getInstance()
							.getSession().getAccount().getUser().getUserId(), AudioLibraryFragment.this.getActivity()));
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (libraryInfos.isEmpty()) {
							if (selectionMode) {
								exitSelectionMode();
							}
							showEmptyView();
						} else {
							contentContainer.removeAllViews();
							contentContainer.addView(gridView);

						}

					}
				});

				// Iterating a Collections.synchronizedList needs a manual lock on the list itself,
				// because only its single calls are synchronized.
				synchronized (libraryInfos) {
					for (AudioLibraryInfo libInfo : libraryInfos) {
						// Records flagged removed get no grid item here.
						if (!libInfo.isRemove()) {
							AudioItem item = new AudioItem(new AudioBook(libInfo, null, null));
							ObAudioUserData userData = ObAudioUserData.find(SessionManager.getInstance().getSession()
									.getAccount().getUser().getUserId(), libInfo, AudioLibraryFragment.this.getActivity());

							// A book with at least one downloaded chapter is shown as downloaded
							// and disabled. For example, 0 of 5 chapters downloaded gives an
							// enabled, not-downloaded item.
							if (userData.getDownloadedChapters(AudioLibraryFragment.this.getActivity()).size() > 0) {
								item.setDownloaded(true);

								item.disable();
							} else {
								item.setDownloaded(false);
								item.enable();
							}
							item.setAdapter(libraryAdapter);
							libraryItems.add(item);

						}
					}
				}
				// Runs after the loop, so the adapter receives the fully built list.
				handler.post(new Runnable() {

					@Override
					public void run() {

						libraryAdapter.setItems(libraryItems);
						libraryAdapter.notifyDataSetChanged();
						libraryAdapter.notifyDataSetInvalidated();

					}
				});
			}
		}).start();
	}

	private GridView gridView;
	/**
	 * Routes the three control-bar buttons by view id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cancel_button) {
				exitSelectionMode();
			} else if (v.getId() == R.id.show_removed_button) {
				showRemovedMode();

			} else if (v.getId() == R.id.show_library_button) {
				showLibraryMode();

			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built here so it is bound to the main thread's looper.
		handler = new Handler();
		userId = SessionManager.getInstance().getSession().getAccount().getUser().getUserId() + "";
		userId = SessionManager.getInstance().getSession().getAccount().getUser().getUserId() + "";
		View v = inflater.inflate(R.layout.fragment_audio_library, container, false);
		fragmentManager = this.getFragmentManager();

		libraryAdapter = new AudioListAdapter(this.getActivity(), R.layout.item_audio_library);
		defaultItem = new AudioItem(currentAudio);

		contentContainer = (RelativeLayout) v.findViewById(R.id.content_container);
		gridView = (GridView) v.findViewById(R.id.grid_view);
		gridView.setAdapter(libraryAdapter);
		controlBar = (LinearLayout) v.findViewById(R.id.control_bar);
		cancelButton = (Button) v.findViewById(R.id.cancel_button);
		bottomBar = (View) v.findViewById(R.id.bottom_bar);

		showRemovedButton = (Button) v.findViewById(R.id.show_removed_button);
		showLibraryButton = (Button) v.findViewById(R.id.show_library_button);
		// Grid item listeners are not set here; onResume binds them.
		cancelButton.setOnClickListener(buttonClickListener);

		showRemovedButton.setOnClickListener(buttonClickListener);
		showLibraryButton.setOnClickListener(buttonClickListener);

		return v;

	}

	/**
	 * The tap handler detaches both listeners while a playback request chain starts. onResume,
	 * such as on return from the player, the failure callbacks, or an exception in startPlayback
	 * attach them again.
	 */
	private void bindItemListeners() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// Kept in a field so the request failure callbacks can pass it to openAudio.
				selectedItem = (AudioItem) parent.getItemAtPosition(position);

				if (showingRemoved) {
					addAudiobook(selectedItem.getBookId());

				} else {
					if (!selectionMode) {

						if (audioPlayer != null) {
							audioPlayer.stop();
							audioPlayer = null;

						}
						if (chapterPlayer != null) {
							chapterPlayer.stop();
							chapterPlayer = null;

						}
						// The previously selected item loses its download task before the new tap
						// is handled.
						if (selectedIndex != -1 && (selectedIndex < libraryItems.size()) && !isBusy) {
							libraryItems.get(selectedIndex).setTask((AudioDownloader) null);

						}
						// A second tap on the already selected item while isBusy is false only
						// re-enables it and sets isBusy, so the next tap on it starts playback
						// again.
						if (selectedIndex == position && !isBusy) {

							libraryItems.get(selectedIndex).enable();

							isBusy = true;
							libraryAdapter.notifyDataSetChanged();
						} else {
							gridView.setOnItemClickListener(null);
							gridView.setOnItemLongClickListener(null);
							// Cancelling leaves only the newly tapped book's requests in flight.
							if (spiceManager.getSpiceManager().getPendingRequestCount() > 0) {
								spiceManager.cancelRequests();
							}
							isBusy = false;

							// startPlayback reads libraryInfos at the tapped position; any
							// exception re-attaches the listeners detached just above.
							try {
								startPlayback(libraryInfos.get(position), position);
							} catch (Exception e) {
								e.printStackTrace();
								bindItemListeners();
							}
						}

					} else {

						// In selection mode a tap asks for confirmation before removing the tapped
						// book.
						final String bookTitle = getString(R.string.remove_book_message) + " "
								+ libraryItems.get(position).getTitle();
						DialogHelper.showDialog(AudioLibraryFragment.this.getActivity(), true,
								getString(R.string.remove_book_title), bookTitle,
								getString(R.string.remove_book_confirm),
								getString(R.string.remove_book_cancel), true, true,
								new DialogHelper.PrimaryCallback() {

									@Override
									public void onSelected() {

										final ObAudioUserData userData = ObAudioUserData.find(
												SessionManager.getInstance().getSession().getAccount().getUser()
														.getUserId(),
												libraryItems.get(position).getBookId(),
												AudioLibraryFragment.this.getActivity());
										// In the played view, removal only drops the book's
										// offline usage entry and reloads; no server request is
										// made and the record isn't flagged.
										if (playedOnly) {
											AudioBookUsageItem bookUsage = new AudioBookUsageItem(userData);

											OfflineStorageManager.getInstance().removeItemAndSave(bookUsage,
													AudioLibraryFragment.this.getActivity());

											reloadLibrary(playedOnly);
											OfflineStorageManager.getInstance().refreshLibraryFragments();

										} else {
											audioApi = new LibraryService("http://audio.example/", "");
											final AudioItem localItem = libraryItems.get(position);
											final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest listReq = audioApi.getLibraryBook(
													SessionManager.getInstance().getSession().getAccount().getUser(),
													libraryInfos.get(position).getAudioId(), 2);
											final String currentTimestamp = MiscUtils.getCurrentTimestamp();
											// The record is flagged removed and pending and saved
											// before the request, so if the request fails
											// syncWithServer can still send it.
											userData.setRemove(true);
											userData.setMustUpdate(true);
											userData.setTimestamp(currentTimestamp);
											userData.save(AudioLibraryFragment.this.getActivity());
											// Removal by index falls back to removal of the
											// captured item object.
											try {
												libraryItems.remove(position);
											} catch (Exception e) {
												e.printStackTrace();
												try {
													libraryItems.remove(localItem);
												} catch (Exception ex) {

													ex.printStackTrace();
												}

											}

											reloadLibrary(playedOnly);
											AudioBookUsageItem bookUsage = new AudioBookUsageItem(userData);

											OfflineStorageManager.getInstance().removeItem(bookUsage);

											spiceManager.getSpiceManager().execute(listReq,
													new RequestListener<SuccessResponse>() {

												// On error the record keeps mustUpdate set.
												@Override
												public void onError(ServiceError arg0) {

												}

												@Override
												public void onSuccess(SuccessResponse arg0) {
													userData.setMustUpdate(false);
													userData.save(AudioLibraryFragment.this.getActivity());

												}
											});

										}
									}
								}, null);
					}

				}
			}
		});
		// A long press enters selection mode through showLibraryMode, which reloads the local
		// list. Returning true consumes the event, so no click follows.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!selectionMode) {
					showLibraryMode();
					selectionMode = true;
				}
				return true;
			}
		});
	}

	/**
	 * Locks the tapped info and the items list, resets the previously selected item (stops its
	 * task, enables it, marks it downloaded), then marks the new item updating and disabled before
	 * starting the requests.
	 */
	private void startPlayback(AudioLibraryInfo audio, final int position) throws Exception {
		synchronized (audio) {

			synchronized (libraryItems) {
				final int audioId = audio.getAudioId();
				if (selectedIndex != -1 && selectedIndex < libraryItems.size()) {
					libraryItems.get(selectedIndex).resetUpdating();

					libraryItems.get(selectedIndex).enable();
					libraryItems.get(selectedIndex).setDownloaded(true);
					if (libraryItems.get(selectedIndex).getTask() != null) {
						libraryItems.get(selectedIndex).getTask().stop();
					}
				}
				selectedIndex = position;

				if (position < libraryItems.size()) {
					libraryItems.get(position).startUpdating();
					libraryItems.get(position).disable();
					libraryItems.get(position).setDownloaded(false);
					libraryAdapter.notifyDataSetChanged();

					final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest listReq = audioApi.getDownloadLink(SessionManager
							.getInstance().getSession().getAccount().getUser(), audioId, 2);
					final int sessionUserId = SessionManager.getInstance().getSession().getAccount().getUser()
							.getUserId();
					if (SessionManager.getInstance().getSession().isLoggedIn()
							&& sessionUserId == SessionManager.getInstance().getSession().getAccount().getUser()
									.getUserId()) {
						// Per user and per book cache keys; the different prefixes keep the link
						// and chapter responses in separate cache entries.
						final String content_id = "req_" + sessionUserId + "_" + audioId;
						final String chapterId = "reqq_" + sessionUserId + "_" + audioId;
						// RoboSpice caches the response under content_id for 600000 ms, which is
						// ten minutes.
						spiceManager.getSpiceManager().execute(listReq, content_id, 600000L,
								new com.octo.android.robospice.request.listener.RequestListener<LibraryItemListResponse>() {

							@Override
							public void onRequestSuccess(LibraryItemListResponse response) {
								onSuccess(response);

							}

							// Clears the selection, resets the item, re-attaches the listeners and
							// falls back to offering downloaded chapters offline.
							@Override
							public void onRequestFailure(SpiceException arg0) {
								isBusy = true;
								selectedIndex = -1;
								libraryItems.get(position).resetUpdating();

								libraryItems.get(position).enable();
								libraryItems.get(position).setDownloaded(false);
								bindItemListeners();
								openAudio(audioId, selectedItem, AudioLibraryFragment.this.getActivity());
								return;

							}

							public void onSuccess(final LibraryItemListResponse response) {
								// Results are used only while the session is logged in as the user
								// captured before the requests were made.
								if (SessionManager.getInstance().getSession().isLoggedIn()
										&& sessionUserId == SessionManager.getInstance().getSession().getAccount()
												.getUser().getUserId()) {
									for (final AudioFileInfo info : response.getData().getItems()) {

									}

									final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest chapterReq = audioApi.getChapters(
											SessionManager.getInstance().getSession().getAccount().getUser(), audioId,
											2);

									spiceManager.getSpiceManager().execute(chapterReq, chapterId, 600000L,
											new com.octo.android.robospice.request.listener.RequestListener<ChapterListResponse>() {

												@Override
												public void onRequestSuccess(ChapterListResponse e) {
													onSuccess(e);

												}

												@Override
												public void onRequestFailure(SpiceException arg0) {
													// A chapter request failure also falls back to
													// offline playback of downloaded chapters.
													isBusy = true;

													bindItemListeners();
													openAudio(audioId, selectedItem,
															AudioLibraryFragment.this.getActivity());
													return;

												}

												public void onSuccess(final ChapterListResponse e) {
													if (SessionManager.getInstance().getSession().isLoggedIn()
															&& sessionUserId == SessionManager.getInstance()
																	.getSession().getAccount().getUser().getUserId()) {

														// Database reads and writes for the chapter merge
														// run off the UI thread.
														Thread t = new Thread(new Runnable() {

															@Override
															public void run() {
																android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
																final List<AudioFileInfo> audioFileInfos = response
																		.getData().getItems();
																final List<AudioChapterInfo> audioChapterInfos = e
																		.getData().getItems();

																final ObAudioUserData userData = ObAudioUserData.find(
																		SessionManager.getInstance().getSession()
																				.getAccount().getUser().getUserId(),
																		audioId,
																		AudioLibraryFragment.this.getActivity());
																List<ObAudioChapterData> previousChapters = userData
																		.getChapters(AudioLibraryFragment.this
																				.getActivity());
																// If chapters are already stored, they are updated
																// in place. The loop count is the smaller of the two
																// sizes; for example, 5 stored chapters and 4 server
																// files give 4 iterations.
																if (previousChapters.size() > 0) {
																	// UPDATE CASE

																	int target = audioFileInfos.size();
																	int minimum = previousChapters.size();
																	if (minimum < target) {
																		target = minimum;
																	}
																	int j = 0;

																	// j carries over between iterations, so matching
																	// orders are found quickly. Example: stored chapters
																	// 1,2,3 and server numbers 2,3,1: chapter 1 moves j
																	// from 0 to 2, then chapter 2 wraps j to 0 after one
																	// step.
																	for (int i = 0; i < target; i++) {
																		// advance cyclically to the server entry with the same chapter
																		// number; a chapter the server no longer lists is left as stored
																		int tried = 0;
																		while (tried < audioFileInfos.size() && previousChapters.get(i).getChapter() != audioFileInfos
																				.get(j).getNumber()) {
																			j++;
																			j = j % audioFileInfos.size();
																			tried++;
																		}
																		// A full cycle without a match skips that stored
																		// chapter.
																		if (tried == audioFileInfos.size()) {
																			continue;
																		}
																		// The file list and the chapter-info list are read
																		// at the same index j, so the two server lists must
																		// be in the same order.
																		previousChapters.get(i).update(
																				audioFileInfos.get(j),
																				audioChapterInfos.get(j),
																				AudioLibraryFragment.this
																						.getActivity());
																		previousChapters.get(i)
																				.save(AudioLibraryFragment.this
																						.getActivity());
																	}

																} else {
																	// On a first open, one record is created per server
																	// file, paired with the chapter info at the same
																	// index, and saved.
																	final List<ObAudioChapterData> chapters = new ArrayList<ObAudioChapterData>();

																	for (int i = 0; i < audioFileInfos.size(); i++) {
																		chapters.add(new ObAudioChapterData(userData,
																				audioFileInfos.get(i), audioChapterInfos
																						.get(i)));

																		((ObAudioChapterData) chapters.get(i))
																				.save(AudioLibraryFragment.this
																						.getActivity());
																	}

																}
																// The book is built from the server lists and
																// attached to the item; openPlayer runs from this
																// worker thread.
																currentAudio = new AudioBook(libraryInfos
																		.get(position), response.getData().getItems(),
																		e.getData().getItems());
																libraryItems.get(position).setSource(currentAudio);
																// While the fragment is paused, the data is still
																// saved but the player isn't opened.
																if (isResumed) {
																	openPlayer(0, currentAudio, position);
																}

															}
														});
														t.start();

													}

												}
											});
								}

							}
						});

					}
				}
			}
		}

	}

	/**
	 * Written by onPause and onResume on the UI thread and read from the chapter worker thread.
	 */
	private boolean isResumed = true;

	/**
	 * Shows the control bar with cancel and, only in the full library, the show-removed button. It
	 * then loads local records synchronously and shows badges without counts.
	 */
	private void showLibraryMode() {
		controlBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		showLibraryButton.setVisibility(View.GONE);

		if (!playedOnly) {
			showRemovedButton.setVisibility(View.VISIBLE);
		}
		showingRemoved = false;
		this.loadLibrary();

		libraryAdapter.showBadge();
		libraryAdapter.setCountVisible(false);
		libraryAdapter.notifyDataSetChanged();

	}

	/**
	 * Switches to the removed list; counts are shown because showingRemoved is now true.
	 */
	private void showRemovedMode() {
		controlBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		showRemovedButton.setVisibility(View.GONE);
		showLibraryButton.setVisibility(View.VISIBLE);
		showingRemoved = true;
		this.loadRemovedLibrary();

		libraryAdapter.setCountVisible(showingRemoved);
		libraryAdapter.notifyDataSetChanged();

	}

	/**
	 * Hides the control bar and clears both mode flags. It then reloads from local records if a
	 * server fetch has succeeded, or fetches from the server otherwise.
	 */
	private void exitSelectionMode() {
		controlBar.setVisibility(View.GONE);

		cancelButton.setVisibility(View.GONE);
		showRemovedButton.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);

		libraryAdapter.setCountVisible(false);
		libraryAdapter.hideBadge();
		libraryAdapter.notifyDataSetChanged();
		selectionMode = false;
		showingRemoved = false;
		if (libraryLoaded) {
			this.reloadLibrary(playedOnly);
		} else {
			fetchFromServer(this.getActivity());
		}

	}

	/**
	 * The first parameter is not read. The player is launched with request code 100, which
	 * onActivityResult matches, and nothing happens when the session is logged out.
	 */
	private void openPlayer(int position, AudioBook book, final int pos) {
		playingPosition = pos;
		if (SessionManager.getInstance().getSession().isLoggedIn()) {
			libraryItems.get(pos).setProgress(100f);
			libraryItems.get(pos).refresh();
			currentAudio.activate();
			Intent intent = new Intent(getActivity(), PlaybackActivity.class);
			startActivityForResult(intent, 100);
			isBusy = true;
		}
	}

	private void fetchFromServer(final Context context) {
		// Each fetch uses a new service instance.
		audioApi = new LibraryService("http://audio.example/", "");

		final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest listReq = audioApi.getLibrary(SessionManager.getInstance()
				.getSession().getAccount().getUser(), 2);

		spiceManager.getSpiceManager().execute(listReq, new RequestListener<AudioLibraryResponse>() {

			// On error the grid is rebuilt from local records.
			@Override
			public void onError(ServiceError arg0) {
				reloadLibrary(playedOnly);
			}

			@Override
			public void onSuccess(AudioLibraryResponse libInfo) {
				// Each remote entry is looked up as a local record and saved, and reloadLibrary
				// then rebuilds the grid from those records. A response without an item list only
				// shows a toast.
				libraryLoaded = true;
				libraryInfos = Collections.synchronizedList(new ArrayList<AudioLibraryInfo>());
				libraryItems = new ArrayList<AudioItem>();
				if (libInfo != null && libInfo.getData() != null && libInfo.getData().getItems() != null) {
					for (final AudioLibraryInfo remoteInfo : libInfo.getData().getItems()) {

						ObAudioUserData userData = ObAudioUserData.find(SessionManager.getInstance().getSession()
								.getAccount().getUser().getUserId(), remoteInfo, context);

						if (userData != null && userData.save(context)) {
						}

					}

					reloadLibrary(playedOnly);

				} else {
					Toast.makeText(
							AudioLibraryFragment.this.getActivity(),
							"Something error with your audio book library, please try again or contact Acme's support",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Always asks before opening offline.
	 */
	public void openAudio(final int audioId, final AudioItem item, final Context context) {

		openAudioOrOffline(audioId, item, context, true);

	}

	/**
	 * A book counts as ready when any of its stored chapters is downloaded; for example, 1 of 3
	 * downloaded is enough. The grid item's state is updated to match before either dialog.
	 */
	public void openAudioOrOffline(final int audioId, final AudioItem item, final Context context, boolean askOffline) {

		final ObAudioUserData userData = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount()
				.getUser().getUserId(), audioId, context);
		final AudioLibraryInfo libInfo = userData.getAudioRetrieveLibraryInfo();
		final List<ObAudioChapterData> chapters = userData.getChapters(context);
		boolean ready = false;
		for (ObAudioChapterData chapterData : chapters) {
			if (chapterData.isDownloaded()) {
				ready = true;
				break;
			}
		}

		if (item != null) {
			if (ready) {
				item.disable();

				item.setDownloaded(true);
			} else {
				item.enable();
				item.setDownloaded(false);
			}

			item.resetUpdating();
		}
		// With nothing downloaded, only an informational dialog is shown.
		if (!ready) {

			new AlertDialog.Builder(context)
					.setTitle("Attention")
					.setMessage("Audio file hasn't been download before. Cannot open these audio file(s)")
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					}).create().show();
		} else {
			if (askOffline) {

				// Posted to the UI thread because this is reached from request callbacks.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(context)
								.setMessage("Have a problem with internet accessibility, do you want to open in offline mode?")
								.setTitle("Attention")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										// The offline book gets every stored chapter, not only the
										// downloaded ones.
										final List<AudioChapter> audioChapters = new ArrayList<AudioChapter>();

										for (ObAudioChapterData chapter : chapters) {
											audioChapters.add(chapter.toObAudioChapter());
										}
										AudioBook audioBook = new AudioBook(libInfo);
										audioBook.setChapters(audioChapters);
										audioBook.activate();

										dialog.dismiss();
										final Intent intent = new Intent(context, PlaybackActivity.class);

										// Started with startActivity, not for a result, so
										// onActivityResult isn't called on return.
										context.startActivity(intent);

									}
								}).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										dialog.dismiss();
									}
								}).create().show();
					}
				});

			} else {
				final List<AudioChapter> audioChapters = new ArrayList<AudioChapter>();

				for (ObAudioChapterData chapter : chapters) {
					audioChapters.add(chapter.toObAudioChapter());
				}
				AudioBook audioBook = new AudioBook(libInfo);
				audioBook.setChapters(audioChapters);
				audioBook.activate();

				final Intent intent = new Intent(context, PlaybackActivity.class);

				context.startActivity(intent);

			}
		}
	}

	/**
	 * Empties the infos, the items and the adapter without posting anything to the handler.
	 */
	public void clearLibrary() {
		libraryInfos.clear();
		libraryItems.clear();
		libraryAdapter.clear();
	}

	/**
	 * Values for the state field, which starts as IDLE.
	 */
	public static enum PlaybackState {

		IDLE, PAUSE, DOWNLOADING
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the chapter worker from opening the player while paused.
		isResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are re-attached on every resume because a started playback detaches them.
		bindItemListeners();
		isResumed = true;
	}

	/**
	 * Both listener variants sync on confirm and open the removed view on neutral; they differ
	 * only in which string resource the cancel action navigates to.
	 */
	private void showEmptyView() {
		ButtonBar.ButtonBarListener buttonBarListener;
		if (playedOnly) {
			buttonBarListener = new ButtonBar.ButtonBarListener() {

				@Override
				public void onConfirm() {
					syncLibrary();
				}

				@Override
				public void onCancel() {

					if (FragmentTabs.categoryEnabled) {
						ShopManager.getInstance().getNavigator()
								.navigate(getActivity().getResources().getString(
										R.string.empty_played_destination),
										AudioLibraryFragment.this.getResources().getString(
												R.string.shop_tab_name));
					}
				}

				@Override
				public void onNeutral() {
					contentContainer.removeAllViews();

					controlBar.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.VISIBLE);
					if (!playedOnly) {
						showRemovedButton.setVisibility(View.VISIBLE);
					}
					bottomBar.setVisibility(View.VISIBLE);
					contentContainer.addView(gridView);
					showRemovedMode();
				}
			};

		} else {
			buttonBarListener = new ButtonBar.ButtonBarListener() {

				@Override
				public void onConfirm() {
					syncLibrary();
				}

				@Override
				public void onCancel() {

					if (FragmentTabs.categoryEnabled) {
						ShopManager.getInstance().getNavigator()
								.navigate(getActivity().getResources().getString(
										R.string.empty_library_destination),
										AudioLibraryFragment.this.getResources().getString(
												R.string.shop_tab_name));
					}
				}

				@Override
				public void onNeutral() {
					contentContainer.removeAllViews();

					controlBar.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.VISIBLE);
					if (!playedOnly) {

						showRemovedButton.setVisibility(View.VISIBLE);
					}
					bottomBar.setVisibility(View.VISIBLE);
					contentContainer.addView(gridView);
					showRemovedMode();
				}
			};
		}

		// The bar is built once, so only the listener from the first call is passed to it.
		if (emptyView == null) {
			emptyView = new ButtonBar(this.getActivity(), 4, buttonBarListener);
		}
		// The played view changes the neutral visibility and uses its own cancel text.
		if (playedOnly) {
			emptyView.setNeutralVisibility(8);
			emptyView.setCancelText(this.getResources().getString(R.string.empty_played_cancel_text));
		}
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				contentContainer.removeAllViews();

				contentContainer.addView(emptyView);

			}
		});
	}

	/**
	 * Sends each record's remove flag, timestamp and book id as one batch. Clearing mustUpdate is
	 * left to the caller's listener.
	 */
	public void syncUpdates(List<ObAudioUserData> userData, com.octo.android.robospice.request.listener.RequestListener<ValueResponse> requestListener) {
		List<SyncItem> items = new ArrayList<SyncItem>();
		for (ObAudioUserData data : userData) {
			items.add(new SyncItem(data.isRemove(), data.getTimestamp(), data.getAudiobookId()));
		}
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = audioApi.syncLibrary(
				SessionManager.getInstance().getSession().getAccount().getUser().getUserId(), items);
		spiceManager.getSpiceManager().execute(request, requestListener);
	}

	/**
	 * Consumes the back press only in selection mode, which it leaves.
	 */
	public boolean handleBackPressed() {

		boolean handled = false;
		if (selectionMode) {
			handled = true;
			exitSelectionMode();

		}
		return handled;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 100 comes from openPlayer. The bounds check against the adapter count guards
		// against a list that changed while the player was open.
		if (requestCode == 100) {
			if (playingPosition >= 0 && playingPosition < libraryAdapter.getCount()) {
				libraryItems.get(playingPosition).setDownloaded(true);
				libraryAdapter.notifyDataSetChanged();
			}
		}
	}
}
