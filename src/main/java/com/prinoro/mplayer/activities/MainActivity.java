/*
 * Runs the music player's library browser and playback screen. A background thread loads albums,
 * songs, playlists and artists from the media store, then posts a message whose handler builds the
 * tab adapters, binds the player service and applies the player state. The tabs lie over the
 * playback screen. Clicks, horizontal flings and the back key slide detail panels for an album,
 * playlist or artist in and out, and starting playback slides the tabs away. While any slide runs,
 * mAnimating blocks clicks and back presses. Album art changes reach the grid, the open album
 * panel and, for the playing album, the player service.
 */
package com.prinoro.mplayer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.services.PlayerService;
import com.prinoro.mplayer.services.PlayerState;
import com.prinoro.mplayer.utils.AlbumInfo;
import com.prinoro.mplayer.utils.ArtistInfo;
import com.prinoro.mplayer.utils.AsyncBitmapLoader;
import com.prinoro.mplayer.utils.BitmapUtils;
import com.prinoro.mplayer.utils.LazyBitmapDrawable;
import com.prinoro.mplayer.utils.MusicStoreManager;
import com.prinoro.mplayer.utils.PlaylistInfo;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.Utils;
import com.prinoro.mplayer.views.AlbumListAdapter;
import com.prinoro.mplayer.views.AlbumSongListAdapter;
import com.prinoro.mplayer.views.AlbumUpdateDialog;
import com.prinoro.mplayer.views.ArtistListAdapter;
import com.prinoro.mplayer.views.ArtistSongListAdapter;
import com.prinoro.mplayer.views.PlaylistAdapter;
import com.prinoro.mplayer.views.SongListAdapter;

import java.util.Map;

