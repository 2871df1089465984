/*
 * Host stand-in: does for the app what Android does and Robolectric does not. It registers the
 * media store stand-in, creates PlayerService and connects the app's bindService to its binder,
 * hands every started-service intent (the app's and the widget's) to PlayerService, gives
 * MediaPlayer each song's duration from the store, and places the home-screen widget.
 */
package com.prinoro.mplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.prinoro.mplayer.R;
import com.prinoro.mplayer.services.PlayerService;
import com.prinoro.mplayer.widgets.PlayerWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

public class Host {
    private static final String SERVICE_ACTIONS = "prinoro.playerservice.action.";

    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStoreProvider store;
    private ServiceController<PlayerService> mService;
    private int mStartId = 0;

    public Host(File library) throws IOException {
        store = Robolectric.setupContentProvider(MediaStoreProvider.class,
                MediaStoreProvider.AUTHORITY);
        store.load(library);
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        // Android's MediaPlayer throws or reports an error for a call in the wrong state, where
        // Robolectric's would ignore it.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Robolectric gives a manifest receiver its actions but not its data schemes, so it
        // misses the widget's file: filter for a finished media scan.
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scan.addDataScheme("file");
        app.registerReceiver(new PlayerWidget(), scan);
        // A full widget update replaces the views that the widget had, as on Android.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        startService();
    }

    /** Creates PlayerService, as Android does when the first client starts or binds it. */
    public void startService() {
        // create() only runs onCreate, whereas on Android a start request goes on to
        // onStartCommand. Here, intents reach the service only later, through idle().
        mService = Robolectric.buildService(PlayerService.class).create();
        Intent bind = new Intent().setClassName(app.getPackageName(), PlayerService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PlayerService.class), mService.get().onBind(bind));
    }

    /**
     * Places a PlayerWidget on the home screen, as a launcher does through Android: the first
     * one enables the provider, then each gets its update. Returns the widget's id.
     */
    public int placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager.getAppWidgetIds(new ComponentName(app, PlayerWidget.class)).length == 0) {
            new PlayerWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        int id = shadowOf(manager).createWidget(PlayerWidget.class, R.layout.widget_layout);
        idle();
        return id;
    }

    /** What Android tells the provider when the last of its widgets is removed. */
    public void removeLastWidget() {
        // Only the DISABLED broadcast is sent. Android would delete the widget id and send
        // APPWIDGET_DELETED first, but here the widget's id and views stay in AppWidgetManager, so
        // tests can still read and click them.
        new PlayerWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        idle();
    }

    /** Destroys PlayerService, as Android does when it stops the service. */
    public void stopService() {
        mService.destroy();
    }

    public PlayerService service() {
        return mService.get();
    }

    /**
     * Hands the started-service intents to PlayerService and runs the main looper, until neither
     * has anything left.
     */
    public void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isForService(intent)) {
                    mService.withIntent(intent).startCommand(0, ++mStartId);
                    busy = true;
                }
            }
        }
    }

    /** Idles until the condition holds, for work that other threads post to the main looper. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out waiting for the app");
            }
            Thread.sleep(10);
            idle();
        }
    }

    private boolean isForService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            return component.getClassName().equals(PlayerService.class.getName());
        }
        return intent.getAction() != null && intent.getAction().startsWith(SERVICE_ACTIONS);
    }

    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Uri songs = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        for (int id = 1; ; id++) {
            Uri uri = Uri.withAppendedPath(songs, String.valueOf(id));
            int duration = store.getDuration(uri);
            if (duration < 0) {
                return null;
            }
            if (DataSource.toDataSource(app, uri).equals(source)) {
                return new ShadowMediaPlayer.MediaInfo(duration, 0);
            }
        }
    }
}
