/*
 * Builds the app's settings screen and reacts to its changes. It loads a preference XML chosen by
 * API level and hides entries according to stored mode values and the OS version. Every change
 * then flows through onSharedPreferenceChanged, which requests permissions, starts or stops the
 * toolbar, switches night mode and reschedules the verse alarm. A TextToSpeech engine is created
 * in onCreatePreferences and again in onResume after onPause shuts it down; its onInit callback
 * fills the language list first, then the voice list filtered by that language. The daily verse
 * time is edited through a spinner dialog or a TimePickerDialog, and both paths end in
 * AppHelper.scheduleVerseAlarm.
 */
package app.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.view.MenuCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import biblia.en.audio.SepamosMurio;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.activities.FavoritesActivity;
import biblia.en.audio.demandaqmcxe.TraerTiempos;
import biblia.en.audio.activities.NotesActivity;
import biblia.en.audio.activities.SubscribeActivity;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.ToolbarService;

import pub.devrel.easypermissions.EasyPermissions;

import androidx.appcompat.app.AppCompatDelegate;
import dialogs.TextSizeController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * The fragment is its own listener for preference changes, time picks, engine start-up and
 * EasyPermissions results, so all of these callbacks share the fields below.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    /**
     * Kept as fields so the permission callbacks can uncheck them and the caller toggle can change
     * their visibility later.
     */
    private SwitchPreference locationPref;
    private SwitchPreference statePref;
    private SwitchPreference overlayPref;

    /**
     * Night-mode flag read from "modType" with a default of 1. A value of 2 checks the night-mode
     * preference, and onSharedPreferenceChanged flips it between 1 and 2 and writes it back.
     */
    private int modeType;
    /**
     * Last verse time read, as an hour:minute string. Both readers replace a stored "0:00" with
     * the helper's default time.
     */
    private String dailyTime;

    /**
     * Set once the text size dialog has been opened; onStop and onDestroy only close the
     * controller when it is true.
     */
    private boolean textSizeChanged;
    /**
     * Becomes true in onCreatePreferences when any of the helper's autostart intents resolves to
     * an activity, and decides whether the autostart switch is shown.
     */
    private boolean autostartAvailable = false;

    /**
     * Owned by this fragment. onPause shuts it down and sets it to null, and onResume recreates
     * it, so every use checks for null.
     */
    private TextToSpeech tts;
    /**
     * Both dialogs are kept so onDestroy can dismiss whichever one was opened.
     */
    private Dialog customTimeDialog;
    private TimePickerDialog timePickerDialog;

    /**
     * Default shared preferences, assigned in onCreatePreferences. The permission and overlay
     * callbacks write rollbacks here.
     */
    private SharedPreferences prefs;

    private ListPreference audioVoicesPref;
    private ListPreference audioLangPref;
    private ListPreference dailyVersesPref;

    private final AppHelper settingsHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;

    /**
     * Captured in onAttach and cleared in onDetach; onCreatePreferences falls back to the
     * application context when it is still null.
     */
    private Context context;
    /**
     * Taken from getActivity() in onAttach. The dialog code checks it for null before showing
     * anything.
     */
    private Activity activity;

    /**
     * True only on API 21 and 22; showDailyTimePicker adds API 23 separately.
     */
    private static boolean isLollipop() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean isSdkInRange(int min, int max) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion >= min && sdkVersion <= max;
    }

    /**
     * On API 21 to 23 this builds a dialog with three spinners (hours 00 to 12, minutes 00 to 59,
     * AM/PM), preselected from the stored time. On other versions it opens a 24-hour
     * TimePickerDialog whose result arrives in onTimeSet. Each path schedules the alarm only while
     * the daily-verse list holds "0" or "1".
     */
    private void showDailyTimePicker() {

        String paddedNumber;

        // Read fresh on each open, so a time written by the last pick is the one shown.
        dailyTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", settingsHelper.getDefaultVerseTime());

        if (dailyTime.equals("0:00"))
            dailyTime = settingsHelper.getDefaultVerseTime();

        // The stored value must have the form hour:minute with numeric parts, otherwise parsing
        // throws. For example, "15:05" yields hour 15 and minute 5.
        String[] tempArray = dailyTime.split(":");

        final int storedMinute = Integer.parseInt(tempArray[1]);
        final int storedHour = Integer.parseInt(tempArray[0]);

        // API 21, 22 and 23 take the spinner dialog; every other level takes the platform picker.
        if (isLollipop() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

            String hourText;
            String minuteText;
            String amPmText;
            int displayHour = storedHour;

            // Only hours above 12 become PM, with 12 subtracted, so 15 shows as 03 PM. Hour 12
            // stays 12 with AM, and hour 0 shows as 00 AM. The OK handler maps "12" back to 12
            // either way.
            if (storedHour > 12) {
                amPmText = "PM";
                displayHour = storedHour - 12;
            } else {
                amPmText = "AM";
            }

            hourText = String.valueOf(displayHour);
            minuteText = String.valueOf(storedMinute);

            // Padding makes the text equal a spinner entry; getPosition matches whole strings, so
            // 9 has to become "09".
            if (displayHour < 10) {
                hourText = "0" + hourText;
            }

            if (storedMinute < 10) {
                minuteText = "0" + minuteText;
            }

            ArrayList<String> hours = new ArrayList<>();
            ArrayList<String> minutes = new ArrayList<>();
            ArrayList<String> amPMArrayList = new ArrayList<>();

            // Thirteen entries from 00 to 12, so a stored hour of 0 and the unchanged 12 both have
            // a slot.
            for (int i = 0; i <= 12; i++) {
                paddedNumber = Integer.toString(i);
                if (i < 10) {
                    paddedNumber = "0" + paddedNumber;
                }
                hours.add(paddedNumber);
            }

            ArrayAdapter<String> hourAdapter = new ArrayAdapter<String>(context, R.layout.cuanto_cumplam, hours);

            // Sixty entries, 00 to 59, matching the padded minuteText.
            for (int i = 0; i <= 59; i++) {
                paddedNumber = Integer.toString(i);
                if (i < 10) {
                    paddedNumber = "0" + paddedNumber;
                }
                minutes.add(paddedNumber);
            }

            ArrayAdapter<String> minuteAdapter = new ArrayAdapter<String>(context, R.layout.cuanto_cumplam, minutes);

            amPMArrayList.add("AM");
            amPMArrayList.add("PM");

            ArrayAdapter<String> amPmAdapter = new ArrayAdapter<String>(context, R.layout.cuanto_cumplam, amPMArrayList);

            customTimeDialog = new Dialog(context, R.style.popupRationaleStyle);

            customTimeDialog.setCancelable(true);

            @SuppressLint("InflateParams")
            LinearLayout timeLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.carnero_entonc, null);

            final Spinner hourSpinner = timeLayout.findViewById(R.id.qquisiesSepara);
            hourSpinner.setAdapter(hourAdapter);

            final Spinner minuteSpinner = timeLayout.findViewById(R.id.zmandamiGsyxu);
            minuteSpinner.setAdapter(minuteAdapter);

            final Spinner amPmSpinner = timeLayout.findViewById(R.id.ndejandoReconoc);
            amPmSpinner.setAdapter(amPmAdapter);

            // Preselection works only because hourText, minuteText and amPmText were built in
            // exactly the list formats.
            hourSpinner.setSelection(hourAdapter.getPosition(hourText));
            minuteSpinner.setSelection(minuteAdapter.getPosition(minuteText));
            amPmSpinner.setSelection(amPmAdapter.getPosition(amPmText));

            final Button cancelButton = timeLayout.findViewById(R.id.umarchaNuestro);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customTimeDialog.dismiss();
                }
            });

            final Button ok = timeLayout.findViewById(R.id.lvenidMaldici);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This converts back to 24-hour form: "03" with PM gives 15; "12" stays 12
                    // with either AM or PM (noon). The hour is written unpadded and the minute comes
                    // padded from the spinner, so the result looks like "15:05" or "9:07".
                    int hour = Integer.parseInt(hourSpinner.getSelectedItem().toString());

                    // PM adds 12 only below 12, so "12" PM stays 12 while "03" PM becomes 15.
                    if (amPmSpinner.getSelectedItem().toString().equals("PM") && hour < 12) {
                        hour += 12;
                    }

                    // "0" schedules a daily alarm and "1" a weekly one; any other value just
                    // closes the dialog.
                    if (dailyVersesPref.getValue().equals("0")) {
                        // The time string joins the unpadded hour and the padded minute, for
                        // example "9:07".
                        settingsHelper.scheduleVerseAlarm(1,hour+":"+minuteSpinner.getSelectedItem().toString(),context,"day","sucederjoacaz.DesdeDestr",1,"verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        settingsHelper.scheduleVerseAlarm(1,hour+":"+minuteSpinner.getSelectedItem().toString(),context,"week","sucederjoacaz.DesdeDestr",1,"verTime");
                    }
                    customTimeDialog.dismiss();
                }
            });

            customTimeDialog.setContentView(timeLayout);

            // getWindow() can return null; when a window exists, the dialog is stretched to full
            // width.
            if (customTimeDialog.getWindow() != null)
                customTimeDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The dialog is not shown when the activity is gone or finishing.
            if (activity != null && !activity.isFinishing())
                customTimeDialog.show();

        } else {

            // A theme id of 0 lets TimePickerDialog use the default time picker theme of the
            // context.
            int theme = 0;
            // Passing this as the listener routes the chosen time to onTimeSet; the final true
            // selects a 24-hour picker.
            timePickerDialog = new TimePickerDialog(getActivity(), theme, this, storedHour, storedMinute, true);

            if (activity != null && !activity.isFinishing())
                timePickerDialog.show();
        }
    }

    /**
     * Fills the audio language list from every device locale for which the engine answers exactly
     * LANG_AVAILABLE. The country and variant codes the engine returns for more specific locales
     * do not count. Each entry is keyed by Locale.toString() and labelled with the display name
     * with its first letter upper-cased.
     */
    private void populateLanguages() {

        List<VoiceEntry> engines = new ArrayList<>();
        CharSequence[] entriesChar;
        CharSequence[] entryValuesChar;

        Locale[] locales = Locale.getAvailableLocales();

        //noinspection ForLoopReplaceableByForEach
        for (int ii = 0; ii < locales.length; ++ii) {
            try {
                if (tts != null && tts.isLanguageAvailable(locales[ii]) == TextToSpeech.LANG_AVAILABLE) {
                    String localized = locales[ii].getDisplayName().substring(0,1).toUpperCase() + locales[ii].getDisplayName().substring(1);
                    engines.add(new VoiceEntry(String.valueOf(locales[ii]), localized));
                }
            } catch (MissingResourceException e) {
                // NOP: ignore missing data
            }
        }

        // Sorted by label without regard to case, so the menu reads alphabetically.
        Collections.sort(engines, VoiceEntry.byLabel);

        int i = 0;

        entriesChar = new CharSequence[engines.size()];
        entryValuesChar = new CharSequence[engines.size()];

        for (VoiceEntry entry : engines) {
            entriesChar[i] = entry.label;
            entryValuesChar[i] = entry.key;
            i++;
        }

        // With no matches, the preference keeps whatever entries and enabled state the XML gave
        // it.
        if (entriesChar.length > 0)
        {
            audioLangPref.setEntries(entriesChar);
            audioLangPref.setEntryValues(entryValuesChar);
            audioLangPref.setEnabled(true);
        }

        // Stores a default language only when none exists yet. populateVoices reads this key next,
        // right after this method returns in onInit.
        if (prefs.getString("pref_audio_lang", null) == null) {
            audioLangPref.setValue(getString(R.string.ncometioMirare));
        }
    }

    /**
     * stop() comes before shutdown() so any speech in progress ends first. The field is not
     * cleared here; onPause does that itself.
     */
    private void shutdownTts(TextToSpeech ttsToShutDown) {
        if (ttsToShutDown != null) {
            ttsToShutDown.stop();
            ttsToShutDown.shutdown();
        }
    }

    /**
     * Needs API 21 or later and a live engine, otherwise the voice list is hidden. It lists voices
     * whose locale string starts with the language part of the chosen audio language, so "en_US"
     * narrows to "en" and "en_GB" voices match too. Each value packs name, locale, quality,
     * latency, network flag and features joined by ";". Each label is rebuilt from the voice name.
     */
    private void populateVoices() {

        List<VoiceEntry> engines;
        CharSequence[] entriesChar;
        CharSequence[] entryValuesChar;

        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            engines = new ArrayList<>();

            try {

                // A null set means the engine has no voice data; the install-data intent is
                // launched instead of filling the list.
                Set<Voice> voices = tts.getVoices();

                if (voices != null) {
                    for (Voice voice : voices) {

                        String lang = PreferenceManager.getDefaultSharedPreferences(context)
                                .getString("pref_audio_lang", getString(R.string.ncometioMirare));
                        // Only the part before the first underscore is used for matching: "pt_BR"
                        // becomes "pt".
                        if (lang.contains("_")) {
                            lang = lang.split("_")[0];
                        }

                        if (voice.getLocale().toString().startsWith(lang)) {

                            String voiceKey = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures();
                            engines.add(new VoiceEntry(voiceKey, voice.getName()));
                        }
                    }
                } else {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }

            } catch (Exception ignored) {
            }

            Collections.sort(engines, VoiceEntry.byLabel);

            int i = 0;

            entriesChar = new CharSequence[engines.size()];
            entryValuesChar = new CharSequence[engines.size()];

            for (VoiceEntry entry : engines) {

                // Three rewrites run in order, each on the result of the one before. The "#"
                // rewrite turns a name like "en-us#female_1-local" into "en_US (" plus the
                // formatted "female 1 local" plus ")".
                String tempEntry = entry.label;

                if (tempEntry.contains("#")) {

                    String[] tempArray = tempEntry.split("#");

                    // The underscores are already replaced by spaces, so the split yields one
                    // element and tempValue is the whole second part.
                    String[] tempArray2 = tempArray[1].replace("_", " ").replace("-", " ").split("_");

                    String tempValue = tempArray2[0];

                    String[] tempArray3 = tempArray[0].split("-");
                    tempEntry = tempArray3[0] + "_" + tempArray3[1].toUpperCase() + " (" + settingsHelper.formatVoiceLabel(tempValue) + ")";
                }

                // The "-x-" rewrite turns a name like "en-us-x-abc-local" into "en_US (" plus the
                // formatted "abc local" plus ")".
                if (tempEntry.contains("-x-")) {
                    String[] tempArray = tempEntry.split("-x-");
                    String[] tempArray2 = tempArray[0].split("-");
                    String tempValue = tempArray[1].replace("-", " ");
                    tempEntry = tempArray2[0] + "_" + tempArray2[1].toUpperCase() + " (" + settingsHelper.formatVoiceLabel(tempValue) + ")";
                }

                // The remaining dashes split the name. Two parts, as in "en-network", give "en ("
                // plus the formatted "network" plus ")". Three parts, as in "de-DE-lang", give
                // "de_DE (" plus the formatted "lang" plus ")". Any other count leaves the label
                // as it is.
                if (tempEntry.contains("-")) {
                    String[] tempArray = tempEntry.split("-");

                    if (tempArray.length == 2)
                        tempEntry = tempArray[0] + " (" + settingsHelper.formatVoiceLabel(tempArray[1]) + ")";
                    else if (tempArray.length == 3)
                        tempEntry = tempArray[0] + "_" + tempArray[1] + " (" + settingsHelper.formatVoiceLabel(tempArray[2]) + ")";
                }

                entriesChar[i] = tempEntry;
                entryValuesChar[i] = entry.key;
                i++;
            }

            // As with languages, an empty result leaves the preference as the XML set it.
            if (entriesChar.length > 0)
            {
                audioVoicesPref.setEntries(entriesChar);
                audioVoicesPref.setEntryValues(entryValuesChar);
                audioVoicesPref.setEnabled(true);
            }
        } else {
            audioVoicesPref.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Group dividers are enabled before inflating, so separators appear between the menu's
        // item groups.
        MenuCompat.setGroupDividerEnabled(menu, true);

        inflater.inflate(R.menu.hered_vergue, menu);

        MenuItem settingsMenu = menu.findItem(R.id.menu_settings);
        MenuItem storeMenu = menu.findItem(R.id.menu_store);
        MenuItem videoMenu = menu.findItem(R.id.menu_video);

        // Store and video entries appear only when the helper reports those sections ("str",
        // "vid") as enabled.
        if (!settingsHelper.isMenuEnabled(context, "str"))
            storeMenu.setVisible(false);

        if (!settingsHelper.isMenuEnabled(context, "vid"))
            videoMenu.setVisible(false);

        // The settings entry is hidden each time this menu is built.
        settingsMenu.setVisible(false);
    }

    @Override
    public void onDestroy() {

        // The engine, the text size controller and both dialogs are released before the superclass
        // tears the fragment down.
        shutdownTts(tts);

        if (textSizeChanged) {
            TextSizeController.instance.close();
        }

        if (customTimeDialog != null) {
            customTimeDialog.dismiss();
            customTimeDialog.cancel();
        }

        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // The engine is also shut down here and in onDetach; shutdownTts ignores a null engine,
        // and onDetach calls stop and shutdown only when tts is non-null.
        shutdownTts(tts);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        super.onDetach();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        // Any code that runs after detach and reads context sees null.
        context = null;
    }

    /**
     * Each recognised item logs a "Conf menu" click event with its own label, acts, and returns
     * true. Unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_fav) {
            analytics.trackEvent(context, "Conf menu", "Click", "Favorites");
            activity.startActivity(new Intent(activity, FavoritesActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_notes) {
            analytics.trackEvent(context, "Conf menu", "Click", "Notes");
            activity.startActivity(new Intent(activity, NotesActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_high) {
            analytics.trackEvent(context, "Conf menu", "Click", "High");
            activity.startActivity(new Intent(activity, TraerTiempos.class));
            return true;
        } else if (item.getItemId() == R.id.menu_home) {
            analytics.trackEvent(context, "Conf menu", "Click", "Home");
            activity.startActivity(new Intent(activity, LlegueMensaj.class));
            return true;
        } else if (item.getItemId() == R.id.menu_feedback) {
            analytics.trackEvent(context, "Conf menu", "Click", "Feedback");
            // ACTION_SEND with type message/rfc822 targets mail apps; the address comes from a
            // string resource and the subject ends with the package name.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.sabsaloLloran)});
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.isiguiSobre) + ": " + context.getPackageName());
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i, getResources().getString(R.string.nlabanRecur)));
            return true;
        } else if (item.getItemId() == R.id.menu_store) {
            analytics.trackEvent(context, "Conf menu", "Click", "Store");
            settingsHelper.openSection(context, "str");
            return true;
        } else if (item.getItemId() == R.id.menu_video) {
            analytics.trackEvent(context, "Conf menu", "Click", "Video");
            settingsHelper.openSection(context, "vid");
            return true;
        } else if (item.getItemId() == R.id.menu_ads) {
            analytics.trackEvent(context, "Conf menu", "Click", "Remove ads");
            // The subscribe screen opens only when two string resources are both non-empty;
            // otherwise the click is only logged.
            if (!context.getResources().getString(R.string.ementirRespues).equals("") && !context.getResources().getString(R.string.fhipocrAlime).equals("")) {
                activity.startActivity(new Intent(activity, SubscribeActivity.class));
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home triggers a back press and then still passes the item to the superclass.
            activity.onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, preference changes are not handled here; onResume registers again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        shutdownTts(tts);
        // Clearing the field is what makes onResume build a new engine.
        tts = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // the engine that onPause shut down is made again; onInit fills the lists anew
        if (tts == null)
            tts = new TextToSpeech(SepamosMurio.getAppContext(), this, "com.google.android.tts");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (textSizeChanged) {
            TextSizeController.instance.close();
        }
    }

    /**
     * Request code 25 is location and 35 is phone state, matching the codes used in
     * onSharedPreferenceChanged. For those codes the switch is rolled back in storage and on
     * screen. The toast appears for every code.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        switch (requestCode) {
            case 25:
                analytics.trackEvent(context, "Permission", "Location", "Denied");
                // Writing false also reaches onSharedPreferenceChanged while this fragment is
                // registered, and there it takes the branch that shows the other toast.
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPref.setChecked(false);
                break;
            case 35:
                analytics.trackEvent(context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePref.setChecked(false);
                break;
        }

        Toast.makeText(context, String.valueOf(getResources().getText(R.string.xcuernDescarg)), Toast.LENGTH_LONG).show();
    }

    /**
     * The order of steps matters. Preferences are loaded before any findPreference call, and the
     * context is resolved before reading stored values. The engine starts before its callback
     * needs audioLangPref and audioVoicesPref. The final category check runs after every
     * visibility change.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        int prefid;
        String fontScale;
        String fontSizeId;

        // API 21 and later load R.xml.pref, earlier levels R.xml.pref_low. The casts further down
        // expect switches in the first file and checkboxes in the second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            prefid = R.xml.pref;
        } else {
            prefid = R.xml.pref_low;
        }

        setHasOptionsMenu(true);
        addPreferencesFromResource(prefid);

        if (context == null)
            context = SepamosMurio.getAppContext();

        if (getActivity() != null)
            settingsHelper.setupWindow(context, getActivity().getWindow());

        // These helper-provided preferences, named after this class, hold modType, fontSize,
        // state, find and toolbar, apart from the default preferences in prefs.
        SharedPreferences modeSharedPref = settingsHelper.getPreferences(context, getClass().getSimpleName());

        modeType = modeSharedPref.getInt("modType", 1);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int prefFontSize = modeSharedPref.getInt("fontSize", 0);
        // The defaults come from string resources parsed with Integer.parseInt, so those resources
        // must hold integers.
        int prefState = modeSharedPref.getInt("state", Integer.parseInt(context.getString(R.string.lmoradorEscapa)));
        int prefLocation = modeSharedPref.getInt("find", Integer.parseInt(context.getString(R.string.grugidoDivid)));

        locationPref = findPreference("pref_perm_location");
        statePref = findPreference("pref_perm_state");
        overlayPref = findPreference("pref_perm_overlay");
        SwitchPreference autostartPref = findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicesPref = findPreference("pref_audio_voices");

        Preference toolbarPref;
        Preference callerPref;
        TwoStatePreference nightModePref;

        fontSizeId = prefFontSize + "f";
        // The scale is built as text. fontSize 0 gives "1.0f" (1.0), 2 gives "1.2f" (1.2), and 15
        // gives "1.15f" (1.15). Float.parseFloat accepts the trailing f.
        fontScale = "1." + fontSizeId;

        /*Set text size*/
        settingsHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(fontScale));

        if (statePref != null) {
            // The state switch starts hidden on every API level; only turning the caller
            // preference on shows it again.
            statePref.setVisible(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            toolbarPref = (SwitchPreference) findPreference("pref_toolbar");
            callerPref = (SwitchPreference) findPreference("pref_caller");
            nightModePref = (SwitchPreference) findPreference("pref_night_mode");

            if (toolbarPref != null) {
                // A toolbar value of 0, stored or taken from the resource default, hides the
                // toolbar preference.
                int toolbarSetting = modeSharedPref.getInt("toolbar", Integer.parseInt(context.getString(R.string.lmaldadGrande)));
                if (toolbarSetting == 0) {
                    toolbarPref.setVisible(false);
                }
            }


            // A state value of 0 passes false to setVisible for the caller and overlay preferences.
            if (prefState == 0) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }
                if (overlayPref != null) {
                    overlayPref.setVisible(false);
                }
            }

        /*Set night mode*/
            if (modeType == 2 && nightModePref != null) {
                nightModePref.setChecked(true);
            }

        } else {

            toolbarPref = (CheckBoxPreference) findPreference("pref_toolbar");
            callerPref = (CheckBoxPreference) findPreference("pref_caller");
            nightModePref = (CheckBoxPreference) findPreference("pref_night_mode");

            if (toolbarPref != null) {
                int toolbarSetting = modeSharedPref.getInt("toolbar", Integer.parseInt(context.getString(R.string.lmaldadGrande)));
                if (toolbarSetting == 0) {
                    toolbarPref.setVisible(false);
                }
            }

            if (prefState == 0) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }
                if (statePref != null) {
                    statePref.setVisible(false);
                }
                if (overlayPref != null) {
                    overlayPref.setVisible(false);
                }
            }

        /*Set night mode*/
            if (modeType == 2 && nightModePref != null) {
                nightModePref.setChecked(true);
            }
        }

        PreferenceCategory permissions;

        // Runtime permissions only exist from Android 6.0 on. Below that, every permission
        // preference and their category get setVisible(false). From 6.0 on, only a find value of 0 affects
        // the location entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (locationPref != null) {
                locationPref.setVisible(false);
            }

            if (statePref != null) {
                statePref.setVisible(false);
            }

            if (overlayPref != null) {
                overlayPref.setVisible(false);
            }

            if (autostartPref != null) {
                autostartPref.setVisible(false);
            }

            permissions = findPreference("pref_permissions");
            if (permissions != null) {
                permissions.setVisible(false);
            }
        } else if (prefLocation == 0) {

            locationPref.setVisible(false);
        }

        // The first intent that resolves to an activity sets the flag and ends the scan.
        for (Intent intent : settingsHelper.autostartIntents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartAvailable = true;
                break;
            }
        }

        if (autostartPref != null) {
            autostartPref.setVisible(autostartAvailable);
        }

        // The engine is built with an explicit engine package and the application context. onInit
        // fills both lists once it is ready, and onResume skips creation because the field is
        // already set.
        tts = new TextToSpeech(SepamosMurio.getAppContext(), this, "com.google.android.tts");

        analytics.trackScreen(activity, "Settings");

        // This registers the same listener on the same default preferences that onResume registers
        // through the preference screen.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        Preference dailyVerse = findPreference("btnDateFilter");
        if (dailyVerse != null) {
            dailyVerse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showDailyTimePicker();
                    // Returning false reports the click as not handled, after the picker has
                    // already been opened.
                    return false;
                }
            });
        }

        Preference subscribe = findPreference("pref_subscribe");
        if (subscribe != null) {
            subscribe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    analytics.trackEvent(context, "Preferences", "Button", "Subscribe");
                    Intent intent = new Intent(activity, SubscribeActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        Preference textSize = findPreference("pref_text_size");
        if (textSize != null) {
            textSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The controller is opened with fixed arguments, and the flag makes onStop and
                    // onDestroy close it.
                    TextSizeController.instance.show(context, 1, 1, 1, 1, "", 7);
                    textSizeChanged = true;
                    return true;
                }
            });
        }

        // The permission category gets setVisible(false) only when all four preferences exist and isVisible() is
        // false for each.
        if (statePref != null && !statePref.isVisible() && autostartPref != null && !autostartPref.isVisible() && locationPref != null && !locationPref.isVisible() && overlayPref != null && !overlayPref.isVisible()) {
            PreferenceCategory permissionCategory = findPreference("pref_permissions");
            if (permissionCategory != null) {
                permissionCategory.setVisible(false);
            }
        }

    }

    /**
     * A grant only logs an event; the switch already holds true.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.trackEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.trackEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onInit(int status) {
        populateLanguages();
        populateVoices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Each block tests the key on its own, and the key equals at most one of the strings tested.
     * Several keys trigger system screens or permission requests.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        SharedPreferences sharedPref = settingsHelper.getPreferences(SepamosMurio.getAppContext(), getClass().getSimpleName());

        final boolean notifToolbar;

        if (key.equals("pref_perm_location")) {
            // A missing value counts as on. A request goes out only when coarse location is not
            // already held, so turning the switch on again after a grant does nothing visible.
            if (sharedPreferences.getBoolean("pref_perm_location", true)) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    EasyPermissions.requestPermissions(settingsHelper.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            } else {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.pguardiInmort)), Toast.LENGTH_LONG).show();
            }
        }

        if (key.equals("pref_perm_state")) {
            if (sharedPreferences.getBoolean("pref_perm_state", true)) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    EasyPermissions.requestPermissions(settingsHelper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                }
            } else {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.pguardiInmort)), Toast.LENGTH_LONG).show();
            }
        }

        if (key.equals("pref_perm_overlay")) {
            // Only turning it on starts the overlay request; its outcome is checked in
            // onActivityResult.
            if (sharedPreferences.getBoolean("pref_perm_overlay", true)) {
                settingsHelper.requestOverlayPermission(context, this);
            }
        }

        if (key.equals("pref_perm_autostart")) {
            // Only the first resolvable autostart intent is launched, and "chinesePermission" is
            // then set to 1 in the per-class preferences.
            for (Intent intent : settingsHelper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    sharedPref.edit().putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        }

        if (key.equals("pref_toolbar")) {

            // The toolbar state is read from the helper rather than from sharedPreferences.
            // toolbar_mode 2 means stopped and 1 means started.
            notifToolbar = settingsHelper.isToolbarEnabled(context);

            if (!notifToolbar) {
                context.stopService(new Intent(context, ToolbarService.class));
                sharedPref.edit().putInt("toolbar_mode", 2).apply();
            } else {
                sharedPref.edit().putInt("toolbar_mode", 1).apply();
                settingsHelper.startToolbar(context);
            }

            analytics.trackEvent(context, "Preferences", "Toolbar", String.valueOf(notifToolbar));
        }


        if (key.equals("pref_caller")) {
            boolean callerEnabled = sharedPreferences.getBoolean("pref_caller", true);

            // The caller switch drives the visibility of both the state and overlay switches.
            if (statePref != null)
                statePref.setVisible(callerEnabled);

            if (overlayPref != null)
                overlayPref.setVisible(callerEnabled);
        }

        if (key.equals("pref_night_mode")) {

            analytics.trackEvent(SepamosMurio.getAppContext(), "Preferences", "Action", "NightMode");

            // The test is true for any value other than 1. So 2 (or any other stored value)
            // becomes 1 with night mode off, and 1 becomes 2 with night mode on, whatever the box
            // now shows.
            if (modeType == 2 || modeType != 1) {

                modeType = 1;

                sharedPref.edit().putInt("modType", modeType).apply();

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            } else {

                modeType = 2;

                sharedPref.edit().putInt("modType", modeType).apply();

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }

        if (key.equals("pref_audio_voices") && audioVoicesPref != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // This writes the list's current value back under the same key, only on API 21 and
                // later.
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                editor.apply();
            }
        }

        if (key.equals("pref_audio_lang")) {
            // A new language changes the prefix used to filter voices, so the voice list is
            // rebuilt.
            populateVoices();
        }

        if (key.equals("pref_daily_verses") && dailyVersesPref != null) {

            // The alarm is rescheduled at the stored time whenever the frequency changes.
            dailyTime = sharedPreferences.getString("verTime", settingsHelper.getDefaultVerseTime());

            if (dailyTime.equals("0:00"))
                dailyTime = settingsHelper.getDefaultVerseTime();

            String[] tempArray = dailyTime.split(":");

            int storedMinute = Integer.parseInt(tempArray[1]);
            int storedHour = Integer.parseInt(tempArray[0]);

            final String analyticsValue;

            switch (dailyVersesPref.getValue()) {
                case "0":
                    analyticsValue = "day";
                    // The minute is not padded here: a stored "9:05" is passed on as "9:5".
                    settingsHelper.scheduleVerseAlarm(1,storedHour+":"+storedMinute,context,"day","sucederjoacaz.DesdeDestr",1,"verTime");
                    break;
                case "1":
                    analyticsValue = "week";
                    settingsHelper.scheduleVerseAlarm(1,storedHour+":"+storedMinute,context,"week","sucederjoacaz.DesdeDestr",1,"verTime");
                    break;
                // "2" logs its event and schedules with "never" before returning; "0" and "1"
                // share the log call after the switch, and unknown values return without logging.
                case "2":
                    analyticsValue = "never";
                    analytics.trackEvent(context, "Alarm", "Set", analyticsValue);
                    settingsHelper.scheduleVerseAlarm(1,storedHour+":"+storedMinute,context,"never","sucederjoacaz.DesdeDestr",1,"verTime");
                    return;
                default:
                    return;
            }

            analytics.trackEvent(context, "Alarm", "Set", analyticsValue);
        }

    }

    /**
     * Receives the 24-hour picker's values unpadded, so 7:05 becomes "7:5". Frequencies other than
     * "0" or "1" schedule nothing.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        if (dailyVersesPref.getValue().equals("0")) {
            settingsHelper.scheduleVerseAlarm(1,hourOfDay+":"+minute,context,"day","sucederjoacaz.DesdeDestr",1,"verTime");
        } else if (dailyVersesPref.getValue().equals("1")) {
            settingsHelper.scheduleVerseAlarm(1,hourOfDay+":"+minute,context,"week","sucederjoacaz.DesdeDestr",1,"verTime");
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Every result on API 23 and later rechecks overlay permission, whatever the request code.
        // Without it, the switch is unchecked in storage and on screen, and a toast is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.xcuernDescarg)), Toast.LENGTH_LONG).show();
            }
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This context is stored before onCreatePreferences runs; only when it is missing does
        // that method use the application context.
        this.context = context;
        this.activity = getActivity();
    }


    /**
     * Pairs a stored value (key) with the text shown in a list (label); it is used for both
     * languages and voices.
     */
    static class VoiceEntry implements Comparable<VoiceEntry> {
        private final String label;
        private final String key;

        public final static Comparator<VoiceEntry> byLabel = new Comparator<VoiceEntry>() {
            @Override
            public int compare(VoiceEntry a, VoiceEntry b) {
                // Both labels are upper-cased and then compared ignoring case, so "english" and
                // "English" sort as equal.
                return a.getLabel().toUpperCase().compareToIgnoreCase(b.getLabel().toUpperCase());
            }
        };

        VoiceEntry(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Natural ordering reports every pair as equal; both sorts in this fragment pass byLabel
         * instead.
         */
        @Override
        public int compareTo(VoiceEntry another) {
            return 0;
        }

        public String getLabel() { return label; }
    }
}
