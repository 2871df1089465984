/*
 * Each test gets a fresh library file in a temporary folder, and a Host built on that file before
 * any activity exists. launch then starts MainActivity and waits until its lists are bound. run
 * advances the main looper and the host together, so posted UI work and playback time move in
 * step.
 */
package com.prinoro.mplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.prinoro.mplayer.activities.MainActivity;
import com.prinoro.mplayer.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;

/** Starts the host on a small library that the tests make, and the app on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Songs 1..5 in this order; titles sort to 3, 1, 4, 5, 2. */
    protected static final String LIBRARY =
            "Bravo\tAnn\tNorth\t1\t200000\t2001\t/m/1.mp3\n"
            + "Echo\tAnn\tNorth\t2\t180000\t2001\t/m/2.mp3\n"
            + "Alpha\tBob\tSouth\t1\t240000\t1999\t/m/3.mp3\n"
            + "Charlie\tBob\tSouth\t2\t150000\t1999\t/m/4.mp3\n"
            + "Delta\tAnn\tSouth\t3\t90000\t1999\t/m/5.mp3\n";

    /**
     * startHost writes whatever this returns. Each line is tab-separated, with title, artist and
     * album first and the duration in milliseconds fifth, as the screens in the tests show.
     */
    protected String library() {
        return LIBRARY;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Host host;

    @Before
    public void startHost() throws Exception {
        File library = tmp.newFile("library.tsv");
        Files.write(library.toPath(), library().getBytes("UTF-8"));
        host = new Host(library);
    }

    /** Adds a song of the same form as LIBRARY's to the store, as a media scan does. */
    protected void addSong(String line) throws Exception {
        // newFile without a name gives a unique file, so several added songs do not collide.
        File more = tmp.newFile();
        Files.write(more.toPath(), line.getBytes("UTF-8"));
        host.store.load(more);
    }

    protected ActivityController<MainActivity> controller;

    protected MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // An adapter on the playlist list marks that the screen has bound its data.
        host.waitFor(() -> ((AdapterView<?>) activity.findViewById(R.id.pl_list_view))
                .getAdapter() != null);
        return activity;
    }

    /** Runs the app for the given time: the main looper, the service and its player. */
    protected void run(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs whatever falls due;
        // host.idle then lets the service and player catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    protected void clickRow(View list, int pos) {
        AdapterView<?> view = (AdapterView<?>) list;
        // Clicks with no row view, then runs for one second; a song started this way shows 00:01
        // afterwards.
        view.performItemClick(null, pos, view.getItemIdAtPosition(pos));
        run(1000);
    }

    /** A new touch gesture starts, as a finger's down event tells the activity. */
    protected void touchDown(MainActivity activity, View view) {
        long t = SystemClock.uptimeMillis();
        activity.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    protected void click(View view) {
        view.performClick();
        run(1000);
    }
}
