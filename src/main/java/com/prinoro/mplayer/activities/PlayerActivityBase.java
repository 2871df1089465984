/*
 * Binds to the player service through the IPlayer interface and keeps the playback screen in step
 * with it. The listener passed to the service forwards each callback as a message to mHandler, so
 * MsgHandler updates views on the thread that created it in onCreate. The play methods send song
 * id arrays taken from the album, artist, playlist and song maps to the service, then rebuild
 * mPlayingList and its adapter. Whenever mIPlayer is null, a user action only starts and binds the
 * service; the connection callback then sets mIPlayer and registers the listener, and onStart and
 * onStop register and unregister it again.
 */
package com.prinoro.mplayer.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.services.IPlayer;
import com.prinoro.mplayer.services.IPlayerListener;
import com.prinoro.mplayer.services.PlayerService;
import com.prinoro.mplayer.services.PlayerState;
import com.prinoro.mplayer.utils.AlbumArtPicker;
import com.prinoro.mplayer.utils.AlbumInfo;
import com.prinoro.mplayer.utils.ArtistInfo;
import com.prinoro.mplayer.utils.BitmapUtils;
import com.prinoro.mplayer.utils.PlaylistInfo;
import com.prinoro.mplayer.utils.SongInfo;
import com.prinoro.mplayer.utils.Utils;
import com.prinoro.mplayer.views.PlayingListAdapter;
import com.prinoro.mplayer.views.PlayingListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivityBase extends Activity {
	//message types
	public static final int MSG_ON_PLAYING = 2;
	public static final int MSG_ON_PROGRESS = 3;
	public static final int MSG_ON_PAUSED = 4;
	public static final int MSG_ON_RESUMED = 5;
	public static final int MSG_ON_STOPPED = 6;
	public static final int MSG_ON_ERROR = 7;
	public static final int MSG_ON_STATE = 8;
	
	/**
	 * Width and height, in pixels, requested when decoding album art, both for real art and for
	 * the default image.
	 */
	protected final static int FULL_ART_SIZE = 512;
	final static float mReflectionRatio = 0.4f;
	final static int mReflectionGap = 4;
	
	/**
	 * Library lists; the play methods and updatePlayerState read them but never fill them.
	 */
	protected List<AlbumInfo> mAlbumList = new ArrayList<AlbumInfo>();
	protected List<PlaylistInfo> mPlList = new ArrayList<PlaylistInfo>(); 
	protected List<ArtistInfo> mArtistList = new ArrayList<ArtistInfo>();
	protected List<SongInfo> mAllSongList = new ArrayList<SongInfo>(); 
	
	/**
	 * Maps keyed by id; getAlbumInfo, getArtistInfo and setCurrentSong look up entries here, and a
	 * missing key gives null.
	 */
	protected Map<Long,SongInfo> mSongMap = new HashMap<Long,SongInfo>();
	protected Map<Long,ArtistInfo> mArtistMap = new HashMap<Long,ArtistInfo>();
	/**
	 * Only its emptiness is read, as one of the checks that updatePlayerState needs before it
	 * accepts a state.
	 */
	protected Map<Long,Integer> mSongIndices = new HashMap<Long,Integer>();
	protected Map<Long,AlbumInfo> mAlbumMap = new HashMap<Long,AlbumInfo>();
	
	/**
	 * Backs the adapter of mPlayingListView; positions here are the positions passed to
	 * playSongInCurrentList and setSelection.
	 */
	protected List<SongInfo> mPlayingList = new ArrayList<SongInfo>();
	
	/**
	 * Local copy of the service state; the click handlers change it first, then send the change to
	 * the service.
	 */
	protected PlayerState mPlayerState = new PlayerState();
	protected SongInfo mCurrentSong = null;
	
	protected ViewFlipper mPlaybackFlipper;
    protected ImageView  mAlbumArtView;
    
    protected PlayingListView mPlayingListView;
    
    //controls in playback view page
    private ImageView mPlayButton;
    private ImageView mPrevButton;
    private ImageView mNextButton;
    private TextView mTitleView;
    private TextView mArtistView;
    private TextView mAlbumView;
    
    //controls in playing list view page
    protected ImageView mShuffleCtrl;
    protected ImageView mRepeatCtrl;
    protected ImageView mSongListCtrl;
    
    //control for progress
    private SeekBar mSeekCtrl;
    /**
     * False while the user holds the seek thumb, so progress messages do not move the bar under
     * the finger.
     */
    private boolean mSeekCtrlUpdatable = true;
    private TextView mElapseTimeCtrl;
    private TextView mTotalTimeCtrl;
    
    /**
     * Album currently shown; starting at -1 means the first song with any other album id loads
     * album details.
     */
    private long mCurrentSongAlbumId = -1;
    /**
     * Lazily decoded once and then reused by each caller.
     */
    private Bitmap mDefaultAlbumArtWithReflection = null;
    private Bitmap mDefaultAlbumArtNoReflection = null;
    
    
    private Handler mHandler;
    protected AlbumArtPicker mAlbumArtPicker;
    
    /**
     * Lets the SeekBar move its thumb as usual, then turns touch phases into a seek request on the
     * service.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	// The SeekBar handles the event first, so getProgress below already holds the new
        	// thumb position.
        	v.onTouchEvent(event);
        	try {
        		if(v == mSeekCtrl) {
        			handleSeekEvent(event);
        		} 
        	} catch(RemoteException e) {
        		e.printStackTrace();
        	}
            // Returning true consumes the event, because the SeekBar has already been given it
            // above.
            return true;
        }
        
        private void handleSeekEvent(MotionEvent event) throws RemoteException {
			int action = event.getAction();
			switch (action) {
    		case MotionEvent.ACTION_DOWN:
    			// While the thumb is held, progress messages leave the bar alone and only the
    			// elapsed text changes. Updates resume at ACTION_UP, or when the touch is cancelled.
    			mSeekCtrlUpdatable = false;
    			break;
    			
    		case MotionEvent.ACTION_CANCEL:
    			mSeekCtrlUpdatable = true;
    			break;
    			
    		case MotionEvent.ACTION_MOVE:
    			//update time view
    			if(mCurrentSong != null) {
        			int dur = mCurrentSong.duration;
            		// Progress is read as a percent of the song: with progress 25 and a duration
            		// of 200000, pos is 50000, in the same unit as the duration.
            		int pos = mSeekCtrl.getProgress() * dur / 100;
            		mElapseTimeCtrl.setText(Utils.formatTime(pos));
        		}
    			break;
    			
    		case MotionEvent.ACTION_UP:
        		if(mIPlayer != null && mCurrentSong != null) {
        			int dur = mCurrentSong.duration;
            		int pos = mSeekCtrl.getProgress() * dur / 100;
            		mIPlayer.seekTo(pos);
        		} else {
        			// Without a bound service or a current song no seek happens; the call only
        			// starts and binds the service.
        			startAndBindService();
        		}
        		mSeekCtrlUpdatable = true;
        		break;
    		}
		}
    };

    
    private IPlayer mIPlayer; 
    /**
     * Connecting sets mIPlayer and registers the listener; disconnecting clears mIPlayer, so later
     * actions start and bind again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	mIPlayer = IPlayer.Stub.asInterface(service);
        	try {
        		// Registration happens here as well as in onStart, because onStart can run before
        		// the binding completes.
        		mIPlayer.registerListener(mIPlayerListener);
        	} catch(RemoteException e) {
				e.printStackTrace();
			}
        }

		public void onServiceDisconnected(ComponentName arg0) {
        	mIPlayer = null;
        }
    };
    
    /**
     * Each callback only queues a message; no view is touched here, so all UI work happens in
     * MsgHandler.
     */
    private IPlayerListener mIPlayerListener = new IPlayerListener.Stub() {
		public void onStopped() throws RemoteException {
			mHandler.sendEmptyMessage(MSG_ON_STOPPED);
		}
		
		public void onProgress(int elapseMs) throws RemoteException {
			mHandler.sendMessage(Message.obtain(mHandler,
	 				MSG_ON_PROGRESS, elapseMs, 0));
		}
		
		public void onPlaying(long songId) throws RemoteException {
			mHandler.sendMessage(Message.obtain(mHandler,
	 				MSG_ON_PLAYING, songId));
		}
		
		public void onPaused() throws RemoteException {
			mHandler.sendEmptyMessage(MSG_ON_PAUSED);
		}
		
		public void onResumed() throws RemoteException {
			mHandler.sendEmptyMessage(MSG_ON_RESUMED);
		}
		
		public void onError(int what, int extra) throws RemoteException {
			mHandler.sendMessage(Message.obtain(mHandler,
	 				MSG_ON_ERROR, what, extra));
		}
		
		public void onState(PlayerState state) throws RemoteException {
			mHandler.sendMessage(Message.obtain(mHandler,
	 				MSG_ON_STATE, state));
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created before any binding starts, so callbacks always have a handler to post to.
        mHandler = new MsgHandler();
        mAlbumArtPicker = new AlbumArtPicker(this);
        
        setContentView(R.layout.main);
        
        init();
    }
    
    private void init() {
        mPlaybackFlipper = (ViewFlipper)findViewById(R.id.playback_view_flipper);
        mPlaybackFlipper.setInAnimation(this, R.anim.slide_bottom_in);
        mPlaybackFlipper.setOutAnimation(this, R.anim.slide_top_out);
        
        mPlayButton = (ImageView)findViewById(R.id.play_button);
        mPrevButton = (ImageView)findViewById(R.id.prev_button);
        mNextButton = (ImageView)findViewById(R.id.next_button);
        mTitleView = (TextView)findViewById(R.id.playback_view_song_title);
        mArtistView = (TextView)findViewById(R.id.playback_view_artist);
        mAlbumView = (TextView)findViewById(R.id.playback_view_album);
        
        mAlbumArtView = (ImageView)findViewById(R.id.playback_view_albumart);
        mPlayingListView = (PlayingListView) findViewById(R.id.playing_list_view);
        mPlayingListView.setDivider(new GradientDrawable(
        		GradientDrawable.Orientation.LEFT_RIGHT,
        		new int[]{0x00FFFFFF, getResources().getColor(R.color.white)}));
        mPlayingListView.setDividerHeight(1);
      
        mShuffleCtrl = (ImageView) findViewById(R.id.shuffle_control);
        mRepeatCtrl = (ImageView) findViewById(R.id.repeat_control);
        mSongListCtrl = (ImageView)findViewById(R.id.playinglist_icon);
        
        mSeekCtrl = (SeekBar)findViewById(R.id.seek_control);
        mSeekCtrl.setOnTouchListener(mTouchListener);
        mElapseTimeCtrl = (TextView)findViewById(R.id.playback_elapse_time);
        mTotalTimeCtrl = (TextView)findViewById(R.id.playback_total_time);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages and runnables so that none of them reaches views after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mAlbumArtPicker.destroy();
        
        if(mIPlayer != null) {
        	try {
        		// onUserLeaveHint can already have unbound without clearing mIPlayer; a second
        		// unbind then throws IllegalArgumentException, which is caught here.
        		unbindService(mConnection);
        	} catch(IllegalArgumentException e) {
        		e.printStackTrace();
        	}
        }
        
        if (mAlbumArtView != null) {
            mAlbumArtView.setImageDrawable(null);
        }
        
        mPlayingList = null;
    }
    
    @Override
    protected void onStop() {
    	mPlaybackFlipper.stopFlipping();
    	try {
	    	if(mIPlayer != null) {
	    		// Stops callbacks while the activity is not visible; onStart registers the
	    		// listener again if still bound.
	    		mIPlayer.unregisterListener(mIPlayerListener);
	    	}
    	} catch(RemoteException e) {
    		e.printStackTrace();
    	}
    	super.onStop();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	try {
    		if(mIPlayer != null) {
    			// Resumes callbacks after onStop; a first binding instead registers in
    			// onServiceConnected.
    			mIPlayer.registerListener(mIPlayerListener);
    		}
    	} catch(RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected void onUserLeaveHint() {
    	if(mIPlayer != null) {
        	try {
        		// Unbinds when the user leaves, but leaves mIPlayer set, so later calls still go
        		// to the old interface.
        		unbindService(mConnection);
        	} catch(IllegalArgumentException e) {
        		e.printStackTrace();
        	}
        }
    	super.onUserLeaveHint();
    }
   
    
    public void playAlbum(int pos, long albumId) {
		try {
			if(mIPlayer != null) {
				// An unknown album gives null and an empty album gives no ids; in both cases
				// nothing is sent to the service.
				long[] songIds = getAlbumSongIdList(albumId);
				if(songIds == null || songIds.length == 0) {
					return;
				}
				mIPlayer.playSongList(pos, songIds);
				AlbumInfo album = getAlbumInfo(albumId);
				updatePlayingList(album.getSongList());
				updatePlayingListView();
			} else {
				// Only starts and binds; the requested album is not played by this call.
				startAndBindService();
			}
		} catch(RemoteException e) {
			e.printStackTrace();
		}
    }
    
    public void playPlaylist(int pos, long plId) {
		// No songs in the library means nothing can be played, so even the full list is skipped.
		if(mAllSongList.isEmpty()) {
			return; //try to load play list but no song
		}
		try {
			if(mIPlayer != null) {
				// An id of -1 asks the service to play its full song list instead of sending ids.
				if(plId == -1) {
					mIPlayer.playFullSongList(pos);
				} else {
					long[] songIds = getPlSongIdList(plId);
					if(songIds == null || songIds.length == 0) {
						return;
					}
					mIPlayer.playSongList(pos, songIds);
				}
				// For -1, getPlaylistInfo returns the first entry of mPlList, so that entry stands
				// for the full song list.
				PlaylistInfo plInfo = getPlaylistInfo(plId);
				updatePlayingList(plInfo.getSongList(this, mSongMap));
				updatePlayingListView();
			} else {
				startAndBindService();
			}
		} catch(RemoteException e) {
			e.printStackTrace();
		}
    }
    
    public void playArtistSongList(int pos, long artistId) {
    	try {
			if(mIPlayer != null) {
				// The artist's songs are gathered through mAlbumMap and mSongMap, and the same
				// list is built again below for the playing list.
				long[] songIds = getArtistSongIdList(artistId);
				if(songIds == null || songIds.length == 0) {
					return;
				}
				mIPlayer.playSongList(pos, songIds);
				ArtistInfo artistInfo = getArtistInfo(artistId);
				updatePlayingList(artistInfo.getSongList(this, mAlbumMap, mSongMap));
				updatePlayingListView();
			} else {
				startAndBindService();
			}
		} catch(RemoteException e) {
			e.printStackTrace();
		}
	}
    
    protected long[] getAlbumSongIdList(long albumId) {
    	AlbumInfo ai = getAlbumInfo(albumId);
    	return ai == null ? null : getSongIdList(ai.getSongList());
    }
    
    protected long[] getPlSongIdList(long plId) {
    	PlaylistInfo pl = getPlaylistInfo(plId);
    	return pl == null ? null : getSongIdList(pl.getSongList(this, mSongMap));
    }
    
    protected long[] getArtistSongIdList(long artistId) {
    	ArtistInfo ai = getArtistInfo(artistId);
    	return ai == null ? null :
    		getSongIdList(ai.getSongList(this, mAlbumMap, mSongMap));
    }
    
    /**
     * Returns null, not an empty array, for a null or empty list, which is why callers check both
     * cases.
     */
    protected long[] getSongIdList(List<SongInfo> songList) {
    	long[] ls = null;
    	if(songList != null && songList.size() > 0) {
    		ls = new long[songList.size()];
    		int index = 0;
    		for(SongInfo song : songList) {
    			ls[index++] = song.id;
    		}
    	}
    	return ls;
    }
    
    public void playSongInCurrentList(int pos) {
    	try {
			if(mIPlayer != null) {
				mIPlayer.playSongInCurrentList(pos);
			} else {
				startAndBindService();
			}
		} catch(RemoteException e) {
			e.printStackTrace();
		}
    }
    
    protected void startAndBindService() {
    	Intent intent = new Intent();
    	intent.setClassName(PlayerActivityBase.this.getPackageName(),
    			PlayerService.class.getName());
    	// Starting before binding keeps the service running after this activity unbinds;
    	// BIND_AUTO_CREATE creates it if needed.
    	startService(intent);
    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void updateUi() {
    	// The flipper cycles its pages only while playing; when stopped it returns to the first
    	// page.
    	if(mPlayerState.playing) {
    		mPlaybackFlipper.startFlipping();
    	} else {
    		mPlaybackFlipper.stopFlipping();
    		mPlaybackFlipper.setDisplayedChild(0);
    	}
    	
    	// A playingSongId of -1 means no song is loaded, so playback buttons and the seek bar are
    	// disabled.
    	boolean seekable = (mPlayerState.playingSongId != -1L);
    	
    	mPlayButton.setEnabled(seekable);
    	mPrevButton.setEnabled(seekable);
    	mNextButton.setEnabled(seekable);
    	
    	mPlayButton.setImageResource(playPauseIcon());
    	
    	mSeekCtrl.setEnabled(seekable);
    	
    	mRepeatCtrl.setImageResource(repeatIcon());
    	mShuffleCtrl.setImageResource(mPlayerState.shuffle ? 
    			R.drawable.icon_shuffle_enabled : R.drawable.icon_shuffle_normal);
    }
    
    //repeat modes, as PlayerService names them: 0 = none, 1 = all songs, 2 = current song
    private int repeatIcon() {
    	// REPEAT_NONE and any unknown value use the normal icon.
    	int id = R.drawable.icon_repeat_normal;
    	switch(mPlayerState.repeatMode) {
		case PlayerService.REPEAT_LIST:
			id = R.drawable.icon_repeat_enabled;
			break;
		case PlayerService.REPEAT_SONG:
			id = R.drawable.icon_loop_enabled;
			break;
		}
    	return id;
    }
    
    private int playPauseIcon() {
    	return mPlayerState.playing ? R.drawable.btn_pause_xml : R.drawable.btn_play_xml;
    }
    
    private void setPlayIconInSongList() {
    	if(mPlayingListView != null) {
    		mPlayingListView.setSelection(getPosInPlayingList(mPlayerState.playingSongId));
    	}
    }
    
    private void clearPlayIconInSongList() {
    	if(mPlayingListView != null) {
    		mPlayingListView.setSelection(-1);
    	}
    }
    
    private void updateSongDetails() {
    	mTitleView.setText(mCurrentSong.title);
    	mArtistView.setText(mCurrentSong.artist);
    	mTotalTimeCtrl.setText(Utils.formatTime(mCurrentSong.duration));
    	// Album details load only when the album changes, so consecutive songs from one album keep
    	// the decoded art.
    	if(mCurrentSongAlbumId != mCurrentSong.albumId) {
    		mCurrentSongAlbumId = mCurrentSong.albumId;
    		// Posting runs the album update later on the UI thread, after the current message has
    		// finished.
    		mAlbumView.post(new Runnable() {
				public void run() {
					updateAlbumDetails();
				}
			});
    	}
    }
    
    protected AlbumInfo getAlbumInfo(long albumId) {
    	return mAlbumMap.get(albumId);
    }
    
    protected ArtistInfo getArtistInfo(long artistId) {
    	return mArtistMap.get(artistId);
    }
    
    protected PlaylistInfo getPlaylistInfo(long plId) {
		// Linear search by id; an id not in mPlList gives null.
		if(plId != -1) {
			for(PlaylistInfo pl : mPlList) {
				if(pl.id == plId) {
					return pl;
				}
			}
		} else {
			// Assumes mPlList is non-empty; index 0 is the entry used for the full song list.
			return mPlList.get(0);
		}
		return null;
	}
    
    public void updateAlbumDetails() {
    	// Nothing is shown until the album list has been loaded.
    	if(mAlbumList.isEmpty()) {
    		return;
    	}
    	
    	AlbumInfo ai = getAlbumInfo(mCurrentSongAlbumId);
    	if(ai.title != null) {
    		mAlbumView.setText(ai.title);
    	}
    	
    	if(mAlbumArtView != null) {
    		Bitmap bmp = null;
    		if(ai.albumArt != null) {
    			bmp = loadReflectedBitmap(ai.albumArt, 
       	        		FULL_ART_SIZE, FULL_ART_SIZE);
    		}
            if(bmp != null) {
            	mAlbumArtView.setImageBitmap(bmp);
            } else {
            	mAlbumArtView.setImageBitmap(getDefaultAlbumArtWithReflection());
            }
		}
    }
    
    protected Bitmap getDefaultAlbumArtWithReflection() {
    	// Decoded once at FULL_ART_SIZE with a reflection and cached for later fallbacks.
    	if(mDefaultAlbumArtWithReflection == null) {
    		mDefaultAlbumArtWithReflection = BitmapUtils.decode(this,
    				R.drawable.def_album_large, 
       	            FULL_ART_SIZE, FULL_ART_SIZE, mReflectionGap, mReflectionRatio);
    	}
    	return mDefaultAlbumArtWithReflection;
    }
    
    protected Bitmap getDefaultAlbumArtNoReflection() {
    	if(mDefaultAlbumArtNoReflection == null) {
    		mDefaultAlbumArtNoReflection = BitmapUtils.decode(this,
    				R.drawable.def_album_large, 
       	            FULL_ART_SIZE, FULL_ART_SIZE, mReflectionGap, 0f);
    	}
    	return mDefaultAlbumArtNoReflection;
    }
    
    protected Bitmap loadReflectedBitmap(String uri, int w, int h) {
    	return BitmapUtils.decode(this, uri, w, h,
    			mReflectionGap, mReflectionRatio, true);
    }
    
    public void onRepeatClicked(View v) {
    	//cycle none -> all songs -> current song -> none
    	switch(mPlayerState.repeatMode) {
		case PlayerService.REPEAT_NONE:
			mPlayerState.repeatMode = PlayerService.REPEAT_LIST;
			break;
		case PlayerService.REPEAT_LIST:
			mPlayerState.repeatMode = PlayerService.REPEAT_SONG;
			break;
		case PlayerService.REPEAT_SONG:
			mPlayerState.repeatMode = PlayerService.REPEAT_NONE;
			break;
		}
        updateUi();
        try {
		    if(mIPlayer != null) {
		        mIPlayer.setRepeating(mPlayerState.repeatMode);
		    } else {
				startAndBindService();
		    }
        } catch(RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public void onShuffleClicked(View v) {
    	mPlayerState.shuffle = !mPlayerState.shuffle;
        updateUi();
        try {
	        if(mIPlayer != null) {
	            mIPlayer.setShuffling(mPlayerState.shuffle);
	        } else {
				startAndBindService();
	        }
        } catch(RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public void onPreviousButtonClicked(View v)  {
    	try {
		    if(mIPlayer != null) {
		        mIPlayer.previous();
		    } else {
				startAndBindService();
		    }
    	} catch(RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public void onPlayPauseButtonClicked(View v) {
    	pauseOrResumePlayer();
    }
    
    public void onAlbumArtClicked(View v) {
    	pauseOrResumePlayer();
    }
    
    protected void pauseOrResumePlayer() {
    	try {
		    if(mIPlayer != null) {
		    	if(mPlayerState.playing) {
		    		mIPlayer.pause();
		    	} else {
		    		mIPlayer.resume();
		    	}
		    } else {
				startAndBindService();
		    }
    	} catch(RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public void onNextButtonClicked(View v) {
    	try {
		    if(mIPlayer != null) {
		        mIPlayer.next();
		    } else {
				startAndBindService();
		    }
    	} catch(RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public void onAlbumArtUpdated(long albumId, String path) {
    	// Art for any album other than the current song's is ignored; the old drawable is cleared
    	// before the new bitmap is decoded.
    	if(mAlbumArtView != null && mCurrentSong != null && mCurrentSong.albumId == albumId) {
        	mAlbumArtView.setImageDrawable(null);
            Bitmap bitmap = loadReflectedBitmap(path, 
                    FULL_ART_SIZE, FULL_ART_SIZE);
            if(bitmap != null) {
            	mAlbumArtView.setImageBitmap(bitmap);
            } else {
            	mAlbumArtView.setImageBitmap(getDefaultAlbumArtWithReflection());
            }
        }
    }
    
    protected void updatePlayerState(PlayerState s) {
    	// A state arriving before the library is loaded is dropped, since songs could not be
    	// looked up by id.
    	if(s == null || mSongIndices.isEmpty() || mAllSongList.isEmpty()) {
    		return;
    	}
    	mPlayerState = s;
    	// A list already set by a play method is kept; the service's list is used only when the
    	// local one is empty.
    	if(mPlayingList.isEmpty()) {
    		if(s.isFullSongList) {
        		updatePlayingList(mAllSongList);
        	} else {
        		updatePlayingList(s.songIdList);
        	}
    	}
    	updatePlayingListView();
    	
    	// Must run before the checks below, which use the resulting mCurrentSong.
    	setCurrentSong(s.playingSongId);
    	
    	if(mCurrentSong != null) {
	    	mElapseTimeCtrl.setText(Utils.formatTime(s.elapseMs));
	    	if(mCurrentSong.duration > 0) {
	    		// Same percent formula as the seek handler: 30000 elapsed of 200000 gives progress
	    		// 15; a zero duration is skipped to avoid division by zero.
	    		mSeekCtrl.setProgress(s.elapseMs * 100 / mCurrentSong.duration);
	    	}
	    	
	    	//update view with final result
	    	updateSongDetails();
    	}
    	updateUi();
    }
    
    private void updatePlayingList(List<SongInfo> songList) {
    	mPlayingList.clear();
    	if(songList != null) {
    		mPlayingList.addAll(songList);
    	}
    }
    
    /**
     * An id missing from mSongMap adds an entry of that id with no details, keeping positions
     * aligned with the service's id list.
     */
    private void updatePlayingList(long[] songIds) {
    	mPlayingList.clear();
    	if(songIds != null) {
    		for(long id : songIds) {
    			SongInfo song = mSongMap.get(id);
    			mPlayingList.add(song != null ? song : new SongInfo(id, null, null, null, 0, -1, null));
    		}
    	}
    }
    
    private void updatePlayingListView() {
    	if(mPlayingListView != null) {
    		// Clearing the adapter first forces the list to rebuild from the new mPlayingList
    		// contents.
    		mPlayingListView.setAdapter(null);
    		mPlayingListView.setAdapter(new PlayingListAdapter(this, mPlayingList));
    		
    		if(mPlayerState.playing) {
    			setPlayIconInSongList();
    		}
    	}
    }
    
    private void setCurrentSong(long songId) {
    	// An id of -1 or an empty map leaves the current song as it was; an id missing from the
    	// map sets mCurrentSong to null.
    	if(songId != -1L && !mSongMap.isEmpty()) {
    		mPlayerState.playingSongId = songId;
    		mCurrentSong = mSongMap.get(songId);
    	}
    }
    
    private int getPosInPlayingList(long songId) {
    	// Returns the first position holding songId, or -1 when absent, which setSelection
    	// receives.
    	int index = -1;
    	if(!mPlayingList.isEmpty()) {
    		for(int i = 0; i < mPlayingList.size(); i++) {
    			if(mPlayingList.get(i).id == songId) {
    				index = i;
    				break;
    			}
    		}
    	}
    	return index;
    }
    
    /**
     * Runs on the main thread and applies each service event to mPlayerState and the views.
     */
    class MsgHandler extends Handler {
    	@Override
 		public void handleMessage(Message msg) {
 			super.handleMessage(msg);
 			switch(msg.what) {
 			case MSG_ON_PLAYING:
 				mPlayerState.playing = true;
 				mPlayerState.elapseMs = 0;
 				// The song id was boxed into a Long when onPlaying built the message.
 				setCurrentSong((Long)msg.obj);
 				if(mCurrentSong != null) {
 					updateSongDetails();
 				}
 				updateUi();
 				setPlayIconInSongList();
 				//clear progress
 				mSeekCtrl.setProgress(0);
 				break;
 				
 			case MSG_ON_PROGRESS:
 				mPlayerState.elapseMs = msg.arg1;
 				// While the thumb is held the bar stays put, but the elapsed text below still
 				// follows playback.
 				if(mSeekCtrlUpdatable && mCurrentSong != null) {
 					if(mCurrentSong.duration > 0) {
 						mSeekCtrl.setProgress(
 		 						mPlayerState.elapseMs * 100 / mCurrentSong.duration);
 					}
 				}
 				mElapseTimeCtrl.setText(Utils.formatTime(msg.arg1));
 				break;
 				
 			case MSG_ON_PAUSED:
 				mPlayerState.playing = false;
 				updateUi();
 				clearPlayIconInSongList();
 				break;
 				
 			case MSG_ON_RESUMED:
 				mPlayerState.playing = true;
 				updateUi();
 				setPlayIconInSongList();
 				break;
 				
 			case MSG_ON_STOPPED:
 			// Stop and error reset progress, both time labels and the play icon in the same way.
 			case MSG_ON_ERROR:
 				mPlayerState.playing = false;
 				mPlayerState.elapseMs = 0;
 				mSeekCtrl.setProgress(0);
 				mElapseTimeCtrl.setText(Utils.formatTime(0L));
 				mTotalTimeCtrl.setText(Utils.formatTime(0L));
 				updateUi();
 				clearPlayIconInSongList();
 				break;
 				
 			case MSG_ON_STATE:
 				onStateMsg(msg);
 				break;
 			}
 		}
    	
    	private void onStateMsg(Message msg) {
    		updatePlayerState((PlayerState)msg.obj);
    	}
    }
}
