/*
 * Keeps a home-screen widget in step with the player service. The widget lifecycle callbacks send
 * register, unregister and init requests to the service as start-service intents, and the
 * service's broadcasts come back through onReceive, which routes each action to one handler. Each
 * handler builds a fresh RemoteViews of the widget layout, sets only the views that its event
 * changes, and passes it to updateWidgets, which attaches the click intents and pushes it to every
 * placed instance. Init and playing events do a full push, and the other events do a partial one.
 * No state is kept between broadcasts, so everything shown comes from the intent extras.
 */
package com.prinoro.mplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.activities.MainActivity;
import com.prinoro.mplayer.services.PlayerService;
import com.prinoro.mplayer.utils.BitmapUtils;
import com.prinoro.mplayer.utils.Utils;

public class PlayerWidget extends AppWidgetProvider
{
	/**
	 * Used as both size arguments to BitmapUtils.decode, together with the gap and ratio below, so
	 * the song-info path and the album-art path render art the same way.
	 */
	static final int FULL_ART_SIZE = 512;
	static final int mReflectGap = 4;
	static final float mReflectRatio = 0.4f;
	
	@Override
	public void onUpdate(Context context,
						 AppWidgetManager appWidgetManager,
						 int[] appWidgetIds)
	{
		//Quick start a service
		Intent svcIntent = new Intent(PlayerService.ACTION_INIT);
		// The views pushed in the loop below carry only click handlers, so the title, art and
		// button state are filled in later by the broadcasts that onReceive handles.
		context.startService(svcIntent);
		
		for (int widgetId : appWidgetIds)
		{			
			RemoteViews views = new RemoteViews(context.getPackageName(),
            									R.layout.widget_layout);
			setupControls(context, views);
			
			//Push update
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}
	
	@Override
	public void onDisabled(Context context)
	{
		//Send unregister request
		Intent i = new Intent(PlayerService.ACTION_UNREGISTER);
		// The unregister request is sent before the base class handles the disable.
		context.startService(i);
		
		super.onDisabled(context);
	}
	
	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		
		//Send register request
		Intent i = new Intent(PlayerService.ACTION_REGISTER);
		// The register request is sent after the base class handles the enable, which is the
		// mirror image of onDisabled.
		context.startService(i);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class routes the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled, so the chain below handles only the service's own actions and the media
		// scan.
		super.onReceive(context, intent);
		
		String action = intent.getAction();
		
		if (action.compareTo(PlayerService.ACTION_ON_SERVICE_DOWN) == 0)
		{
			onServiceDown(context, intent);
		}
		else if (action.compareTo(PlayerService.ACTION_ON_SERVICE_UP) == 0)
		{
			onServiceUp(context, intent);
		}
		
		else if (action.compareTo(PlayerService.ACTION_ON_INIT) == 0)
		{
			onInit(context, intent);
		}
		else if (action.compareTo(PlayerService.ACTION_ON_PLAYING) == 0)
		{
			onPlaying(context, intent);
		}
		else if (action.compareTo(PlayerService.ACTION_ON_PAUSED) == 0)
		{
			onPaused(context, intent);
		}
		else if (action.compareTo(PlayerService.ACTION_ON_STOPPED) == 0)
		{
			onStopped(context, intent);
		}
		else if (action.compareTo(PlayerService.ACTION_ON_PROGRESS) == 0)
		{
			onProgress(context, intent);
		}
		else if (action.compareTo(PlayerService.ACTION_ON_FLIP) == 0)
		{
			onFlip(context, intent);
		}
		else if (action.compareTo(PlayerService.ACTION_ON_ALBUMART_UPDATED) == 0)
		{
			onAlbumArtUpdated(context, intent);
		}
		
		else if (action.compareTo(Intent.ACTION_MEDIA_SCANNER_FINISHED) == 0)
		{
			// When a media scan finishes, the widget asks for a fresh init, so the song info it
			// shows is rebuilt from the service's answer.
			Intent i = new Intent(PlayerService.ACTION_INIT);
			context.startService(i);
		}
	}
	
