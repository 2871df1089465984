/*
 * Drives the album-art dialog end to end against a local ImageSearchServer, which serves PNGs from
 * a temporary folder; its address reaches GoogleAlbumartSearcher through a system property. Each
 * test opens the dialog from a screen and runs searches. It then checks the carousel, the toast,
 * the art path the store records and the art shown in the playback view, album list, grid and
 * widget. The images are solid colours, so one pixel tells which candidate was applied. The server
 * and property are replaced for each test, and the app's art folder is deleted afterwards.
 */
package com.prinoro.mplayer.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.prinoro.mplayer.AppTest;
import com.prinoro.mplayer.R;
import com.prinoro.mplayer.activities.MainActivity;
import com.prinoro.mplayer.host.ImageSearchServer;
import com.prinoro.mplayer.utils.GoogleAlbumartSearcher;
import com.prinoro.mplayer.utils.LazyBitmapDrawable;
import com.prinoro.mplayer.utils.MusicStoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumUpdateDialogTest extends AppTest {
    /** Where the app keeps its own album art and its search cache. */
    private static final File APP_DIR = new File("/mnt/sdcard/prinoro");

    private ImageSearchServer server;
    private MainActivity main;
    private Dialog dialog;

    /** A solid image, its colour telling it apart: 0xFF000000 | rgb. */
    private static File image(File dir, String name, int w, int h, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha, so a pixel read back comes out as 0xFF000000 | rgb;
        // ann_north_6, for example, reads as 0xFF700000.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        File file = new File(dir, name);
        ImageIO.write(img, "png", file);
        return file;
    }

    @Before
    public void startSearch() throws Exception {
        File images = tmp.newFolder("images");
        // ten images of Ann's North, the largest first in the search's order
        for (int i = 0; i < 10; i++) {
            // File i is 100 + 10i pixels wide with colour (i + 1) × 0x100000. So ann_north_7 is
            // 170 wide and 0x800000, and ann_north_9 is the widest at 190.
            image(images, "ann_north_" + i + ".png", 100 + 10 * i, 100, 0x100000 * (i + 1));
        }
        image(images, "bob_south.png", 50, 50, 0x0000FF);
        server = new ImageSearchServer(images, 0);
        // The searcher's server comes from this property, so it has to be set before any dialog
        // searches.
        System.setProperty(GoogleAlbumartSearcher.SERVER_PROPERTY, server.address());
    }

    @After
    public void stopSearch() throws Exception {
        server.stop();
        System.clearProperty(GoogleAlbumartSearcher.SERVER_PROPERTY);
        // A test's saved art and search cache live under APP_DIR, so removing the folder keeps one
        // test's candidates and files out of the next.
        delete(APP_DIR);
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete fails on a directory that is not empty.
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        f.delete();
    }

    private void openDialog(int albumRow) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.album_grid_view);
        touchDown(main, grid);
        // The listener gets a null view, so opening works from position and id alone. Row 0 is
        // North by Ann and row 1 is South.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, albumRow,
                grid.getItemIdAtPosition(albumRow));
        run(100);
        dialog = ShadowDialog.getLatestDialog();
    }

    private String field(int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private AdapterView<?> gallery() {
        return (AdapterView<?>) dialog.findViewById(R.id.album_art_gallery);
    }

    private void search(int expected) throws Exception {
        dialog.findViewById(R.id.dlg_album_update_search).performClick();
        // Results arrive from another thread, so this polls until the adapter exists and holds the
        // expected count. The extra second lets the main looper finish the work the results set
        // off.
        host.waitFor(() -> gallery().getAdapter() != null
                && gallery().getAdapter().getCount() == expected);
        run(1000);
    }

    private static int color(ImageView view) {
        // Every test image is solid, so one pixel of the shown bitmap tells which image it is.
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getWidth() / 2);
    }

    @Test
    public void opensForTheAlbumThreeWays() throws Exception {
        main = launch();
        openDialog(0);
        assertEquals("North", field(R.id.album_name_edit_text));
        assertEquals("Ann", field(R.id.artist_name_edit_text));
        dialog.dismiss();

        // the current song is Alpha, of South
        touchDown(main, main.findViewById(R.id.playback_touch_area));
        // A long press on the playback area opens the dialog for the playing song's album, not for
        // the grid's.
        main.findViewById(R.id.playback_touch_area).performLongClick();
        run(100);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("South", field(R.id.album_name_edit_text));
        dialog.dismiss();

        dialog.dismiss();

        // The third way: open the album's panel, then tap its edit icon.
        clickRow(main.findViewById(R.id.album_grid_view), 0);
        click(main.findViewById(R.id.edit_icon));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("North", field(R.id.album_name_edit_text));
    }

    @Test
    public void emptyNameGivesAnErrorAndNoSearch() throws Exception {
        main = launch();
        openDialog(0);
        ((EditText) dialog.findViewById(R.id.artist_name_edit_text)).setText("");
        dialog.findViewById(R.id.dlg_album_update_search).performClick();
        // Two seconds would be enough for a search to fill the carousel, so a null adapter shows
        // that none was started.
        run(2000);
        assertEquals(main.getString(R.string.error_empty_album_or_artist_name),
                ShadowToast.getTextOfLatestToast());
        assertNull(gallery().getAdapter());
    }

    @Test
    public void withNoCandidatesTheDialogKeepsWorking() throws Exception {
        main = launch();
        openDialog(0);
        // a touch right of the empty carousel's center
        long t = SystemClock.uptimeMillis();
        // The down event lands 5 pixels from the right edge of a carousel with no items, and the
        // dialog has to cope with it.
        gallery().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                gallery().getWidth() - 5, gallery().getHeight() / 2, 0));

        server.stop();    // the search fails
        dialog.findViewById(R.id.dlg_album_update_search).performClick();
        // The failing request runs off the main thread; the pause lets it end before a new server
        // takes over the property.
        Thread.sleep(500);
        // The new server may get a different address, so the property is set again.
        server = new ImageSearchServer(new File(tmp.getRoot(), "images"), 0);
        System.setProperty(GoogleAlbumartSearcher.SERVER_PROPERTY, server.address());
        ((EditText) dialog.findViewById(R.id.album_name_edit_text)).setText("South");
        ((EditText) dialog.findViewById(R.id.artist_name_edit_text)).setText("Bob");
        // Bob's South has one image, so one candidate shows that the dialog still searches after
        // the failure.
        search(1);
    }

    @Test
    public void searchShowsCandidatesThenTheNextPage() throws Exception {
        main = launch();
        openDialog(0);
        search(4);
        // the largest of the first page come first
        LazyBitmapDrawable first = (LazyBitmapDrawable) ((ImageView) gallery().getAdapter()
                .getView(0, null, gallery())).getDrawable();
        // The drawable's uri names a local file whose bytes match the served ann_north_7.png.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "images/ann_north_7.png")
                .toPath()), Files.readAllBytes(new File(first.uri).toPath()));
        // A second search with the same words adds the next page to the carousel, raising its
        // count from 4 to 6.
        search(6);
    }

    @Test
    public void searchWithOtherWordsShowsOnlyItsOwnCandidates() throws Exception {
        main = launch();
        openDialog(0);
        search(4);
        gallery().setSelection(3);    // the last of North's candidates in front
        ((EditText) dialog.findViewById(R.id.album_name_edit_text)).setText("South");
        ((EditText) dialog.findViewById(R.id.artist_name_edit_text)).setText("Bob");
        // New words replace the carousel rather than adding to it: one candidate, not five.
        search(1);
        dialog.findViewById(R.id.dlg_album_update_ok).performClick();
        run(1000);
        // OK stores Bob's image as the art of album 1, the album the dialog opened for, even
        // though the fields now name South.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "images/bob_south.png")
                .toPath()), Files.readAllBytes(new File(
                MusicStoreManager.getAlbumArt(main.getContentResolver(), 1)).toPath()));
    }

    @Test
    public void okSetsTheChosenArtEverywhere() throws Exception {
        main = launch();
        // A widget is placed first so that the test can check its art changes too.
        int id = host.placeWidget();
        clickRow(main.findViewById(R.id.album_grid_view), 0);
        clickRow(main.findViewById(R.id.album_song_list_view), 0);   // North plays
        // the tabs come back, with North's panel still open
        long t = SystemClock.uptimeMillis();
        View area = main.findViewById(R.id.playback_touch_area);
        main.onTouch(area, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        main.onTouch(area, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        main.onTouch(area, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 100, 0));
        run(1000);
        click(main.findViewById(R.id.edit_icon));
        dialog = ShadowDialog.getLatestDialog();
        search(4);
        gallery().setSelection(1);    // ann_north_6
        dialog.findViewById(R.id.dlg_album_update_ok).performClick();
        run(1000);
        assertFalse(dialog.isShowing());

        String art = MusicStoreManager.getAlbumArt(main.getContentResolver(), 1);
        // The chosen image is saved under the app's albumart folder, with a name that starts with
        // the album id.
        assertTrue(art.startsWith("/mnt/sdcard/prinoro/albumart/album_1_"));
        // ann_north_6 was drawn with 7 × 0x100000, and it reads back opaque.
        int colour = 0xFF000000 | 0x700000;
        assertEquals(colour, color((ImageView) main.findViewById(R.id.playback_view_albumart)));
        assertEquals(colour, color((ImageView) main.findViewById(R.id.album_song_list_albumart)));
        View widget = shadowOf(AppWidgetManager.getInstance(main)).getViewFor(id);
        assertEquals(colour, color((ImageView) widget.findViewById(R.id.widget_album_art)));
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.album_grid_view);
        ImageView cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_list_art);
        // The grid cell holds a lazy drawable, so its path is compared instead of its pixels.
        assertEquals(art, ((LazyBitmapDrawable) cell.getDrawable()).uri);
    }

    @Test
    public void restorePutsBackTheEarlierArt() throws Exception {
        File original = image(tmp.getRoot(), "cover.png", 60, 60, 0x00FF00);
        // Album 2, South, now has art from outside the app's folder.
        MusicStoreManager.updateAlbumArt(host.app, 2, original.getPath());
        main = launch();    // Alpha of South is the current song
        openDialog(1);
        // no restore yet, as the art is not the app's: art row, carousel and OK only
        assertEquals(3, ((ViewGroup) dialog.findViewById(R.id.dlg_album_update_ok).getParent())
                .getChildCount());
        dialog.dismiss();

        openDialog(1);
        // South by Bob gives the single blue candidate.
        search(1);
        dialog.findViewById(R.id.dlg_album_update_ok).performClick();
        run(1000);
        // The path of the app's copy is kept to check that restoring deletes it.
        String set = MusicStoreManager.getAlbumArt(main.getContentResolver(), 2);
        assertEquals(0xFF0000FF, color((ImageView) main.findViewById(R.id.playback_view_albumart)));

        openDialog(1);
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.dlg_album_update_ok).getParent();
        // The restore button is last in the button row, and it appears once the album's art is the
        // app's own.
        Button restore = (Button) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals(main.getString(R.string.restore_albumart), restore.getText().toString());
        restore.performClick();
        run(1000);
        assertEquals(original.getPath(), MusicStoreManager.getAlbumArt(main.getContentResolver(), 2));
        assertFalse(new File(set).exists());
        assertEquals(0xFF00FF00, color((ImageView) main.findViewById(R.id.playback_view_albumart)));
    }
}
