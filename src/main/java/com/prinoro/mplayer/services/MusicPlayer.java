/*
 * Implements the remote player interface on top of one MediaPlayer, playing songs from the
 * device's media store by id. A play request picks a list (the whole library or one given by the
 * caller), maps a position into it or into a shuffled copy, and prepares the song asynchronously;
 * onPrepared starts it and onCompletion moves on through next(). Each state change goes through
 * setState, which drives the ongoing notification, the once-a-second progress messages and the
 * widget text flipper. LocalHandler relays events to registered listeners, while broadcasts made
 * through sendBroadcast go out only after a register or init command has been received.
 */
package com.prinoro.mplayer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.activities.MainActivity;
import com.prinoro.mplayer.utils.MusicStoreManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicPlayer extends IPlayer.Stub implements MediaPlayer.OnCompletionListener,
                                                         MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Playback states held in mState, which only setState assigns; STATE_PLAYING and STATE_PAUSED
     * decide whether pause, resume and the widget init take effect.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    
    /**
     * Selection and sort clauses for media store queries, built from the MediaStore audio column
     * names.
     */
    static final String SEL_IS_MUSIC = MediaStore.Audio.Media.IS_MUSIC + " != 0";
    static final String SEL_ALBUM_ID_EQ = MediaStore.Audio.Media.ALBUM_ID + " == ";
    
    static final String SORT_BY_TITLE = MediaStore.Audio.Media.TITLE + " ASC";
    static final String SORT_BY_TRACK =
            MediaStore.Audio.Media.TRACK + " ASC";
    
    /**
     * Most recently constructed player, set in the constructor so the static phone listener can
     * reach it; gIsPausedByIncomeCall records that a call, not the user, caused the pause, so only
     * such a pause is resumed when the call ends.
     */
    static MusicPlayer mInstance;
    static boolean gIsPausedByIncomeCall = false;
    
    /**
     * Delay in milliseconds between progress messages, so listeners and the widget get the
     * position about once a second while playing.
     */
    public static final long PROGRESS_UPDATE_INTERVAL = 1000;
    
    /**
     * Message codes for LocalHandler: MSG_LOAD_FULL_LIST loads the library, and every other code
     * is relayed to each registered listener.
     */
    public static final int MSG_LOAD_FULL_LIST = 1;
    public static final int MSG_ON_PLAYING = 2;
    public static final int MSG_ON_PROGRESS = 3;
    public static final int MSG_ON_PAUSED = 4;
    public static final int MSG_ON_RESUMED = 5;
    public static final int MSG_ON_STOPPED = 6;
    public static final int MSG_ON_ERROR = 7;
    public static final int MSG_ON_STATE = 8;
    
    private final Context mContext;
    
    private int mState = STATE_IDLE;
    
    // if play the full song list
    private boolean mPlayFullList = true;
    
    /**
     * mFullSongIdList holds every song id in the library; mSongIdList is the list now playing,
     * either that same array or one passed to playSongList; mShuffleIdList holds the same ids in
     * random order, and mCurrentPos indexes it instead of mSongIdList while shuffle is on.
     */
    private long[] mFullSongIdList = null;
    private long[] mSongIdList = null;
    private List<Long> mShuffleIdList = new ArrayList<Long>();
    
    /** Current song position in the list.
     *  The position will change according to the shuffle/repeat/normal mode
     *  and the change of the list
     */
    private int mCurrentPos = 0;
    
    // 0: no repeat, 1: repeat all, 2: repeat current song
    private int mRepeat = PlayerService.REPEAT_NONE;
    private boolean mShuffle = false;
    
    /**
     * One MediaPlayer is reused for every song: it is reset before each new data source and
     * released only in release().
     */
    public MediaPlayer mPlayer = new MediaPlayer();
    /**
     * RemoteCallbackList unregisters listeners whose process has died, so broadcasts skip them.
     */
    public RemoteCallbackList<IPlayerListener> mCallbackList =
            new RemoteCallbackList<IPlayerListener>();

    private Handler mHandler;
    
    private NotificationManager mNotifMan;

    /**
     * Set by the register or init commands and cleared by unregister; every broadcast made through
     * sendBroadcast checks it.
     */
    private boolean mWidgetRegistered = false;

    /**
     * Cycles the widget text through title, artist and album while playing.
     */
    private WidgetViewFlipper mFlipper = new WidgetViewFlipper();

    /**
     * Configures the player so a partial wake lock keeps the CPU running during playback and
     * routes its events back to this object, then queues the library load on the handler instead
     * of running it here.
     */
    MusicPlayer(Context context) {
        mContext = context;
        mInstance = this;
        
        mPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        
        mNotifMan = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new LocalHandler();
        // Because the load is posted, the full list and ACTION_ON_SERVICE_UP come after the
        // constructor returns; until then mSongIdList may still be null.
        mHandler.sendEmptyMessage(MSG_LOAD_FULL_LIST);
    }
    
    /**
     * Tears down in order: tells the widget the service is going, drops all listeners, detaches
     * the player callbacks so no late completion or error reaches this object, stops if needed,
     * then releases the player. Afterwards mPlayer, mHandler, mFlipper and mCallbackList are null,
     * so no other method may be called.
     */
    public void release() {
        sendBroadcast(PlayerService.ACTION_ON_SERVICE_DOWN, false);
        
        mCallbackList.kill();
        mCallbackList = null;
        
        mPlayer.setOnCompletionListener(null);
        mPlayer.setOnErrorListener(null);
        mPlayer.setOnPreparedListener(null);
        
        if (mState != STATE_IDLE) {
            mPlayer.stop();
            // setState still needs mHandler and mFlipper here, which is why they are nulled only
            // after this step.
            setState(STATE_IDLE);
        }
        mPlayer.release();
        
        mPlayer = null;
        mSongIdList = null;
        mShuffleIdList.clear();

        mHandler = null;
        // stopFlipping also sends the first string to the widget when more than one string is
        // held.
        mFlipper.stopFlipping();
        mFlipper = null;
    }
    
    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public boolean isPaused () {
        return mState == STATE_PAUSED;
    }
    
    /**
     * Acts only in a non-idle state; reset returns the player to its idle state so a new data
     * source can be set, and listeners get onStopped.
     */
    private void stop() {
        if (mState != STATE_IDLE) {
            mPlayer.stop();
            mPlayer.reset();
            mHandler.sendEmptyMessage(MSG_ON_STOPPED);
            setState(STATE_IDLE);
        }
    }
    
    /** Set new state
     */
    private void setState(int state) {
        mState = state;
        // Playing posts the notification, schedules the first progress tick one interval later and
        // starts the flipper; paused and every other state undo all three, so ticks and flipping
        // run only while playing. Paused and idle also tell the widget through sendBroadcast.
        switch ( mState ) {
            case STATE_PLAYING:
                sendNotification();
                mHandler.sendEmptyMessageDelayed(MSG_ON_PROGRESS, PROGRESS_UPDATE_INTERVAL);
                mFlipper.startFlipping();
                break;
            case STATE_PAUSED:
                sendBroadcast(PlayerService.ACTION_ON_PAUSED, false);
                cancelNotification();
                mHandler.removeMessages(MSG_ON_PROGRESS);
                mFlipper.stopFlipping();
                break;
            default:
                sendBroadcast(PlayerService.ACTION_ON_STOPPED, false);
                cancelNotification();
                mHandler.removeMessages(MSG_ON_PROGRESS);
                mFlipper.stopFlipping();
                break;
        }
    }

    /**
     * Does nothing when no widget has registered; when sendSongList is set, the song's title,
     * duration and album art are added, which also refills the flipper strings.
     */
    private void sendBroadcast(String action, boolean sendSongList) {
        if (!mWidgetRegistered) {
            return;
        }

        Intent i = new Intent(action);
        if (sendSongList) {
            addSongInfo(i);
        }

        mContext.sendBroadcast(i);
    }

    /**
     * Unlike sendBroadcast, progress and flip broadcasts are sent whether or not a widget is
     * registered.
     */
    private void sendProgressBroadcast(int elapse, int duration) {
        Intent i = new Intent(PlayerService.ACTION_ON_PROGRESS);
        i.putExtra(PlayerService.FLD_SONG_PROGRESS, elapse);
        i.putExtra(PlayerService.FLD_SONG_DURATION, duration);
        mContext.sendBroadcast(i);
    }

    private void sendFlipBroadcast(String displayString) {
        Intent intent = new Intent(PlayerService.ACTION_ON_FLIP);
        intent.putExtra(PlayerService.FLD_FLIP_STRING, displayString);
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns -1 when there is no list or it is empty; otherwise mCurrentPos is read from the
     * shuffled list while shuffle is on and from the normal list while it is off, so the same
     * index names different songs in the two modes.
     */
    private long getCurrentSongId() {
        if (mSongIdList == null || mSongIdList.length == 0) {
            return -1;
        }
        
        if (mShuffle) {
            return mShuffleIdList.get(mCurrentPos);
        } else {
            return mSongIdList[mCurrentPos];
        }
    }

    private void addSongInfo(Intent intent) {
        long songId = getCurrentSongId();
        
        ContentResolver resolver = mContext.getContentResolver();
        
        // With no song cursor nothing is added and the flipper keeps its earlier strings.
        Cursor cursor = MusicStoreManager.getSongInfo(resolver, songId);
        if (cursor == null) {
            return;
        }
        
        if (cursor.moveToFirst()) {
            String title = cursor.getString(MusicStoreManager.FIELD_SONG_TITLE);
            String artist = cursor.getString(MusicStoreManager.FIELD_SONG_ARTIST);
            long duration = cursor.getLong(MusicStoreManager.FIELD_SONG_DURATION);
            long albumId = cursor.getLong(MusicStoreManager.FIELD_SONG_ALBUM_ID);

            String album = null;
            String albumArt = null;

            // Album title and art come from a second lookup by the song's album id; if it finds
            // nothing both stay null.
            Cursor albumCursor = MusicStoreManager.getAlbumInfo(resolver, albumId);

            if (albumCursor != null) {
                if (albumCursor.moveToFirst()) {
                    album = albumCursor.getString(MusicStoreManager.FIELD_ALBUM_TITLE);
                    albumArt = albumCursor.getString(MusicStoreManager.FIELD_ALBUM_ART);
                }
                albumCursor.close();
            }

            intent.putExtra(PlayerService.FLD_SONG_TITLE, title);
            intent.putExtra(PlayerService.FLD_SONG_DURATION, duration);
            intent.putExtra(PlayerService.FLD_SONG_ALBUMART, albumArt);

            Resources r = mContext.getResources();
            // clear also stops the flipper, so the caller has to restart it: initWidget does so in
            // the playing state, and onPrepared reaches startFlipping through setState.
            mFlipper.clear();
            mFlipper.addString(title);
            // A missing artist or album falls back to a localized placeholder, so after a found
            // song the flipper holds exactly three strings.
            mFlipper.addString(
                    (artist == null) ? r.getString(R.string.unknown_artist) : artist);
            mFlipper.addString(
                    (album == null) ? r.getString(R.string.unknown_album) : album);
        }
        
        cursor.close();
    }
    
    /**
     * Shows an ongoing notification with the current song's title and artist; tapping it opens
     * MainActivity.
     */
    private void sendNotification() {
        long songId = getCurrentSongId();
        
        ContentResolver resolver = mContext.getContentResolver();
        
        Cursor cursor = MusicStoreManager.getSongInfo(resolver, songId);
        if (cursor == null) {
            return;
        }
        
        if (cursor.moveToFirst()) {
            String title = cursor.getString(MusicStoreManager.FIELD_SONG_TITLE);
            String artist = cursor.getString(MusicStoreManager.FIELD_SONG_ARTIST);
            int duration = cursor.getInt(MusicStoreManager.FIELD_SONG_DURATION);
            
            Intent localIntent = new Intent(mContext, MainActivity.class);
            PendingIntent pi =
                PendingIntent.getActivity(mContext, 0, localIntent, 0);
            
            Notification notif = new Notification.Builder(mContext)
                  .setContentTitle(title)
                  .setContentText(artist)
                  .setSmallIcon(R.drawable.app_icon)
                  .setContentIntent(pi)
                  .build();
            
            // FLAG_NO_CLEAR keeps the user from dismissing it; cancelNotification removes it
            // through the same id 0.
            notif.flags |= Notification.FLAG_NO_CLEAR;
            mNotifMan.notify(0, notif);
        }
        
        cursor.close();
    }
    
    private void cancelNotification() {
        mNotifMan.cancel(0);
    }

    /**
     * Pauses playback when a call rings or is answered and resumes it when the phone returns to
     * idle, but only if this listener made the pause.
     */
    public static class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber){
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mInstance != null) {
                        if (mInstance.isPlaying()) {
                            try {
                                mInstance.pause();
                                gIsPausedByIncomeCall = true;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (gIsPausedByIncomeCall) {
                        if (mInstance != null) {
                            if (mInstance.isPaused()) {
                                try {
                                    mInstance.resume();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The flag is cleared on each idle state, so a later manual pause is not
                    // resumed when the next call ends.
                    gIsPausedByIncomeCall = false;
                    break;
            }
        }
    }

    public static class PhoneCallReceiver extends BroadcastReceiver {
        // One listener for every broadcast, so listening again does not add another.
        private static final PhoneCallListener sPhoneListener = new PhoneCallListener();

        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(sPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Dispatches widget and service intents by exact action string; a null intent, a null action
     * and an unknown action are all ignored.
     */
    public void handleCommand(Intent i) throws RemoteException {
        if (i == null) {
            return;
        }

        String action = i.getAction();
        if (action == null) {
            return;
        }

        if (action.compareTo(PlayerService.ACTION_PLAY_PREV) == 0) {
            previous();
        } else if (action.compareTo(PlayerService.ACTION_PLAY_NEXT) == 0) {
            next();
        } else if (action.compareTo(PlayerService.ACTION_PLAY_PAUSE) == 0) {
            playOrPause();
        } else if (action.compareTo(PlayerService.ACTION_REGISTER) == 0) {
            mWidgetRegistered = true;
        } else if (action.compareTo(PlayerService.ACTION_UNREGISTER) == 0) {
            mWidgetRegistered = false;
        } else if (action.compareTo(PlayerService.ACTION_INIT) == 0) {
            initWidget();
        }
    }

    public void initWidget() {
        mWidgetRegistered = true;

        switch (mState) {
            // An idle player loads the library if no list exists yet and then falls through, with
            // no break, to send the init broadcast with song info, just as the prepared and paused
            // states do.
            case STATE_IDLE:
                if (mSongIdList == null) {
                    initFullSongList();
                }
            case STATE_PREPARED:
            case STATE_PAUSED:
                if (mSongIdList != null) {
                    sendBroadcast(PlayerService.ACTION_ON_INIT, true);
                }
                break;
            case STATE_PLAYING:
                sendBroadcast(PlayerService.ACTION_ON_PLAYING, true);
                mFlipper.startFlipping();   // addSongInfo's clear stopped it
                break;
        }
    }

    /**
     * From idle, loads the library if needed and plays normal position 0, which in shuffle mode
     * maps to wherever that song sits in the shuffled list. Playing pauses and paused resumes; the
     * prepared state does nothing.
     */
    private void playOrPause() throws RemoteException {
        switch (mState) {
            case STATE_IDLE:
                if (mSongIdList == null) {
                    initFullSongList();
                }
                playSongInCurrentList(0);
                break;
            case STATE_PLAYING:
                pause();
                break;
            case STATE_PAUSED:
                resume();
                break;
        }
    }

    /**
     * Makes the full library the current list and marks full-list mode; if the query returns no
     * cursor or no rows, mFullSongIdList keeps its earlier value, which is null before any load.
     */
    private void initFullSongList() {
        Cursor cursor = MusicStoreManager.getAllSongIdList(mContext.getContentResolver());
        if (cursor != null) {
            buildFullSongList(cursor);
            cursor.close();
        }

        mSongIdList = mFullSongIdList;
        mPlayFullList = true;
    }

    /**
     * Fills the full id list and a shuffled copy from column 0; rows are read with moveToNext from
     * the cursor's current position, so the cursor must start before the first row. The shuffle
     * list is cleared even when there are no rows.
     */
    private void buildFullSongList(Cursor cursor) {
        mShuffleIdList.clear();

        if (cursor == null || cursor.getCount() <= 0) {
            return;
        }
        
        int i = 0;
        mFullSongIdList = new long[ cursor.getCount() ];
        
        while (cursor.moveToNext()) {
            long songId = cursor.getLong(0);
            mFullSongIdList[i++] = songId;
            mShuffleIdList.add(songId);
        }

        Collections.shuffle(mShuffleIdList);
    }

    /**
     * pos is an index into the normal, unshuffled list and is converted before playing.
     */
    @Override
    public void playSongInCurrentList(int pos) throws RemoteException {
        initCurrentPosWithNormalPos(pos);
        playCurrent();
    }
    
    @Override
	public void playFullSongList(int pos) throws RemoteException {
        mPlayFullList = true;
        setSongListAndPlay(pos, mFullSongIdList);
	}

	@Override
	public void playSongList(int pos, long[] songList) {
        mPlayFullList = false;
        setSongListAndPlay(pos, songList);
	}
	
	/**
	 * Stops playback, installs the new list and rebuilds the shuffle list from it so both hold the
	 * same ids; a null or empty list leaves the shuffle list empty.
	 */
	private void setSongListAndPlay(int pos, long[] songList) {
		stop();
        
        mSongIdList = songList;
        mShuffleIdList.clear();

        if (songList != null && songList.length > 0) {
        	for (long songId : songList) {
        		mShuffleIdList.add(songId);
        	}
        	Collections.shuffle(mShuffleIdList);
        }
        
        initCurrentPosWithNormalPos(pos);
        playCurrent();
	}
    
    /**
     * Maps a normal-list position to mCurrentPos: -1 picks index 0 of whichever list is active,
     * and in shuffle mode the song id is looked up in the shuffled list. With normal list [7, 8,
     * 9] shuffled to [9, 7, 8], normal position 0 (id 7) gives mCurrentPos 1. A null list or a
     * position at or past its length leaves mCurrentPos unchanged.
     */
    private void initCurrentPosWithNormalPos(int normalPos) {
        if ( (mSongIdList != null) && (normalPos < mSongIdList.length) ) {
            if (normalPos == -1) {
                mCurrentPos = 0;
            } else {
                if (mShuffle) {
                    mCurrentPos = mShuffleIdList.indexOf(mSongIdList[normalPos]);
                } else {
                    mCurrentPos = normalPos;
                }
            }
        }   
    }
    
    /**
     * Loads the song at mCurrentPos by its media store content URI and prepares it without
     * blocking; playback starts later in onPrepared. Any exception is printed and leaves mState
     * idle, since stop() has already run.
     */
    private void playCurrent() {
        try {
            stop();
            // A song still being prepared leaves the state idle, so stop() does not reset it.
            mPlayer.reset();
            long songId = getCurrentSongId();
                    
            Uri uri =
                    ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            songId);
            mPlayer.setDataSource(mContext.getApplicationContext(), uri);
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void previous() throws RemoteException {
        if (mSongIdList == null)  {
            return;
        }
        
        // Mirrors next(). At position 0, REPEAT_LIST wraps to the last index and REPEAT_NONE does
        // nothing.
        if (mRepeat == PlayerService.REPEAT_SONG) {
            playCurrent();
        } else {
            if (mCurrentPos == 0) {
                if (mRepeat == PlayerService.REPEAT_LIST) {
                    mCurrentPos = mSongIdList.length - 1;
                    playCurrent();
                }
            } else {
                mCurrentPos--;
                playCurrent();
            }
        }
    }

    @Override
    public void next() throws RemoteException {
        if (mSongIdList == null) {
            return;
        }
        
        // REPEAT_SONG replays the current song. At the last position only REPEAT_LIST wraps:
        // with five songs, next from position 4 goes to 0. Otherwise nothing happens.
        if (mRepeat == PlayerService.REPEAT_SONG) {
            playCurrent();
        } else {
            if (mCurrentPos == mSongIdList.length - 1) {
                if (mRepeat == PlayerService.REPEAT_LIST) {
                    mCurrentPos = 0;
                    playCurrent();
                }
            } else {
                mCurrentPos++;
                playCurrent();
            }
        }
    }
    
    @Override
    public void setRepeating(int type) throws RemoteException {
        mRepeat = type;
    }
    
    /**
     * Switching modes keeps the same song current by translating mCurrentPos between the two
     * lists; while idle the index is left as it is. Turning shuffle on also reshuffles.
     */
    @Override
    public void setShuffling(boolean shuffle) throws RemoteException {
        mShuffle = shuffle;
        
        if (mSongIdList == null) {
            return;
        }
        
        if (shuffle) {
            // generate new shuffle list
            Collections.shuffle(mShuffleIdList);
            if (mState != STATE_IDLE) {
                // mCurrentPos still indexes the normal list at this point; Math.max turns a
                // not-found result into index 0.
                long songId = mSongIdList[mCurrentPos];
                // Find the first occurrence in case of multiple selections
                mCurrentPos = Math.max(0, mShuffleIdList.indexOf(Long.valueOf(songId)));
            }
        } else {
            if (mState != STATE_IDLE) {
                // The id is read with the old, shuffled meaning of mCurrentPos before it is
                // replaced by the id's normal-list index.
                long songId = mShuffleIdList.get(mCurrentPos);
                mCurrentPos = findSongPosInNormalList(songId);   
            }
        }
    }
    
    /**
     * Linear search returning the first index holding songId, or 0 when none does: with [5, 6, 5],
     * id 5 gives 0 and id 4 also gives 0.
     */
    private int findSongPosInNormalList(long songId) {
        int pos = 0;
        for (int i = 0; i < mSongIdList.length; i++) {
            if (mSongIdList[i] == songId) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    
    @Override
    public void pause() throws RemoteException {
        if (mState == STATE_PLAYING) {
            mPlayer.pause();
            setState(STATE_PAUSED);
            mHandler.sendEmptyMessage(MSG_ON_PAUSED);
        }
    }

	/**
	 * From idle, prepares the current song again instead of starting it directly; from prepared or
	 * paused, notifies listeners and the widget, enters the playing state and starts the player.
	 * Exceptions are printed.
	 */
	@Override
	public void resume() throws RemoteException {
        try {
            switch (mState) {
                case STATE_IDLE:
                    playCurrent();
                    break;
                case STATE_PREPARED:
                case STATE_PAUSED:
                    mHandler.sendEmptyMessage(MSG_ON_RESUMED);
                    sendBroadcast(PlayerService.ACTION_ON_PLAYING, false);
                    setState(STATE_PLAYING);
                    mPlayer.start();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * Seeks only when not idle, since an idle player has no prepared source; msec is passed on
	 * unchanged.
	 */
	@Override
	public void seekTo(int msec) throws RemoteException {
        try {
            if (mState != STATE_IDLE) {
                mPlayer.seekTo(msec);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
    
    /**
     * Queues a MSG_ON_STATE message carrying the new listener, so only that listener receives the
     * state snapshot when the handler runs.
     */
    @Override
    public void registerListener(IPlayerListener cb) throws RemoteException {
        mCallbackList.register(cb);
        mHandler.sendMessage(
                Message.obtain(mHandler, MSG_ON_STATE, cb));
    }
    
    @Override
    public void unregisterListener(IPlayerListener cb) throws RemoteException {
        mCallbackList.unregister(cb);
    }

    /**
     * Resets and goes idle before advancing, so listeners see onStopped and then, if next() picks
     * a song, onPlaying after preparation. At the end of a list without list repeat, playback
     * stays stopped.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayer.reset();
        setState(STATE_IDLE);
        mHandler.sendEmptyMessage(MSG_ON_STOPPED);

        try {
            next();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so it does not also call
     * onCompletion; listeners get the framework's what and extra codes in arg1 and arg2.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mPlayer.reset();
        setState(STATE_IDLE);
        mHandler.sendMessage(
                Message.obtain(mHandler, MSG_ON_ERROR, what, extra));
        return true;
    }

    /**
     * The broadcast with song info goes out before setState, so when a widget is registered
     * addSongInfo has refilled the flipper strings by the time startFlipping runs.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mHandler.sendEmptyMessage(MSG_ON_PLAYING);
        sendBroadcast(PlayerService.ACTION_ON_PLAYING, true);
        setState(STATE_PLAYING);
        mPlayer.start();
    }

    /**
     * Created without a looper argument, so its messages run on the thread that constructed this
     * player.
     */
    class LocalHandler extends Handler {
        
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_FULL_LIST) {
                initFullSongList();
                mContext.sendBroadcast(new Intent(PlayerService.ACTION_ON_SERVICE_UP));
            } else {
                processCallbackMsgs(msg);
            }
        }

        private void processCallbackMsgs(Message msg) {
            try {
                // beginBroadcast and finishBroadcast must pair, hence the finally; a
                // RemoteException from one listener ends the loop for the rest of this message.
                int count = mCallbackList.beginBroadcast();
                try {
                    for (int i=0 ; i < count ; i++) {
                        sendCallback(mCallbackList.getBroadcastItem(i), msg);
                    }
                } finally {
                    mCallbackList.finishBroadcast();
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }
            // progress updates also go to the widget and reschedule themselves
            if (msg.what == MSG_ON_PROGRESS) {
                // Each tick schedules the next, so the chain runs until setState removes pending
                // MSG_ON_PROGRESS messages on pause or stop.
                sendProgressBroadcast(mPlayer.getCurrentPosition(), mPlayer.getDuration());
                sendEmptyMessageDelayed(MSG_ON_PROGRESS, PROGRESS_UPDATE_INTERVAL);
            }
            
        }
        
        /**
         * MSG_ON_PLAYING reports the id that is current when the message is handled, not when it
         * was posted.
         */
        private void sendCallback(IPlayerListener cb, Message msg)
                throws RemoteException {
            switch (msg.what) {
                case MSG_ON_PLAYING:
                    long songId = getCurrentSongId();
                    cb.onPlaying( songId );
                    break;
                case MSG_ON_PROGRESS:
                    cb.onProgress( mPlayer.getCurrentPosition() );
                    break;
                case MSG_ON_PAUSED:
                    cb.onPaused();
                    break;
                case MSG_ON_RESUMED:
                    cb.onResumed();
                    break;
                case MSG_ON_STOPPED:
                    cb.onStopped();
                    break;
                case MSG_ON_ERROR:
                    cb.onError(msg.arg1, msg.arg2);
                    break;
                case MSG_ON_STATE:
                    // for each incoming caller, only send state
                    // to it once
                    if (cb == msg.obj) {
                        sendState(cb);
                    }
            }
        }
    }

    /**
     * Skipped when no list is loaded. Elapsed time is 0 while idle, and the list is sent only for
     * a caller-supplied list, with null standing for the full library.
     */
    private void sendState(IPlayerListener cb) throws RemoteException {
        if (mSongIdList == null) {
            return;
        }
        
        long songId = getCurrentSongId();
        int elapse = (mState == STATE_IDLE) ? 0 : mPlayer.getCurrentPosition();
        long[] list = (mPlayFullList) ? null : mSongIdList;
        PlayerState state = new PlayerState(
                songId, elapse, mRepeat, mShuffle, mPlayer.isPlaying(), mPlayFullList, list);
        cb.onState(state);
    }

    /**
     * Rotates the widget text every two seconds through the strings added since the last clear;
     * with zero or one string it never schedules a flip.
     */
    class WidgetViewFlipper {
        private static final long FLIP_INTERVAL = 2000;
        private static final int MSG_VIEW_FLIP = 1;

        private List<String> mStrings = new ArrayList<String>();

        private int mCurrentPos;

        /**
         * Each flip advances and wraps the index, so with three strings it shows 1, 2, 0, 1 and so
         * on, then reschedules itself until stopFlipping removes the pending flip.
         */
        private Handler mFlipperHandler = new Handler() {
            public void handleMessage(Message msg) {
                mCurrentPos++;
                if (mCurrentPos >= mStrings.size()) {
                    mCurrentPos = 0;
                }

                sendFlipBroadcast(mStrings.get(mCurrentPos));
                sendEmptyMessageDelayed(MSG_VIEW_FLIP, FLIP_INTERVAL);
            }
        };

        /**
         * Stops before emptying, so stopFlipping can still send the old first string.
         */
        void clear() {
            stopFlipping();
            mStrings.clear();
        }

        void addString(String s) {
            mStrings.add(s);
        }

        void startFlipping() {
            if (mStrings.size() > 1) {
                mCurrentPos = 0; // start from the first entry
                mFlipperHandler.sendEmptyMessageDelayed(MSG_VIEW_FLIP, FLIP_INTERVAL);
            }
        }

        /**
         * Shows the first string again before cancelling, so a paused or stopped widget comes to
         * rest on the song title.
         */
        void stopFlipping() {
            if (mStrings.size() > 1) {
                sendFlipBroadcast(mStrings.get(0)); // show the first
            }

            mFlipperHandler.removeMessages(MSG_VIEW_FLIP);
        }
    }
}
