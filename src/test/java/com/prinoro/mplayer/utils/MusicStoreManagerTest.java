/*
 * Checks two MusicStoreManager helpers against a store loaded with 250 generated songs. Adding ids
 * to a new playlist must keep the caller's order in the members' play order. The all-songs query
 * must drop the excluded ids, and it gives null once nothing is left.
 */
package com.prinoro.mplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Playlists;

import com.prinoro.mplayer.AppTest;

import org.junit.Test;

public class MusicStoreManagerTest extends AppTest {
    private static final int SONGS = 250;

    @Override
    protected String library() {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= SONGS; i++) {
            // Titles are zero-padded so that text order matches number order. The tests rely on
            // the store giving row i the id i, from 1 to 250.
            b.append(String.format("Song %03d\tAnn\tNorth\t%d\t1000\t2000\t/m/%d.mp3\n", i, i, i));
        }
        return b.toString();
    }

    @Test
    public void addsSongsInBatchesKeepingTheirOrder() {
        ContentResolver resolver = host.app.getContentResolver();
        long playlist = MusicStoreManager.insertPlaylist(resolver, "All");
        long[] ids = new long[SONGS];
        for (int i = 0; i < SONGS; i++) {
            ids[i] = SONGS - i;   // reversed, so the order is the list's, not the store's
        }
        // The return value counts the members added, so all 250 ids must have gone in.
        assertEquals(SONGS, MusicStoreManager.addSongsToPlaylist(resolver, playlist, ids));

        Cursor c = resolver.query(Playlists.Members.getContentUri("external", playlist),
                new String[] {Playlists.Members.PLAY_ORDER, Playlists.Members.AUDIO_ID},
                null, null, Playlists.Members.PLAY_ORDER);
        assertEquals(SONGS, c.getCount());
        // Play order runs from 0, so the row with play order 0 holds id 250 and the last row, 249,
        // holds id 1.
        for (int i = 0; c.moveToNext(); i++) {
            assertEquals(i, c.getInt(0));
            assertEquals(ids[i], c.getLong(1));
        }
        c.close();
    }

    @Test
    public void allSongsExceptTheExcluded() {
        ContentResolver resolver = host.app.getContentResolver();
        Cursor c = MusicStoreManager.getAllSongListEx(resolver, new long[] {1, 2});
        assertEquals(SONGS - 2, c.getCount());
        c.moveToFirst();
        assertEquals("Song 003", c.getString(MusicStoreManager.FIELD_SONG_TITLE));
        c.close();

        c = MusicStoreManager.getAllSongListEx(resolver, null);
        assertEquals(SONGS, c.getCount());
        c.close();

        long[] all = new long[SONGS];
        for (int i = 0; i < SONGS; i++) {
            all[i] = i + 1;
        }
        // Excluding every id gives null rather than an empty cursor, so callers have to check for
        // null.
        assertNull(MusicStoreManager.getAllSongListEx(resolver, all));
    }
}
