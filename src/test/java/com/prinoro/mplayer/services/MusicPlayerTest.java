/*
 * Exercises the player service in-process. bind() gets the service's binder and
 * IPlayer.Stub.asInterface turns it into a player, while a listener records every played song id
 * and event so the tests can assert on the order of callbacks. MusicPlayer.mInstance exposes the
 * service's MediaPlayer for shadow checks and injected errors. Each call is followed by run(...)
 * so queued work and media callbacks happen before the next assertion. In the end-of-list test,
 * the length passed to run also stands for playback time.
 */
package com.prinoro.mplayer.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.prinoro.mplayer.AppTest;
import com.prinoro.mplayer.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The player service on its own, driven through IPlayer as a UI drives it. */
public class MusicPlayerTest extends AppTest {
    private IPlayer player;
    private MusicPlayer music;
    /**
     * Every onPlaying id in order, so a replayed song shows up as a repeated entry.
     */
    private final List<Long> played = new ArrayList<>();
    /**
     * Pause, resume, stop and error callbacks by name; progress is ignored.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last state delivered by onState.
     */
    private PlayerState state;

    private final IPlayerListener listener = new IPlayerListener.Stub() {
        public void onPlaying(long id) { played.add(id); }
        public void onProgress(int progress) { }
        public void onPaused() { events.add("paused"); }
        public void onResumed() { events.add("resumed"); }
        public void onStopped() { events.add("stopped"); }
        public void onError(int what, int extra) { events.add("error " + what); }
        public void onState(PlayerState s) { state = s; }
    };

    @Before
    public void bind() throws Exception {
        player = IPlayer.Stub.asInterface(host.service().onBind(new Intent()));
        music = MusicPlayer.mInstance;
        // run(100) lets the state the service sends on registration arrive before a test starts.
        player.registerListener(listener);
        run(100);
    }

    private long last() {
        return played.get(played.size() - 1);
    }

    /** The current song, as the service hands it to a newly registered listener. */
    private PlayerState currentState() throws Exception {
        // Registering the same listener again makes the service send a fresh onState.
        player.registerListener(listener);
        run(100);
        return state;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() throws Exception {
        player.playSongList(0, new long[] {1, 2, 3});
        run(100);
        // Previous from song 1 goes nowhere. Of the three nexts, the first two reach songs 2 and
        // 3, and the last finds nothing after 3.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                player.previous();
            } else {
                player.next();
            }
            run(100);
        }
        assertEquals("[1, 2, 3]", played.toString());   // no wrap either way

        player.setRepeating(PlayerService.REPEAT_LIST);
        // REPEAT_LIST wraps both ways: next from 3 gives 1, and previous from 1 gives 3.
        player.next();
        run(100);
        player.previous();
        run(100);
        assertEquals("[1, 2, 3, 1, 3]", played.toString());

        player.setRepeating(PlayerService.REPEAT_SONG);
        // With REPEAT_SONG, next and previous both replay song 3.
        player.next();
        run(100);
        player.previous();
        run(100);
        assertEquals("[1, 2, 3, 1, 3, 3, 3]", played.toString());

