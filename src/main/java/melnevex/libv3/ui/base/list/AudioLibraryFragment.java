/*
 * Shows the user's audiobook library as a sortable list and plays a chosen title. loadData fetches
 * the library once through the SpiceManager, saves a stored record for each returned item, then
 * fills the list from the records in local storage. Later loads and refreshes read only local
 * storage. A click runs downloadAndPlay, which chains a download-link request and a chapter
 * request, then on a background thread saves chapter records, builds the AudioBook and opens
 * PlaybackActivity. The SpiceManager is started in onStart and told to stop in onStop, so requests
 * run between those two calls.
 */
package melnevex.libv3.ui.base.list;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.audio.AudioFileInfo;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryInfo;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryResponse;
import melnevex.lib.ookbeeme.service.audio.ChapterList;
import melnevex.lib.ookbeeme.service.audio.ChapterListResponse;
import melnevex.lib.ookbeeme.service.audio.LibraryItemList;
import melnevex.lib.ookbeeme.service.audio.LibraryItemListResponse;
import melnevex.lib.ookbeeme.service.audio.LibraryPage;
import melnevex.lib.ookbeeme.service.audio.LibraryService;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.PlaybackActivity;

public class AudioLibraryFragment extends SortableListFragment<ObAudioUserData>
{
	/**
	 * Remote client for the library, download-link and chapter requests; every call passes the
	 * current session's credentials.
	 */
	private LibraryService libraryApi = new LibraryService( "http://audio-user.example/", "" );
	/**
	 * Executes the service requests and calls their listeners; it is bound to the activity in
	 * onStart and released in onStop.
	 */
	private SpiceManager spiceManager = new SpiceManager( JacksonSpringAndroidSpiceService.class );
	/**
	 * Set on the background thread just before playback opens, holding the player built for the
	 * last book chosen.
	 */
	private AudioBook audioPlayer;
	
	/**
	 * Becomes true only after a response carrying a page of items, so a failed or empty fetch is
	 * tried again on the next loadData.
	 */
	private boolean loaded = false;
	
	@Override
	public void loadData() {
		if (!loaded) {
			com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = libraryApi.getLibrary( 
				SessionManager.getInstance().getSession().getAccount().getCredentials(),
				2
			);
			spiceManager.execute( request, new com.octo.android.robospice.request.listener.RequestListener(){
				@Override
				public void onRequestSuccess( Object resp )
				{
					handleLibrary( (AudioLibraryResponse)resp );
				}
				@Override
				public void onRequestFailure( com.octo.android.robospice.persistence.exception.SpiceException ex )
				{
					
				}
				
				public void handleLibrary( AudioLibraryResponse resp )
				{


                    List<ObAudioUserData> visibleItems = new ArrayList<ObAudioUserData>();
                    List<AudioLibraryInfo> libraryInfos = new ArrayList<AudioLibraryInfo>();
                    // A missing response, data or item list counts as a failure: the toast is
                    // shown and the list is left as it was.
                    if (resp != null && resp.getData() != null && ((LibraryPage)resp.getData()).getItems() != null) {
                        loaded = true;
                        for ( AudioLibraryInfo d : ((LibraryPage)resp.getData()).getItems() ) {
                            // Each returned item is matched to a stored record for this user, and
                            // only non-null results are saved.
                            ObAudioUserData data = ObAudioUserData.find( SessionManager.getInstance().getSession().getAccount().getCredentials().getUserId(), d, getActivity() );
                            if (data != null) data.save( getActivity() );
                        }

                        // The list comes from storage, not from the response, so records saved
                        // earlier but absent from this response still appear.
                        final List<ObAudioUserData> books = ObAudioUserData.findAll(
                                SessionManager.getInstance().getSession().getAccount().getCredentials().getUserId(),
                                getActivity() );
                        // Only this first-load path drops records flagged as removed.
                        for (ObAudioUserData book : books) {
                            if (book.isRemove() == false) visibleItems.add( book );
                        }

                        setItems4( visibleItems );
                    } else {
                        Toast.makeText(getActivity(), "Something error with your audio book library, please try again or contact Acme's support", Toast.LENGTH_SHORT).show();
                    }
					

				}
			});
		} else {
            // This path and onRefresh keep removed records, and isSelectable marks them as
            // unavailable.
            final List<ObAudioUserData> books = ObAudioUserData.findAll( 
                SessionManager.getInstance().getSession().getAccount().getCredentials().getUserId(),
                getActivity() );
			setItems4( books );
		}
	}
	/**
	 * Rebuilds the list from local storage with no network call; onAction relies on this after
	 * flagging removals.
	 */
	@Override
	public void onRefresh() {
		final List<ObAudioUserData> books = ObAudioUserData.findAll( 
				SessionManager.getInstance().getSession().getAccount().getCredentials().getUserId(),
				getActivity() );
		setItems4( books );
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Binds the request service to the current activity so the calls in loadData and
		// downloadAndPlay can execute.
		spiceManager.start( this.getActivity() );
	}
	@Override
	public void onStop() {
		super.onStop();
		// Releases the request service while the fragment is not visible, pairing with start in
		// onStart.
		spiceManager.shouldStop();
	}

