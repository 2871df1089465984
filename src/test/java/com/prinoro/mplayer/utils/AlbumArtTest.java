/*
 * Tests album-art handling from three sides. GoogleAlbumartSearcher ranks and filters search
 * results; AlbumArtPicker downloads the candidates from a search answered by a local HttpServer;
 * MusicStoreManager replaces and resets an album's art, keeping a backup in DbHelper. The
 * searcher's server address is passed through a system property. clean() runs after each test: it
 * clears that property and empties the app's albumart and cache folders, so file numbering and
 * backups start fresh.
 */
package com.prinoro.mplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinoro.mplayer.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules under the album-art jobs: the search's order, the picker's count, the backup. */
public class AlbumArtTest extends AppTest {
    private static final File APP_DIR = new File("/mnt/sdcard/prinoro");

    @After
    public void clean() {
        System.clearProperty(GoogleAlbumartSearcher.SERVER_PROPERTY);
        for (String dir : new String[] {"albumart", "cache"}) {
            File[] files = new File(APP_DIR, dir).listFiles();
            // listFiles returns null for a missing folder, and the loop guard covers that case.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    private static String result(int w, int h, String url) {
        // Builds one result object in the shape the search answer uses: width, height and url.
        return String.format("{\"width\":%d,\"height\":%d,\"url\":\"%s\"}", w, h, url);
    }

    private static String response(String... results) {
        // Wraps the results in the responseData.results array that the searcher parses.
        return "{\"responseData\":{\"results\":[" + String.join(",", results) + "]}}";
    }

    @Test
    public void candidatesLargestFirstWithoutBlacklistedSites() throws Exception {
        List<AlbumArtInfo> list = GoogleAlbumartSearcher.buildCandidateList(new JSONObject(response(
                result(640, 480, "http://a/1.jpg"),
                result(2000, 2000, "http://www.kk07.com/big.jpg"),
                result(800, 600, "http://b/2.jpg"),
                result(300, 300, "http://c/3.jpg"))));
        // The largest result is dropped for its blacklisted host. The rest are ordered largest
        // first: 800x600, 640x480, then 300x300.
        assertEquals(3, list.size());
        assertEquals("http://b/2.jpg", list.get(0).url);
        assertEquals("http://a/1.jpg", list.get(1).url);
        assertEquals("http://c/3.jpg", list.get(2).url);
    }

    @Test
    public void pickerCountsOnlyFilesThatCameDown() throws Exception {
        File empty = tmp.newFile("empty.png");
        File good = tmp.newFile("good.png");
        // good.png gets a real PNG from the app's drawables, while empty.png stays at zero bytes.
        Files.write(good.toPath(), Files.readAllBytes(
                new File("src/main/res/drawable/def_album_small.png").toPath()));
        // Four candidates: an empty file, a URL with no file behind it, and the real image twice.
        // File URLs let the download read local files.
        String json = response(
                result(900, 900, empty.toURI().toString()),
                result(800, 800, tmp.getRoot().toURI() + "missing.png"),
                result(100, 100, good.toURI().toString()),
                result(50, 50, good.toURI().toString()));
        // Port 0 lets the system pick a free port, which is read back below for the property;
        // every path gets the same JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(GoogleAlbumartSearcher.SERVER_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort());

        List<String> files = new ArrayList<>();
        AlbumArtPicker picker = new AlbumArtPicker(host.app);
        try {
            picker.start(1, "North", "Ann", 3, (albumId, file) -> files.add(file));
            // After the second file arrives, a short sleep and a run give any wrongly counted
            // third download time to show up.
            host.waitFor(() -> files.size() == 2);
            Thread.sleep(200);
            run(100);
        } finally {
            // Runs even when the wait fails, so the picker and the server don't outlive the test.
            picker.destroy();
            server.stop(0);
        }
        // two files came down and are numbered one after the other
        assertEquals(2, files.size());
        // Failed downloads take no number, so the two good files are numbered 1 and 2.
        assertTrue(files.get(0).endsWith("album_1_1.jpg"));
        assertTrue(files.get(1).endsWith("album_1_2.jpg"));
    }

    @Test
    public void updateKeepsTheOriginalAndRemovesReplacedAppArt() throws Exception {
        String original = tmp.newFile("cover.png").getPath();
        // After the album's art is set to a plain file outside the app's folder, there is nothing
        // to reset to.
        assertTrue(MusicStoreManager.updateAlbumArt(host.app, 1, original));
        assertFalse(MusicStoreManager.canResetAlbumArt(host.app.getContentResolver(), 1));

        // Two app art files, each created on disk before it is set as the album's art.
        File first = Utils.getAvailableAlbumArtFileName(1);
        first.createNewFile();
        assertTrue(MusicStoreManager.updateAlbumArt(host.app, 1, first.getPath()));
        File second = Utils.getAvailableAlbumArtFileName(1);
        second.createNewFile();
        assertTrue(MusicStoreManager.updateAlbumArt(host.app, 1, second.getPath()));
        assertFalse(first.exists());        // replaced app art is removed
        // The original file outside the app's folder survives both replacements.
        assertTrue(new File(original).exists());

        // Reset restores the original path and deletes the app art that replaced it. It also uses
        // up the DbHelper backup, so query(1) returns null.
        assertTrue(MusicStoreManager.resetAlbumArt(host.app, 1));
        assertEquals(original, MusicStoreManager.getAlbumArt(host.app.getContentResolver(), 1));
        assertFalse(second.exists());
        DbHelper backup = new DbHelper(host.app);
        backup.openDb();
        assertEquals(null, backup.query(1));   // the backup is used up
        backup.closeDb();
    }
}
