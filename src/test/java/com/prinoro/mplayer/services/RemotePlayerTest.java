/*
 * Checks that the player and its listener keep working when every call crosses a binder, as it
 * would between processes. Remote hides the local interface, so Stub.asInterface builds a proxy
 * that writes each call into Parcels, and onTransact passes those Parcels to the real binder. Both
 * the service's binder and the listener stub are wrapped this way. calls records each callback
 * with its arguments, so the test sees exactly what came through the Parcels.
 */
package com.prinoro.mplayer.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.prinoro.mplayer.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** IPlayer and IPlayerListener used as from another process: only through binder proxies. */
public class RemotePlayerTest extends AppTest {
    /** A binder of another process: no local interface, every call goes through Parcels. */
    static class Remote extends Binder {
        private final IBinder mTarget;

        Remote(IBinder target) {
            mTarget = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Returning null here makes asInterface fall back to a proxy instead of handing back
            // the local stub.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Hands the same code, data, reply and flags to the target, whose stub unmarshals the
            // call and writes any reply.
            return mTarget.transact(code, data, reply, flags);
        }
    }

    private final List<String> calls = new ArrayList<>();
    private PlayerState state;

    private final IPlayerListener.Stub listener = new IPlayerListener.Stub() {
        public void onPlaying(long id) { calls.add("playing " + id); }
        public void onProgress(int ms) { calls.add("progress " + ms); }
        public void onPaused() { calls.add("paused"); }
        public void onResumed() { calls.add("resumed"); }
        public void onStopped() { calls.add("stopped"); }
        public void onError(int what, int extra) { calls.add("error " + what + " " + extra); }
        public void onState(PlayerState s) { state = s; }
    };

    @Test
    public void callsAndCallbacksCrossTheBoundary() throws Exception {
        IPlayer player = IPlayer.Stub.asInterface(
                new Remote(host.service().onBind(new Intent())));
        IPlayerListener remoteListener = IPlayerListener.Stub.asInterface(new Remote(listener));
        // Both sides are proxies, so no call can skip the Parcel path.
        assertTrue(!(player instanceof MusicPlayer) && !(remoteListener instanceof IPlayerListener.Stub));

        player.registerListener(remoteListener);
        player.setRepeating(PlayerService.REPEAT_LIST);
        player.playSongList(2, new long[] {3, 4, 5});
        run(1000);
        player.seekTo(30000);
        run(1000);
        player.pause();
        player.resume();
        player.next();
        run(10);
        MusicPlayer.mInstance.onError(null, 100, -5);
        run(10);
        // Index 2 plays song 5. Each run then reports elapsed ms: 1000, and 31000 after the seek
        // to 30000. Under REPEAT_LIST, next from 5 stops it and plays 3. The injected error
        // arrives with both of its ints intact.
        assertEquals("[playing 5, progress 1000, progress 31000, paused, resumed, stopped, "
                + "playing 3, error 100 -5]", calls.toString());

        player.setShuffling(true);
        // Index 1 of {3, 4, 5} is song 4, picked with shuffle on.
        player.playSongInCurrentList(1);
        run(10);
        player.unregisterListener(remoteListener);
        // Registering again makes the service send onState. Its song list comes back in the
        // original order even though shuffle is on.
        player.registerListener(remoteListener);
        run(10);
        assertEquals(4, state.playingSongId);
        assertEquals(PlayerService.REPEAT_LIST, state.repeatMode);
        assertTrue(state.shuffle && state.playing && !state.isFullSongList);
        assertArrayEquals(new long[] {3, 4, 5}, state.songIdList);
    }
}
