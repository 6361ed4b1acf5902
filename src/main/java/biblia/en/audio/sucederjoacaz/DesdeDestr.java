/*
 * On each broadcast, reads one random blessing row and closes the database. It then stores the
 * day's verse in preferences as a JSON array and posts a notification that opens VersesActivity at
 * that verse. A row of fewer than five fields ends the work with nothing stored or posted.
 */
package biblia.en.audio.sucederjoacaz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;

import app.bible.BibleDatabase;
import biblia.en.audio.R;
import biblia.en.audio.activities.VersesActivity;
import biblia.en.audio.util.AppHelper;

/**
 * The daily verse alarm: picks the day's verse from the blessing list, keeps it for
 * AppHelper.getDailyVerse and posts it as notification 3010, which opens its chapter.
 */
public class DesdeDestr extends BroadcastReceiver {

    /**
     * Channel used on Android O and later; creating it on every alarm is allowed, since an
     * existing channel keeps its settings and only its name is updated.
     */
    private static final String CHANNEL = "daily";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper helper = AppHelper.INSTANCE;
        BibleDatabase database = BibleDatabase.getInstance(context.getApplicationContext());
        database.openDatabase();

        // verse number, book id, chapter, book name, text
        ArrayList<String> bless = database.getRandomBless();
        // Five fields are read below by index, so a shorter row would throw; the database is still
        // closed on this early return.
        if (bless.size() < 5) {
            database.closeDatabase("DesdeDestr");
            return;
        }
        int book = Integer.parseInt(bless.get(1));
        int chapter = Integer.parseInt(bless.get(2));
        int verse = Integer.parseInt(bless.get(0));
        // Counted before the database is closed, because the count reads from it.
        int chapterCount = database.countChapters(book);
        database.closeDatabase("DesdeDestr");

        // kept in the order the home screen reads it for "Daily"
        JSONArray daily = new JSONArray(Arrays.asList(String.valueOf(chapterCount), bless.get(4),
                bless.get(1), bless.get(3), bless.get(0), bless.get(2),
                String.valueOf(R.drawable.servi_cabrit), String.valueOf(helper.randomBackground(context))));
        // One JSON string under dailyVerse in the preferences named daily, so each alarm replaces
        // the last day's verse.
        helper.getPreferences(context, "daily").edit().putString("dailyVerse", daily.toString()).apply();

        // Carries the same book, chapter, verse and chapter count that were stored; NEW_TASK is
        // needed because a receiver has no activity task to start in.
        Intent open = new Intent(context, VersesActivity.class)
                .putExtra("Book", book)
                .putExtra("Chap", chapter)
                .putExtra("Ver", verse)
                .putExtra("ChapQuant", chapterCount)
                .putExtra("BookName", bless.get(3))
                .putExtra("Daily", 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.toolbar_daily), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Book name, chapter and verse: a row for John, chapter 3, verse 16 gives "John 3:16".
        String reference = bless.get(3) + " " + chapter + ":" + verse;
        // 3010 serves as both the notification id and the request code, so each day's notification
        // replaces the last and UPDATE_CURRENT puts the new extras on the same pending intent;
        // IMMUTABLE keeps those extras as built here.
        manager.notify(3010, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.servi_cabrit)
                .setContentTitle(reference)
                .setContentText(bless.get(4))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bless.get(4)))
                .setContentIntent(PendingIntent.getActivity(context, 3010, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
