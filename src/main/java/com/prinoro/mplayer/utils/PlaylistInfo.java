/*
 * PlaylistInfo holds one playlist's id, name, song count and edit flag, and loads its SongInfo
 * members on demand. Member ids are read from MusicStoreManager and matched against a
 * caller-supplied map of known songs. Songs not in the map are skipped, and the list stays in the
 * store's title order.
 */
package com.prinoro.mplayer.utils;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaylistInfo {
	final public long id;
	final public String name;
	final public int songCount;
	final public boolean editable;
	final public List<SongInfo> mSongList = new ArrayList<SongInfo>(); 
	
	public PlaylistInfo(long id, String name, int numSongs, boolean editable) {
		this.id = id;
		this.name = name;
		this.songCount = numSongs;
		this.editable = editable;
	}
	
	/**
	 * songCount is taken from the given list, which is copied in; a null list gives 0.
	 */
	public PlaylistInfo(long id, String name, List<SongInfo> list, boolean editable) {
		this.id = id;
		this.name = name;
		if (list != null) {
			songCount = list.size();
			mSongList.addAll(list);
		} else {
			songCount = 0;
		}
		this.editable = editable;
	}

	/**
	 * Loads members only once, while the list is empty. Ids missing from allSongInfoList are
	 * skipped. Errors are printed, and whatever was loaded is returned.
	 */
	public List<SongInfo> getSongList(Context context, Map<Long, SongInfo> allSongInfoList) {
		// A list that loaded empty because no member was found in the map is queried again on the
		// next call.
		if (id != -1 && songCount > 0 &&
			mSongList.isEmpty()) {
			Cursor c = null;
			try {
				c = MusicStoreManager.getPlaylistSongIdList(context.getContentResolver(), id);
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						// getPlaylistSongIdList projects only AUDIO_ID, so index 0 (FIELD_SONG_ID)
						// reads the member's audio id.
						long songId = c.getLong(MusicStoreManager.FIELD_SONG_ID);
						SongInfo info = allSongInfoList.get(songId);
						if (info != null) {
							mSongList.add(info);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Utils.close(c);
			}
		}
		
		return mSongList;
	}
	
}