public class MainActivity extends PlayerActivityBase
    implements OnItemClickListener, OnTouchListener {

    /**
     * Intent action that opens the activity with the tab host hidden, so the playback screen shows
     * first.
     */
    public static final String ACTION_START_IN_PLAYBACK = "com.prinoro.mpro.START_IN_PLAYBACK";

    /**
     * Points at the live instance from onCreate until onDestroy. The static AlbumArtUpdateReceiver
     * reaches the activity through it and does nothing while it is null.
     */
    public static MainActivity mActivity;

    private static final String TAG = "minru";
    private static final int MSG_INITIALISED = 1;
    /**
     * Id of the built-in All Songs playlist. loadPlList puts it at index 0 of mPlList, and
     * full-song-list clicks pass it to playPlaylist.
     */
    private static final int ALL_SONGS_PL_ID = -1;

    private static final String PREF_NAME = "com.prinoro.mpro.pref";
    /**
     * Boolean preference that records whether the playing list was open. savePreferences writes it
     * in onStop and restorePreferences reads it at startup.
     */
    private static final String KEY_PLAYINGLIST_VISIBLE = "playing_list_visible";

    private TabHost mTabHost;

    private GridView mAlbumListView;

    private ListView mFullSongListView;

    private ListView mArtistListView;

    private ListView mPlaylistView;

    private View mPlayingListViewContainer;

    /**
     * Set as soon as a show or hide of the playing list begins, not when its animation ends, so a
     * stop during the slide saves the target state.
     */
    private boolean mPlayingListVisible = false;

    /**
     * True from the start to the end of any slide animation that uses AnimListener. While it is
     * set, onKeyDown and onItemClick ignore input, so a panel cannot be opened or closed halfway
     * through a slide.
     */
    private boolean mAnimating = false;

    private GestureDetector mGestureDetector;

    /**
     * Marks that the current touch gesture has already been used by a long click or a fling.
     * onTouch clears it on down, cancel or outside, so each gesture triggers at most one of the
     * two.
     */
    private boolean mUpEventConsumed = false;

    /**
     * Set by showArtistSongListView, and read when a song in the artist panel is clicked.
     */
    private ArtistInfo mCurrentArtist;

    /**
     * Set by showAlbumSongListView, and read by panel clicks, the art-search icon and
     * onAlbumArtUpdated while the album panel is shown.
     */
    private AlbumInfo mCurrentAlbum;

    /**
     * Set by showPlSongListView, and read by panel clicks, the edit icon and onActivityResult to
     * reopen the same playlist.
     */
    private PlaylistInfo mCurrentPlaylist;

    /**
     * Slide animations are loaded on first use, kept for reuse and nulled in onDestroy. Each show
     * or hide installs a fresh listener on the shared object, which replaces the previous one.
     */
    private Animation mSlideLeftIn=null, mSlideLeftOut=null;

    private Animation mSlideRightIn=null, mSlideRightOut=null;

    private Animation mSlideTopIn=null, mSlideTopOut=null;

    /**
     * The detail panels and their child views are looked up the first time each panel is shown, so
     * they stay null until then. That is why onKeyDown and flyRight null-check the containers.
     */
    private View mAlbumSongListContainer;

    private ImageView mAlbumSongListArtView;

    private ImageView mAlbumSongListArtBgView;

    private TextView mTopAlbumTitleView;

    private TextView mBottomAlbumTitleView;

    private TextView mBottomArtistView;

    private View mPlSongListContainer;

    private View mArtistSongListContainer;

    private ListView mAlbumSongListView;

    private ListView mArtistSongListView;

    private ListView mPlSongListView;

    private TextView mBottomNumOfSongsView;

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so the messages it handles run on the main thread.
     */
    private Handler mHandler = new MyHandler();

    /**
     * Created lazily by getBitmapDrawable and reused for later calls.
     */
    AsyncBitmapLoader mAsyncBitmapLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first. initUi looks up views with findViewById and uses
        // mPlayingListView, which this class never assigns.
        super.onCreate(savedInstanceState);

        mActivity = this;
        // A resource flag decides whether the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initUi();
        // Media loading starts only after the views, listeners and saved preferences are in place.
        // The adapters are attached later, when the load finishes.
        initUserData();
    }

    private void initUi() {
        // playing list view
        mPlayingListViewContainer = findViewById(R.id.playing_list_view_container);
        // The playing list, the tab lists and the detail lists all share this activity as click
        // listener. onItemClick tells them apart by the parent view id.
        mPlayingListView.setOnItemClickListener(this);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        final Intent requestIntent = getIntent();
        // getIntent is never null inside an activity, but its action may be. Calling equals on the
        // constant handles a null action.
        if (ACTION_START_IN_PLAYBACK.equals(requestIntent.getAction())) {
            mTabHost.setVisibility(View.GONE);
        }

        // album list view
        mAlbumListView = (GridView) findViewById(R.id.album_grid_view);
        mAlbumListView.setOnItemClickListener(this);
        mAlbumListView.setOnTouchListener(this);
        // A long press on an album cell opens the art dialog for that album, using the row id as
        // album id. It acts only if no fling or earlier long click has used the gesture. Returning
        // true consumes the press.
        mAlbumListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                boolean rc = false;
                // Setting the flag here stops onFling from also sliding panels when the same
                // gesture ends in a fling.
                if (!mUpEventConsumed) {
                    mUpEventConsumed = rc = true;
                    showAlbumUpdateDialog(getAlbumInfo(id));
                }
                return rc;
            }
        });

        // songs view
        mFullSongListView = (ListView) findViewById(R.id.full_song_list_view);
        mFullSongListView.setOnItemClickListener(this);
        mFullSongListView.setOnTouchListener(this);

        // artists view
        mArtistListView = (ListView) findViewById(R.id.artist_list_view);
        mArtistListView.setOnItemClickListener(this);
        mArtistListView.setOnTouchListener(this);

        // playlist view
        mPlaylistView = (ListView) findViewById(R.id.pl_list_view);
        mPlaylistView.setOnItemClickListener(this);
        mPlaylistView.setOnTouchListener(this);

        // The playback area takes part in gestures so a fling there can bring back or dismiss the
        // tabs. A long press opens the art dialog for the playing song's album, and does nothing
        // when no song is current.
        View touchArea = findViewById(R.id.playback_touch_area);
        touchArea.setOnTouchListener(this);
        touchArea.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean rc = false;
                if (!mUpEventConsumed && mCurrentSong != null) {
                    mUpEventConsumed = rc = true;
                    showAlbumUpdateDialog(getAlbumInfo(mCurrentSong.albumId));
                }
                return rc;
            }
        });

        // album gesture detector
        mGestureDetector = new GestureDetector(this, new OnGestureListener());

        setupTabs();
        // The saved playing-list visibility is restored only after mPlayingListViewContainer has
        // been found, because restorePreferences may show it.
        restorePreferences();
    }

    private void setupTabs() {
        // TabHost.setup must run before any tab is added when the TabHost is found by id rather
        // than hosted by a TabActivity.
        mTabHost.setup();

        // Tab order here sets tab indices 0 to 3: albums, songs, artists, playlists.
        AddTab(R.string.albums, R.id.albums_view);
        AddTab(R.string.songs, R.id.full_song_list_view);
        AddTab(R.string.artists, R.id.artists_view);
        AddTab(R.string.playlists, R.id.playlist_view);
    }

    /**
     * Inflates a TextView as the tab indicator. The label doubles as the tab tag, and the given
     * view id becomes the tab content.
     */
    private void AddTab(int resid, int viewId) {
        String text = getResources().getString(resid);
        TextView indicator = (TextView) View.inflate(this, R.layout.tab_view, null);
        indicator.setText(text);

        TabSpec spec = mTabHost.newTabSpec(text).setIndicator(indicator)
                .setContent(viewId);
        mTabHost.addTab(spec);
    }

    private void initUserData() {
        // The media queries run off the main thread. Views are not touched here, and the adapters
        // are set only after MSG_INITIALISED reaches the handler.
        Thread initThread = new Thread(new Runnable() {
            public void run() {
                initThreadFunc();
            }
        });
        initThread.start();
    }

    /**
     * Runs on the background thread. loadAlbumList must come before loadSongList, which looks up
     * each song's album. loadSongList must come before loadPlList, which returns early when
     * mAllSongList is empty. Only after all four loads is MSG_INITIALISED posted.
     */
    public void initThreadFunc() {
        // load all albums from MediaStor
        loadAlbumList();

        // load all songs from MediaStor
        loadSongList();

        // load playlist
        loadPlList();

        // load artist
        loadArtistList();

        mHandler.sendMessage(mHandler.obtainMessage(MSG_INITIALISED));
    }

    /**
     * Called on the main thread once loading is done. It starts and binds the player service, then
     * attaches each tab's adapter to the freshly loaded lists, and finally applies the given
     * player state, which MyHandler passes as null.
     */
    public void initCompleted(PlayerState state) {
        startAndBindService();

        updateAlbumListView();
        updateSongListView();
        updatePlListView();
        updateArtistListView();

        updatePlayerState(state);
    }

    public Map<Long, SongInfo> getSongMap() {
        return mSongMap;
    }

    /**
     * Rebuilds mAllSongList and mSongIndices from a fresh query. mSongIndices maps song id to
     * position: the first row gets index 0, the third gets index 2. mSongMap is only added to
     * here, not cleared. Any exception is logged after the lists were cleared, so a failed query
     * can leave them partly filled.
     */
    private void loadSongList() {
        // list all songs
        mAllSongList.clear();
        mSongIndices.clear();
        Cursor cursor = null;
        try {
            cursor = MusicStoreManager.getAllSongList(getContentResolver());
            if (cursor != null && cursor.moveToFirst()) {
                int index = 0;
                SongInfo songInfo;

                do {
                    // The FIELD_SONG_* indexes follow the query's column order.
                    long id = cursor.getLong(MusicStoreManager.FIELD_SONG_ID);
                    String title = cursor.getString(MusicStoreManager.FIELD_SONG_TITLE);
                    String artist = cursor.getString(MusicStoreManager.FIELD_SONG_ARTIST);
                    int duration = cursor.getInt(MusicStoreManager.FIELD_SONG_DURATION);
                    long albumId = cursor.getLong(MusicStoreManager.FIELD_SONG_ALBUM_ID);
                    // A song whose album is not found keeps a null album title and null art path.
                    AlbumInfo album = getAlbumInfo(albumId);
					String albumArt = album != null ? album.albumArt : null;
					String albumTitle = album != null ? album.title : null;

                    Log.d(TAG, "song loaded: " + title);
                    songInfo = new SongInfo(id, title, artist, albumTitle, duration,
                            albumId, albumArt);
                    mAllSongList.add(songInfo);
                    mSongIndices.put(id, index);
                    mSongMap.put(id, songInfo);
                    index++;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Utils.close(cursor);
        }
    }

    /**
     * Rebuilds mPlList with All Songs at index 0, followed by one entry per stored playlist, each
     * with its song count from a separate query. With no songs loaded it stays empty and no query
     * runs. Example: three stored playlists give size 4, with entries at indices 1 to 3.
     * onItemClick reads entries by list position, so this order must match the adapter.
     */
    private void loadPlList() {
        mPlList.clear();
        if (mAllSongList.isEmpty()) {
            return;
        }

        int size = 1;
        Cursor cursor = null;
        final ContentResolver resolver = getContentResolver();
        try {
            cursor = MusicStoreManager.getPlaylists(resolver);
            if (cursor != null) {
                size += cursor.getCount();
            }

            String name = getResources().getString(R.string.all_songs);
            // The All Songs entry wraps mAllSongList itself and is marked not editable.
            // onPlaylistOptionsClicked and startEditPlaylist check that flag.
            mPlList.add(new PlaylistInfo(ALL_SONGS_PL_ID, name, mAllSongList, false));

            // size is above 1 only when the cursor was non-null and had rows, so the cursor is
            // non-null inside this branch.
            if (size > 1) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(MusicStoreManager.FIELD_PL_ID);
                        name = cursor.getString(MusicStoreManager.FIELD_PL_NAME);
                        final int songCount = MusicStoreManager.
                                getSongCountInPlaylist(getContentResolver(), id);
                        mPlList.add(new PlaylistInfo(id, name, songCount, true));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Utils.close(cursor);
        }
    }

    /**
     * Rebuilds mAlbumList and mAlbumMap with one AlbumInfo per row of the album query. The map is
     * keyed by album id and is what onAlbumArtUpdated reads. A failure is logged and leaves
     * whatever rows were added before it.
     */
    private void loadAlbumList() {
        mAlbumList.clear();
        mAlbumMap.clear();

        Cursor cursor = null;
        try {
            cursor = MusicStoreManager.getAlbumList(getContentResolver());
            if (cursor != null) {
                // The FIELD_ALBUM_* indexes follow the query's column order. An empty cursor adds
                // nothing.
                while (cursor.moveToNext()) {
                    long albumId = cursor.getLong(MusicStoreManager.FIELD_ALBUM_ID);
                    String albumTitle = cursor.getString(MusicStoreManager.FIELD_ALBUM_TITLE);
                    String albumArtist = cursor.getString(MusicStoreManager.FIELD_ALBUM_ARTIST);
                    String albumArt = cursor.getString(MusicStoreManager.FIELD_ALBUM_ART);
                    int songCount = cursor.getInt(MusicStoreManager.FIELD_ALBUM_NUMBER_OF_SONGS);
                    int year = cursor.getInt(MusicStoreManager.FIELD_ALBUM_YEAR);
                    Log.d(TAG, "album loaded: " + albumTitle);
                    AlbumInfo album = new AlbumInfo(albumId, songCount, albumTitle,
                                                    albumArtist, albumArt, year);
                    mAlbumList.add(album);
                    mAlbumMap.put(albumId, album);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "loadAlbumList() exception:" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            Utils.close(cursor);
        }
    }

    /**
     * Fills mArtistList, in query order, and mArtistMap, keyed by artist id, from the artist
     * query. onItemClick picks the artist by list position.
     */
    private void loadArtistList() {
        mArtistList.clear();
        Cursor cursor = null;
        try {
            cursor = MusicStoreManager.getArtistList(getContentResolver());
            if (cursor != null) {
                ArtistInfo artist;
                while (cursor.moveToNext()) {
                    long artistId = cursor.getLong(MusicStoreManager.FIELD_ARTIST_ID);
                    String name = cursor.getString(MusicStoreManager.FIELD_ARTIST_ARTIST);
                    int albumCount = cursor.getInt(MusicStoreManager.FIELD_ARTIST_NUM_OF_ALBUMS);
                    int songCount = cursor.getInt(MusicStoreManager.FIELD_ARTIST_NUM_OF_SONGS);
                    artist = new ArtistInfo(artistId, name, albumCount, songCount);
                    mArtistList.add(artist);
                    mArtistMap.put(artistId, artist);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Utils.close(cursor);
        }
    }

    private void updateAlbumListView() {
        // With no albums, the grid keeps whatever adapter it had, possibly none. onDestroy
        // null-checks the adapter for that case.
        if (!mAlbumList.isEmpty()) {
            AlbumListAdapter adapter = new AlbumListAdapter(this, mAlbumList);
            mAlbumListView.setAdapter(adapter);
        }
    }

    private void updateSongListView() {
        if (!mAllSongList.isEmpty()) {
            SongListAdapter adapter = new SongListAdapter(this, mAllSongList);
            mFullSongListView.setAdapter(adapter);
        }
    }

    private void updatePlListView() {
        // The playlist adapter is rebuilt on every call, even when mPlList is empty.
        // onActivityResult relies on this after reloading the playlists.
        if (mPlaylistView != null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, mPlList, mSongMap);
            mPlaylistView.setAdapter(adapter);
        }
    }

    private void updateArtistListView() {
        if (mArtistListView != null) {
            ArtistListAdapter adapter =
                    new ArtistListAdapter(this, mArtistList, mAlbumMap, mSongMap);
            mArtistListView.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        // The grid and song-list adapters are released and detached, and the cached animations are
        // dropped. The other lists keep their adapters.
        super.onDestroy();

        AlbumListAdapter aAdapter = (AlbumListAdapter) mAlbumListView.getAdapter();
        if (aAdapter != null) {
            aAdapter.release(false);
        }
        mAlbumListView.setAdapter(null);

        SongListAdapter sAdapter = (SongListAdapter) mFullSongListView.getAdapter();
        if (sAdapter != null) {
            sAdapter.release(false);
        }

        mFullSongListView.setAdapter(null);
        mSlideLeftIn = mSlideLeftOut =
        mSlideRightIn = mSlideRightOut =
        mSlideTopIn = mSlideTopOut = null;
        // Clearing the static reference makes AlbumArtUpdateReceiver ignore broadcasts that arrive
        // after destruction.
        mActivity = null;
    }

    @Override
    protected void onStop() {
        // Saving before the base onStop persists the playing-list flag whenever the activity
        // leaves the screen.
        savePreferences();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = true;
        if (mAnimating) {
            rc = false;
        } else {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mAlbumSongListContainer != null && mAlbumSongListContainer.isShown()) {
                    hideAlbumSongListView();
                } else if (mPlSongListContainer != null && mPlSongListContainer.isShown()) {
                    hidePlSongListView();
                } else if (mArtistSongListContainer != null && mArtistSongListContainer.isShown()) {
                    hideArtistSongListView();
                } else if (mTabHost != null && mTabHost.isShown()) {
                    hideAlbumListView();
                } else if (mPlayingListView != null && mPlayingListView.isShown()) {
                    hidePlayingListView();
                } else {
                    rc = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                rc = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return rc;
    }

    /******************************************************
     * implement View.onTouchListener
     ******************************************************/
    public boolean onTouch(View view, MotionEvent event) {
        // A new gesture clears mUpEventConsumed, so the long-click and fling checks start fresh.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            mUpEventConsumed = false;
            break;

        default:
            break;
        }

        boolean rc = false;
        // Returns whatever the gesture detector reports, so a handled fling marks the touch event
        // as used.
        if (mGestureDetector != null) {
            rc = mGestureDetector.onTouchEvent(event);
        }
        return rc;
    }

    /******************************************************
     * implement AdapterView.OnItemClickListener
     ******************************************************/
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (mAnimating) {
            return;
        }

        switch (parent.getId()) {
        case R.id.pl_song_list_view:
            // mCurrentPlaylist was set by showPlSongListView before this panel could show any
            // rows.
            playPlaylist(position, mCurrentPlaylist.id);
            hideAlbumListView();
            break;

        case R.id.album_song_list_view:
            playAlbum(position, mCurrentAlbum.id);
            hideAlbumListView();
            break;

        case R.id.artist_song_list_view:
            playArtistSongList(position, mCurrentArtist.id);
            hideAlbumListView();
            break;

        case R.id.album_grid_view:
            // Grid clicks pass the adapter's row id, not the position, so the album is found by
            // id.
            showAlbumSongListView(id);
            break;

        case R.id.full_song_list_view:
            playPlaylist(position, ALL_SONGS_PL_ID);
            hideAlbumListView();
            break;

        case R.id.playing_list_view:
            playSongInCurrentList(position);
            hidePlayingListView();
            break;

        case R.id.artist_list_view:
            // The artist and playlist lists are indexed by position into the lists that their
            // adapters were built from.
            showArtistSongListView(mArtistList.get(position));
            break;

        case R.id.pl_list_view:
            showPlSongListView(mPlList.get(position));
            break;
        }
    }

    @Override
    public void onAlbumArtUpdated(long albumId, String imgPath) {
        super.onAlbumArtUpdated(albumId, imgPath);
    	AlbumInfo album = mAlbumMap.get(albumId);
    	if (album != null) {
    		album.albumArt = imgPath;
            // update list item
            updateListItem(mAlbumListView, albumId, imgPath);
    	}

        if (mAlbumSongListContainer != null && mAlbumSongListContainer.isShown()) {
            boolean bmpSet = false;
            if (mCurrentAlbum.albumArt != null) {
                Bitmap bmp = BitmapUtils.decode(this, mCurrentAlbum.albumArt,
                        FULL_ART_SIZE, FULL_ART_SIZE, 0, 0f, true);
                if (bmp != null) {
                    mAlbumSongListArtView.setImageBitmap(bmp);
                    mAlbumSongListArtBgView.setImageBitmap(bmp);
                    bmpSet = true;
                }
            }
            if (!bmpSet) {
                mAlbumSongListArtView.setImageBitmap(
                        getDefaultAlbumArtNoReflection());
                mAlbumSongListArtBgView.setImageBitmap(null);
            }
        }
    }

    /**
     * Only on-screen cells are refreshed; cells bound later take the new art from the adapter.
     * getChildAt counts from the first visible cell. Example: with firstPos 12 and the match at
     * position 14, the child at index 2 is updated. The scan stops at the first match.
     */
    private void updateListItem(AdapterView<?> listView, long albumId, String newImgPath) {
        if (listView instanceof AdapterView<?>)  {
            int firstPos = listView.getFirstVisiblePosition();
            int lastPos = listView.getLastVisiblePosition();
            for (int i = firstPos; i <= lastPos; i++) {
                if (listView.getItemIdAtPosition(i) == albumId) {
                    View convertView = listView.getChildAt(i - firstPos);
                    ImageView albumArtView = (ImageView) convertView.findViewById(R.id.album_list_art);
                    AlbumListAdapter adapter = (AlbumListAdapter) listView.getAdapter();
                    Drawable drawable = adapter.getBitmapDrawable(i, albumArtView);
                    albumArtView.setImageDrawable(drawable);
                    break;
                }
            }
        }
    }

    /**
     * Hides or shows the playback controls as a group. The playing list covers their area, so they
     * are hidden while it slides in and shown again after it slides out.
     */
    private void setWidgetsVisibility(int visibility) {
        mPlaybackFlipper.setVisibility(visibility);
        findViewById(R.id.play_button).setVisibility(visibility);
        findViewById(R.id.prev_button).setVisibility(visibility);
        findViewById(R.id.next_button).setVisibility(visibility);
        findViewById(R.id.playback_seekbar_container).setVisibility(visibility);
        mRepeatCtrl.setVisibility(visibility);
        mShuffleCtrl.setVisibility(visibility);
        mSongListCtrl.setVisibility(visibility);
    }

    class OnGestureListener extends SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            // A fling counts only if both events exist and no long click or earlier fling has used
            // this gesture.
            if (e1 == null || e2 == null || mUpEventConsumed) {
                return false;
            }

            boolean rc = false;
            float deltaX = e1.getX() - e2.getX();
            // A fling needs horizontal speed above 50 and travel above 100 pixels. Example: start
            // x 300 and end x 150 give a deltaX of 150, so the finger moved left and flyLeft hides
            // the tabs. Start 150 and end 300 give -150, so flyRight runs.
            if (Math.abs(vX) > 50) {
                if (deltaX > 100) {
                    flyLeft();
                    rc = true;
                } else if (-deltaX > 100) {
                    flyRight();
                    rc = true;
                }
            }

            mUpEventConsumed = rc;
            return rc;
        }
    }

    /**
     * Tracks whether a slide is running, for onKeyDown and onItemClick. Subclasses that override
     * the callbacks must call super to keep mAnimating correct.
     */
    class AnimListener implements AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            mAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mAnimating = false;
            // The listener removes itself at the end, so a later reuse of the same shared
            // Animation cannot fire this listener's end action again.
            animation.setAnimationListener(null);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public void onPlayingListIconClicked(View view) {
        showPlayingListView();
    }

    public void onCreatePlaylistIconClicked(View v) {
        // The request code sent here is checked only through resultCode in onActivityResult, so a
        // created playlist reloads the list.
        Intent intent = new Intent(this /* Context */, PlaylistEditActivity.class);
        intent.setAction(PlaylistEditActivity.ACTION_NEW_PLAYLIST);
        startActivityForResult(intent, PlaylistEditActivity.REQ_NEW_PLAYLIST);
    }

    public void onPlaylistOptionsClicked(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.pl_item_options_menu, popupMenu.getMenu());
        // The options view's tag must hold the row's PlaylistInfo, or the cast fails.
        PlaylistInfo playlist = (PlaylistInfo) v.getTag();
        popupMenu.setOnMenuItemClickListener(new PlMenuListener(playlist));

        // All Songs list is not editable, not deletable
        if (!playlist.editable) {
            popupMenu.getMenu().removeItem(R.id.menu_item_edit);
            popupMenu.getMenu().removeItem(R.id.menu_item_delete);
        }

        popupMenu.show();
    }

    class PlMenuListener implements PopupMenu.OnMenuItemClickListener  {
        final PlaylistInfo mPlaylist;

        public PlMenuListener(PlaylistInfo list) {
            super();
            mPlaylist = list;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_item_play:
                    // Play starts the playlist with ALL_SONGS_PL_ID as the position argument and
                    // then slides the tabs away.
                    playPlaylist(ALL_SONGS_PL_ID, mPlaylist.id);
                    hideAlbumListView();
                    break;

                case R.id.menu_item_edit:
                    startEditPlaylist(mPlaylist);
                    break;

                case R.id.menu_item_delete:
                    promptAndDeletePlaylist(mPlaylist);
                    break;
            }
            // Always returns true, so every item counts as handled, including ids not listed.
            return true;
        }
    }

    public void promptAndDeletePlaylist(PlaylistInfo pl) {
        String fmt = getResources().getString(R.string.delete_playlist);
        // The resource string is a format pattern that takes the playlist name.
        String message = String.format(fmt, pl.name);
        displayDeletePlaylistDialog(message, pl);
    }

    private void displayDeletePlaylistDialog(String message, PlaylistInfo pl) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog title & message and not cancelable
        alertDialogBuilder.setTitle("").setMessage(message).setCancelable(
                false).setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deletePlaylistConfirmed(pl);
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void deletePlaylistConfirmed(PlaylistInfo pl) {
        PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
        // The row leaves the adapter and mPlList, which onItemClick reads by position, before
        // the store delete, so the list updates at once.
        adapter.removeItem(pl);
        mPlList.remove(pl);
        MusicStoreManager.deletePlaylist(getContentResolver(), pl.id);
    }

    /**
     * The first call creates the shared loader, and each call wraps the file in a drawable bound
     * to the given ImageView.
     */
    private BitmapDrawable getBitmapDrawable(ImageView imageView, String fileName) {
        if (mAsyncBitmapLoader == null) {
            mAsyncBitmapLoader = new AsyncBitmapLoader(this, -1, -1, 0, 0f, true);
        }
        return LazyBitmapDrawable.
                getDrawable(mAsyncBitmapLoader, imageView, fileName, null);
    }

    private void showAlbumSongListView(long albumId) {
        // An unknown album id leaves the panel unchanged, but mCurrentAlbum is already overwritten
        // with null.
        mCurrentAlbum = getAlbumInfo(albumId);
        if (mCurrentAlbum == null) {
            return;
        }

        // The panel's child views are bound on the first call only. Later calls reuse them and
        // refresh titles, art and the song adapter.
        if (mAlbumSongListContainer == null) {
            mAlbumSongListContainer = findViewById(R.id.album_song_list_view_container);

            mAlbumSongListView = (ListView) mAlbumSongListContainer.findViewById(R.id.album_song_list_view);
            mAlbumSongListView.setOnItemClickListener(this);
            mAlbumSongListView.setOnTouchListener(this);

            mAlbumSongListArtView = (ImageView) mAlbumSongListContainer.findViewById(R.id.album_song_list_albumart);
            mAlbumSongListArtBgView = (ImageView) mAlbumSongListContainer.findViewById(R.id.album_song_list_albumart_bg);

            mTopAlbumTitleView = (TextView) mAlbumSongListContainer.findViewById(R.id.top_album_title);
            mBottomAlbumTitleView = (TextView) mAlbumSongListContainer.findViewById(R.id.bottom_album_title);
            mBottomArtistView = (TextView) mAlbumSongListContainer.findViewById(R.id.bottom_artist);
        }

        mTopAlbumTitleView.setText(mCurrentAlbum.title);
        mBottomAlbumTitleView.setText(mCurrentAlbum.title);
        mBottomArtistView.setText(mCurrentAlbum.artist);

        boolean bmpSet = false;
        // Both the foreground and the background image get the decoded bitmap. When there is no
        // path or the decode fails, the default art is shown and the background is left empty.
        if (mCurrentAlbum.albumArt != null) {
            Bitmap bmp = BitmapUtils.decode(this, mCurrentAlbum.albumArt,
                                                  FULL_ART_SIZE, FULL_ART_SIZE, 0, 0f, true);
            if (bmp != null) {
                mAlbumSongListArtView.setImageBitmap(bmp);
                mAlbumSongListArtBgView.setImageBitmap(bmp);
                bmpSet = true;
            }
        }
        if (!bmpSet) {
            mAlbumSongListArtView.setImageBitmap(getDefaultAlbumArtNoReflection());
            mAlbumSongListArtBgView.setImageBitmap(null);
        }

        AlbumSongListAdapter adapter =
                new AlbumSongListAdapter(this, mCurrentAlbum.getSongList());
        mAlbumSongListView.setAdapter(adapter);

        if (mSlideRightIn == null) {
            mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        }
        mSlideRightIn.setAnimationListener(new AnimListener());
        // The panel is made visible before the slide-in starts so the animation has something to
        // draw.
        mAlbumSongListContainer.setVisibility(View.VISIBLE);
        mAlbumSongListContainer.startAnimation(mSlideRightIn);
    }

    private void showPlSongListView(PlaylistInfo pl) {
        mCurrentPlaylist = pl;

        if (mPlSongListContainer == null) {
            mPlSongListContainer = findViewById(R.id.pl_song_list_view_container);
            mPlSongListView = (ListView) mPlSongListContainer.findViewById(R.id.pl_song_list_view);
            mPlSongListView.setOnItemClickListener(this);
            mPlSongListView.setOnTouchListener(this);
        }

        TextView plNameView = (TextView) mPlSongListContainer.findViewById(R.id.pl_name);
        plNameView.setText(pl.name);

        ImageView editIcon = (ImageView) mPlSongListContainer.findViewById(R.id.pl_song_list_edit_icon);
        // The edit icon shows only for editable playlists, which hides it for All Songs.
        editIcon.setVisibility(pl.editable ? View.VISIBLE : View.GONE);

        SongListAdapter adapter =
                new SongListAdapter(this, pl.getSongList(this, mSongMap));
        mPlSongListView.setAdapter(adapter);

        if (mSlideRightIn == null) {
            mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        }
        mSlideRightIn.setAnimationListener(new AnimListener());
        mPlSongListContainer.setVisibility(View.VISIBLE);
        mPlSongListContainer.startAnimation(mSlideRightIn);
    }

    private void showArtistSongListView(ArtistInfo artist) {
        mCurrentArtist = artist;

        if (mArtistSongListContainer == null) {
            mArtistSongListContainer = findViewById(R.id.artist_song_list_view_container);
            mArtistSongListView = (ListView) mArtistSongListContainer.findViewById(R.id.artist_song_list_view);
            mArtistSongListView.setOnItemClickListener(this);
            mArtistSongListView.setOnTouchListener(this);
        }

        TextView nameView = (TextView) mArtistSongListContainer.findViewById(R.id.artist_name);
        nameView.setText(artist.name);

        ArtistSongListAdapter adapter =
                new ArtistSongListAdapter(this, artist.getSongList(this, mAlbumMap, mSongMap));
        mArtistSongListView.setAdapter(adapter);

        if (mSlideRightIn == null) {
            mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        }
        mSlideRightIn.setAnimationListener(new AnimListener());
        mArtistSongListContainer.setVisibility(View.VISIBLE);
        mArtistSongListContainer.startAnimation(mSlideRightIn);
    }

    private void hideAlbumSongListView() {
        if (mSlideRightOut == null) {
            mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        }
        // The panel becomes GONE only when the slide-out ends, so it stays drawn during the
        // animation. The override calls super so mAnimating is cleared as well.
        mSlideRightOut.setAnimationListener(new AnimListener() {
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mAlbumSongListContainer.setVisibility(View.GONE);
            }
        });
        mAlbumSongListContainer.startAnimation(mSlideRightOut);
    }

    private void hidePlSongListView() {
        if (mSlideRightOut == null) {
            mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        }
        mSlideRightOut.setAnimationListener(new AnimListener() {
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mPlSongListContainer.setVisibility(View.GONE);
            }
        });
        mPlSongListContainer.startAnimation(mSlideRightOut);
    }

    private void hideArtistSongListView() {
        if (mSlideRightOut == null) {
            mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        }
        mSlideRightOut.setAnimationListener(new AnimListener() {
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mArtistSongListContainer.setVisibility(View.GONE);
            }
        });
        mArtistSongListContainer.startAnimation(mSlideRightOut);
    }

    public void onSearchAlbumArtIconClicked(View view) {
        // Uses the album whose panel was opened last. showAlbumUpdateDialog does nothing when that
        // album is null.
        showAlbumUpdateDialog(mCurrentAlbum);
    }

    /**
     * Called by the art dialog after a change. The new path is read back from the media store, and
     * the grid and the open panel are refreshed. If the changed album is the playing song's album,
     * the path is broadcast to the player service with both album id fields set to this album.
     */
    AlbumUpdateDialog.Listener mAlbumUpdateListener = new AlbumUpdateDialog.Listener() {
        @Override
        public void onAlbumArtChanged(long albumId) {
        	String albumArt = MusicStoreManager.getAlbumArt(getContentResolver(), albumId);
            onAlbumArtUpdated(albumId, albumArt);
            if (mCurrentSong != null && mCurrentSong.albumId == albumId) {
                // notify player service
                Intent intent = new Intent(PlayerService.ACTION_ON_ALBUMART_UPDATED);
                intent.putExtra(PlayerService.FLD_ALBUM_ID_UPDATED, albumId);
                intent.putExtra(PlayerService.FLD_ALBUM_ID_PLAYING, albumId);
                intent.putExtra(PlayerService.FLD_SONG_ALBUMART, albumArt);
                sendBroadcast(intent);
            }
        }
    };

    private void showAlbumUpdateDialog(AlbumInfo album) {
        // A null album, for example a long press on a row whose id is not found, shows no dialog.
        if (album != null) {
            AlbumUpdateDialog dialog =
                    new AlbumUpdateDialog(this, mAlbumArtPicker, album, mAlbumUpdateListener);
            dialog.show();
        }
    }

    public void onPlSongListEditIconClicked(View view) {
        startEditPlaylist(mCurrentPlaylist);
    }

    public void onHideAlbumSongListIconClicked(View view) {
        hideAlbumSongListView();
    }

    public void onPlSongListBackClicked(View view) {
        hidePlSongListView();
    }

    public void onArtistSongListBackClicked(View view) {
        hideArtistSongListView();
    }

    private void startEditPlaylist(PlaylistInfo pl) {
        // A null playlist or the non-editable All Songs entry opens no editor.
        if (pl != null && pl.editable) {
            Intent intent = new Intent(this, PlaylistEditActivity.class);
            intent.setAction(PlaylistEditActivity.ACTION_EDIT_PLAYLIST);
            intent.putExtra(PlaylistEditActivity.FLD_PLAYLIST_ID, pl.id);
            startActivityForResult(intent, PlaylistEditActivity.REQ_EDIT_PLAYLIST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // An OK result from either request, REQ_NEW_PLAYLIST or REQ_EDIT_PLAYLIST, reloads the
        // playlists and rebuilds the adapter, and an open playlist panel shows its reloaded
        // playlist.
        if (resultCode == Activity.RESULT_OK) {
            loadPlList();
            updatePlListView();
            if (mPlSongListContainer != null
                    && mPlSongListContainer.getVisibility() == View.VISIBLE) {
                // mCurrentPlaylist is replaced by the reloaded entry with the same id, so the open
                // panel shows the edited songs and name.
                showPlSongListView(getPlaylistInfo(mCurrentPlaylist.id));
            }
        }
    }

    /**
     * The tab host is made visible and then slides in. Its visibility is what flyLeft, flyRight
     * and onKeyDown test.
     */
    private void showAlbumListView() {
        if (mSlideLeftIn == null) {
            mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        }
        mSlideLeftIn.setAnimationListener(new AnimListener());
        mTabHost.setVisibility(View.VISIBLE);
        mTabHost.startAnimation(mSlideLeftIn);
    }

    /**
     * Slides the tab host out and sets it GONE only when the animation ends. Playback clicks in
     * onItemClick and the options menu call this right after starting playback.
     */
    private void hideAlbumListView() {
        if (mSlideLeftOut == null) {
            mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        }
        mSlideLeftOut.setAnimationListener(new AnimListener() {
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mTabHost.setVisibility(View.GONE);
            }
        });
        mTabHost.startAnimation(mSlideLeftOut);
    }

    private void showPlayingListView() {
        if (mSlideTopIn == null) {
            mSlideTopIn = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
        }
        // The playback controls are hidden when the slide-in begins, not when it ends, so they do
        // not show through the list.
        mSlideTopIn.setAnimationListener(new AnimListener() {
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                setWidgetsVisibility(View.GONE);
            }
        });
        mPlayingListVisible = true;
        mPlayingListViewContainer.setVisibility(View.VISIBLE);
        mPlayingListViewContainer.startAnimation(mSlideTopIn);
    }

    private void hidePlayingListView() {
        if (mSlideTopOut == null) {
            mSlideTopOut = AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
        }
        mSlideTopOut.setAnimationListener(new AnimListener() {
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mPlayingListViewContainer.setVisibility(View.GONE);
                setWidgetsVisibility(View.VISIBLE);
            }
        });
        // The flag becomes false at once, but the container and controls change only at the end of
        // the slide-out.
        mPlayingListVisible = false;
        mPlayingListViewContainer.startAnimation(mSlideTopOut);
    }

    private void savePreferences() {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_PLAYINGLIST_VISIBLE, mPlayingListVisible);
        // commit writes synchronously and returns false if the write fails. The result is ignored.
        editor.commit();
    }

    /**
     * Stores any boolean under a caller-chosen key in the same preference file as the playing-list
     * flag. getPreferences reads it back with a default.
     */
    public void savePreferences(String key, boolean value) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getPreferences(String key, boolean defaultValue) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    private void restorePreferences() {
        final SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        mPlayingListVisible = pref.getBoolean(
                KEY_PLAYINGLIST_VISIBLE, false);
        // A saved true shows the playing list without animation, and leaves the controls
        // untouched. A missing value defaults to false, which leaves the container as the layout
        // has it.
        if (mPlayingListVisible) {
            mPlayingListViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A rightward fling brings back a hidden tab host. When the tabs are shown, it closes the
     * first open panel in the order album, playlist, artist, and does nothing if none is open.
     */
    private void flyRight() {
        if (!mTabHost.isShown()) {
            showAlbumListView();
        } else {
            if (mAlbumSongListContainer != null && mAlbumSongListContainer.isShown()) {
                hideAlbumSongListView();
            } else if (mPlSongListContainer != null && mPlSongListContainer.isShown()) {
                hidePlSongListView();
            } else if (mArtistSongListContainer != null && mArtistSongListContainer.isShown()) {
                hideArtistSongListView();
            }
        }
    }

    /**
     * A leftward fling only hides the tab host when it is shown. Any open detail panel goes with
     * it, since those panels are shown over the tabs.
     */
    private void flyLeft() {
        if (mTabHost.isShown()) {
            hideAlbumListView();
        }
    }

    class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INITIALISED:
                // Passes no player state. initCompleted forwards that null to updatePlayerState.
                initCompleted(null);

            default:
                break;
            }
        }
    }

    /**
     * Static so the system can create it without the activity. It forwards album-art-updated
     * broadcasts to mActivity and ignores the start and end actions. An intent without an album id
     * passes -1, which matches no cached album but still refreshes an open album panel.
     */
    public static class AlbumArtUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mActivity != null) {
                // An intent without an action would give a null here and throw on equals.
                final String action = intent.getAction();
                if (action.equals(PlayerService.ACTION_ON_ALBUMART_UPDATE_START)) {
                } else if (action.equals(PlayerService.ACTION_ON_ALBUMART_UPDATED)) {
                    final long albumId = intent.getLongExtra(PlayerService.FLD_ALBUM_ID_UPDATED, -1);
                    final String imgPath = intent.getStringExtra(PlayerService.FLD_SONG_ALBUMART);
                    mActivity.onAlbumArtUpdated(albumId, imgPath);
                } else if (action.equals(PlayerService.ACTION_ON_ALBUMART_UPDATE_END)) {
                }
            }
        }
    }
}