	private void setupControls(Context context, RemoteViews views)
	{
		//Setup on view click action
    	Intent startApp = new Intent(context, MainActivity.class);
    	// A full push replaces the views, so every push attaches the click intents again.
    	startApp.setAction(MainActivity.ACTION_START_IN_PLAYBACK);
    	// Request code 0 and no flags are used for each pending intent, as in the three below.
    	PendingIntent pi = PendingIntent.getActivity(context, 0, startApp, 0);
        views.setOnClickPendingIntent(R.id.widget_window, pi);
        
        //Setup on previous click callback
        pi = PendingIntent.getService(context,
        							  0,
        							  new Intent(PlayerService.ACTION_PLAY_PREV),
        							  0);
        // The service pending intents differ only by action, which keeps them distinct, because
        // pending intents are matched on the intent's action as well as its other fields.
        views.setOnClickPendingIntent(R.id.widget_prev_button, pi);
        
        //Setup on next click callback
        pi = PendingIntent.getService(context,
        							  0,
        							  new Intent(PlayerService.ACTION_PLAY_NEXT),
        							  0);
        views.setOnClickPendingIntent(R.id.widget_next_button, pi);
        
        //Setup on play/pause click callback
        pi = PendingIntent.getService(context,
        							  0,
        							  new Intent(PlayerService.ACTION_PLAY_PAUSE),
        							  0);
        views.setOnClickPendingIntent(R.id.widget_play_button, pi);
	}
	
