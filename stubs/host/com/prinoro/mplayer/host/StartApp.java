/*
 * The start command (see README): runs MainActivity under Robolectric with the host stand-ins on
 * a library file (-Dlibrary=..., the sample by default), prints what each tab and the playback
 * screen show, and saves a picture of the screen.
 */
package com.prinoro.mplayer.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host(new File(System.getProperty("library", "stubs/library.tsv")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.waitFor(() -> ((AdapterView<?>) activity.findViewById(R.id.pl_list_view))
                .getAdapter() != null);

        print("Albums", activity, R.id.album_grid_view);
        print("Songs", activity, R.id.full_song_list_view);
        print("Artists", activity, R.id.artist_list_view);
        print("Playlists", activity, R.id.pl_list_view);
        System.out.println("== Playback ==");
        System.out.println(Screen.text(activity.findViewById(R.id.playback_view)));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/mplayer-screen.png"))
                .getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }

    private static void print(String tab, MainActivity activity, int listId) {
        System.out.println("== " + tab + " ==");
        for (String row : Screen.rows((AdapterView<?>) activity.findViewById(listId))) {
            System.out.println(row);
        }
    }
}
