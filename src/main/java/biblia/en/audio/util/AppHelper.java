/*
 * Gathers helpers that the screens call through the single INSTANCE. They read flags and counters
 * from one private preferences file, format verse and share text, map mark numbers to colours, and
 * start screens, alarms and the toolbar service. They also ask for permissions and gate ads and
 * prompts. A few user switches (pref_toolbar, pref_caller, pref_audio_lang and the alarm times)
 * live in the default preferences instead. Startup state is shared through static fields on
 * SepamosMurio: setup runs loadConfig only while configLoaded is false, and the ad flags it writes
 * follow the stored purchase flag.
 */
package biblia.en.audio.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import ads.InterstitialHelper;
import biblia.en.audio.R;
import biblia.en.audio.SepamosMurio;
import biblia.en.audio.activities.VersesActivity;
import biblia.en.audio.demandaqmcxe.SegundoPerdona;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Helpers shared by the screens: preferences, text, colours, sharing, alarms, permissions and ads.
 */
public class AppHelper {

    public static final AppHelper INSTANCE = new AppHelper();

    // the one preferences store of the app
    private static final String PREFS = "BiblePreferences";

    // mark colours, their keys are stored as the numbers 1 to 10
    private static final String[] COLOR_KEYS = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue",
            "SoftMarineblue", "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
    /**
     * Parallel to COLOR_KEYS: index i holds the colour of key i, so mark n uses COLOR_IDS[n - 1].
     * Both arrays must keep the same order and length.
     */
    private static final int[] COLOR_IDS = {R.color.SoftGray, R.color.SoftBlue, R.color.SoftPink,
            R.color.SoftSkyblue, R.color.SoftMarineblue, R.color.SoftYellow, R.color.SoftOrange,
            R.color.SoftViolet, R.color.SoftGreen, R.color.SoftBrown};

    // backgrounds of the share picture, dark enough for white text
    private static final int[] BACKGROUNDS = {0xFF1B3A4B, 0xFF3D2C2E, 0xFF2E4632, 0xFF4A3B1F,
            0xFF283044, 0xFF4B2142};

    /**
     * Wherever it is used, the package name is appended directly to form the store page address.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    // autostart screens of the phone makers that stop apps in the background
    public final Intent[] autostartIntents = {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))};

    // a phone that has one of these screens is one of those makers' phones
    public final Intent[] chineseIntents = autostartIntents;

    /**
     * The name argument does not select a file. Every caller reads and writes the same PREFS
     * store, so keys from all callers ("state", "inters", "ads", "running" and so on) share one
     * namespace and must not clash.
     */
    public SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the trimmed text, or null for null; the style argument does not change the result.
     */
    public String formatText(String text, String style) {
        return text == null ? null : text.trim();
    }

    /**
     * Reads a stored "yyyy-MM-dd HH:mm:ss" timestamp and shows it in the device's medium date and
     * short time style. A null or non-matching string comes back exactly as given.
     */
    public String formatDate(String date) {
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /**
     * Changes the resources' scale in place: scaledDensity becomes scale × density. With density
     * 2.0 and scale 1.25, sp sizes resolve at 2.5 px per sp after updateConfiguration applies it.
     */
    public void applyFontScale(Context context, Configuration configuration, float scale) {
        configuration.fontScale = scale;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        metrics.scaledDensity = scale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);
    }

