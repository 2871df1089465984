/*
 * Wraps MediaStore audio queries, playlist edits and album-art changes behind one class. Instances
 * run one background query at a time: a start method records its token in mQuery,
 * AsyncQueryHandler runs it, and onQueryComplete clears the token and passes the cursor to the
 * listener callback for that token. The static methods query the resolver directly on the calling
 * thread and return cursors the caller must close. Album-art changes store the existing external
 * art path through DbHelper before replacing it, so resetAlbumArt can put it back and delete the
 * app-created file.
 */
package com.prinoro.mplayer.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;

import java.io.File;

public class MusicStoreManager extends AsyncQueryHandler {

	/**
	 * Each callback receives the cursor of the query type it names, on the thread whose Looper the
	 * handler was created with; the cursor may be null and closing it is left to the listener.
	 */
	public interface OnQueryCompleteListener {
		public void onAlbumQueryComplete(Cursor result);
		public void onPlaylistQueryComplete(Cursor result);
		public void onAlbumSongsQueryComplete(Cursor result);
		public void onPlaylistSongsQueryComplete(Cursor result);
	}

	/**
	 * Tokens for the start methods; they are also stored in mQuery, where -1 means no query is
	 * pending.
	 */
	public static final int QUERY_ALBUM = 0;
	public static final int QUERY_PLAYLIST = 1;
	public static final int QUERY_ALBUM_SONGS = 2;
	public static final int QUERY_PLAYLIST_SONGS = 3;

	/**
	 * Column indexes into album_projection; they must stay in the same order as that array.
	 */
	public static final int FIELD_ALBUM_ID = 0;
	public static final int FIELD_ALBUM_TITLE = 1;
	public static final int FIELD_ALBUM_ARTIST = 2;
	public static final int FIELD_ALBUM_NUMBER_OF_SONGS = 3;
	public static final int FIELD_ALBUM_ART = 4;
	public static final int FIELD_ALBUM_YEAR = 5;

	public static final int FIELD_PL_ID = 0;
	public static final int FIELD_PL_NAME = 1;

	/**
	 * Indexes into song_projection and also into pl_song_projection, where index 0 is the member's
	 * AUDIO_ID rather than a row _ID.
	 */
	public static final int FIELD_SONG_ID = 0;
	public static final int FIELD_SONG_TITLE = 1;
	public static final int FIELD_SONG_ARTIST = 2;
	public static final int FIELD_SONG_DURATION = 3;
	public static final int FIELD_SONG_ALBUM_ID = 4;
	
	/**
	 * Indexes into artist_proj, in the same order.
	 */
	public static final int FIELD_ARTIST_ID = 0;
	public static final int FIELD_ARTIST_ARTIST = 1;
	public static final int FIELD_ARTIST_NUM_OF_ALBUMS = 2;
	public static final int FIELD_ARTIST_NUM_OF_SONGS = 3;

	/**
	 * Songs per bulkInsert batch, and the size of the ContentValues cache.
	 */
	private static final int MAX_BULK_INSERT_NUMBER = 100;

	// prefix of album art files created by this app
	private static final String PATTERN = "/mnt/sdcard/prinoro/albumart/album_";

	/**
	 * Album art rows are keyed by album id and hold the image path in the Media.DATA column.
	 */
	private static final Uri ALBUMART_EXTERNAL_URI = 
		Uri.parse("content://media/external/audio/albumart");

	/**
	 * Token of the pending query or -1; only one query runs at a time, and start methods do
	 * nothing while this is set.
	 */
	private int mQuery = -1;
	private final OnQueryCompleteListener mListener;
	private static final String[] album_projection = new String[] {
		Albums._ID,
		Albums.ALBUM,
		Albums.ARTIST,
		Albums.NUMBER_OF_SONGS,
		Albums.ALBUM_ART,
		Albums.FIRST_YEAR,
	};
	private static final String[] pl_projection = new String[] {
		Playlists._ID,
		Playlists.NAME,
	};
	private static final String[] song_projection = new String[] {
		Media._ID,
		Media.TITLE,
		Media.ARTIST,
		Media.DURATION,
		Media.ALBUM_ID
	};
	private static final String[] pl_song_projection = new String[] {
		Playlists.Members.AUDIO_ID,
		Playlists.Members.TITLE,
		Playlists.Members.ARTIST,
		Playlists.Members.DURATION,
		Playlists.Members.ALBUM_ID
	};
	private static final String[] artist_proj = new String[] {
		Artists._ID,
		Artists.ARTIST,
		Artists.NUMBER_OF_ALBUMS,
		Artists.NUMBER_OF_TRACKS,
	};
	