	@Override
	public List<ItemComparator<ObAudioUserData>> createSortOptions() {
		// The order of entries is the order of the sort options; each pick returns whichever of
		// two items should come first, as ListSorter expects.
		List<ItemComparator<ObAudioUserData>> comparators = new ArrayList<ItemComparator<ObAudioUserData>>();
		comparators.add( new ItemComparator<ObAudioUserData>(){
			public String getName()
			{
				return "A to Z";
			}
			@Override
			public ObAudioUserData pick( ObAudioUserData first, ObAudioUserData second)
			{
				// Ties go to first, so under ListSorter an item with an equal title lands ahead of
				// those already sorted; two books titled Z come out with the later one first.
				return (first.getTitle().compareTo( second.getTitle() ) <= 0) ? first : second;
			}
		});
		comparators.add( new ItemComparator<ObAudioUserData>(){
			public String getName()
			{
				return "Z to A";
			}
			@Override
			public ObAudioUserData pick( ObAudioUserData first, ObAudioUserData second)
			{
				// Reverses the comparison, and ties again go to first, so equal titles also come
				// out in reverse input order.
				return (first.getTitle().compareTo( second.getTitle() ) >= 0) ? first : second;
			}
		});
		return comparators;
	}

	@Override
	public String getTitle( ObAudioUserData item ) {
		return item.getTitle();
	}

	@Override
	public String getSubtitle( ObAudioUserData item ) {
		return item.getAuthor();
	}

	@Override
	public String getImageUrl( ObAudioUserData item ) {
		return item.getImageUrl();
	}

	@Override
	public boolean isSelectable( ObAudioUserData item ) {
		// Removed records still appear on the non-first-load paths but cannot be selected.
		return !item.isRemove();
	}

	@Override
	public boolean hasSubItems( ObAudioUserData item ) {
		// No nested entries, which matches getSubItems returning null.
		return false;
	}

	@Override
	public List<ObAudioUserData> getSubItems( ObAudioUserData item ) {
		return null;
	}

	@Override
	public void onItemClick( View view, int position, final ListItem<ObAudioUserData> item )
	{
		Toast.makeText(getActivity(), "click " + item.getItem().getTitle(), Toast.LENGTH_SHORT).show();

		// Starts the download-and-play chain; refreshAdapter then redraws the row that
		// downloadAndPlay has just marked selected.
		downloadAndPlay( item );
		this.refreshAdapter();
	}

