/*
 * Drives the settings screen through Robolectric the way a user reaches it: each test opens it
 * from the home activity's settings menu item, answers the text-to-speech engine's init callback,
 * then clicks preference rows by key. Each test then checks what follows: stored preferences,
 * alarms, started or stopped services, permission requests and started activities. The helpers
 * build on one another: open sets both activity controllers that tearDown destroys, fragment and
 * row look rows up in the screen's first fragment, and click and choose idle the main looper after
 * each action so posted work has run before the asserts. Values are read from two stores, the
 * app's named store and the default preferences the rows write.
 */
package biblia.en.audio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Menu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.bible.BibleDatabase;
import app.settings.SettingsFragment;
import biblia.en.audio.AppRun;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.activities.FavoritesActivity;
import biblia.en.audio.activities.NotesActivity;
import biblia.en.audio.activities.SubscribeActivity;
import biblia.en.audio.activities.VersesActivity;
import biblia.en.audio.demandaqmcxe.TraerTiempos;
import biblia.en.audio.sucederjoacaz.DesdeDestr;

/**
 * The settings screen as a user reaches it: the home menu's settings item, then a row at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's named store: the screen writes toolbar_mode, modType, fontSize and
     * chinesePermission here, and tests seed served flags such as state, find, store and video
     * before opening.
     */
    private final SharedPreferences store = AppHelper.INSTANCE.getPreferences(app, "Test");
    /**
     * The default store the preference rows write under their own keys; the daily verse time is
     * kept here too, as verTime.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Both controllers are set only by open, which every test calls, so tearDown can destroy them
     * without a null check.
     */
    private ActivityController<LlegueMensaj> home;
    private ActivityController<SettingsActivity> screen;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        BibleDatabase.getInstance(app).startSetup();
        // Idling runs whatever the setup posted to the main thread before any screen is opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        screen.destroy();
        home.destroy();
    }

    // home → menu → settings, which covers the home; the engine then answers that it is ready
    private void open() {
        home = Robolectric.buildActivity(LlegueMensaj.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.menu_settings);
        // The menu click only records the intent; the settings activity is built from that same
        // intent so it gets whatever the home put on it.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused and stopped by hand, matching the lifecycle it has once the settings
        // screen covers it.
        home.pause().stop();
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the engine's init never fires by itself, so open reports success; the
        // language and voice asserts depend on it.
        engineReady();
    }

    private void engineReady() {
        // Answers the newest TextToSpeech instance, so it must be called again whenever the screen
        // is resumed or recreated, or a chapter creates its own engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private SettingsFragment fragment() {
        // Reads screen.get() on each call, so after a recreation it finds the fresh activity's
        // settings fragment rather than the old one.
        return (SettingsFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
    }

    private Preference row(String key) {
        return fragment().findPreference(key);
    }

    private void click(String key) {
        // performClick runs the row's own handler; idling then lets dialogs, toasts and started
        // intents appear before the caller checks them.
        row(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the row's list dialog, then the entry with that value
    private void choose(String key, String value) {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findIndexOfValue turns the value into the entry position, which is also the item
        // position in the dialog's list; for example choose("pref_daily_verses", "2") clicks
        // whichever entry holds "2".
        shadowOf(dialog.getListView()).performItemClick(((ListPreference) row(key)).findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // The shadow records each alarm set through the system AlarmManager; the tests count these
        // to tell a replaced alarm from an added one.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void languagesAndVoicesComeFromTheEngine() {
        // The engine offers US English and Spain's Spanish, and five voices, only the "es" one in
        // Spanish, each name testing a different label pattern.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        for (String name : new String[]{"en-us-x-sfg-local", "en-us#female_1-local", "en-gb", "en-au-x", "es-es-x-eea-network"}) {
            ShadowTextToSpeech.addVoice(new Voice(name, name.startsWith("es") ? new Locale("es", "ES") : Locale.US, 400, 200, false, Collections.emptySet()));
        }
        open();

        ListPreference languages = (ListPreference) row("pref_audio_lang");
        // a language the engine has, in another country than its own, sorted by label
        assertEquals("English", languages.getEntries()[0]);
        assertTrue(languages.findIndexOfValue("es") > languages.findIndexOfValue("en_GB"));
        assertEquals(-1, languages.findIndexOfValue("en_US"));
        assertEquals("English", languages.getSummary());

        // the voice labels' forms: "#", "-x-", two and three dashed parts
        ListPreference voices = (ListPreference) row("pref_audio_voices");
        // Labels come from the voice names and are sorted: "en-au-x" gives "en_au (X)", "en-gb"
        // gives "en (Gb)", "en-us#female_1-local" gives "en_US (Female 1 Local)",
        // "en-us-x-sfg-local" gives "en_US (Sfg Local)"; the Spanish voice is left out while
        // English is chosen.
        assertArrayEquals(new CharSequence[]{"en_au (X)", "en (Gb)", "en_US (Female 1 Local)", "en_US (Sfg Local)"}, voices.getEntries());

        // back from another app, the lists come from a live engine
        screen.pause().resume();
        // Pausing and resuming must not leave a shut-down engine behind; the lists chosen next are
        // filled from the engine in use after resume.
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        engineReady();
        choose("pref_audio_lang", "es");
        // Choosing Spanish narrows the voice list to that language's voices.
        assertArrayEquals(new CharSequence[]{"es_ES (Eea Network)"}, voices.getEntries());
        choose("pref_audio_voices", "es-es-x-eea-network;es_ES;400;200;false;[]");
        assertEquals("es_ES (Eea Network)", voices.getSummary());
        // The stored voice value joins name, locale, quality, latency, network flag and features
        // with semicolons, here the 400, 200, false and empty set given to the Voice above.
        assertEquals("es-es-x-eea-network;es_ES;400;200;false;[]", settings.getString("pref_audio_voices", null));

        // a chapter read aloud uses them
        AppHelper.INSTANCE.openChapter(screen.get(), "Genesis", 1, 1, 0, 50, 0);
        // The chapter is built from the intent openChapter started from the settings screen.
        ActivityController<VersesActivity> chapter = Robolectric.buildActivity(VersesActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        chapter.get().findViewById(R.id.sound).performClick();
        engineReady();
        ShadowTextToSpeech reader = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The reader speaks in the bare language of the chosen value, "es" with no country, while
        // the voice keeps its full name.
        assertEquals(new Locale("es"), reader.getCurrentLanguage());
        assertEquals("es-es-x-eea-network", reader.getCurrentVoice().getName());
        chapter.destroy();
    }

    @Test
    public void dailyVerseIsScheduledMovedAndCancelled() {
        open();
        // Value "1" gives one weekly alarm aimed at DesdeDestr and stores the default time 8:00.
        choose("pref_daily_verses", "1");
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms().get(0).interval);
        assertEquals(DesdeDestr.class.getName(), shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals("8:00", settings.getString("verTime", null));

        // a time already gone today rings first tomorrow; the same alarm is replaced, not added
        Calendar past = Calendar.getInstance();
        // One minute before now, so today's occurrence has already passed.
        past.add(Calendar.MINUTE, -1);
        click("btnDateFilter");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, alarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).triggerAtTime);
        assertEquals(past.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(past.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
        long ahead = at.getTimeInMillis() - System.currentTimeMillis();
        // The trigger falls within the next day; at 10:15 the picker gets 10:14, and the alarm
        // rings tomorrow at 10:14 instead of in the past.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        // Hours are stored unpadded and minutes with two digits, so 9:05 is kept as "9:05".
        assertEquals(String.format(Locale.US, "%d:%02d", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE)),
                settings.getString("verTime", null));

        choose("pref_daily_verses", "0");
        // Value "0" keeps the single alarm but makes it repeat daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
        choose("pref_daily_verses", "2");
        // Value "2" cancels the alarm.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void thePickerStartsAtTheStoredTimeAndMidnightCountsAsUnset() {
        settings.edit().putString("verTime", "6:30").apply();
        open();
        click("btnDateFilter");
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(6, picker.getHourOfDay());
        assertEquals(30, picker.getMinute());
        // The picker uses the 24-hour view.
        assertTrue(picker.getIs24HourView());

        // A stored "0:00" counts as no time, so the picker falls back to 8:00.
        settings.edit().putString("verTime", "0:00").apply();
        click("btnDateFilter");
        picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(8, picker.getHourOfDay());
        assertEquals(0, picker.getMinute());
    }

    @Test
    public void onAndroidSixTheSpinnersTakeTwelvePmAsNoon() {
        settings.edit().putString("verTime", "12:30").apply();
        open();
        // SDK_INT is forced to 23 only around the click, so the screen builds its spinner dialog
        // instead of a TimePickerDialog; the finally sets it back to 35 even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            click("btnDateFilter");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Dialog spinners = ShadowDialog.getLatestDialog();
        assertEquals("12", ((Spinner) spinners.findViewById(R.id.qquisiesSepara)).getSelectedItem());
        ((Spinner) spinners.findViewById(R.id.ndejandoReconoc)).setSelection(1);
        spinners.findViewById(R.id.lvenidMaldici).performClick();
        assertEquals("12:30", settings.getString("verTime", null));
    }

    @Test
    public void toolbarSwitchStartsAndStopsTheService() {
        open();
        // off until turned on, as the home screen's prompt has it
        assertFalse(((TwoStatePreference) row("pref_toolbar")).isChecked());
        // Turning the switch on starts ToolbarService and stores toolbar_mode 1; turning it off
        // stops the service and stores 2.
        click("pref_toolbar");
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, store.getInt("toolbar_mode", 0));

        click("pref_toolbar");
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, store.getInt("toolbar_mode", 0));
    }

    @Test
    public void nightModeSwitchTogglesTheMode() {
        open();
        // Kept to prove that the switch recreates the activity.
        Activity day = screen.get();
        // On stores modType 2 and sets the app-wide night mode; off stores 1 and sets day mode.
        click("pref_night_mode");
        assertEquals(2, store.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // the screen is made again in the night colours, with the switch on
        assertNotSame(day, screen.get());
        // The recreated screen makes a new engine whose init must be answered again.
        engineReady();
        assertTrue(((TwoStatePreference) row("pref_night_mode")).isChecked());
        click("pref_night_mode");
        assertEquals(1, store.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void callerSwitchShowsAndHidesItsRows() {
        // the served configuration turns the after-call screen on
        store.edit().putInt("state", 1).apply();
        open();
        // At first the overlay row shows and the state row is hidden; after the switch goes off
        // and on again, both permission rows show.
        assertTrue(row("pref_caller").isVisible());
        assertTrue(row("pref_perm_overlay").isVisible());
        assertFalse(row("pref_perm_state").isVisible());

        click("pref_caller");
        assertFalse(row("pref_perm_overlay").isVisible());
        click("pref_caller");
        assertTrue(row("pref_perm_state").isVisible());
        assertTrue(row("pref_perm_overlay").isVisible());
    }

    @Test
    public void permissionSwitchesAskAndResetOnDenial() {
        // state and find are the served flags the caller rows and the location row need to appear.
        store.edit().putInt("state", 1).putInt("find", 1).apply();
        open();
        click("pref_perm_location");
        PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED; a denial unchecks the switch, stores false and
        // shows the xcuernDescarg toast.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertFalse(((TwoStatePreference) row("pref_perm_location")).isChecked());
        assertFalse(settings.getBoolean("pref_perm_location", true));
        assertEquals(app.getString(R.string.xcuernDescarg), ShadowToast.getTextOfLatestToast());

        // drawing over other apps is granted on the system's page
        click("pref_perm_overlay");
        Intent page = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        // Coming back cancelled from the system's overlay page leaves the switch off and stores
        // false.
        shadowOf(screen.get()).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertFalse(((TwoStatePreference) row("pref_perm_overlay")).isChecked());
        assertFalse(settings.getBoolean("pref_perm_overlay", true));
    }

    @Test
    public void autostartOpensTheFirstScreenThatResolves() {
        ComponentName huawei = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // Registering the vendor's protect screen makes it resolvable, which is what makes the
        // autostart row visible and gives its click a target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(huawei);
        open();
        assertTrue(row("pref_perm_autostart").isVisible());
        click("pref_perm_autostart");
        assertEquals(huawei, shadowOf(screen.get()).getNextStartedActivity().getComponent());
        // A started autostart screen is recorded as chinesePermission 1.
        assertEquals(1, store.getInt("chinesePermission", 0));
    }

    @Test
    public void textSizeAndSubscribe() {
        open();
        click("pref_text_size");
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second size entry stores fontSize 2, and the recreated screen gets a font scale of
        // 1.2.
        shadowOf(sizes.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, store.getInt("fontSize", 0));
        // the screen is made again with the larger text
        engineReady();
        assertEquals(1.2f, screen.get().getResources().getConfiguration().fontScale, 0.001f);

        click("pref_subscribe");
        assertEquals(SubscribeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuOpensTheOtherScreens() {
        // the served configuration shows the store and the videos
        store.edit().putInt("store", 1).putInt("video", 1).apply();
        open();
        Menu menu = shadowOf(screen.get()).getOptionsMenu();
        // The settings item is hidden on the settings screen itself; the store item shows because
        // the seeded flag is 1.
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());
        assertTrue(menu.findItem(R.id.menu_store).isVisible());

        Object[][] routes = {{R.id.menu_home, LlegueMensaj.class}, {R.id.menu_fav, FavoritesActivity.class},
                {R.id.menu_notes, NotesActivity.class}, {R.id.menu_high, TraerTiempos.class}, {R.id.menu_ads, SubscribeActivity.class}};
        // Each menu item is clicked in turn, and the class of the activity it starts must match
        // its route.
        for (Object[] route : routes) {
            shadowOf(screen.get()).clickMenuItem((Integer) route[0]);
            assertEquals(((Class<?>) route[1]).getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(screen.get()).clickMenuItem(R.id.menu_feedback);
        // The started intent wraps the mail intent under EXTRA_INTENT, and that inner intent
        // carries the message/rfc822 type.
        Intent mail = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        shadowOf(screen.get()).clickMenuItem(R.id.menu_video);
        // The video item opens a URL made of the cabundAprendi string followed by this package's
        // page path.
        assertEquals(app.getString(R.string.cabundAprendi) + "vid/biblia.en.audio.html", shadowOf(screen.get()).getNextStartedActivity().getDataString());
    }
}
