/*
 * Host stand-in for Android's media store (authority "media"), which Robolectric does not have.
 * It keeps the store in an in-memory SQLite database, filled from a tab-separated library file,
 * and answers the URIs, columns, selections and sort orders that the app uses, and the media
 * scanner's scan_file call.
 */
package com.prinoro.mplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5,
            ARTISTS_ID = 6, ARTIST_ALBUMS = 7, PLAYLISTS = 8, PLAYLISTS_ID = 9, MEMBERS = 10,
            ALBUMART = 11, ALBUMART_ID = 12;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String p = "external/audio/";
        MATCHER.addURI(AUTHORITY, p + "media", MEDIA);
        MATCHER.addURI(AUTHORITY, p + "media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, p + "albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, p + "albums/#", ALBUMS_ID);
        MATCHER.addURI(AUTHORITY, p + "artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, p + "artists/#", ARTISTS_ID);
        MATCHER.addURI(AUTHORITY, p + "artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI(AUTHORITY, p + "playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, p + "playlists/#", PLAYLISTS_ID);
        MATCHER.addURI(AUTHORITY, p + "playlists/#/members", MEMBERS);
        MATCHER.addURI(AUTHORITY, p + "albumart", ALBUMART);
        MATCHER.addURI(AUTHORITY, p + "albumart/#", ALBUMART_ID);
    }

    /**
     * Neither audio nor members_view has an album column, so asking a song or playlist member for
     * album fails here, though Android's audio columns include it.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
            + " artist_id INTEGER, album_id INTEGER, track INTEGER, duration INTEGER,"
            + " year INTEGER, _data TEXT, is_music INTEGER DEFAULT 1)",
        "CREATE TABLE album_info (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT)",
        "CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
        "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
            + " audio_id INTEGER, play_order INTEGER)",
        "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists"
            + " BEGIN DELETE FROM members WHERE playlist_id = old._id; END",
        // an album's album_art column follows its row in albumart
        "CREATE VIEW albums AS SELECT i._id AS _id, i.album AS album, i.artist AS artist,"
            + " (SELECT COUNT(*) FROM audio WHERE album_id = i._id) AS numsongs,"
            + " (SELECT _data FROM albumart WHERE album_id = i._id) AS album_art,"
            + " (SELECT MIN(year) FROM audio WHERE album_id = i._id) AS minyear FROM album_info i",
        "CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
            + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
            + " FROM audio WHERE artist_id IS NOT NULL GROUP BY artist_id",
        "CREATE VIEW members_view AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
            + " m.audio_id AS audio_id, m.play_order AS play_order, a.title AS title,"
            + " a.artist AS artist, a.duration AS duration, a.album_id AS album_id,"
            + " a.is_music AS is_music, a._data AS _data"
            + " FROM members m JOIN audio a ON a._id = m.audio_id",
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The store lives in memory and is empty on each start until load or inserts fill it;
        // Android's keeps its database between runs.
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        return true;
    }

    /**
     * Adds the songs of a library file, one a line: title, artist, album, track, duration in ms,
     * year, file path, separated by tabs. Albums and artists get their ids by name, in file order;
     * an album's artist is that of its first song.
     */
    public void load(File library) throws IOException {
        Map<String, Long> albumIds = new HashMap<>();
        Map<String, Long> artistIds = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(library), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                Long albumId = albumIds.get(f[2]);
                if (albumId == null) {
                    albumId = albumIds.size() + 1L;
                    albumIds.put(f[2], albumId);
                    ContentValues album = new ContentValues();
                    album.put("_id", albumId);
                    album.put("album", f[2]);
                    album.put("artist", f[1]);
                    mDb.insert("album_info", null, album);
                }
                Long artistId = artistIds.get(f[1]);
                if (artistId == null) {
                    artistId = artistIds.size() + 1L;
                    artistIds.put(f[1], artistId);
                }
                ContentValues song = new ContentValues();
                song.put("title", f[0]);
                song.put("artist", f[1]);
                song.put("artist_id", artistId);
                song.put("album_id", albumId);
                song.put("track", Integer.parseInt(f[3]));
                song.put("duration", Integer.parseInt(f[4]));
                song.put("year", Integer.parseInt(f[5]));
                song.put("_data", f[6]);
                mDb.insert("audio", null, song);
            }
        }
    }

    /** The duration in ms of the song a content uri names, or -1 when there is none. */
    public int getDuration(Uri uri) {
        if (MATCHER.match(uri) != MEDIA_ID) {
            return -1;
        }
        return (int) DatabaseUtils.longForQuery(mDb,
                "SELECT IFNULL(MAX(duration), -1) FROM audio WHERE _id = ?",
                new String[] {uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        String where = null;
        String arg = null;
        switch (MATCHER.match(uri)) {
            case MEDIA: table = "audio"; break;
            case MEDIA_ID: table = "audio"; where = "_id = ?"; break;
            case ALBUMS: table = "albums"; break;
            case ALBUMS_ID: table = "albums"; where = "_id = ?"; break;
            case ARTISTS: table = "artists"; break;
            case ARTISTS_ID: table = "artists"; where = "_id = ?"; break;
            case ARTIST_ALBUMS:
                table = "albums";
                where = "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)";
                arg = uri.getPathSegments().get(3);
                break;
            case PLAYLISTS: table = "playlists"; break;
            case PLAYLISTS_ID: table = "playlists"; where = "_id = ?"; break;
            case MEMBERS:
                table = "members_view";
                where = "playlist_id = ?";
                arg = uri.getPathSegments().get(3);
                break;
            case ALBUMART_ID: table = "albumart"; where = "album_id = ?"; break;
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (where != null && arg == null) {
            arg = uri.getLastPathSegment();
        }
        Cursor cursor = mDb.query(table, projection, and(where, selection),
                args(arg, selectionArgs), null, null, sortOrder);
        // Cursors watch their uri, yet insert, update and delete here never call notifyChange, so
        // open cursors are not refreshed after writes as they are with Android's provider.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                id = mDb.insert("playlists", null, values);
                break;
            case MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = mDb.insert("members", null, values);
                break;
            case ALBUMART:
                id = mDb.insert("albumart", null, values);
                break;
            case MEDIA:
                id = mDb.insert("audio", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (id == -1) {
            return null;
        }
        if (MATCHER.match(uri) == ALBUMART) {
            id = values.getAsLong("album_id");
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        for (ContentValues v : values) {
            // Counts only rows that were inserted, where the default ContentProvider bulkInsert
            // returns the number of values given.
            if (insert(uri, v) != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return mDb.update("playlists", values, selection, selectionArgs);
            case PLAYLISTS_ID:
                return mDb.update("playlists", values, and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
            case ALBUMART_ID:
                return mDb.update("albumart", values, and("album_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
            // Song uris throw here and in delete below, whereas Android's store updates and
            // deletes songs.
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return mDb.delete("playlists", selection, selectionArgs);
            case PLAYLISTS_ID:
                return mDb.delete("playlists", and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
            case MEMBERS:
                return mDb.delete("members", and("playlist_id = ?", selection),
                        args(uri.getPathSegments().get(3), selectionArgs));
            case ALBUMART_ID:
                return mDb.delete("albumart", and("album_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * Android's media scanner reaches the store through the "scan_file" call. A scanned file
     * becomes a song with its file name as title; the call returns the song's uri.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        ContentValues song = new ContentValues();
        // No tags are read, unlike Android's scanner: artist, album, duration and year stay null,
        // and scanning a path again adds a second song rather than updating the first.
        song.put("title", new File(arg).getName());
        song.put("_data", arg);
        Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where Android's store names a MIME type for its uris, such as the audio
        // directory type.
        return null;
    }

    private static String and(String where, String selection) {
        if (where == null) {
            return selection;
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(String arg, String[] selectionArgs) {
        if (arg == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = arg;
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }
}
