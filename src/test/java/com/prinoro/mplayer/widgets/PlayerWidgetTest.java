/*
 * Tests the home-screen widget through Host, which places it and hands its button intents to
 * PlayerService. The test reads back the views that Robolectric's AppWidgetManager holds for the
 * widget id. Every check fetches those views again after run(), because a full update replaces
 * them. The cases cover the first update, the buttons and the title line that cycles through
 * title, artist and album while playing. They also cover art broadcasts, the tap into the app, and
 * the service stopping and starting again.
 */
package com.prinoro.mplayer.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinoro.mplayer.AppTest;
import com.prinoro.mplayer.R;
import com.prinoro.mplayer.activities.MainActivity;
import com.prinoro.mplayer.services.IPlayer;
import com.prinoro.mplayer.services.PlayerService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerWidgetTest extends AppTest {
    private int id;

    private void place() {
        id = host.placeWidget();
    }

    /** The widget's views: a full update replaces them. */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(id);
    }

    /**
     * The parameter is a view id; widget() still uses the widget id held in the field.
     */
    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    private int playIcon() {
        // Compares the resource the button's drawable was created from, so the test tells play
        // from pause without reading pixels.
        return shadowOf(((ImageView) widget().findViewById(R.id.widget_play_button)).getDrawable())
                .getCreatedFromResId();
    }

    private int artColor() {
        Bitmap art = ((BitmapDrawable) ((ImageView) widget().findViewById(R.id.widget_album_art))
                .getDrawable()).getBitmap();
        return art.getPixel(art.getWidth() / 2, art.getWidth() / 2);
    }

    @Test
    @Config(qualifiers = "xhdpi")   // the default art decodes at the widget's art size
    public void placedWidgetShowsTheCurrentSong() {
        place();
        assertEquals("Alpha", text(R.id.widget_song_title));
        assertEquals("04:00", text(R.id.widget_song_duration));
        assertEquals(0xFF607D8B, artColor());   // the default art
        assertEquals(R.drawable.btn_play_xml, playIcon());
    }

    @Test
    public void buttonsCommandTheService() {
        place();
        widget().findViewById(R.id.widget_play_button).performClick();
        run(100);
        assertEquals(R.drawable.btn_pause_xml, playIcon());
        widget().findViewById(R.id.widget_next_button).performClick();
        run(100);
        assertEquals("Bravo", text(R.id.widget_song_title));
        widget().findViewById(R.id.widget_prev_button).performClick();
        run(100);
        assertEquals("Alpha", text(R.id.widget_song_title));
        widget().findViewById(R.id.widget_play_button).performClick();
        run(100);
        assertEquals(R.drawable.btn_play_xml, playIcon());
    }

    @Test
    public void progressAndTitleLineWhilePlaying() {
        place();
        widget().findViewById(R.id.widget_play_button).performClick();
        run(100);
        // About 1.6 seconds after play, the elapsed time reads 00:01.
        run(1500);
        assertEquals("00:01", text(R.id.widget_song_elapse));
        assertEquals(R.drawable.btn_pause_xml, playIcon());   // a progress tick keeps the rest
        run(1000);
        // At 2.6 seconds the title line has moved on to the artist, while the duration stays the
        // same.
        assertEquals("Bob", text(R.id.widget_song_title));
        assertEquals("04:00", text(R.id.widget_song_duration));
        run(2000);
        assertEquals("00:04", text(R.id.widget_song_elapse));
        // Four of 240 seconds in whole percent is 400 / 240, which is 1 by integer division.
        assertEquals(4 * 100 / 240, ((ProgressBar) widget().findViewById(R.id.widget_progressbar))
                .getProgress());
        assertEquals("South", text(R.id.widget_song_title));
        run(2000);
        // Another two seconds bring the cycle back to the song title.
        assertEquals("Alpha", text(R.id.widget_song_title));
        run(2000);
        widget().findViewById(R.id.widget_play_button).performClick();
        run(100);
        // After the pause the line shows the song title.
        assertEquals("Alpha", text(R.id.widget_song_title));
    }

    @Test
    public void placedDuringPlaybackFlipsItsTitle() throws Exception {
        // Playback starts through the service's binder before any widget exists, so the widget's
        // first update has to carry the playing state.
        IPlayer.Stub.asInterface(host.service().onBind(new Intent())).playFullSongList(0);
        run(100);
        place();
        assertEquals("Alpha", text(R.id.widget_song_title));
        run(2000);
        // The cycle counts from the widget's placement: Bob two seconds later, South after four.
        assertEquals("Bob", text(R.id.widget_song_title));
        run(2000);
        assertEquals("South", text(R.id.widget_song_title));
    }

    @Test
    public void newArtOfThePlayingAlbumShows() throws Exception {
        place();
        File art = tmp.newFile("red.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(art)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(PlayerService.ACTION_ON_ALBUMART_UPDATED);
        intent.putExtra("album_id_updated", 1L);   // North is not playing
        intent.putExtra("album_id_playing", 2L);
        intent.putExtra("song_albumart", art.getPath());
        host.app.sendBroadcast(intent);
        run(100);
        // New art for an album that is not playing is ignored, so the default colour stays.
        assertEquals(0xFF607D8B, artColor());
        // The same intent, now naming the playing album, puts the red file on the widget.
        intent.putExtra("album_id_updated", 2L);
        host.app.sendBroadcast(intent);
        run(100);
        assertEquals(Color.RED, artColor());
    }

    @Test
    public void tapOpensTheAppOnPlayback() {
        place();
        widget().findViewById(R.id.widget_window).performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MainActivity.ACTION_START_IN_PLAYBACK, started.getAction());
    }

    @Test
    public void followsTheServiceComingAndGoing() {
        place();
        host.stopService();
        host.startService();
        run(100);
        assertEquals("Alpha", text(R.id.widget_song_title));   // registered again, state sent
        widget().findViewById(R.id.widget_next_button).performClick();
        run(100);
        assertEquals("Bravo", text(R.id.widget_song_title));

        host.removeLastWidget();
        // The service still moves on, to Charlie, but the disabled widget gets no update and keeps
        // Bravo.
        widget().findViewById(R.id.widget_next_button).performClick();
        run(100);
        assertEquals("Bravo", text(R.id.widget_song_title));   // no longer told

        // a finished media scan asks for the state again
        host.app.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_FINISHED",
                Uri.parse("file:///sdcard")));
        run(100);
        // On the scan broadcast the widget asks for the state again and shows the service's
        // Charlie.
        assertEquals("Charlie", text(R.id.widget_song_title));
    }
}