        // two quick presses while the first song is still being prepared
        player.setRepeating(PlayerService.REPEAT_NONE);
        player.playSongList(0, new long[] {1, 2, 3});
        // With no run between them, both presses arrive while song 1 is still being prepared; only
        // the last target, song 3, ends up in the MediaPlayer.
        player.next();
        player.next();
        run(100);
        assertEquals(3, last());
        // 240000 ms is 04:00, the length Alpha shows in the song lists.
        assertEquals(240000, music.mPlayer.getDuration());   // Alpha, song 3, plays
    }

    @Test
    public void shuffleKeepsTheCurrentSongAndPlaysEachOnce() throws Exception {
        long[] songs = {1, 2, 3, 4, 5};
        // Index 1 of the list is song 2.
        player.playSongList(1, songs);
        run(100);
        player.setShuffling(true);
        // Turning shuffle on keeps song 2 playing.
        assertEquals(2, currentState().playingSongId);
        assertTrue(state.shuffle);

        player.setRepeating(PlayerService.REPEAT_LIST);
        // The first song plus four nexts make five entries; a set of size five means no song
        // played twice.
        for (int i = 0; i < 4; i++) {
            player.next();
            run(100);
        }
        assertEquals(5, new HashSet<>(played).size());

        // back to the normal order: the same song stays, and next is the one after it
        long current = last();
        player.setShuffling(false);
        player.next();
        run(100);
        // Here ids equal position plus one, so the next song in list order is current % 5 + 1: 5
        // gives 1, and 2 gives 3.
        assertEquals(current % 5 + 1, last());

        // a song picked from the list while shuffling is the one that plays
        player.setShuffling(true);
        // Index 3 is song 4, and shuffle does not replace the song that was picked.
        player.playSongList(3, songs);
        run(100);
        assertEquals(4, last());
    }

    @Test
    public void playerStateSurvivesAParcel() {
        // The arguments are, in order: song id, elapsed ms, repeat mode, shuffle, playing,
        // full-list flag and song ids.
        PlayerState list = roundTrip(new PlayerState(7, 1500, 2, true, true, false,
                new long[] {7, 8}));
        assertEquals(7, list.playingSongId);
        assertEquals(1500, list.elapseMs);
        assertEquals(2, list.repeatMode);
        assertTrue(list.shuffle && list.playing && !list.isFullSongList);
        assertArrayEquals(new long[] {7, 8}, list.songIdList);

        PlayerState full = roundTrip(new PlayerState(3, 0, 0, false, false, true,
                new long[] {3}));
        assertTrue(full.isFullSongList);
        assertFalse(full.playing);
        // With the full-list flag set, the song ids don't come back from the parcel.
        assertNull(full.songIdList);
    }

    private static PlayerState roundTrip(PlayerState s) {
        Parcel parcel = Parcel.obtain();
        s.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first value written.
        parcel.setDataPosition(0);
        return PlayerState.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void songEndsThenTheNextPlaysUntilTheListEnds() throws Exception {
        player.playSongList(0, new long[] {4, 5});
        // 151 seconds take song 4 to its end and start song 5. 91 more seconds end song 5, and in
        // the repeat mode a fresh service starts in, nothing follows it.
        run(151000);
        assertEquals("[4, 5]", played.toString());
        run(91000);
        assertEquals("[4, 5]", played.toString());
        assertFalse(music.isPlaying());
        assertEquals("stopped", events.get(events.size() - 1));
    }

    @Test
    public void stoppingTheServiceFreesAnIdleMediaPlayer() throws Exception {
        MediaPlayer mp = music.mPlayer;
        // Stopping the service without playing anything still moves the shadow MediaPlayer to END,
        // meaning it was released.
        host.stopService();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void playerErrorResetsToStopped() throws Exception {
        // Index 0 of the full list is song 3.
        player.playFullSongList(0);
        run(100);
        shadowOf(music.mPlayer).invokeErrorListener(1, 0);
        run(100);
        assertEquals("error 1", events.get(events.size() - 1));
        // After the error the service is neither playing nor paused, which means stopped.
        assertFalse(music.isPlaying() || music.isPaused());
        player.resume();       // from stopped, the song is prepared again
        run(100);
        assertEquals("[3, 3]", played.toString());
    }

    @Test
    public void notificationShowsWhilePlaying() throws Exception {
        NotificationManager nm = (NotificationManager) host.app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        player.playFullSongList(0);
        run(100);
        // Notification id 0 carries the song's title and artist, and tapping it opens
        // MainActivity.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Alpha", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        player.pause();
        // Pausing removes the notification, and resuming posts it again.
        assertEquals(0, shadowOf(nm).size());
        player.resume();
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void callPausesAndItsEndResumes() throws Exception {
        TelephonyManager phone = (TelephonyManager) host.app
                .getSystemService(Context.TELEPHONY_SERVICE);
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        player.playFullSongList(0);
        run(100);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call pauses playback; going off-hook and then idle resumes it.
        assertTrue(music.isPaused());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(music.isPlaying());

        // a pause the user chose stays after the call
        player.pause();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(music.isPaused());
    }
}
