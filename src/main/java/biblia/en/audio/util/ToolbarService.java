package biblia.en.audio.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import biblia.en.audio.R;
import biblia.en.audio.demandaqmcxe.SegundoPerdona;

/**
 * The ongoing notification that pref_toolbar turns on. Its five shortcuts (a custom view: a
 * notification shows at most three actions) open the splash with the "Action" that the home
 * screen routes to its screen.
 */
public class ToolbarService extends Service {

    public static final int NOTIFICATION_ID = 3020;
    private static final String CHANNEL = "toolbar";

    private static final String[] ACTIONS = {"Daily", "Random", "Notes", "Favorites", "Settings"};
    private static final int[] SHORTCUTS = {R.id.shortcut_daily, R.id.shortcut_random,
            R.id.shortcut_notes, R.id.shortcut_favorites, R.id.shortcut_settings};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android 8.0; creating the same channel again on each start is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        RemoteViews shortcuts = new RemoteViews(getPackageName(), R.layout.toolbar_notification);
        for (int i = 0; i < ACTIONS.length; i++) {
            Intent open = new Intent(this, SegundoPerdona.class).putExtra("Action", ACTIONS[i])
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code i keeps the five PendingIntents apart: with one code, every button
            // would share the last action.
            shortcuts.setOnClickPendingIntent(SHORTCUTS[i], PendingIntent.getActivity(this, i, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // The fixed id replaces the shown bar instead of adding a second one.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.servi_cabrit)
                .setContentTitle(getString(R.string.app_name))
                .setCustomContentView(shortcuts)
                .setOngoing(true)
                .build());

        // After a kill the system restarts the service with a null intent, which this method never
        // reads.
        return START_STICKY;
    }

    // the system stops a background service soon after the app leaves the screen: the bar stays
    // then, and goes only when the switch turned it off
    @Override
    public void onDestroy() {
        if (!AppHelper.INSTANCE.isToolbarEnabled(this)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
