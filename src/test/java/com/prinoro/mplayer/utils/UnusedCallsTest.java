/*
 * Exercises MusicStoreManager's asynchronous queries and MediaScanner from a test. Each query
 * result reaches the listener, which records it as one string. The test waits on the count of
 * recorded strings before it starts the next query.
 */
package com.prinoro.mplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.prinoro.mplayer.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Public calls that no screen makes yet: each works when a caller makes it. */
public class UnusedCallsTest extends AppTest {
    private final List<String> results = new ArrayList<>();

    /** Each delivered cursor as "kind: the values of its first column". */
    private final MusicStoreManager.OnQueryCompleteListener listener =
            new MusicStoreManager.OnQueryCompleteListener() {
        public void onAlbumQueryComplete(Cursor c) { add("albums", c); }
        public void onPlaylistQueryComplete(Cursor c) { add("playlists", c); }
        public void onAlbumSongsQueryComplete(Cursor c) { add("album songs", c); }
        public void onPlaylistSongsQueryComplete(Cursor c) { add("playlist songs", c); }
    };

    /**
     * Reads column 1 of every row and then closes the cursor, so the listener owns each cursor it
     * is handed.
     */
    private void add(String kind, Cursor c) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(1));
        }
        c.close();
        results.add(kind + ": " + values);
    }

    private void await(int count) throws Exception {
        // Idles the app until exactly count results are in; if one more arrived first, the size
        // would pass count and the wait would time out.
        host.waitFor(() -> results.size() == count);
    }

    @Test
    public void asyncQueriesDeliverToTheirListener() throws Exception {
        long road = MusicStoreManager.insertPlaylist(host.app.getContentResolver(), "Road");
        MusicStoreManager.addSongsToPlaylist(host.app.getContentResolver(), road, new long[] {2, 3});
        MusicStoreManager store = new MusicStoreManager(host.app.getContentResolver(), listener);

        store.startQueryAlbumList();
        store.startQueryPlaylists();     // ignored: a query is running
        // Waiting for each result before the next start keeps a later query from being dropped the
        // same way.
        await(1);
        store.startQueryPlaylists();
        await(2);
        store.startQueryAlbumSongList(2);
        await(3);
        // A playlist id of -1 asks for every song, so all five come back.
        store.startQueryPlSonglist(-1);
        await(4);
        store.startQueryPlSonglist(road);
        await(5);
        // The extra 100 ms shows that the dropped playlists query never delivers late: the list
        // must still hold exactly five entries.
        run(100);
        assertEquals(Arrays.asList("albums: [North, South]", "playlists: [Road]",
                "album songs: [Alpha, Charlie, Delta]",
                "playlist songs: [Alpha, Bravo, Charlie, Delta, Echo]",
                "playlist songs: [Alpha, Echo]"), results);
    }

    @Test
    public void mediaScannerAddsEachFileThenStops() throws Exception {
        List<String> files = new ArrayList<>(Arrays.asList("/m/new/one.mp3", "/m/new/two.mp3"));
        // Creating the scanner starts it, and it takes each path off the list once that file is
        // added, so an empty list means both files are in.
        new MediaScanner(host.app, files);
        host.waitFor(files::isEmpty);
        Cursor c = host.app.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"title", "_data"}, "_id > 5", null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("one.mp3", c.getString(0));
        c.moveToNext();
        assertEquals("/m/new/two.mp3", c.getString(1));
        c.close();
    }
}
