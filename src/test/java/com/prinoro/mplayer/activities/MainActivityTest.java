/*
 * Launches on AppTest's library and checks that each tab lists it, and that the bound UI shows the
 * service's state.
 */
package com.prinoro.mplayer.activities;

import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;

import com.prinoro.mplayer.AppTest;
import com.prinoro.mplayer.R;
import com.prinoro.mplayer.host.Screen;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTest {
    @Test
    public void tabsShowTheLibrary() throws Exception {
        MainActivity activity = launch();

        assertEquals(Arrays.asList("North | Ann", "South | Bob"),
                rows(activity, R.id.album_grid_view));
        // Songs are in title order, with durations converted from milliseconds: 240000 shows as
        // 04:00.
        assertEquals(Arrays.asList("Alpha | Bob | 04:00", "Bravo | Ann | 03:20",
                "Charlie | Bob | 02:30", "Delta | Ann | 01:30", "Echo | Ann | 03:00"),
                rows(activity, R.id.full_song_list_view));
        // Ann has North's two songs plus Delta on South, so "2 albums, 3 songs"; the plural
        // resource gives "1 album" for Bob.
        assertEquals(Arrays.asList("Ann | 2 albums, 3 songs", "Bob | 1 album, 2 songs"),
                rows(activity, R.id.artist_list_view));
        assertEquals(Arrays.asList("All Songs | 5 songs"), rows(activity, R.id.pl_list_view));
        // the service hands the bound UI its state: the first song of the full list
        assertEquals("Alpha | Bob | South | 00:00 | 04:00",
                Screen.text(activity.findViewById(R.id.playback_view)));
    }

    private static List<String> rows(MainActivity activity, int id) {
        return Screen.rows((AdapterView<?>) activity.findViewById(id));
    }
}
