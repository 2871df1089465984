/*
 * Holds the metadata of one album and a song list that is built lazily. The first call to
 * getSongList asks MusicStoreManager for the album's song ids and looks each one up in
 * MainActivity's song map. getFirstSong runs that load before it returns the head of the list.
 */
package com.prinoro.mplayer.utils;

import android.database.Cursor;

import com.prinoro.mplayer.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumInfo {
	public final long id;
	public final int songCount;
	public final String title;
	public final String artist;
	public String albumArt;
	public final int year;
	private final ArrayList<SongInfo> mSongList = new ArrayList<SongInfo>();
	
	public AlbumInfo(long id, int songCount, String title, String artist,
			String albumArt, int year) {
		this.id = id;
		this.songCount = songCount;
		this.title = title;
		this.artist = artist;
		this.albumArt = albumArt;
		this.year = year;
	}
	
	public List<SongInfo> getSongList() {
		// The query runs only while the list is empty, so an album whose ids all miss the map is
		// queried again on each call. A songCount of 0 skips the query.
		if (songCount > 0 && mSongList.isEmpty()) {
			// Depends on the static MainActivity.mActivity being set before the first load.
			MainActivity activity = MainActivity.mActivity;
			Map<Long, SongInfo> mapSongs = activity.getSongMap();
			Cursor cursor = null;
			try {
				cursor = MusicStoreManager.getAlbumSongIdList(activity.getContentResolver(), id);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// The id must be a long so that autoboxing yields a Long key. An Integer
						// key would never match the map. Ids absent from the map are skipped.
						long songId = cursor.getInt(0);
						SongInfo song = mapSongs.get(songId);
						if (song != null) {
							mSongList.add(song);
						}
					}
				}
			} catch (Exception e) {
				// An exception partway through leaves whatever songs were added so far.
				e.printStackTrace();
			} finally {
				Utils.close(cursor);
			}
		}
		return mSongList;
	}
	
	public SongInfo getFirstSong() {
		// Called for its side effect of filling mSongList.
		getSongList();
		return mSongList.isEmpty() ? null : mSongList.get(0);
	}
}
