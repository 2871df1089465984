/*
 * Holds the metadata of one artist and two lazily built lists. getAlbumList fills the album list
 * once from MusicStoreManager's album ids, using the caller's album map. getSongList first makes
 * sure the albums are loaded, then gathers each album's songs whose artist equals this name and
 * sorts them by title. Both lists are filled only while empty, so later calls return the cached
 * contents.
 */
package com.prinoro.mplayer.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ArtistInfo {
	public final long id;
	public final String name;
	public final int songCount;
	public final int albumCount;

	private final ArrayList<AlbumInfo> mAlbumList = new ArrayList<AlbumInfo>();
	private final ArrayList<SongInfo> mSongList = new ArrayList<SongInfo>();
	
	public ArtistInfo(long id, String name, int albumCount, int songCount) {
		this.id = id;
		this.name = name;
		this.songCount = songCount;
		this.albumCount = albumCount;
	}
	
	public List<AlbumInfo> getAlbumList(Context context, Map<Long, AlbumInfo> albumsMap) {
		// The query is skipped when albumCount is 0 or the list is already filled.
		if (albumCount > 0 && mAlbumList.isEmpty()) {
			Cursor cursor = null;
			try {
				cursor = MusicStoreManager.getArtistAlbumIdList(context.getContentResolver(), id);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Each id is looked up in the caller's map, and the result is added as it
						// is.
						long albumId = cursor.getInt(0);
						mAlbumList.add(albumsMap.get(albumId));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Utils.close(cursor);
			}
		}
		return mAlbumList;
	}
	
	public List<SongInfo> getSongList(Context context, Map<Long, AlbumInfo> albumMap, Map<Long, SongInfo> songMap) {
		if (songCount > 0 && mSongList.isEmpty()) {
			// The album list must be loaded before songs can be gathered from it.
			getAlbumList(context, albumMap);
			for (AlbumInfo album : mAlbumList) {
				List<SongInfo> songList = album.getSongList();
				if (songList != null) {
					for (SongInfo song : songList) {
						// only keep the album's songs performed by this artist
						if (TextUtils.equals(song.artist, this.name))
							mSongList.add(song);
					}
				}
			}

			// Sorting by title with Utils.compareString mixes the songs of all albums into one
			// order.
			Collections.sort(mSongList, new Comparator<SongInfo>() {
				@Override
				public int compare(SongInfo lhs, SongInfo rhs) {
					return Utils.compareString(lhs.title, rhs.title);
				}
			});
		}
		return mSongList;
	}
}
