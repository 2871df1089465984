/*
 * Drives the playlist screens end to end under Robolectric. MainActivity starts
 * PlaylistEditActivity; the test builds that editor from the started intent, fills in a name and
 * songs, presses OK, and hands the editor's result code back to MainActivity, which then shows the
 * stored playlists. The helpers share the main and edit fields, so launch() must set main first,
 * and openEditor must run before anything touches edit. Checks read the rows as Screen.rows
 * renders them, and read the stored playlists through MusicStoreManager. The store these tests
 * start from holds five songs, as the All Songs row shows.
 */
package com.prinoro.mplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.prinoro.mplayer.AppTest;
import com.prinoro.mplayer.R;
import com.prinoro.mplayer.host.Screen;
import com.prinoro.mplayer.utils.MusicStoreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class PlaylistTest extends AppTest {
    /**
     * Set by launch() at the start of every test, and read by every helper.
     */
    private MainActivity main;
    /**
     * Replaced by each openEditor call, so it points at the editor opened most recently.
     */
    private PlaylistEditActivity edit;

    /** Runs the editor that MainActivity started, until its lists are loaded. */
    private void openEditor() throws Exception {
        // Takes the intent of the activity MainActivity started last, so the click that opens the
        // editor must come just before this call.
        Intent intent = shadowOf(main).getNextStartedActivity();
        edit = Robolectric.buildActivity(PlaylistEditActivity.class, intent).setup().get();
        // Either control becoming enabled is taken as the sign that the editor's lists have
        // loaded. Waiting on both covers creating a new playlist and editing an existing one.
        host.waitFor(() -> edit.findViewById(R.id.pl_edit_add_song_icon).isEnabled()
                || edit.findViewById(R.id.pl_edit_all_songs_checkbox).isEnabled());
        run(1000);
    }

    /** OK in the editor, and its result back in MainActivity. */
    private void finishEditor() {
        click(edit.findViewById(R.id.pl_edit_ok));
        // Robolectric doesn't deliver an activity result by itself, so the editor's result code is
        // passed to main by hand. It is paired with the request that main started for a result,
        // and the data intent is null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), null);
        run(1000);
    }

    private void tapRow(Activity activity, int listId, int pos) {
        ListView list = (ListView) activity.findViewById(listId);
        // getChildAt counts from the first visible row, so pos must be on screen: with row 1 at
        // the top, pos 3 is child 2.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        // Passing the adapter's id gives the item-click listener the same id a real tap would
        // give.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        run(100);
    }

    private List<String> rows(Activity activity, int listId) {
        return Screen.rows((AdapterView<?>) activity.findViewById(listId));
    }

    private void setName(String name) {
        ((EditText) edit.findViewById(R.id.pl_edit_name_edit)).setText(name);
    }

    /** Creates a playlist of the songs at these positions of the add-songs list. */
    private void create(String name, int... songs) throws Exception {
        click(main.findViewById(R.id.icon_create_playlist));
        openEditor();
        setName(name);
        click(edit.findViewById(R.id.pl_edit_add_song_icon));
        // These are positions in the add-songs list, not song ids, so create("Road", 4, 0) picks
        // the fifth row and then the first. The playlist's song list does not follow tap order, as
        // createPlaylist shows.
        for (int pos : songs) {
            tapRow(edit, R.id.pl_edit_add_song_list, pos);
        }
        // Confirms the picked rows before the editor's own OK.
        click(edit.findViewById(R.id.pl_add_songs_ok));
        finishEditor();
    }

    /** Creates Road of Alpha, Bravo and Charlie, opens it, and edits it from the panel's icon. */
    private void editFromPanel() throws Exception {
        create("Road", 0, 1, 2);   // Alpha, Bravo, Charlie
        // Row 0 is always All Songs, so the first created playlist is row 1.
        clickRow(main.findViewById(R.id.pl_list_view), 1);
        click(main.findViewById(R.id.pl_song_list_edit_icon));
        openEditor();
    }

    private void menu(int row, int item) {
        ListView list = (ListView) main.findViewById(R.id.pl_list_view);
        // A fresh row view is built from the adapter with no convert view, so the row needn't be
        // on screen; only its options icon is used.
        View icon = list.getAdapter().getView(row, null, list).findViewById(R.id.playlist_options_icon);
        // The click handler is called directly, then the popup's listener is fired with the item
        // found by id, as a tap on that menu entry would do.
        main.onPlaylistOptionsClicked(icon);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        run(1000);
    }

    @Test
    public void createPlaylist() throws Exception {
        main = launch();
        create("Road", 4, 0);   // Echo, then Alpha
        assertEquals(Arrays.asList("All Songs | 5 songs", "Road | 2 songs"),
                rows(main, R.id.pl_list_view));
        clickRow(main.findViewById(R.id.pl_list_view), 1);
        // Echo was tapped before Alpha, yet Alpha is listed first.
        assertEquals(Arrays.asList("Alpha | Bob | 04:00", "Echo | Ann | 03:00"),
                rows(main, R.id.pl_song_list_view));

        // a song added to the store after the main screen loaded, first in a new playlist
        addSong("Able\tAnn\tNorth\t3\t100000\t2001\t/m/6.mp3\n");
        // The new song now heads the add-songs list, so every earlier row moves down one and
        // position 2 is Bravo instead of Charlie.
        create("New", 0, 2);   // Able, Bravo
        // New is the third row, after All Songs and Road.
        assertEquals("New | 2 songs", rows(main, R.id.pl_list_view).get(2));
        clickRow(main.findViewById(R.id.pl_list_view), 2);
        clickRow(main.findViewById(R.id.pl_song_list_view), 0);
        assertEquals("Bravo", Screen.text(main.findViewById(R.id.playback_view_song_title)));
    }

    @Test
    public void emptyNameStoresNothing() throws Exception {
        main = launch();
        click(main.findViewById(R.id.icon_create_playlist));
        openEditor();
        // OK is pressed with the name left blank.
        click(edit.findViewById(R.id.pl_edit_ok));
        assertEquals(edit.getString(R.string.error_empty_playlist_name),
                ShadowToast.getTextOfLatestToast());
        // The toast is all that happens: no playlist of any kind reaches the store, and no result
        // is handed back.
        Cursor c = MusicStoreManager.getPlaylists(main.getContentResolver());
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void editRenamesRemovesAndAdds() throws Exception {
        main = launch();
        editFromPanel();
        // The editor opens with the playlist's current name and songs.
        assertEquals("Road", ((EditText) edit.findViewById(R.id.pl_edit_name_edit)).getText().toString());
        assertEquals(Arrays.asList("Alpha | Bob | 04:00", "Bravo | Ann | 03:20", "Charlie | Bob | 02:30"),
                rows(edit, R.id.pl_edit_song_list_view));

        setName("Trip");
        // Songs in the editor's list start checked, so tapping Bravo unchecks it and it leaves the
        // playlist on OK.
        tapRow(edit, R.id.pl_edit_song_list_view, 1);   // uncheck Bravo
        click(edit.findViewById(R.id.pl_edit_add_song_icon));
        // Only songs not already in the playlist are offered: the five minus Alpha, Bravo and
        // Charlie.
        assertEquals(Arrays.asList("Delta | Ann | 01:30", "Echo | Ann | 03:00"),
                rows(edit, R.id.pl_edit_add_song_list));
        tapRow(edit, R.id.pl_edit_add_song_list, 1);     // Echo
        click(edit.findViewById(R.id.pl_add_songs_ok));
        finishEditor();

        // The rename, one removal and one addition leave three songs under the new name.
        assertEquals(Arrays.asList("All Songs | 5 songs", "Trip | 3 songs"),
                rows(main, R.id.pl_list_view));
        // The adapter's item id for a playlist row is the playlist id that the store query
        // expects.
        long id = ((ListView) main.findViewById(R.id.pl_list_view)).getItemIdAtPosition(1);
        Cursor c = MusicStoreManager.getPlaylistSongIdList(main.getContentResolver(), id);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        // Column 0 holds each song id, in the order the store returns them.
        assertEquals("[3, 4, 2]", Arrays.toString(ids));
    }

    @Test
    public void openPanelShowsTheEditedPlaylist() throws Exception {
        main = launch();
        editFromPanel();
        setName("Trip");
        tapRow(edit, R.id.pl_edit_song_list_view, 0);   // uncheck Alpha
        finishEditor();

        // The panel that was open before the edit follows it: it shows the new name and loses
        // Alpha, and row 0 now plays Bravo.
        assertEquals("Trip", Screen.text(main.findViewById(R.id.pl_name)));
        assertEquals(Arrays.asList("Bravo | Ann | 03:20", "Charlie | Bob | 02:30"),
                rows(main, R.id.pl_song_list_view));
        clickRow(main.findViewById(R.id.pl_song_list_view), 0);
        assertEquals("Bravo", Screen.text(main.findViewById(R.id.playback_view_song_title)));
    }

    @Test
    public void uncheckingEverySongClearsThePlaylist() throws Exception {
        main = launch();
        create("Road", 0, 1);
        // Opens the editor from the row's options menu instead of from the panel icon.
        menu(1, R.id.menu_item_edit);
        openEditor();
        // Every song starts checked, so this single click unchecks all of them.
        click(edit.findViewById(R.id.pl_edit_all_songs_checkbox));
        finishEditor();
        // The playlist is kept with no songs rather than deleted.
        assertEquals(Arrays.asList("All Songs | 5 songs", "Road | 0 songs"),
                rows(main, R.id.pl_list_view));
    }

    @Test
    public void openAndPlayPlaylists() throws Exception {
        main = launch();
        // Row 0, All Songs, lists every stored song and has no edit icon.
        clickRow(main.findViewById(R.id.pl_list_view), 0);
        assertEquals(5, rows(main, R.id.pl_song_list_view).size());
        assertEquals(View.GONE, main.findViewById(R.id.pl_song_list_edit_icon).getVisibility());
        // Closes the song panel before the next create.
        click(main.findViewById(R.id.pl_song_list_view_container).findViewById(R.id.icon_back));

        create("Road", 4, 2);   // Echo, Charlie
        // Play from Road's menu starts Charlie, although Echo was tapped first, and hides the tab
        // host.
        menu(1, R.id.menu_item_play);
        assertEquals("Charlie", Screen.text(main.findViewById(R.id.playback_view_song_title)));
        assertEquals(View.GONE, main.findViewById(android.R.id.tabhost).getVisibility());
    }

    @Test
    public void deleteAsksThenRemoves() throws Exception {
        main = launch();
        create("Road", 0);
        create("Trip", 1);

        // Row 1 is Road; Cancel in the confirm dialog keeps all three rows.
        menu(1, R.id.menu_item_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertEquals(3, rows(main, R.id.pl_list_view).size());

        menu(1, R.id.menu_item_delete);
        // OK removes Road from both the list and the store, and leaves Trip with its one song.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        run(100);
        assertEquals(Arrays.asList("All Songs | 5 songs", "Trip | 1 song"),
                rows(main, R.id.pl_list_view));
        Cursor c = MusicStoreManager.getPlaylists(main.getContentResolver());
        assertEquals(1, c.getCount());
        c.close();

        // the row that moved up opens its own playlist
        clickRow(main.findViewById(R.id.pl_list_view), 1);
        assertEquals("Trip", Screen.text(main.findViewById(R.id.pl_name)));

        // All Songs offers only Play
        ListView list = (ListView) main.findViewById(R.id.pl_list_view);
        // Takes the same fresh-view route as menu(), but stops before an item is chosen.
        main.onPlaylistOptionsClicked(list.getAdapter().getView(0, null, list)
                .findViewById(R.id.playlist_options_icon));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, popup.getMenu().size());
        assertEquals(R.id.menu_item_play, popup.getMenu().getItem(0).getItemId());
    }
}
