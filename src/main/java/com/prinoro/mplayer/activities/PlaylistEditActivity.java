/*
 * Lets the user create a playlist or edit an existing one, with storage calls going through
 * MusicStoreManager. onCreate reads the intent action and the optional playlist id, then a worker
 * thread loads two lists and posts MSG_INITIALISED so that initUi runs on the UI thread. The first
 * list holds the playlist's songs, all checked; the second holds every other song, unchecked. The
 * user unchecks songs to drop them, or slides in the add panel and checks songs to append. On OK,
 * a new playlist row is inserted if needed, and savePlaylist diffs the list: unchecked stored
 * songs are deleted and checked appended songs are added.
 */
package com.prinoro.mplayer.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.utils.MusicStoreManager;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.SongListItem;
import com.prinoro.mplayer.views.PlSongListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistEditActivity extends Activity implements TextWatcher, AdapterView.OnItemClickListener {
	
	/**
	 * onCreate compares the launching intent's action with these two constants; an edit request
	 * also reads FLD_PLAYLIST_ID.
	 */
	public final static String ACTION_NEW_PLAYLIST = "com.prinoro.mpro.NEW_PLAYLIST";
	
	public final static String ACTION_EDIT_PLAYLIST = "com.prinoro.mpro.EDIT_PLAYLIST";
	
	public final static String FLD_PLAYLIST_ID = "PLAYLIST_ID";

	/**
	 * Sent by initThreadFunc to mHandler once all lists are filled.
	 */
	private final static int MSG_INITIALISED = 1;
	
	private final static int MENU_ITEM_MULTIPLE_SEL = Menu.FIRST;
	
	private final static int MENU_ITEM_SELECT_ITEMS = Menu.FIRST + 1;
	
	private final static int MENU_ITEM_UNSELECT_ITEMS = Menu.FIRST + 2;
	
	/**
	 * Values for mRequest, which stays 0 when the action matches neither constant.
	 */
	public final static int REQ_NEW_PLAYLIST = 1;
	
	public final static int REQ_EDIT_PLAYLIST = 2;
	
	private int mRequest = 0;
	
	/**
	 * -1 means no playlist: it is taken from the intent extra on edit, or set by createPlaylist on
	 * a new request.
	 */
	private long mPlaylistId = -1;

	private EditText mPlNameEdit;
	
	private ImageView mAddSongIcon;

	private View mAddSongsView;
	
	private CheckBox mPlEditAllSongsCheckbox;

	private ListView mPlSongListView;

	private ListView mAddSongListView;
	
	/**
	 * True from the start to the end of a slide animation; onKeyUp handles no key while it is set.
	 */
	private boolean mAnimating = false;
	
	private Animation mSlideRightIn = null;
	
	private Animation mSlideRightOut = null;
	
	/**
	 * Song details keyed by song id and shared by both adapters; list items carry only an id and a
	 * selected flag.
	 */
	private Map<Long, SongInfo> mAllSongList = new HashMap<Long, SongInfo>();
	
	/**
	 * Stored songs come first and are followed by songs moved in from mAddSongItemList; selected
	 * means keep or add.
	 */
	private List<SongListItem> mPlSongItemList = new ArrayList<SongListItem>();
	
	private List<SongListItem> mAddSongItemList = new ArrayList<SongListItem>();
	
	/**
	 * Split index: items below it came from the stored playlist and items from it on were added
	 * this session, e.g. 5 loaded songs give 5. savePlaylist depends on this split.
	 */
	private int mPosInPlSongIdList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pl_edit_view);
		
		mPlNameEdit = (EditText) findViewById(R.id.pl_edit_name_edit);
		mPlNameEdit.addTextChangedListener(this);
		
		mAddSongIcon = (ImageView) findViewById(R.id.pl_edit_add_song_icon);
		
		mPlEditAllSongsCheckbox = (CheckBox) findViewById(R.id.pl_edit_all_songs_checkbox);
		
		mAddSongsView = findViewById(R.id.pl_add_songs_view);
		
		mPlSongListView = (ListView) findViewById(R.id.pl_edit_song_list_view);
		mPlSongListView.setOnItemClickListener(this);
		
		mAddSongListView = (ListView) findViewById(R.id.pl_edit_add_song_list);
		mAddSongListView.setOnItemClickListener(this);
		
		//get the request
		Intent requestIntent = getIntent();
		String action = requestIntent.getAction();
		// Any other action leaves mRequest at 0 and mPlaylistId at -1.
		if(action.equals(ACTION_NEW_PLAYLIST)) {
			mRequest = REQ_NEW_PLAYLIST;
		} else if(action.equals(ACTION_EDIT_PLAYLIST)) {
			mRequest = REQ_EDIT_PLAYLIST;
			mPlaylistId = requestIntent.getLongExtra(FLD_PLAYLIST_ID, -1);
		}
		
		//set up the ui rsc in a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				initThreadFunc();
			}
		}).start();
	}


	@Override
	public void onDestroy() {
		mAllSongList.clear();
		mAddSongItemList.clear();
		mPlSongItemList.clear();
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// During a slide, result stays false and super is not called, so the key is dropped.
		if (!mAnimating) {
			// Back closes the add panel instead of leaving the activity.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && mAddSongsView.isShown()) {
				hideAddSongsView();
				result = true;
			} else {
				result = super.onKeyUp(keyCode, event);
			}
		}
		
		return result;
	}


	/**
	 * Runs on the worker thread and writes the shared collections that the UI thread reads only
	 * after the message is handled.
	 */
	public void initThreadFunc() {
		ContentResolver contentResolver = getContentResolver();
		long[] previousAddedList = null;
		
		if (mPlaylistId != -1) {
			Cursor cursor = MusicStoreManager.getPlaylistSongList(
					contentResolver, mPlaylistId);

			if ((cursor != null) && cursor.moveToFirst()) {
				long songId;
				String title;
				String artist;
				int duration;
				long albumId;
				SongInfo info;
				int added = 0;

				// Collects the ids already in the playlist so that the second query can exclude
				// them.
				previousAddedList = new long[cursor.getCount()];
				do {
					songId = cursor.getLong(MusicStoreManager.FIELD_SONG_ID);
					title = cursor.getString(MusicStoreManager.FIELD_SONG_TITLE);
					artist = cursor.getString(MusicStoreManager.FIELD_SONG_ARTIST);
					duration = cursor.getInt(MusicStoreManager.FIELD_SONG_DURATION);
					albumId = cursor.getLong(MusicStoreManager.FIELD_SONG_ALBUM_ID);
					
					info = new SongInfo(songId, title, artist, null, duration,
							albumId, null);
					mAllSongList.put(songId, info);
					
					mPlSongItemList.add(new SongListItem(songId, true));
					previousAddedList[added++] = songId;
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// previousAddedList stays null for a new playlist or when the stored playlist returned no
		// rows.
		Cursor cursor = MusicStoreManager.getAllSongListEx(contentResolver,
				previousAddedList);
		if ((cursor != null) && cursor.moveToFirst()) {
			long songId;
			String title;
			String artist;
			int duration;
			long albumId;
			SongInfo info;

			do {
				songId = cursor.getLong(MusicStoreManager.FIELD_SONG_ID);
				title = cursor.getString(MusicStoreManager.FIELD_SONG_TITLE);
				artist = cursor.getString(MusicStoreManager.FIELD_SONG_ARTIST);
				duration = cursor.getInt(MusicStoreManager.FIELD_SONG_DURATION);
				albumId = cursor.getLong(MusicStoreManager.FIELD_SONG_ALBUM_ID);
				
				info = new SongInfo(songId, title, artist, null, duration,
						albumId, null);
				mAllSongList.put(songId, info);
				
				mAddSongItemList.add(new SongListItem(songId, false));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		// Fixed here before any additions, so it counts only stored songs.
		mPosInPlSongIdList = mPlSongItemList.size();
		mHandler.sendMessage(mHandler.obtainMessage(MSG_INITIALISED));
	}
	
	
	public void initUi() {
		
		// An edit request without a usable id is cancelled.
		if ((mRequest == REQ_EDIT_PLAYLIST) && (mPlaylistId == -1)) {
			//invalid playlist id
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			//enable the add icon only if there are songs left to add
			mAddSongIcon.setEnabled(!mAddSongItemList.isEmpty());
			
			if (mRequest == REQ_EDIT_PLAYLIST) {
				initEditView();
			}
		}
	}
	
	
	/**
	 * Every loaded item starts selected, so the header checkbox starts checked whenever there is
	 * at least one song.
	 */
	private void initEditView() {
		String plName = MusicStoreManager.getPlaylistTitle(
				getContentResolver(), mPlaylistId);
		mPlNameEdit.setText(plName);

		if (mPlSongItemList.size() > 0) {
			mPlEditAllSongsCheckbox.setEnabled(true);
			mPlEditAllSongsCheckbox.setChecked(true);
		}
		// For a new playlist no adapter is set here; addSelectedSongsIntoPlaylist creates it on
		// the first add.
		mPlSongListView.setAdapter(new PlSongListAdapter(this, mAllSongList,
				mPlSongItemList));
	}
    
	
	@Override
	public void afterTextChanged(Editable s) {
		//nothing to do
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		//nothing to do
	}
	

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//nothing to do
	}
	
	
	public void onPlaylistAddSongIconClicked(View v) {
		showAddSongsView();
	}
	
	
	public void onPlaylistEditOkClicked(View v) {
		// An empty name is refused and the activity stays open.
		if (mPlNameEdit.getText().length() == 0) {
			Toast.makeText(this, R.string.error_empty_playlist_name, Toast.LENGTH_LONG).show();
		} else {
			// A new playlist is inserted first, and a failed insert cancels the activity; an edit
			// request goes straight to savePlaylist.
			if ((mRequest == REQ_NEW_PLAYLIST) && !createPlaylist()) {
				setResult(RESULT_CANCELED, null);
				finish();
			} else {
				savePlaylist();
				setResult(RESULT_OK, null);
				finish();
			}
		}
	}
	
	
	public void onAddSongsViewOkClicked(View v) {
		hideAddSongsView();
		// The songs are moved after the hide animation starts; the adapter of the add list is
		// detached only when that animation ends.
		addSelectedSongsIntoPlaylist();
	}

	
	public void onAllSongsCheckboxClicked(View v) {
		CheckBox checkBox = (CheckBox) v;
		boolean checked = checkBox.isChecked();
		ListView listView;
				
		// The header checkbox acts on whichever list is showing.
		if (mAddSongsView.isShown()) {
			listView = mAddSongListView;
		} else {
			listView = mPlSongListView;
		}

		PlSongListAdapter adapter = (PlSongListAdapter) listView.getAdapter();
		adapter.setAllItemSelected(checked);
		
		// Only visible rows exist as child views, so children are indexed relative to the first
		// visible position: positions 10 to 14 map to children 0 to 4.
		int firstVisPos = listView.getFirstVisiblePosition();
		int lastVisPos = listView.getLastVisiblePosition();
		for (int index = firstVisPos; index <= lastVisPos; index++) {
			View itemView = listView.getChildAt(index - firstVisPos);
			
			checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
			checkBox.setChecked(checked);
		}
	}
	
	
	public void onPlaylistSongListCheckboxClicked(View v) {
		ListView listView;
		
		if (mAddSongsView.isShown()) {
			listView = mAddSongListView;
		} else {
			listView = mPlSongListView;
		}

		PlSongListAdapter adapter = (PlSongListAdapter)listView.getAdapter();		
		//iterate for all the visible list item
		int firstVisPos = listView.getFirstVisiblePosition();
		int lastVisPos = listView.getLastVisiblePosition();
		for(int index = firstVisPos; index <= lastVisPos; index++) {
			View itemView = listView.getChildAt(index - firstVisPos);
			
			CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
			
			// Matches the tapped checkbox against the visible rows to find its position in the
			// adapter.
			if(checkBox == v) {
				adapter.setItemSelected(index, ((CheckBox) v).isChecked());
				break;
			}
		}
		
		// The header checkbox mirrors whether every item is now selected.
		CheckBox checkBox = (CheckBox) findViewById(
				(mAddSongsView.isShown()) ? R.id.pl_add_songs_all_songs_checkbox :
						R.id.pl_edit_all_songs_checkbox);
		checkBox.setChecked(adapter.isAllItemSelected());
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		
		// Tapping a row toggles its checkbox just as tapping the box itself would.
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		PlSongListAdapter listAdapter = (PlSongListAdapter) adapter.getAdapter();
		boolean checked = !checkBox.isChecked();
		
		listAdapter.setItemSelected(position, checked);
		checkBox.setChecked(checked);
		checkBox = (CheckBox) findViewById(
						(mAddSongsView.isShown()) ? R.id.pl_add_songs_all_songs_checkbox :
								R.id.pl_edit_all_songs_checkbox);
		checkBox.setChecked(listAdapter.isAllItemSelected());
	}


	private boolean createPlaylist() {
		String name = mPlNameEdit.getText().toString();
		mPlaylistId = MusicStoreManager.insertPlaylist(getContentResolver(),
				name);
		// insertPlaylist returns -1 on failure, which makes this false.
		return (mPlaylistId != -1);
	}

	
	private void savePlaylist() {
		ContentResolver contentResolver = getContentResolver();
		
		String name = mPlNameEdit.getText().toString();
		
		MusicStoreManager.setPlaylistName(contentResolver, mPlaylistId, name);

		//update song list
		PlSongListAdapter adapter = (PlSongListAdapter)mPlSongListView
				.getAdapter();
		// The adapter is null only when the playlist list was never shown, so there are no songs
		// to save.
		if (adapter != null) {
			//first remove songs
			int index;
			int removeListSize = 0;
			// Counts the unchecked songs among those loaded from storage.
			for (index = 0; index < mPosInPlSongIdList; index++) {
				if (!mPlSongItemList.get(index).selected) {
					removeListSize++;
				}
			}

			// When every stored song is unchecked, a single delete clears the playlist. With
			// mPosInPlSongIdList at 0, as for a new playlist, both counts are 0 and this branch
			// still runs.
			if (removeListSize == mPosInPlSongIdList) {
				MusicStoreManager.deleteAllInPlaylist(contentResolver, mPlaylistId);
			} else if (removeListSize > 0) {
				SongListItem listItem;
				// Example: 5 stored songs with 2 unchecked give a removal array of 2 ids.
				long[] removeList = new long[removeListSize];
				int removeListPos = 0;
				
				for (index = 0; index < mPosInPlSongIdList; index++) {
					listItem = mPlSongItemList.get(index);
					
					if (!listItem.selected) {
						removeList[removeListPos++] = listItem.id;
					}
				}
				
				MusicStoreManager.deleteSongsInPlaylist(contentResolver,
						mPlaylistId, removeList);
			}
			
			//next add songs
			int listSize = mPlSongItemList.size();
			SongListItem listItem;
			int addListSize = 0;
			
			// Only checked items past the split are added; appended songs that were later
			// unchecked are simply dropped.
			for (index = mPosInPlSongIdList; index < listSize; index++) {
				if (mPlSongItemList.get(index).selected) {
					addListSize++;
				}
			}
			
			if (addListSize > 0) {
				long[] addList = new long[addListSize];
				int addListPos = 0;
				
				for (index = mPosInPlSongIdList; index < listSize; index++) {
					listItem = mPlSongItemList.get(index);
					if(listItem.selected) {
						addList[addListPos++] = listItem.id;
					}
				}
				
				MusicStoreManager.addSongsToPlaylist(contentResolver,
						mPlaylistId, addList);
			}
		}
	}
	
	
	/**
	 * Moves checked items from the add list into the playlist list, keeping their selected flag so
	 * that savePlaylist counts them as additions.
	 */
	private void addSelectedSongsIntoPlaylist() {
		int songCount = mPlSongItemList.size();
		
		//updated selected song list
		int count = mAddSongItemList.size();
		for (int index = 0; index < count;) {
			SongListItem listItem = mAddSongItemList.get(index);
			if (listItem.selected) {
				mPlSongItemList.add(listItem);
				// The index does not advance after a removal because the next item shifts into the
				// freed slot: [a checked, b, c checked] leaves [b].
				mAddSongItemList.remove(index);
				count--;
			} else {
				index++;
			}
		}
		
		// The UI is updated only if at least one song moved.
		if (mPlSongItemList.size() > songCount) {
			if (mAddSongItemList.isEmpty()) {
				mAddSongIcon.setEnabled(false);
			}
			
			// The first songs in an empty list are all checked, so the header checkbox is enabled
			// and checked.
			if (songCount == 0) {
				mPlEditAllSongsCheckbox.setEnabled(true);
				mPlEditAllSongsCheckbox.setChecked(true);
			}
			
			PlSongListAdapter listAdapter = (PlSongListAdapter)mPlSongListView.getAdapter();
			if (listAdapter == null) {
				mPlSongListView.setAdapter(new PlSongListAdapter(
						this, mAllSongList, mPlSongItemList));
			} else {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	private void showAddSongsView() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPlNameEdit.getWindowToken(), 0);
		// hideAddSongsView clears this adapter at the end of its animation, so a fresh one is
		// built on each opening.
		if (mAddSongListView.getAdapter() == null) {
			mAddSongListView.setAdapter(new PlSongListAdapter(
					this, mAllSongList, mAddSongItemList));
		} 
		
		if (mSlideRightIn == null) {
			mSlideRightIn = AnimationUtils.loadAnimation(this,
					R.anim.slide_right_in);
			mSlideRightIn.setAnimationListener(new AnimListener());
		}
		
		((BaseAdapter) mAddSongListView.getAdapter()).notifyDataSetChanged();
		mAddSongsView.setVisibility(View.VISIBLE);
		mAddSongsView.startAnimation(mSlideRightIn);
	}

	
	private void hideAddSongsView() {
		if(mSlideRightOut == null) {
			mSlideRightOut = AnimationUtils.loadAnimation(this, 
					R.anim.slide_right_out);
			// The subclass keeps the mAnimating reset through super, then detaches the adapter and
			// hides the panel once it has slid out.
			mSlideRightOut.setAnimationListener(new AnimListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					super.onAnimationEnd(animation);
					mAddSongListView.setAdapter(null);
					mAddSongsView.setVisibility(View.GONE);
				}
			});
		}
		
		mAddSongsView.startAnimation(mSlideRightOut);
	}
	
	
	/**
	 * Keeps mAnimating in step with the slide animations so that onKeyUp can ignore keys
	 * mid-slide.
	 */
	class AnimListener implements Animation.AnimationListener {
		
		@Override
		public void onAnimationStart(Animation animation) {
			mAnimating = true;
		}
	
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		
		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimating = false;
		}
	}

	
	/**
	 * Turns the worker thread's completion message into a call to initUi on the handler's thread.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (MSG_INITIALISED == msg.what) {
				initUi();
			}
		}
		
	}
	
	/**
	 * Created while the activity is constructed, so messages are handled on that thread's looper.
	 */
	Handler mHandler = new MyHandler();
}