	/**
	 * One RemoteViews is pushed to every placed instance of this widget, so all instances always
	 * show the same state. A partial push changes only what the views set, and a full one
	 * replaces the widget's views.
	 */
	private void updateWidgets(Context context,
							   Intent intent,
							   RemoteViews views,
							   boolean partial)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context.getPackageName(),
													 PlayerWidget.class.getName());
		// When no instance of this widget is placed, the id array is empty and nothing is pushed.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		for (int wid : allWidgetIds)
		{
			// The click handlers are set again before each push, because full pushed views replace
			// the ones the widget had.
			setupControls(context, views);
			if (partial)
			{
				appWidgetManager.partiallyUpdateAppWidget(wid, views);
			}
			else
			{
				appWidgetManager.updateAppWidget(wid, views);
			}
		}
	}
	
	private void onServiceDown(Context context, Intent intent)
	{
	}
	
	private void onServiceUp(Context context, Intent intent)
	{
		//Quick start register operation
		Intent i = new Intent(PlayerService.ACTION_REGISTER);
		// Register is sent before init, so the service's answer to init can reach this receiver.
		context.startService(i);
		
		i = new Intent(PlayerService.ACTION_INIT);
		context.startService(i);
	}
	
	private void onInit(Context context, Intent intent)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(),
				 R.layout.widget_layout);
		
		// When the intent has no title, updateSongInfo sets nothing, and this full push then shows
		// the layout's own defaults with only the click handlers attached.
		updateSongInfo(context, intent, views);
		updateWidgets(context, intent, views, false);
	}
	
	private void onPlaying(Context context, Intent intent)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(),
				 R.layout.widget_layout);

		//Show "pause" button
    	views.setImageViewResource(R.id.widget_play_button,
    							   R.drawable.btn_pause_xml);
		
		updateSongInfo(context, intent, views);
		updateWidgets(context, intent, views, false);
	}
	
	private void updateSongInfo(Context context, Intent intent, RemoteViews views)
	{
		String title = intent.getStringExtra(PlayerService.FLD_SONG_TITLE);
		
		// The art and duration extras are read only when a title is present, so an intent without
		// a title leaves all three views untouched.
		if (title != null)
		{
			String art = intent.getStringExtra(PlayerService.FLD_SONG_ALBUMART);
			// A missing duration falls back to 0 before it is formatted.
			long duration = intent.getLongExtra(PlayerService.FLD_SONG_DURATION, 0);
			
			//Set song title
			views.setTextViewText(R.id.widget_song_title, title);
	    	//Set song duration
			views.setTextViewText(R.id.widget_song_duration, Utils.formatTime(duration));
			
			Bitmap ret = null;
	    	if (art != null)
	    	{
	    		ret = BitmapUtils.decode(context,
										 art,
										 FULL_ART_SIZE,
										 FULL_ART_SIZE,
										 mReflectGap,
										 mReflectRatio,
										 true);
	    	}
	    	// The bundled default image is used both when no art path was sent and when decoding
	    	// the path fails, so the art view always gets a bitmap.
	    	if (ret == null)
	    	{
	    		ret = BitmapUtils.decode(context,
										 R.drawable.def_album_large,
										 FULL_ART_SIZE,
										 FULL_ART_SIZE,
										 mReflectGap,
										 mReflectRatio);
	    	}
	    	views.setImageViewBitmap(R.id.widget_album_art, ret);
		}
	}
	
	private void onPaused(Context context, Intent intent)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(),
				 R.layout.widget_layout);

		//Restore "play" button
    	views.setImageViewResource(R.id.widget_play_button,
    							   R.drawable.btn_play_xml);
    	
    	// A partial push changes only the button image and keeps the title, art and progress
    	// already shown.
    	updateWidgets(context, intent, views, true);
	}
	
	private void onStopped(Context context, Intent intent)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(),
				 R.layout.widget_layout);

		//Restore "play" button
		views.setImageViewResource(R.id.widget_play_button,
				   R.drawable.btn_play_xml);
		
		updateWidgets(context, intent, views, true);
	}
	
	private void onAlbumArtUpdated(Context context, Intent intent)
	{
		long albumIdToCover = intent.getLongExtra(PlayerService.FLD_ALBUM_ID_UPDATED, -1);
		long albumIdPlaying = intent.getLongExtra(PlayerService.FLD_ALBUM_ID_PLAYING, -1);
		// The value -1 marks a missing extra, so two missing ids compare equal and are excluded by
		// the second test. For example, updated 7 and playing 7 redraws the art, while updated 7
		// and playing -1 skips it.
		if (albumIdToCover == albumIdPlaying && albumIdPlaying != -1)
		{
			RemoteViews views = new RemoteViews(context.getPackageName(),
					 R.layout.widget_layout);
			String art = intent.getStringExtra(PlayerService.FLD_SONG_ALBUMART);
			
			Bitmap ret = null;
	    	if (art != null)
	    	{
	    		ret = BitmapUtils.decode(context,
										 art,
										 FULL_ART_SIZE,
										 FULL_ART_SIZE,
										 mReflectGap,
										 mReflectRatio,
										 true);
	    	}
	    	if (ret == null)
	    	{
	    		ret = BitmapUtils.decode(context,
										 R.drawable.def_album_large,
										 FULL_ART_SIZE,
										 FULL_ART_SIZE,
										 mReflectGap,
										 mReflectRatio);
	    	}
	    	views.setImageViewBitmap(R.id.widget_album_art, ret);
			
			updateWidgets(context, intent, views, true);
		}
	}
	
	private void onProgress(Context context, Intent intent)
	{
		int progress = intent.getIntExtra(PlayerService.FLD_SONG_PROGRESS, 0);
		int duration = intent.getIntExtra(PlayerService.FLD_SONG_DURATION, 0);
		
		// A duration of 0, whether missing or real, pushes nothing, and this also keeps the
		// division below from dividing by zero.
		if (duration > 0)
		{
			RemoteViews views = new RemoteViews(context.getPackageName(),
					 							R.layout.widget_layout);
			views.setTextViewText(R.id.widget_song_elapse, Utils.formatTime(progress));
			
			// Integer arithmetic turns the position into a whole percent for a bar whose maximum
			// is 100. For example, progress 30 with duration 120 gives 3000 / 120 = 25.
			progress = progress * 100 / duration;
			views.setProgressBar(R.id.widget_progressbar, 100, progress, false);
			
			updateWidgets(context, intent, views, true);
		}
	}
	
	private void onFlip(Context context, Intent intent)
	{
		String flip = intent.getStringExtra(PlayerService.FLD_FLIP_STRING);
		
		RemoteViews views = new RemoteViews(context.getPackageName(),
				 							R.layout.widget_layout);
		// The flip string is written into the title view, replacing the song title until the next
		// update sets the title again.
		views.setTextViewText(R.id.widget_song_title, flip);
		
		updateWidgets(context, intent, views, true);
	}
}