	public MusicStoreManager(ContentResolver cr, OnQueryCompleteListener listener) {
		super(cr);
		mListener = listener;	
	}

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    	// Cleared first so a listener callback can start the next query right away.
    	mQuery = -1;
    	switch (token) {
    	case QUERY_ALBUM :
    		mListener.onAlbumQueryComplete(cursor);
    		break;
    	case QUERY_PLAYLIST :
    		mListener.onPlaylistQueryComplete(cursor);
    		break;
    	case QUERY_ALBUM_SONGS :
    		mListener.onAlbumSongsQueryComplete(cursor);
    		break;
    	case QUERY_PLAYLIST_SONGS :
    		mListener.onPlaylistSongsQueryComplete(cursor);
    		break;
    	}
    }
    
    /**
     * Cancelling by the stored token means onQueryComplete will not run for that query, so the
     * token is reset here to let a new query start.
     */
    public void cancelQuery() {
    	if (mQuery != -1) {
    		cancelOperation(mQuery);	
    		mQuery = -1;	
    	}
    }

    public void startQueryAlbumList() {
    	if (mQuery == -1) {
    		mQuery = QUERY_ALBUM;
    		// Sorted by artist, while the synchronous getAlbumList sorts by album title.
    		startQuery(QUERY_ALBUM, null, Albums.EXTERNAL_CONTENT_URI,
    				   album_projection, null, null, Albums.ARTIST + " ASC");		
    	}
    } 

    public void startQueryPlaylists() {
    	if (mQuery == -1) {
    		mQuery = QUERY_PLAYLIST;
    		startQuery(QUERY_PLAYLIST, null, Playlists.EXTERNAL_CONTENT_URI,
    				   pl_projection, null, null, null);   		
    	}
    }

    public void startQueryAlbumSongList(long albumId) {
    	if (mQuery == -1) {
    		mQuery = QUERY_ALBUM_SONGS;

    		// The id is a long concatenated into the clause, so no quoting is needed; IS_MUSIC !=
    		// 0 leaves out non-music audio.
    		String where = 
    			Media.ALBUM_ID + " == " + albumId + 
    			" and " + Media.IS_MUSIC + " != 0";
   			startQuery(QUERY_ALBUM_SONGS, null, Media.EXTERNAL_CONTENT_URI, 
   					   song_projection, where, null, Media.TRACK + " ASC");
    	}
    }
    
    public void startQueryPlSonglist(long playlistId) {
    	if (mQuery == -1) {
    		mQuery = QUERY_PLAYLIST_SONGS;

    		// An id of -1 stands for every music track in the store rather than a stored playlist.
    		if (playlistId == -1) {
    			startQuery(QUERY_PLAYLIST_SONGS, null, Media.EXTERNAL_CONTENT_URI, 
    					   song_projection, Media.IS_MUSIC + " != 0", null, 
    					   Media.TITLE + " ASC");
    		} else {
    			// Playlist member rows are read here, so column 0 of the result is AUDIO_ID.
    			startQuery(QUERY_PLAYLIST_SONGS, null, 
    					   Playlists.Members.getContentUri("external",playlistId), 
    					   pl_song_projection, Playlists.Members.IS_MUSIC + " != 0",
    					   null, Playlists.Members.TITLE + " ASC");
    		}
    	}
    }

    public static Cursor getAlbumList(ContentResolver resolver) {
    	return resolver.query(Albums.EXTERNAL_CONTENT_URI, album_projection, null, null, Albums.ALBUM + " ASC");
    }

    public static Cursor getPlaylists(ContentResolver resolver) {
    	return resolver.query(Playlists.EXTERNAL_CONTENT_URI, pl_projection, null, null, null);
    }
 
    /**
     * Returns the Media.DATA value of the first row, or null if the resolver returns no cursor or
     * the song is not found.
     */
    public static String getSongFilePath(ContentResolver resolver, long songId) {
		String ret = null;

		String[] proj = new String[] {
			Media.DATA
		}; 
		Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, songId);
		Cursor cursor = resolver.query(uri, proj, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				ret = cursor.getString(0);
			cursor.close();
		}

    	return ret;
    }
    
    public static Cursor getSongInfo(ContentResolver resolver, long id) {
		Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
		return resolver.query(uri, song_projection, null, null, null);
    }

    public static Cursor getAlbumInfo(ContentResolver resolver, long id) {
		Uri uri = ContentUris.withAppendedId(Albums.EXTERNAL_CONTENT_URI, id);
		return resolver.query(uri, album_projection, null, null, null);
    }
    
    /**
     * Returns the art path for the album from the album art table, or null when there is no row;
     * updateAlbumArt uses null to decide between insert and update.
     */
    public static String getAlbumArt(ContentResolver resolver, long albumId) {
    	String uri = null;
    	
   		String[] proj = new String[] {
   			Media.DATA
   		};
    	
    	Uri u = ContentUris.withAppendedId(ALBUMART_EXTERNAL_URI, albumId);
    	Cursor c = resolver.query(u, proj, null, null, null);
    	if (c != null) {
    		if (c.moveToFirst()) {
    			uri = c.getString(0);
    		}
    		c.close();
    	}

		return uri;
    }
    
    /**
     * Counts member rows that are music; returns 0 when the query yields no cursor.
     */
    public static int getSongCountInPlaylist(ContentResolver resolver, long playlistId) {
    	String[] proj = new String[] {
    		Playlists.Members.AUDIO_ID
    	};
    	Uri url = Playlists.Members.getContentUri("external", playlistId);
		Cursor cursor = resolver.query(url, proj, Media.IS_MUSIC + " != 0", null, null);
		int num = 0;
		if (cursor != null) {
			num = cursor.getCount();
			cursor.close();
		}

		return num;
    }
    
    public static String getPlaylistTitle(ContentResolver resolver, long playlistId) {
    	String title = null;

    	String where = Playlists._ID + " == " + playlistId;
    	String[] proj = new String[] {
    		Playlists.NAME
    	};
    	Cursor cursor = resolver.query(Playlists.EXTERNAL_CONTENT_URI, 
    								   proj, where, null, null);
    	if (cursor != null) {
    		if (cursor.moveToFirst())
    			title = cursor.getString(0);
    		cursor.close();
    	}
    	 	
    	return title;
    }
    
    
    public static Cursor getAllSongList(ContentResolver resolver) {
    	return resolver.query(Media.EXTERNAL_CONTENT_URI, song_projection, Media.IS_MUSIC + " != 0", null, Media.TITLE + " ASC");
    }

    public static Cursor getAllSongIdList(ContentResolver resolver) {
    	String[] proj = new String[] {
    		Media._ID	
    	};
    	return resolver.query(Media.EXTERNAL_CONTENT_URI, proj, Media.IS_MUSIC + " != 0", null, Media.TITLE + " ASC");
    }

    /**
     * Returns music tracks sorted by title, leaving out the given ids. When the number of music
     * tracks equals excludes.length the result is null without querying; for example 3 tracks and
     * 3 excluded ids give null.
     */
    public static Cursor getAllSongListEx(ContentResolver resolver, long[] excludes) {
    	Cursor cursor = null;
    	
    	if (excludes == null || excludes.length == 0) {
    		cursor = getAllSongList(resolver);
    	} else {
    		int num = 0;
    		Cursor songList = getAllSongIdList(resolver);
    		if (songList != null) {
    			num = songList.getCount();
    			songList.close();
    		}
    		
    		if (num != excludes.length) {
        		String where = buildWhereClause(Media._ID, excludes, false);
            	cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, song_projection, where, null, Media.TITLE + " ASC");
    		}
    	}
    	
    	return cursor;
    }
    
    /**
     * Builds "param IN (a,b,c)" or "param NOT IN (...)". list must hold at least one element,
     * since list[0] is read without a check; both callers guard against an empty array. Example:
     * _ID, {4, 9}, false gives "_id NOT IN (4,9)".
     */
    private static String buildWhereClause(String param, long[] list, boolean inList) {

    	StringBuilder builder = new StringBuilder();

    	builder.append(param);
    	builder.append(inList ? " IN (" : " NOT IN (");
    	builder.append(list[0]);

    	final int size = list.length;
		for (int i = 1; i < size; i++) {
			builder.append("," + list[i]);
		}
    	builder.append(")");
    	
    	return builder.toString();
    }
    
    /**
     * An id of -1 returns null here, unlike startQueryPlSonglist, which treats -1 as all songs.
     */
    public static Cursor getPlaylistSongList(ContentResolver resolver, long playlistId) {
    	Cursor cursor = null;

    	if (playlistId != -1) {
			cursor = resolver.query(Playlists.Members.getContentUri("external", playlistId),
				pl_song_projection, Playlists.Members.IS_MUSIC + " != 0", null, 
				Playlists.Members.TITLE + " ASC");
    	}
    	
    	return cursor;
    }

    public static Cursor getPlaylistSongIdList(ContentResolver resolver, long playlistId) {
		Cursor cursor = null;
		
    	if (playlistId != -1) {
    		String[] proj = new String[] {
    			Playlists.Members.AUDIO_ID	
    		};
			cursor = resolver.query(Playlists.Members.getContentUri("external", playlistId),
									proj, Playlists.Members.IS_MUSIC + " != 0", null, 
									Playlists.Members.TITLE + " ASC");
    	}

    	return cursor;
    }
    
    public static Cursor getAlbumSongList(ContentResolver resolver, long albumId) {
    	String where = 
			Media.ALBUM_ID + " == " + albumId + 
			" and " + Media.IS_MUSIC + " != 0";
    	return resolver.query(Media.EXTERNAL_CONTENT_URI, song_projection, where, null, Media.TRACK + " ASC");
    }

    public static Cursor getAlbumSongFiles(ContentResolver resolver, long albumId) {
    	String[] proj = new String[] {
    		Media.DATA
    	};

    	String where = 
			Media.ALBUM_ID + " == " + albumId + 
			" and " + Media.IS_MUSIC + " != 0";
    
    	return resolver.query(Media.EXTERNAL_CONTENT_URI, proj, where, null, Media.TRACK + " ASC");
    }
    
    public static Cursor getAlbumSongIdList(ContentResolver resolver, long albumId) {
    	String where = 
			Media.ALBUM_ID + " == " + albumId + 
			" and " + Media.IS_MUSIC + " != 0";

    	String[] proj = new String[] {
    		Media._ID
    	};

    	return resolver.query(Media.EXTERNAL_CONTENT_URI, proj, where, null, Media.TRACK + " ASC");
    }
    
    public static Cursor getArtistList(ContentResolver resolver) {
    	return resolver.query(Artists.EXTERNAL_CONTENT_URI, artist_proj, null, null, Artists.ARTIST + " ASC");
    }
    
    public static Cursor getArtistAlbumIdList(ContentResolver resolver, long artistId) {
    	String[] proj = new String[] {
    		Albums._ID
    	};
    	Uri uri = Artists.Albums.getContentUri("external", artistId);
    	
    	return resolver.query(uri, proj, null, null, Artists.Albums.ALBUM + " ASC");
    }
    
    /**
     * Returns -1 when the song is not found.
     */
    public static long getSongAlbumId(ContentResolver resolver, long id) {
    	long result = -1;

   		Cursor cursor = getSongInfo(resolver, id);
		if (cursor != null) {
			if (cursor.moveToFirst())
				result = cursor.getLong(FIELD_SONG_ALBUM_ID);
			cursor.close();
		}

    	return result;
    }
    
    /**
     * Inserts a playlist row, then reads its _ID back from the returned URI; returns -1 if either
     * step yields nothing.
     */
    public static long insertPlaylist(ContentResolver resolver, String name) {
    	long newId = -1;

    	ContentValues values = new ContentValues();
    	values.put(Playlists.NAME, name);

    	Uri uri = resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values);
		if(uri != null) {
			String[] idQuery = new String[] {
					android.provider.BaseColumns._ID
			};
			Cursor cursor = resolver.query(uri, idQuery, null, null, null);

			if(cursor != null) {
				if (cursor.moveToFirst())
					newId = cursor.getLong(0);
				cursor.close();
			}
		}

		return newId;
    }

	public static void deletePlaylist(ContentResolver resolver, long playlistId) {
		if (playlistId != -1)  {
			String clause = Playlists._ID + " == " + playlistId;
			resolver.delete(Playlists.EXTERNAL_CONTENT_URI, clause, null);
		}
	}

	public static void setPlaylistName(ContentResolver resolver, long playlistId, String newName) {
		ContentValues values = new ContentValues(1);
		values.put(Playlists.NAME, newName);
		String clause = Playlists._ID + " == " + playlistId;

		resolver.update(Playlists.EXTERNAL_CONTENT_URI, values, clause, null);
	}
	
    /**
     * Shared ContentValues reused between batches; entries keep the keys put into them earlier,
     * and each batch overwrites both keys.
     */
    private static ContentValues[] sContentValuesCache = null;
    
	/**
	 * Fills the cache with PLAY_ORDER and AUDIO_ID pairs for ids[offset .. offset+len-1]. The
	 * returned array holds the same objects as the cache, so its contents only hold until the next
	 * call.
	 */
	private static ContentValues[] makeInsertItems(long[] ids, int offset, int len) {
		// adjust 'len' if would exceed the bounds of ids[]
        if (offset + len > ids.length) {
            len = ids.length - offset;
        }

        // get an array of ContentValues
        if (sContentValuesCache == null) {
            sContentValuesCache = new ContentValues[MAX_BULK_INSERT_NUMBER];
        }
        // make sure there are enough ContentValues to use
        for (int i = 0; i < len; i++) {
            if (sContentValuesCache[i] == null) {
                sContentValuesCache[i] = new ContentValues();
            }
        }

        for (int i = 0; i < len; i++) {
            sContentValuesCache[i].put(Playlists.Members.PLAY_ORDER, offset + i);
            sContentValuesCache[i].put(Playlists.Members.AUDIO_ID, ids[offset + i]);
		}

		// A fresh array of exactly len entries, so bulkInsert does not see stale or null slots
		// past the batch.
		ContentValues [] inItems = new ContentValues[len];
		System.arraycopy(sContentValuesCache, 0, inItems, 0, len);

		return inItems;
	}
    
    /**
     * Inserts songList in batches of MAX_BULK_INSERT_NUMBER, with play order equal to each song's
     * index in songList; 250 songs go in as 100, 100 and 50. Returns the summed inserted row
     * counts, or 0 for a null or empty list.
     */
    public static int addSongsToPlaylist(ContentResolver resolver, long playlistId, long[] songList) {
    	int result = 0;

    	if (songList != null && songList.length != 0) {
    		Uri uri = Playlists.Members.getContentUri("external", playlistId);

    		ContentValues [] inItems = null;
    		final int size = songList.length;
    		for (int i = 0; i < size; i += MAX_BULK_INSERT_NUMBER) {
    			inItems = makeInsertItems(songList, i, MAX_BULK_INSERT_NUMBER);
    			result += resolver.bulkInsert(uri, inItems);
    		}
    	}

		return result;
	}

    public static int deleteAllInPlaylist(ContentResolver resolver, long playlistId) {
    	Uri uri = Playlists.Members.getContentUri("external", playlistId);
		return resolver.delete(uri, null, null);
    }
    
    /**
     * Deletes the members whose AUDIO_ID is in selected and returns the resolver's row count; null
     * or empty input deletes nothing.
     */
    public static int deleteSongsInPlaylist(ContentResolver resolver, long playlistId, long[] selected) {
		int result = 0;

		if (selected != null && selected.length != 0) {
			Uri uri = Playlists.Members.getContentUri("external", playlistId);
			String where = buildWhereClause(Playlists.Members.AUDIO_ID, selected, true);
			result = resolver.delete(uri, where, null);
		}
		return result;
	}
    
    /**
     * Sets the album's art path to uri, or removes it when uri is null. Returns true only when an
     * insert returns a URI, or an update or delete touches exactly one row.
     */
    public static boolean updateAlbumArt(Context context, long album_id, String uri) {
		boolean bSuccess = false;

		ContentResolver resolver = context.getContentResolver();
		String albumArt = getAlbumArt(resolver, album_id);
		// Runs before any change so the existing external path is stored while it can still be
		// read.
		backupAlbumArt(context, album_id, albumArt);
		
		// With no current row, a null uri leaves nothing to do and returns false; otherwise a row
		// is inserted.
		if (albumArt == null) {
			if (uri != null) {
	    		ContentValues values = new ContentValues();
	    		values.put(Media.ALBUM_ID, album_id);
	    		values.put(Media.DATA, uri);
	    		Uri insertUri = resolver.insert(ALBUMART_EXTERNAL_URI, values);
				bSuccess = (insertUri != null);
			}
		} else {
			Uri uriQuery = ContentUris.withAppendedId(ALBUMART_EXTERNAL_URI, album_id);

			if (uri != null) {
				ContentValues values = new ContentValues();
				values.put(Media.DATA, uri);
				int result = resolver.update(uriQuery, values, null, null);
		    	bSuccess = (result == 1);
			} else {
				int result = resolver.delete(uriQuery, null, null);
				bSuccess = (result == 1);
			}
		}		

		// An app-created file is deleted only after the store points away from it, and only for
		// paths under PATTERN.
		if (bSuccess) {
			if (albumArt != null) {
				if (albumArt.startsWith(PATTERN)) {
					File file = new File(albumArt);
					file.delete();
				}
				
			}
		}
		
    	return bSuccess;
    }
    
    /**
     * True only when the current art path starts with PATTERN, i.e. it is a file created by this
     * app.
     */
    public static boolean canResetAlbumArt(ContentResolver resolver, long album_id) {
    	boolean result = false;

    	String albumArt = getAlbumArt(resolver, album_id);
    	if (albumArt != null) {
    		result = albumArt.startsWith(PATTERN);
    	}
    	
    	return result;
    }
    
    /**
     * Reads the stored external path for the album, removes that record, then writes the path back
     * with updateAlbumArt. If no path was stored, oldArt is null and the art row is deleted
     * instead. The current art starts with PATTERN, so updateAlbumArt stores no new record, and
     * after success it deletes the app-created file.
     */
    public static boolean resetAlbumArt(Context context, long album_id) {
    	boolean bSuccess = false;
    	
		if (canResetAlbumArt(context.getContentResolver(), album_id)) {
			DbHelper dbHelper = new DbHelper(context);
			dbHelper.openDb();
	    	String oldArt = dbHelper.query(album_id);
	    	dbHelper.delete(album_id);
			dbHelper.closeDb();
			
			bSuccess = updateAlbumArt(context, album_id, oldArt);
		}

		return bSuccess;
    }

    /**
     * Stores only paths that exist and are not under PATTERN, so each stored record is an original
     * external path for its album id.
     */
    private static void backupAlbumArt(Context context, long albumId, String albumArt) {
    	if (albumArt != null) {
    		if (!albumArt.startsWith(PATTERN)) {
    			DbHelper dbHelper = new DbHelper(context);
    			dbHelper.openDb();
    			dbHelper.insert(albumId, albumArt);
    			dbHelper.closeDb();
    		}
    	}
    }
}
