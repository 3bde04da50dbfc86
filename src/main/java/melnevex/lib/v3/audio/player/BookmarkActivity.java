/*
 * Full-screen list of the current audiobook's bookmarks, loaded with ObAudioBookmark.findAll on
 * the audiobook_id column. setupViews builds the list, one shared ConfirmDialog and the adapter,
 * then wires the taps. A tap plays a bookmark by closing the screen and broadcasting its time and
 * chapter. A long tap or a row's delete icon asks for confirmation, then deletes and reloads. The
 * bookmarks field and the adapter's list are kept in step by reloadBookmarks, and updateEmptyView
 * toggles the placeholder from that same field.
 */
package melnevex.lib.v3.audio.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.R;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.model.ObAudioBookmark;

public class BookmarkActivity extends Activity  {
	private ListView bookmarkList;
	private BookmarkAdapter adapter;
	private ImageView emptyView;
	private List<ObAudioBookmark> bookmarks = new ArrayList<ObAudioBookmark>();
	private ConfirmDialog confirmDialog;
	/**
	 * Captured by the anonymous listeners below, so they can pass an Activity context to dialogs
	 * and queries.
	 */
	private Context context = this;
	private String tag = "BookmarkActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmark_activity);
		setupViews();
	}

	private void setupViews() {
		List<Object> params = new ArrayList<Object>();
		// The single query parameter is bound to the audiobook_id column, so
		// AudioBook.getCurrent() must return a book when this screen opens.
		params.add(AudioBook.getCurrent().getBookId());
		this.bookmarks = ObAudioBookmark.findAll("audiobook_id", params, context);
		updateEmptyView();
		// One ConfirmDialog serves both delete paths, and each show replaces the Runnables it will
		// run.
		confirmDialog = new ConfirmDialog();
		adapter = new BookmarkAdapter(context, R.layout.bookmark_row, bookmarks);
		adapter.setDeleteListener(new BookmarkAdapter.DeleteListener() {
									@Override
									public void onDelete(final int position) {									
										confirmDialog.show(context, "Delete bookmark?", "Are you sure?",
												"Cancel", "OK", new Runnable() {									 
													@Override
													public void run() {
														deleteBookmark(position);
														reloadBookmarks();
														confirmDialog.dismiss();
													}
												}, new Runnable() {
													
													@Override
													public void run() {
														confirmDialog.dismiss();
														
													}
												});
										
									}
				});
		// The view with id bookmarkBackButton is held as emptyView and closes the screen through
		// listenerA.
		emptyView = (ImageView) findViewById(R.id.bookmarkBackButton);
		bookmarkList = (ListView) findViewById(R.id.bookmarkList);

		bookmarkList.setAdapter(adapter);

		View.OnClickListener listenerA 		    = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			};
			AdapterView.OnItemClickListener listenerB 	= new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					playBookmark(position);
				}
			};
			AdapterView.OnItemLongClickListener listenerC		= new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
				{
					confirmDialog.show(context, "Delete bookmark?", "Are you sure?", "Cancel", "OK",
							new Runnable() {
								
								@Override
								public void run() {
									deleteBookmark(position);
									confirmDialog.dismiss();
								}
							}, new Runnable() {
								
								@Override
								public void run() {
									confirmDialog.dismiss();									
								}
							});
					
					// Returning true consumes the long press, so listenerB's play action does not
					// also fire for it.
					return true;
				}
			};
		bookmarkList.setOnItemLongClickListener(listenerC);
		bookmarkList.setOnItemClickListener(listenerB);
		emptyView.setOnClickListener(listenerA);
	}

	/**
	 * Deletes by list position, so position must index the same list the adapter shows. The reload
	 * afterwards re-queries storage so that indices match the new rows.
	 */
	private void deleteBookmark(int position) {
		bookmarks.get(position).delete(this.context);
		reloadBookmarks();
	}

	// Interact with Player
	private void playBookmark(int position)
	{
		// finish runs first, but the Intent is still built and sent within this same call.
		finish();
		
		// The player side receives the bookmark's time under the key PAUSE and its chapter under
		// STOP, by broadcast rather than a direct call.
		Intent i = new Intent("ACTION_PLAYBOOKMARK");
		i.putExtra("PAUSE", bookmarks.get(position).getTime());
		i.putExtra("STOP", bookmarks.get(position).getChapter());
		context.sendBroadcast(i);
	}
	
	/**
	 * Hands the fresh list to the adapter through setBookmarks.
	 */
	private void reloadBookmarks(){
		List<Object> params = new ArrayList<Object>();
		params.add(AudioBook.getCurrent().getBookId());
		this.bookmarks = ObAudioBookmark.findAll("audiobook_id", params, context);
		updateEmptyView();
		adapter.setBookmarks(bookmarks);
	}

	public void updateEmptyView()
	{
		// Checked after every load so the placeholder tracks the latest query; for example,
		// deleting the last bookmark shows it.
		if (bookmarks.isEmpty()) findViewById(R.id.bookmarkEmptyView).setVisibility(View.VISIBLE);
		else findViewById(R.id.bookmarkEmptyView).setVisibility(View.GONE);		
	}
}
