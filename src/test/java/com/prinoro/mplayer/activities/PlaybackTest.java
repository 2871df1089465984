/*
 * Drives playback end to end on AppTest's five-song library. Each test taps rows or buttons, or
 * flings, runs the clock, and reads the playback view as one " | "-joined line of title, artist,
 * album, elapsed time and total time. Album index 0 is North (Bravo, Echo) and index 1 is South
 * (Alpha, Charlie, Delta). Several tests destroy the activity and build a new one, to check that
 * the service keeps the state the UI lost.
 */
package com.prinoro.mplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ImageView;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.ListView;
import android.view.KeyEvent;
import android.widget.AdapterView;

import com.prinoro.mplayer.AppTest;
import com.prinoro.mplayer.R;
import com.prinoro.mplayer.host.Screen;
import com.prinoro.mplayer.services.IPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class PlaybackTest extends AppTest {
    private MainActivity a;

    /** Launches the app and taps a song in an album's panel. */
    private void playFromAlbum(int album, int song) throws Exception {
        // clickRow runs for one second after each tap, so the song just started shows 00:01.
        a = launch();
        clickRow(a.findViewById(R.id.album_grid_view), album);
        clickRow(a.findViewById(R.id.album_song_list_view), song);
    }

    private String playback() {
        return Screen.text(a.findViewById(R.id.playback_view));
    }

    @Test
    public void playsFromEachList() throws Exception {
        // South's song 1 is Charlie; starting playback hides the tabs and shows the album art.
        playFromAlbum(1, 1);
        assertEquals("Charlie | Bob | South | 00:01 | 02:30", playback());
        assertEquals(View.GONE, a.findViewById(android.R.id.tabhost).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.playback_view_albumart)).getDrawable());

        // Index 3 of the full list, in title order, is Delta.
        clickRow(a.findViewById(R.id.full_song_list_view), 3);
        assertEquals("Delta | Ann | South | 00:01 | 01:30", playback());

        clickRow(a.findViewById(R.id.artist_list_view), 0);
        // Index 2 of Ann's songs is Echo.
        clickRow(a.findViewById(R.id.artist_song_list_view), 2);
        assertEquals("Echo | Ann | North | 00:01 | 03:00", playback());

        // Playlist 0 is All Songs, whose index 1 is Bravo.
        clickRow(a.findViewById(R.id.pl_list_view), 0);
        clickRow(a.findViewById(R.id.pl_song_list_view), 1);
        assertEquals("Bravo | Ann | North | 00:01 | 03:20", playback());
    }

    private int icon(int id) {
        // Robolectric's shadow reports the resource the drawable was created from, which
        // identifies the control's state.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String title() {
        // The title is the first " | "-separated field.
        return playback().split(" \\| ")[0];
    }

    @Test
    public void controlsDrivePlayback() throws Exception {
        // South's song 2 is Delta, which is 01:30 long.
        playFromAlbum(1, 2);
        assertEquals("Delta | Ann | South | 00:01 | 01:30", playback());
        assertEquals(R.drawable.btn_pause_xml, icon(R.id.play_button));

        click(a.findViewById(R.id.play_button));
        assertEquals(R.drawable.btn_play_xml, icon(R.id.play_button));
        // While paused, three more seconds leave the elapsed time at 00:01.
        run(3000);
        assertEquals("Delta | Ann | South | 00:01 | 01:30", playback());
        click(a.findViewById(R.id.playback_touch_area));
        assertEquals(R.drawable.btn_pause_xml, icon(R.id.play_button));

        // progress: elapsed time and bar each second
        run(2000);
        SeekBar seek = (SeekBar) a.findViewById(R.id.seek_control);
        // The elapsed time is 00:04: one second from starting, one from clicking resume and two
        // from run. The bar shows percent of the song in whole steps: 4 * 100 / 90 = 4.
        assertEquals("Delta | Ann | South | 00:04 | 01:30", playback());
        assertEquals(4 * 100 / 90, seek.getProgress());

        // dragging the bar to its middle seeks to half the song
        float x = seek.getPaddingLeft()
                + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        run(1000);
        // Half of 01:30 is 00:45.
        assertEquals("Delta | Ann | South | 00:45 | 01:30", playback());

        // last of the album with repeat off: next does nothing, previous goes back
        click(a.findViewById(R.id.next_button));
        assertEquals("Delta", title());
        click(a.findViewById(R.id.prev_button));
        assertEquals("Charlie", title());
        click(a.findViewById(R.id.next_button));
        assertEquals("Delta", title());
    }

    @Test
    public void repeatAndShuffleModes() throws Exception {
        playFromAlbum(1, 2);

        // The repeat control cycles through normal, repeat-all and repeat-one, then back to
        // normal, one step per click.
        click(a.findViewById(R.id.repeat_control));
        assertEquals(R.drawable.icon_repeat_enabled, icon(R.id.repeat_control));
        click(a.findViewById(R.id.next_button));
        assertEquals("Alpha", title());          // the whole list again

        click(a.findViewById(R.id.repeat_control));
        assertEquals(R.drawable.icon_loop_enabled, icon(R.id.repeat_control));
        click(a.findViewById(R.id.next_button));
        assertEquals("Alpha", title());          // the same song again

        click(a.findViewById(R.id.repeat_control));
        assertEquals(R.drawable.icon_repeat_normal, icon(R.id.repeat_control));

        click(a.findViewById(R.id.shuffle_control));
        assertEquals(R.drawable.icon_shuffle_enabled, icon(R.id.shuffle_control));
        // Turning shuffle on keeps the current song.
        assertEquals("Alpha", title());
        click(a.findViewById(R.id.shuffle_control));
        assertEquals(R.drawable.icon_shuffle_normal, icon(R.id.shuffle_control));
        click(a.findViewById(R.id.next_button));
        // With shuffle off again, next from Alpha follows the album order to Charlie.
        assertEquals("Charlie", title());
    }

    @Test
    public void playingListPanel() throws Exception {
        playFromAlbum(1, 1);
        View panel = a.findViewById(R.id.playing_list_view_container);
        AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.playing_list_view);

        // Opening the panel lists South's songs with their durations; only the playing song's row,
        // Charlie at index 1, carries a marker drawable.
        click(a.findViewById(R.id.playinglist_icon));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(Arrays.asList("Alpha | 04:00", "Charlie | 02:30", "Delta | 01:30"),
                Screen.rows(list));
        for (int i = 0; i < 3; i++) {
            // Rows are built fresh from the adapter, so the check does not depend on what the list
            // has laid out.
            ImageView marker = list.getAdapter().getView(i, null, list).findViewById(R.id.icon_view);
            assertEquals(i == 1, marker.getDrawable() != null);
        }

        // the divider fades to white
        int[] divider = ((GradientDrawable) ((ListView) list).getDivider()).getColors();
        assertEquals(0xFFFFFFFF, divider[1]);

        // Choosing a row plays that song and closes the panel.
        clickRow(list, 2);
        assertEquals("Delta", title());
        assertEquals(View.GONE, panel.getVisibility());

        click(a.findViewById(R.id.playinglist_icon));
        // Back closes the open panel.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(1000);
        assertEquals(View.GONE, panel.getVisibility());

        // an open panel is open again after a restart
        click(a.findViewById(R.id.playinglist_icon));
        controller.pause().stop().destroy();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.playing_list_view_container).getVisibility());
    }

    /**
     * A fling is a down, a move halfway and an up within 20 ms, all sent through the activity's
     * onTouch at height 100.
     */
    private void fling(int viewId, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        View v = a.findViewById(viewId);
        a.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        a.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        a.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        run(1000);
    }

    @Test
    public void flingsAndBackMoveBetweenScreens() throws Exception {
        a = launch();
        View tabs = a.findViewById(android.R.id.tabhost);
        View albumPanel = a.findViewById(R.id.album_song_list_view_container);

        // A leftward fling on the grid opens the playback screen; a rightward fling on that screen
        // returns to the tabs.
        fling(R.id.album_grid_view, 300, 50);
        assertEquals(View.GONE, tabs.getVisibility());
        fling(R.id.playback_touch_area, 50, 300);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        clickRow(a.findViewById(R.id.album_grid_view), 0);
        assertEquals(View.VISIBLE, albumPanel.getVisibility());
        // A rightward fling on the open album panel closes it and leaves the tabs showing.
        fling(R.id.album_song_list_view, 50, 300);
        assertEquals(View.GONE, albumPanel.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // back: the open song panel first, then the tabs
        clickRow(a.findViewById(R.id.album_grid_view), 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        run(1000);
        assertEquals(View.GONE, albumPanel.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        run(1000);
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void laterUiGetsTheServiceState() throws Exception {
        // North's song 1 is Echo. The two clicks and run(3000) add five seconds to its 00:01, so
        // the new activity shows 00:06, along with the playing, repeat and shuffle state, and
        // North's songs as the playing list.
        playFromAlbum(0, 1);
        click(a.findViewById(R.id.repeat_control));
        click(a.findViewById(R.id.shuffle_control));
        run(3000);
        controller.pause().stop().destroy();

        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity is not checked until it shows a title from the service.
        host.waitFor(() -> title().length() > 0);
        assertEquals("Echo | Ann | North | 00:06 | 03:00", playback());
        assertEquals(R.drawable.btn_pause_xml, icon(R.id.play_button));
        assertEquals(R.drawable.icon_repeat_enabled, icon(R.id.repeat_control));
        assertEquals(R.drawable.icon_shuffle_enabled, icon(R.id.shuffle_control));
        assertEquals(Arrays.asList("Bravo | 03:20", "Echo | 03:00"),
                Screen.rows((AdapterView<?>) a.findViewById(R.id.playing_list_view)));
    }

    @Test
    public void songsTheScreenDidNotLoad() throws Exception {
        a = launch();
        // Song 6 reaches the store after the screen loaded its lists, and is played through the
        // player's Binder interface, bound directly from the service.
        addSong("Foxtrot\tAnn\tNorth\t3\t100000\t2001\t/m/6.mp3\n");   // song 6
        IPlayer player = IPlayer.Stub.asInterface(host.service().onBind(new Intent()));
        player.playSongList(0, new long[] {6});
        run(1000);
        assertEquals(R.drawable.btn_pause_xml, icon(R.id.play_button));
        // a long press on the playback screen has no album to open
        View area = a.findViewById(R.id.playback_touch_area);
        touchDown(a, area);
        area.performLongClick();
        run(100);
        // No dialog opens because the screen has no album for song 6.
        assertNull(ShadowDialog.getLatestDialog());

        // its album's and artist's lists show the songs that the screen loaded
        clickRow(a.findViewById(R.id.album_grid_view), 0);
        // North's list still has only the two songs the screen loaded, without Foxtrot.
        assertEquals(Arrays.asList("Bravo | Ann | 03:20", "Echo | Ann | 03:00"),
                Screen.rows((AdapterView<?>) a.findViewById(R.id.album_song_list_view)));
        clickRow(a.findViewById(R.id.artist_list_view), 0);
        clickRow(a.findViewById(R.id.artist_song_list_view), 2);
        assertEquals("Echo | Ann | North | 00:01 | 03:00", playback());

        // a list the service plays that holds a song the store no longer has
        player.playSongList(1, new long[] {99, 1});
        run(1000);
        controller.pause().stop().destroy();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.waitFor(() -> title().length() > 0);
        AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.playing_list_view);
        // Id 99 matches no library line, so its row shows only a zero duration; Bravo, id 1, is at
        // index 1 and is marked as playing.
        assertEquals(Arrays.asList("00:00", "Bravo | 03:20"), Screen.rows(list));
        assertNotNull(((ImageView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.icon_view)).getDrawable());   // Bravo plays
    }

    @Test
    public void widgetStartOpensOnPlayback() throws Exception {
        Intent intent = new Intent(MainActivity.ACTION_START_IN_PLAYBACK);
        // An intent with ACTION_START_IN_PLAYBACK opens straight onto the playback screen, with
        // the tabs hidden.
        a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(View.GONE, a.findViewById(android.R.id.tabhost).getVisibility());
    }
}
