/*
 * Runs one MusicPlayer for the life of an Android service and defines the string and int constants
 * that other modules use to talk to it. onCreate builds the player and onBind hands that same
 * object to every client as the binder. Each start intent is passed to the player's handleCommand,
 * and onDestroy releases the player. The constants hold the command actions the service accepts,
 * the broadcast actions it announces, the repeat modes, the keys for broadcast extras and the
 * album-art update flags.
 */
package com.prinoro.mplayer.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlayerService extends Service {
	/** public ACTIONs used by other modules */
	private static final CharSequence SERVICE_ACTION = "prinoro.playerservice.action.";
	/**
	 * Each action is the prefix plus a suffix, e.g.
	 * "prinoro.playerservice.action.WIDGET_REGISTER". Changing SERVICE_ACTION changes every
	 * string that senders and filters must match.
	 */
	public static final String ACTION_REGISTER = SERVICE_ACTION + "WIDGET_REGISTER";
	public static final String ACTION_UNREGISTER = SERVICE_ACTION + "WIDGET_UNREGISTER";
	public static final String ACTION_INIT = SERVICE_ACTION + "WIDGET_INIT";
	public static final String ACTION_PLAY_NEXT = SERVICE_ACTION + "WIDGET_PLAY_NEXT";
	public static final String ACTION_PLAY_PREV = SERVICE_ACTION + "WIDGET_PLAY_PREV";
	public static final String ACTION_PLAY_PAUSE = SERVICE_ACTION + "WIDGET_PLAY_PAUSE";
	
	/** public Broadcast ACTIONs */
	private static final CharSequence BROADCAST_ACTION = "prinoro.playerbroadcast.action.";
	/**
	 * Broadcast actions use a different prefix from the command actions, so a filter for one set
	 * never matches the other.
	 */
	public static final String ACTION_ON_SERVICE_DOWN = BROADCAST_ACTION + "ON_SERVICE_DOWN";
	public static final String ACTION_ON_SERVICE_UP = BROADCAST_ACTION + "ON_SERVICE_UP";
	public static final String ACTION_ON_INIT = BROADCAST_ACTION + "ON_INIT";
	public static final String ACTION_ON_PLAYING = BROADCAST_ACTION + "ON_PLAYING";
	public static final String ACTION_ON_PAUSED = BROADCAST_ACTION + "ON_PAUSED";
	public static final String ACTION_ON_STOPPED = BROADCAST_ACTION + "ON_STOPPED";
	public static final String ACTION_ON_PROGRESS = BROADCAST_ACTION + "ON_PROGRESS";
	public static final String ACTION_ON_FLIP = BROADCAST_ACTION + "ON_FLIP";
	public static final String ACTION_ON_ALBUMART_UPDATE_START = BROADCAST_ACTION + "ON_ALBUMART_UPDATE_START";
	public static final String ACTION_ON_ALBUMART_UPDATED = BROADCAST_ACTION + "ON_ALBUMART_UPDATED";
	public static final String ACTION_ON_ALBUMART_UPDATE_END = BROADCAST_ACTION + "ON_ALBUMART_UPDATE_END";

    /** Repeat Mode */
    public static final int REPEAT_NONE = 0;
    /**
     * Repeat modes are plain ints from 0 to 2. PlayerState starts repeatMode at -1, which is
     * outside this range and so matches none of them.
     */
    public static final int REPEAT_LIST = 1;
    public static final int REPEAT_SONG = 2;
	
	/* keys of broadcast intent's data field for passing around information */
	public static final String FLD_SONG_TITLE = "song_title";
	/**
	 * These keys name extras in broadcast intents, so a sender and a receiver must use the same
	 * constant to exchange a value.
	 */
	public static final String FLD_SONG_ARTIST = "song_artist";
	public static final String FLD_SONG_ALBUM = "song_album";
	public static final String FLD_SONG_ALBUMART = "song_albumart";
	public static final String FLD_SONG_PROGRESS = "song_progress";
	public static final String FLD_SONG_DURATION = "song_duration";
	public static final String FLD_ALBUM_ID_PLAYING = "album_id_playing";
	public static final String FLD_ALBUM_ID_UPDATED = "album_id_updated";
	public static final String FLD_FLIP_STRING = "flip_string";
	public static final String FLD_UPDATE_POS = "update_pos";
	public static final String FLD_UPDATE_COUNT = "update_count";

	/* argument(flag) of ACTION_ON_ALBUMART_UPDATED for differentiating updated items */
	public static final int UPDATE_ALBUMART_NONE = -1;
	/**
	 * NONE is -1, which keeps it apart from the three real flags, numbered 0 to 2.
	 */
	public static final int UPDATE_ALBUMART_ITEM = 0;
	public static final int UPDATE_ALBUMART_UNKNOWN = 1;
	public static final int UPDATE_ALBUMART_ALL = 2;

	/**
	 * onCreate creates the player before any bind or start call reaches it, and onDestroy releases
	 * it.
	 */
	private MusicPlayer mPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		// The player gets the application context, which outlives this service instance.
		mPlayer = new MusicPlayer(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// The player is released before the base class finishes tearing down the service.
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bound client receives this same player, so all clients share one playback state.
		return mPlayer;
	}

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        try {
        	// Any exception from handleCommand is printed and swallowed, so a bad command intent
        	// does not end the service.
        	mPlayer.handleCommand(intent);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