    public void setupWindow(Context context, Window window) {
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.qobstinMarches)));
    }

    /**
     * True only when a network is connected right now. A missing ConnectivityManager or no active
     * network both count as offline.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
     */
    public int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounds the other way: 28 px at density 2.75 is about 10.18, which becomes 10 dp.
     */
    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The text a verse is shared with: "FB" is the quote of a link post, "WA" uses WhatsApp's
     * bold marks, any other kind is plain text with the link to the app.
     */
    public String buildShareText(Context context, String kind, String book, String chapter, String verse, String text) {
        // The reference is built from the parts as given, e.g. "Genesis 1:1", and every share kind
        // uses it.
        String reference = book + " " + chapter + ":" + verse;

        // kind must not be null, because switching on a null string throws.
        switch (kind) {
            case "FB":
                return "\"" + text + "\" " + reference;
            case "WA":
                return "*" + reference + "* " + text + "\n" + STORE_URL + context.getPackageName();
            default:
                // Plain kinds put the reference, the text, a blank line and then the app name with
                // the store link on separate lines.
                return reference + "\n" + text + "\n\n" + context.getString(R.string.app_name) + ": " + STORE_URL + context.getPackageName();
        }
    }

    public void showSnackbar(Context context, View view, String text, String length, int kind) {
        // Only "LONG" gives the long duration; any other value, null included, shows the short
        // one.
        Snackbar.make(view, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        // The chapter position travels as intent extras under the keys Book, Chap, Ver, ChapQuant,
        // BookName and Daily.
        Intent intent = new Intent(context, VersesActivity.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        // Starting an activity from a context that is not an activity, such as a service or the
        // application, needs FLAG_ACTIVITY_NEW_TASK or the platform refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public String getLastChapter(Context context, String bookName) {
        // The key is "last" followed by the book name, and the result is null while nothing was
        // stored for that book.
        return getPreferences(context, "last").getString("last" + bookName, null);
    }

    public String colorKeyFor(int mark) {
        // Mark numbers are 1-based: 1 gives SoftGray and 10 gives SoftBrown. Zero, negatives or
        // anything above 10 give null.
        return mark > 0 && mark <= COLOR_KEYS.length ? COLOR_KEYS[mark - 1] : null;
    }

    /**
     * Inverse of colorKeyFor by linear search: SoftPink gives 3, while an unknown or null key
     * gives 0, meaning no mark.
     */
    public int getThemeKey(String colorKey) {
        for (int i = 0; i < COLOR_KEYS.length; i++) {
            if (COLOR_KEYS[i].equals(colorKey)) {
                return i + 1;
            }
        }
        return 0;
    }

    public int resolveColor(Context context, String colorKey) {
        int mark = getThemeKey(colorKey);
        // Key 0 falls back to qobstinMarches. Any other key indexes COLOR_IDS from 1, e.g.
        // SoftBlue gives 2, which reads COLOR_IDS[1].
        return ContextCompat.getColor(context, mark == 0 ? R.color.qobstinMarches : COLOR_IDS[mark - 1]);
    }

    public void animateHighlight(Context context, final View view, int fromColor, int toColor, int duration, int daily) {
        // A null view is ignored and nothing animates.
        if (view == null) {
            return;
        }
        // ArgbEvaluator blends each channel separately, so the background passes through mixed
        // tones rather than jumping. The view ends on toColor.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void animateView(View view, int duration) {
        // This is a view animation that fades from transparent to opaque over duration
        // milliseconds; the view's own alpha property is left as it was.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        view.startAnimation(fadeIn);
    }

    /**
     * The row of an adapter position: the shown child, or a new one when it is off screen.
     */
    public View getViewAt(int position, ListView list) {
        int first = list.getFirstVisiblePosition();
        // Rows outside the visible range have no child view, so the adapter builds a fresh,
        // detached one. Changes made to that view do not appear on screen.
        if (position < first || position > list.getLastVisiblePosition()) {
            return list.getAdapter().getView(position, null, list);
        }
        // Visible rows are indexed from the first visible position: with first 12, position 15 is
        // child 3.
        return list.getChildAt(position - first);
    }

    /**
     * Sets the repeating alarm ("day" or "week") at the "H:M" time for the receiver named relative
     * to the package, and keeps the time under prefKey; "never" cancels it.
     */
    public void scheduleVerseAlarm(int id, String time, Context context, String repeat, String receiver, int requestCode, String prefKey) {
        // The receiver is resolved by class name under the package, so receiver must be a name
        // relative to it, e.g. "AlarmReceiver" becomes <package>.AlarmReceiver.
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + receiver);
        intent.putExtra("id", id);
        // PendingIntent matching ignores extras, so the same receiver and requestCode give the
        // same alarm. A later call therefore replaces the earlier one, and "never" can cancel it,
        // while FLAG_UPDATE_CURRENT refreshes the id extra.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (repeat.equals("never")) {
            // Cancelling returns before time is parsed and leaves the time stored under prefKey
            // untouched.
            alarmManager.cancel(pending);
            return;
        }

        // time must be "H:M" with two integer parts. Anything else throws from the array index or
        // from parseInt.
        String[] parts = time.split(":");
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // If today's slot has passed or is this very millisecond, the first alarm moves to
        // tomorrow: a "8:00" request made at 9:30 first fires tomorrow at 8:00.
        if (start.getTimeInMillis() <= System.currentTimeMillis()) {
            start.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Any repeat other than "week" repeats daily ("never" already returned above).
        long interval = repeat.equals("week") ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), interval, pending);

        // The time is stored with the hour unpadded and the minute padded to two digits, so "08:5"
        // is kept as "8:05".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(prefKey, Integer.parseInt(parts[0]) + ":" + String.format(Locale.US, "%02d", Integer.parseInt(parts[1]))).apply();
    }

    public String getDefaultVerseTime() {
        // Uses the same H:MM form that scheduleVerseAlarm stores.
        return "8:00";
    }

    /**
     * The day's verse that the daily receiver keeps: chapter count, text, book id, book name,
     * verse, chapter, picture resource and background. Empty when none was picked yet.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> verse = new ArrayList<>();
        try {
            // A missing key parses "[]" and yields an empty list.
            JSONArray stored = new JSONArray(getPreferences(context, "daily").getString("dailyVerse", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                verse.add(stored.getString(i));
            }
        } catch (JSONException e) {
            // Clearing drops any items read before the error, so callers get either the whole
            // stored array or nothing.
            verse.clear();
        }
        return verse;
    }

    public boolean isToolbarEnabled(Context context) {
        // pref_toolbar lives in the default preferences, not in PREFS. showDialog sets it, and
        // ToolbarService checks it in onDestroy before removing the bar.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbar(Context context) {
        // ToolbarService posts its bar in onStartCommand under a fixed notification id, so calling
        // this again just replaces the same notification.
        context.startService(new Intent(context, ToolbarService.class));
    }

    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        // The rationale depends on the permission: READ_PHONE_STATE uses rasdodFmdci and every
        // other permission uses ucastigEscorpi. The buttons and style match showPrompt.
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(context.getString(android.Manifest.permission.READ_PHONE_STATE.equals(permission) ? R.string.rasdodFmdci : R.string.ucastigEscorpi))
                .setPositiveButtonText(context.getString(R.string.aconseCalzonc))
                .setNegativeButtonText(context.getString(R.string.kdestiSinai))
                .setTheme(R.style.popupRationaleStyle).build();
    }

    /**
     * True when the app may draw over other apps; otherwise the settings screen is opened.
     */
    public boolean checkOverlayPermission(Context context, Fragment fragment) {
        // Before Android 6.0 the permission comes with installation, so there is nothing to ask.
        // Otherwise a missing grant opens the settings screen and returns false, and the
        // fragment's result under request code 5469 is the moment to check again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        requestOverlayPermission(context, fragment);
        return false;
    }

    public void requestOverlayPermission(Context context, Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())), 5469);
        }
    }

    // the screen after a call draws over other apps, it is on when the configuration asks for it
    public boolean needsOverlayPermission(Context context) {
        // A stored state value wins. If none was stored, the default is parsed from the
        // lmoradorEscapa string, which must therefore hold an integer; only 1 turns the screen on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPreferences(context, "state")
                .getInt("state", Integer.parseInt(context.getString(R.string.lmoradorEscapa))) == 1;
    }

    public boolean hasChinesePermission(Context context) {
        // Both this flag and the one below count only when stored as 1; a missing value reads as
        // 0.
        return getPreferences(context, "perm").getInt("chinesePermission", 0) == 1;
    }

    public boolean hasXiaomiPermission(Context context) {
        return getPreferences(context, "perm").getInt("xiaomiPermission", 0) == 1;
    }

    public boolean isXiaomiDevice() {
        // Compares Build.MANUFACTURER without regard to case, so any capitalisation of the name
        // matches.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // "str" is the store, "vid" the videos, each shown when the remote configuration turns it on
    public boolean isMenuEnabled(Context context, String section) {
        // Any section other than "str" reads the "video" key, so an unknown section behaves like
        // "vid".
        return getPreferences(context, "menu").getInt(section.equals("str") ? "store" : "video", 0) == 1;
    }

    public void openSection(Context context, String section) {
        // The address is the cabundAprendi string followed directly by the section, a slash, the
        // package name and ".html".
        openUrl(context, context.getString(R.string.cabundAprendi) + section + "/" + context.getPackageName() + ".html");
    }

    public void rateApp(Context context) {
        try {
            // Tries the store app's market: link first, and falls back to the web page when no app
            // handles it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUrl(context, STORE_URL + context.getPackageName());
        }
    }

    /**
     * "tool" offers the notification toolbar, "dial" the verse screen after a call; each only while
     * the remote configuration asks for it and it is still off.
     */
    public Dialog showDialog(final Context context, String kind) {
        // Any kind other than "tool" is treated as the call prompt, reading call_prompt and
        // pref_caller.
        final boolean tool = kind.equals("tool");
        final String key = tool ? "pref_toolbar" : "pref_caller";
        final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns null when the prompt flag for this kind is not 1 or the switch is already on, so
        // callers must accept null.
        if (getPreferences(context, kind).getInt(tool ? "tool_prompt" : "call_prompt", 0) != 1 || defaults.getBoolean(key, false)) {
            return null;
        }

        return showPrompt(context, tool ? R.string.tool_prompt : R.string.call_prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the yes button writes the switch. For the toolbar it also starts the
                // service at once instead of waiting for the next initServices.
                defaults.edit().putBoolean(key, true).apply();
                if (tool) {
                    startToolbar(context);
                }
            }
        });
    }

    public Dialog showPlayDialog(final Context context, Activity activity) {
        // Returns null for a finishing activity, so callers must accept null here too.
        if (activity.isFinishing()) {
            return null;
        }
        return showPrompt(context, R.string.play_prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateApp(context);
            }
        });
    }

    /**
     * Shows the dialog at once and returns it, and the negative button only dismisses. context
     * must be able to host a window, such as an activity.
     */
    private Dialog showPrompt(Context context, int message, DialogInterface.OnClickListener yes) {
        return new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.aconseCalzonc, yes)
                .setNegativeButton(R.string.kdestiSinai, null)
                .show();
    }

    // ads and prompts are for users that did not buy the app
    public boolean canShowExtras(Context context) {
        // Extras stay on until a purchase is recorded under isPurchased.
        return !getPreferences(context, "extras").getBoolean("isPurchased", false);
    }

    public void handleExit(int exitCount, Context context, AppCompatActivity activity) {
        // In order: the interstitial is requested with exitCount, the running flag is cleared,
        // then finishAffinity closes this activity and those below it in the task.
        InterstitialHelper.INSTANCE.show(activity, exitCount);
        setRunning(context, false);
        activity.finishAffinity();
    }

    public void setRunning(Context context, boolean running) {
        getPreferences(context, "running").edit().putBoolean("running", running).apply();
    }

    public void setActivityState(boolean active, Activity activity) {
        // Keeps one flag per activity class under "active" plus its simple name, e.g.
        // activeVersesActivity.
        getPreferences(activity, "state").edit().putBoolean("active" + activity.getClass().getSimpleName(), active).apply();
    }

    /**
     * A launcher start on top of the app's running task would open a second splash: it closes.
     */
    public boolean isBlocked(Activity activity) {
        Intent intent = activity.getIntent();
        // True only for a launcher MAIN start that did not become the task root, meaning the app's
        // task was already running.
        return !activity.isTaskRoot() && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction());
    }

    public void setup(SepamosMurio application) {
        setRunning(application, true);
        // configLoaded is static, so the running flag is set on each call but the configuration
        // loads once per process.
        if (!SepamosMurio.configLoaded) {
            loadConfig(application);
        }
    }

    // a chapter read after moving from another one counts towards the next interstitial
    public void markRead(Context context, Activity activity) {
        // A missing or zero inters value turns these interstitials off. With inters 4, one shows
        // once SepamosMurio.screenCount reaches 4, and showInterstitial then resets the count to
        // 0.
        int interval = getPreferences(context, "inters").getInt("inters", 0);
        if (canShowExtras(context) && interval > 0 && SepamosMurio.screenCount >= interval) {
            showInterstitial(activity, "Verses");
        }
    }

    // the listening hint shows the first three times
    public boolean shouldShowHint(Context context) {
        SharedPreferences prefs = getPreferences(context, "hint");
        int shown = prefs.getInt("ttsHint", 0);
        // Each call is counted, whether the hint shows or not. Calls that read 0, 1 and 2 return
        // true, and every later call returns false while the counter keeps growing.
        prefs.edit().putInt("ttsHint", shown + 1).apply();
        return shown < 3;
    }

    public int getShortcutVersion(Context context) {
        return getPreferences(context, "shortcut").getInt("shortcut", 0);
    }

    public boolean canCreateShortcut(Context context) {
        // False when the launcher cannot pin shortcuts.
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    // a home screen shortcut to the day's verse
    public void createShortcut(Context context) {
        // The shortcut opens SegundoPerdona with the Action "Daily", the same extra that
        // ToolbarService's first shortcut sends.
        Intent intent = new Intent(context, SegundoPerdona.class).setAction(Intent.ACTION_VIEW).putExtra("Action", "Daily");
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "daily")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.servi_cabrit))
                .setIntent(intent).build();
        // True only means the pin request reached the launcher, not that the user placed the
        // shortcut. In that case the current shortcut version is stored under ShorcutInstalled.
        if (ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            getPreferences(context, "shortcut").edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        }
    }

    // "female 1 local" gives "Female 1 Local"
    public String formatVoiceLabel(String label) {
        StringBuilder words = new StringBuilder();
        // Trims, splits on runs of whitespace and upper-cases only each word's first character. A
        // blank label gives "", and a null label throws.
        for (String word : label.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                words.append(words.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1));
            }
        }
        return words.toString();
    }

    public Bitmap captureView(View view) {
        // Both sizes are at least 1 because createBitmap rejects zero, so a view that has not been
        // laid out yet gives a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the picture as a JPEG in the app's own folder and returns its content Uri, or null.
     */
    public Uri saveImage(Context context, Bitmap bitmap, boolean stylize, String ref, String text, String name, String extra, boolean share) {
        // Pictures go to the images folder in the cache, which the package's fileprovider
        // authority must cover or getUriForFile throws. The same name and extra overwrite the
        // previous picture.
        File folder = new File(context.getCacheDir(), "images");
        File file = new File(folder, name + extra + ".jpg");
        // If the folder cannot be made, opening the file fails and takes the IOException path
        // below.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // stylize raises the JPEG quality from 80 to 95.
            bitmap.compress(Bitmap.CompressFormat.JPEG, stylize ? 95 : 80, out);
        } catch (IOException e) {
            AnalyticsTracker.INSTANCE.trackEvent(context, "Image", "Save", "Error: " + e);
            return null;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public int randomBackground(Context context) {
        // Returns an index into BACKGROUNDS from 0 to 5, not a colour; backgroundDrawable turns it
        // into one.
        return new Random().nextInt(BACKGROUNDS.length);
    }

    public Drawable backgroundDrawable(Context context, int background) {
        // Any int is wrapped into range: 7 gives index 1 and -2 gives index 2.
        return new ColorDrawable(BACKGROUNDS[Math.abs(background) % BACKGROUNDS.length]);
    }

    // long verses get a smaller size so they fit the card
    public float fitTextSize(int size, String text) {
        int length = text == null ? 0 : text.length();
        // Thresholds count characters: 150 gives size × 0.9, 250 gives 0.75, 301 and more give
        // 0.6, and 120 or fewer keep the size. Null counts as empty.
        return length > 300 ? size * 0.6f : length > 200 ? size * 0.75f : length > 120 ? size * 0.9f : size;
    }

    public boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isAppInstalled(context, "com.whatsapp");
    }

    // sharing a link post and loading its ads both need the network
    public boolean isFacebookAvailable(Context context) {
        return isOnline(context);
    }

    public boolean isInstagramAvailable(Context context) {
        return isAppInstalled(context, "com.instagram.android");
    }

    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, the failure goes to AnalyticsTracker as an event and
            // nothing is shown to the user.
            AnalyticsTracker.INSTANCE.trackEvent(context, "Link", "Open", "Error: " + url);
        }
    }

    // the ad networks are asked only for users that did not buy the app
    public void loadConfig(Context context) {
        // Both ad flags follow the purchase state read at this moment. Setting configLoaded stops
        // setup from repeating this in the same process.
        boolean free = canShowExtras(context);
        SepamosMurio.admobAdsEnabled = free;
        SepamosMurio.facebookAdsEnabled = free;
        SepamosMurio.configLoaded = true;
    }

    // the language tag that the splash stores under "pazketernDejara" is the text style
    public void loadLocale(Context context) {
        // Falls back to "DEFAULT" while nothing has been stored.
        SepamosMurio.selectedStyle = getPreferences(context, "locale").getString("pazketernDejara", "DEFAULT");
        SepamosMurio.localeLoaded = true;
    }

    public void setAfterCallActive(Context context, boolean active) {
        getPreferences(context, "call").edit().putBoolean("afterCall", active).apply();
    }

    // 0 no ad area, 1 Facebook native, 2 AdMob native, 3 web banner
    public int getAdFormat(Context context) {
        // Defaults to 1 when nothing was stored.
        return getPreferences(context, "ads").getInt("natives", 1);
    }

    // 1 AdMob native, anything else the AdMob banner
    public int getAdmobMode(Context context) {
        // Defaults to 1 when nothing was stored.
        return getPreferences(context, "ads").getInt("nat", 1);
    }

    public AdSize getAdSize(Context context, Activity activity) {
        // Always the standard banner size; neither argument changes it.
        return AdSize.BANNER;
    }

    /**
     * Fills the headline, body and call-to-action views by id, so the ad layout must hold those
     * three TextViews. setNativeAd runs last, after the fields are filled.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean large) {
        ((TextView) adView.findViewById(R.id.wabiertoAbigar)).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(R.id.emeridioDesarra)).setText(nativeAd.getBody());
        ((TextView) adView.findViewById(R.id.brebeldiSolemn)).setText(nativeAd.getCallToAction());
        adView.setNativeAd(nativeAd);
    }

    public void initMobileAds(Context context) {
        // Both ad SDKs are asked to start before primaryInitialized is set.
        MobileAds.initialize(context);
        AudienceNetworkAds.initialize(context);
        SepamosMurio.primaryInitialized = true;
    }

    public void initFirebase(Context context) {
        // Sets up AnalyticsTracker, then marks secondaryInitialized.
        AnalyticsTracker.INSTANCE.init(context);
        SepamosMurio.secondaryInitialized = true;
    }

    public void initServices(Context context) {
        if (isToolbarEnabled(context)) {
            startToolbar(context);
        }
    }

    public void showInterstitial(Activity activity, String from) {
        // screenCount resets only when an ad was requested, so the count keeps growing for a user
        // who bought the app.
        if (canShowExtras(activity)) {
            InterstitialHelper.INSTANCE.show(activity, SepamosMurio.screenCount);
            SepamosMurio.screenCount = 0;
        }
    }

    public boolean isConsentGiven(Context context) {
        // Consent counts as given unless false was stored.
        return getPreferences(context, "consent").getBoolean("consent", true);
    }

    // the install referrer is asked for until it has been stored once
    public boolean isReferrerEnabled(Context context) {
        return !getPreferences(context, "referrer").contains("installReferer");
    }

    public String getDeviceId(Context context) {
        // ANDROID_ID; from Android 8.0 it differs per app signing key and per user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String encodeParams(String value) {
        // Base64 of the UTF-8 bytes on one line with no wrapping. String.valueOf turns null into
        // the text "null" before encoding.
        return Base64.encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String encryptString(String value) {
        // Gives the same Base64 text as encodeParams.
        return encodeParams(value);
    }

    public String getStoredLanguage() {
        // Needs SepamosMurio's application context to be available when it is called.
        Context context = SepamosMurio.getAppContext();
        // Falls back to the ncometioMirare string while no audio language was chosen.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", context.getString(R.string.ncometioMirare));
    }
}