	@Override
	public boolean onAction( String action, List<ListItem<ObAudioUserData>> selectedItems )
	{
		boolean result = false;
		// Only "Remove" is handled, and any other action returns false.
		if (action.equals("Remove")) {
			
			for ( final ListItem<ObAudioUserData> item : selectedItems ) {

				// Removal only sets a flag and saves it, so the record stays in storage and comes
				// back as unselectable after onRefresh.
				item.getItem().setRemove(true);
				item.getItem().save( getActivity() );
			}
			this.onRefresh();
			this.refreshAdapter();
			// Switches back to single selection once the batch action is done.
			this.setSelectionMode( SelectionMode.SINGLE );
			result = true;
		}
		return result;
	}
	@Override
	public List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		// The only action offered; its string must match the check in onAction.
		actions.add( "Remove" );
		return actions;
	}
	private void downloadAndPlay( final ListItem<ObAudioUserData> item )
	{
		// Clicks stay disabled until the chain ends, either when a request fails or after playback
		// is launched.
		setClickEnabled( false );
		final ObAudioUserData book = item.getItem();

		// Selection and progress serve as the row's busy indicator: progress is 50 after the
		// download link, 100 after the chapters, and back to 0 on failure.
		item.setSelected( true );
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest downloadRequest = libraryApi.getDownloadLink( 
				SessionManager.getInstance().getSession().getAccount().getCredentials(), 
				book.getAudiobookId(), 
				2
			);
		spiceManager.execute( downloadRequest, new com.octo.android.robospice.request.listener.RequestListener(){
			@Override
			public void onRequestSuccess( Object resp )
			{
				handleDownload( (LibraryItemListResponse) resp );
			}
			@Override
			public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException ex)
			{
				// Either failing request undoes the busy state and re-enables clicks, and no
				// message is shown.
				item.setSelected( false );
				item.setProgress( 0 );
				setClickEnabled( true );
			}
			public void handleDownload( final LibraryItemListResponse resp )
			{
				item.setProgress( 50 );

				((LibraryItemList) resp.getData()).getItems();

				// Chapters are requested only after the download link has arrived, so resp is
				// available to the chapter handler and to the thread below.
				com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest chapterRequest = libraryApi.getChapters( 
						SessionManager.getInstance().getSession().getAccount().getCredentials(), 
						book.getAudiobookId(), 
						2
				);
				spiceManager.execute( chapterRequest, new com.octo.android.robospice.request.listener.RequestListener(){
					@Override
					public void onRequestSuccess( Object response )
					{
						handleChapters( (ChapterListResponse)response );
					}
					@Override
					public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException ex)
					{
						item.setSelected( false );
						item.setProgress( 0 );
						setClickEnabled( true );
					}

					public void handleChapters( final ChapterListResponse chapterResponse )
					{
						item.setProgress(100);
						// Storage work and player setup run off the main thread at background
						// priority.
						Thread thread = new Thread( new Runnable(){
							public void run()
							{
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								// chapters holds the downloaded file entries and chapterItems the
								// chapter details. Both are read by the same index, so they are
								// treated as parallel lists.
								List<AudioFileInfo> chapters = ((LibraryItemList) resp.getData()).getItems();
								List<AudioChapterInfo> chapterItems = ((ChapterList) chapterResponse.getData()).getItems();

								// save the values
								ObAudioUserData user = ObAudioUserData.find( 
									SessionManager.getInstance().getSession().getAccount().getCredentials().getUserId(), 
									book.getAudiobookId(), 
									getActivity() 
								);
								List<ObAudioChapterData> chapterEntries = user.getChapters( getActivity() );
								// When chapter entries are already stored, each one is updated
								// from the file with the matching number; otherwise a new entry is
								// created for every file.
								if (chapterEntries.size() > 0) {
									// Only as many entries as there are files are visited; for
									// example, 5 stored entries and 3 files update at most the
									// first 3.
									int count = (chapterEntries.size() < chapters.size()) ? chapterEntries.size() : chapters.size();
									int chIndex = 0;
									for (int i = 0; i < count; i++) {
										// advance to the downloaded entry whose number matches this chapter
										int tries = 0;
										// The search is circular and starts where the last match
										// was found, so lists in the same order match in one step
										// each. Example: with entries for chapters 2 and 3 and
										// files numbered 1, 2, 3, chIndex moves from 0 to 1 for
										// chapter 2, then from 1 to 2 for chapter 3.
										while (tries < chapters.size() && chapterEntries.get(i).getChapter() != chapters.get(chIndex).getNumber()) {
											chIndex = (chIndex + 1) % chapters.size();
											tries++;
										}
										// After a full lap with no file of that number, the entry
										// is left unchanged.
										if (tries == chapters.size()) continue;

										chapterEntries.get(i).update( chapters.get(chIndex), chapterItems.get(chIndex), getActivity() );

										chapterEntries.get(i).save( getActivity() );
									}
								} else {
									List<ObAudioChapterData> cps = new ArrayList<ObAudioChapterData>();
									for (int i = 0; i < chapters.size(); i++) {
										// Relies on chapterItems having at least as many entries
										// as chapters, index for index.
										ObAudioChapterData cp = new ObAudioChapterData( user, chapters.get(i), chapterItems.get(i)  );
										cps.add( cp );

										cp.save( getActivity() );
									}
								}


								// The player is built from the response lists directly, not from
								// the records saved above.
								audioPlayer = new AudioBook( 
									book.getAudioRetrieveLibraryInfo(),
									((LibraryItemList) resp.getData()).getItems(),
									((ChapterList) chapterResponse.getData()).getItems()
								);
								audioPlayer.activate();
								
								Intent playIntent = new Intent( getActivity(), PlaybackActivity.class );
								// Playback opens only after the chapter records are saved and the
								// player has been activated.
								startActivityForResult( playIntent, 100 );

								// Clearing the busy state here ends the click lock set at the
								// start of the chain.
								item.setSelected( false );
								setClickEnabled( true );
							}
						});

						thread.start();
					};
				});
			};
		});
	}
}
