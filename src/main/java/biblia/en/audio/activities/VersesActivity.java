/*
 * Shows one chapter of a book as a list of verses, loaded through a CursorLoader with id 112 and
 * drawn by a VerseAdapter subclass that adds subheadings, commentary, notes, marks and favourites
 * from BibleDatabase. Row taps, the long-press context menu and a colour bottom sheet change marks
 * and favourites, and those changes restart the loader so the rows redraw from fresh data. A
 * static TextToSpeech reference reads the chapter or a single verse, and its progress listener
 * counts finished verses so a stopped reading resumes where it left off. Moving to a neighbouring
 * chapter or book starts a new instance of this activity with the same intent extras that onCreate
 * reads. Ads try several native and banner formats in turn, bounded by an attempt counter, before
 * falling back to a web banner. The lifecycle methods stop speech, close dialogs and release ads,
 * views and the database connection.
 */
package biblia.en.audio.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;

import adapter.VerseAdapter;

import base.BaseActivity;

import biblia.en.audio.SepamosMurio;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.SettingsActivity;
import biblia.en.audio.laodicreduzca.EllosCanso;
import biblia.en.audio.demandaqmcxe.TraerTiempos;
import biblia.en.audio.share.VerseShareActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.bible.BibleDatabase;
import common.ChapterSwipeListener;
import android.text.method.LinkMovementMethod;

import dialogs.ChapterDialogController;
import dialogs.NoteDialogController;
import dialogs.TextSizeController;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.facebook.share.widget.ShareDialog;

/**
 * Implements the search view's text listener and the loader callbacks for loader 112, whose
 * results are swapped into the adapter built by createAdapter.
 */
public class VersesActivity extends BaseActivity
        implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    // Tema
    private int themeMode;
    private int textColor;
    /**
     * The plain row background. A row whose background equals it counts as unmarked in
     * onCreateContextMenu, and clearing a mark animates the row back to this colour.
     */
    private int backgroundColor;
    private int accentColor;
    private int numberColor;
    private int noteTextColor;
    /**
     * Picked once by randomBackground at the end of onCreate and passed as imgBg to
     * VerseShareActivity, so every image share from this screen uses the same background.
     */
    private int imgBackground;

    // bandera
    private int daily;

    // conexion a la base de datos
    private BibleDatabase database;

    // Claves para la busqueda de información
    private int bookNumber;
    private int chapterNumber;
    /**
     * Verse number from the Ver extra, counted from 1, with 0 meaning none. It drives the first
     * scroll, the one-time selection in onLoadFinished and the special row background in getView.
     */
    private int highlightVerse;
    private int chapterCount;
    /**
     * Row count of the cursor that speakChapter last read. onDone compares verseIndex with it to
     * tell that the whole chapter has been spoken.
     */
    private int verseCount;
    /**
     * Name from the BookName extra. It appears in the title, in spoken and shared text, and in the
     * preference key "last" + bookName that stores the last chapter read.
     */
    private String bookName;

    // Boton de sonido
    private ImageView soundButton;

    // Layout del spinner
    private RelativeLayout loadingLayout;

    // turno comentarios
    private ImageView commentsIcon;

    // turno notas
    private ImageView notesIcon;

    // turno numeros
    private ImageView numbersIcon;

    // menu de opciones
    private Menu optionsMenu;
    /**
     * The three display toggles are loaded from preferences in onCreate, flipped and saved by
     * toggleOption, and captured by each adapter that createAdapter builds.
     */
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;

    // libro activo
    private int bookIndex;
    /**
     * bookIndex is the database's own book number from getBookNumberById and keys the subheading,
     * commentary and note lookups. bookNumber keys the loader and navigation. bookTotal comes from
     * preferences with default 0 and bounds next-book navigation.
     */
    private int bookTotal;

    // pantalla de busqueda
    private boolean searchActive;
    // posicion de lectura del TTS
    private int verseIndex;

    // anuncios
    private AdView adView;
    private NativeBannerAd nativeBanner;
    /**
     * Only one AdMob native ad is held. When a new one loads, a() is called on the old one before
     * it is replaced, and onStop and onDestroy also call a() on it.
     */
    private NativeAd gmsNativeAd;
    private WebView webView;

    // tamano de texto
    private int fontSize;

    // TTS
    private boolean ttsReady;
    /**
     * Assigned in startTts after the engine is built. onPause, onStop and releaseTtsAll set this
     * field to null.
     */
    private UtteranceProgressListener utteranceListener;
    /**
     * Static, so every instance of this activity sees the same engine. releaseTtsAll clears it and
     * startTts replaces it. Because it is a SoftReference, get() may return null, so each use
     * checks both the reference and get().
     */
    private static SoftReference<TextToSpeech> ttsRef;
    private ProgressDialog progressDialog;
    /**
     * Raw pref_audio_voices value. When it contains ';', startTts parses it into a Voice using the
     * field layout described there.
     */
    private String voiceSettings;
    private String language;
    /**
     * Rate and pitch are kept as multipliers that startTts derives from integer preferences. For
     * example, a stored 15 becomes a rate of 1.5.
     */
    private double speechRate;
    private double speechPitch;

    // Action bar
    private AppCompatActivity activity;
    /**
     * Text view inside the custom action bar view. It shows "<book> <chapter>" and opens the
     * chapter dialog when tapped.
     */
    private TextView titleView;

    // Contexto
    private Context appContext;

    // root view
    private ViewGroup rootView;

    // preferences
    private SharedPreferences preferences;

    // cursores
    private Cursor cursor; // Cursor para cualquier info que necesite.

    // colas de versiculos
    private ListView verseList;

    // barra de herramientas
    private LinearLayout toolbarLayout;

    // Wrapper para anuncios nativos
    private LinearLayout nativeAdTemplate;

    // Layout para los anuncios de Facebook
    private NativeAdLayout nativeAdContainer;
    /**
     * Holds the AdMob native view or the AdMob banner, and is hidden entirely in ad format 0. The
     * com.facebook.ads native banner goes into nativeAdContainer instead.
     */
    private LinearLayout adLayout;

    // dialago de salida
    private Dialog exitDialog;

    // bottom sheet dialog
    private BottomSheetDialog bottomSheet;

    // intentos de carga de anuncios
    private int adAttempts = 1;

    // ids que usaremos para organizar los datos
    private final String[] columnNames = new String[]{"numero", "texto"};
    /**
     * Paired by position with columnNames: the numero column fills the first view and the texto
     * column fills the second, as the VerseAdapter constructor receives them.
     */
    private final int[] viewIds = new int[]{R.id.spromesaEtiop, R.id.htuvieroTazones};

    // Adaptador para los versiculos
    private VerseAdapter adapter;

    // Admob
    private NativeAdView nativeAdView;
    /**
     * Holder of the row most recently built by getView. onDestroy drops it.
     */
    private VerseAdapter.ViewHolder viewHolder;

    // textview vacio
    private TextView emptyText;

    // handler
    private final ReaderHandler handler = new ReaderHandler(this);
    /**
     * The delayed snackbar posted by onNewIntent. It is kept here so onPause and onDestroy can
     * remove it before it runs.
     */
    private Runnable pendingRunnable;

    // helpers
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    /**
     * Each failed or skipped ad network raises this shared counter. The three load methods stop
     * trying networks once it passes 6 and show the web banner instead.
     */
    private void incrementAdAttempts() {
        adAttempts++;
    }

    // TTS
    private void speakChapter(Cursor cursor) {
        // The event is recorded on every request, even when the reading is refused below.
        if (analytics != null) {
            analytics.trackEvent(appContext, "Chapter", "TTS", bookName + " " + chapterNumber);
        }
        // Reading is refused while a search is open (searchActive) or before onInit has marked the
        // engine ready. In those cases the else branch shows the error toast.
        if (ttsReady && !searchActive) {
            if (ttsRef != null && ttsRef.get() != null) {
                // Utterance ids decide the bookkeeping in onDone. Only "Chapter" advances
                // verseIndex; "Header" and "Silence" do not.
                HashMap<String, String> params = createUtteranceParams("Chapter");
                HashMap<String, String> titleParams = createUtteranceParams("Header");
                HashMap<String, String> pauseParams = createUtteranceParams("Silence");

                if (appHelper.shouldShowHint(appContext)) {
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.ncefasEnveje)), "SHORT", 4);
                }

                // The button takes the playing tint here. onDone, the stop paths and releaseTtsAll
                // restore the idle tint.
                soundButton.setColorFilter(getResources().getColor(R.color.zmachacaVisitar));

                // The title and its pause are queued only when reading starts from the first
                // verse. A resumed reading with verseIndex above 0 goes straight to the next
                // unread verse.
                if (verseIndex == 0) {
                    ttsRef.get().speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, titleParams);
                    ttsRef.get().playSilence(1000L, TextToSpeech.QUEUE_ADD, pauseParams);
                }

                if (cursor != null && !cursor.isClosed()) {
                    // verseCount must be set from this cursor before any onDone arrives, because
                    // onDone compares verseIndex against it.
                    verseCount = cursor.getCount();
                    // moveToPosition(verseIndex) is where a reading resumes. For example, after
                    // two verses have finished, verseIndex is 2 and reading starts at the third
                    // row. If the index is past the last row, the loop is skipped.
                    if (cursor.moveToPosition(verseIndex)) {
                        do {
                            // The numero column is parsed as an int, so it must hold digits only.
                            // Together with bookIndex and chapterNumber it keys the subheading
                            // lookup.
                            int currentVerse = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("numero")));

                            String subhead = database.getSubheading(bookIndex, chapterNumber, currentVerse);

                            if (subhead != null && !subhead.equals("")) {
                                // The subheading is queued without an utterance id, unlike the
                                // verse text that follows it.
                                ttsRef.get().speak(subhead, TextToSpeech.QUEUE_ADD, null);
                                ttsRef.get().playSilence(900L, TextToSpeech.QUEUE_ADD, pauseParams);
                            }

                            String text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));

                            if (text != null && !text.equals("")) {
                                // Each verse is followed by an 800 ms pause, a subheading by 900
                                // ms and the title by 1000 ms. Empty or null texts are skipped
                                // together with their pause.
                                ttsRef.get().speak(text, TextToSpeech.QUEUE_ADD, params);
                                ttsRef.get().playSilence(800L, TextToSpeech.QUEUE_ADD, pauseParams);
                            }

                        } while (cursor.moveToNext());
                    }

                    // This speak call is issued after all the QUEUE_ADD calls and uses QUEUE_FLUSH
                    // with null text. The engine's service refuses a null text (ERROR) before it
                    // reaches the queue, so the verses queued above are still read.
                    ttsRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, params);

                }
            }
        } else {
            Toast.makeText(activity, getResources().getStringArray(R.array.xoficioHubiera)[0], Toast.LENGTH_LONG).show();
        }

    }

    // Inicia el motor TTS y, al estar listo, lee el capitulo (mode 1) o un versiculo (mode 2)
    private void startTts(final int mode, final String text, final String verse) {
        // an engine left from an earlier start is shut down before the new one replaces it
        releaseTtsAll();
        // A new ProgressDialog is created on each start. The first utterance callback, or an init
        // error, dismisses it.
        progressDialog = new ProgressDialog(appContext);
        // A non-empty verse number means a single-verse read (mode 2), which gets the other dialog
        // title.
        if (verse != null && !verse.equals("")) {
            progressDialog.setTitle(getResources().getString(R.string.fsacarMurmura));
        } else {
            progressDialog.setTitle(getResources().getString(R.string.yvestidLlevadl));
        }
        progressDialog.setMessage(getResources().getString(R.string.kenfrentClamab));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        if (activity != null && !activity.isFinishing()) {
            progressDialog.show();
        }

        // Voice settings come from the default shared preferences, while the display settings come
        // from appHelper.getPreferences.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        language = defaultPrefs.getString("pref_audio_lang", getString(R.string.ncometioMirare));
        voiceSettings = defaultPrefs.getString("pref_audio_voices", null);
        speechRate = defaultPrefs.getInt("pref_audio_speed", 0);
        double pitch = defaultPrefs.getInt("pref_audio_voice", 0);
        speechPitch = pitch;
        double rate = speechRate;
        // A stored 0 means unset and gives the defaults 1.1 for rate and 0.8 for pitch. Any other
        // integer is divided by 10, so 15 gives a rate of 1.5 and 12 gives a pitch of 1.2.
        speechRate = rate == 0.0 ? 1.1 : (float) rate / 10.0F;
        speechPitch = pitch == 0.0 ? 0.8 : (float) pitch / 10.0F;

        // The engine is built with the application context, and the third argument names the
        // engine package to use. onInit runs later, so the language, pitch, rate, voice and the
        // first speak call all happen there.
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (ttsRef != null && ttsRef.get() != null) {
                            // language comes from pref_audio_lang and is passed whole as the
                            // Locale's language.
                            ttsRef.get().setLanguage(new Locale(language));
                            ttsRef.get().setPitch((float) speechPitch);
                            ttsRef.get().setSpeechRate((float) speechRate);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && voiceSettings != null
                                && voiceSettings.contains(";")) {
                            // voiceSettings is read as six ';'-separated fields in the order of
                            // the Voice constructor: name, locale as lang_COUNTRY, quality int,
                            // latency int, network flag, and a bracketed comma list of features.
                            // An example is "x-female;en_US;400;200;false;[a,b]".
                            String[] voiceParts = voiceSettings.split(";");
                            String[] localeParts = voiceParts[1].split("_");
                            // substring(1, length - 1) strips the surrounding brackets before the
                            // feature list is split on commas.
                            String[] features = voiceParts[5].substring(1, voiceParts[5].length() - 1).split(",");
                            Set<String> featureSet = new HashSet<>(Arrays.asList(features));
                            // "female" is tested first because any name containing "female" also
                            // contains "male".
                            if (voiceParts[0].contains("female")) {
                                featureSet.add("female");
                            } else if (voiceParts[0].contains("male")) {
                                featureSet.add("male");
                            }
                            Voice voice = new Voice(voiceParts[0], new Locale(localeParts[0], localeParts[1]),
                                    Integer.parseInt(voiceParts[2]), Integer.parseInt(voiceParts[3]),
                                    Boolean.parseBoolean(voiceParts[4]), featureSet);
                            if (ttsRef != null && ttsRef.get() != null) {
                                ttsRef.get().setVoice(voice);
                            }
                        }
                        // ttsReady is set before dispatching, so speakChapter and speakVerse pass
                        // their own readiness check.
                        ttsReady = true;
                        if (mode == 1) {
                            speakChapter(adapter.getCursor());
                        } else if (mode == 2) {
                            speakVerse(text, verse);
                        } else {
                            progressDialog.dismiss();
                        }
                    } catch (NullPointerException ignored) {
                    }
                } else if (status == TextToSpeech.ERROR) {
                    ttsReady = false;
                    progressDialog.dismiss();
                    Toast.makeText(activity, getResources().getStringArray(R.array.xoficioHubiera)[0], Toast.LENGTH_LONG).show();
                }
            }
        }, "com.google.android.tts"));

        // The progress listener is attached right after construction and before onInit, so it is
        // in place for the first utterance that onInit queues.
        if (ttsRef.get() != null) {
            utteranceListener = new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    progressDialog.dismiss();
                    // verseIndex counts the finished verses ("Chapter"), not the title and pauses,
                    // so a stopped chapter reading resumes at the verse where it left off.
                    // Reaching verseCount, or finishing a single verse, resets the index and
                    // restores the idle button colour.
                    if (verseIndex != verseCount && !utteranceId.equals("Verse")) {
                        verseIndex += utteranceId.equals("Chapter") ? 1 : 0;
                    } else {
                        // onDone runs on a speech thread, so the tint change is posted to the
                        // list's UI thread. Trace with three verses: the third "Chapter" onDone
                        // sets verseIndex to 3, and the following "Silence" onDone lands here and
                        // resets the index to 0.
                        verseList.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        verseIndex = 0;
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // An error resets reading to the first verse. Clearing ttsReady forces the
                    // next play through startTts, which builds a new engine.
                    verseIndex = 0;
                    ttsReady = false;
                    progressDialog.dismiss();
                    // onError arrives off the UI thread too, and a toast needs a looper
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, getResources().getStringArray(R.array.xoficioHubiera)[0], Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    progressDialog.dismiss();
                }

                @Override
                public void onStart(String utteranceId) {
                    progressDialog.dismiss();
                }
            };
            ttsRef.get().setOnUtteranceProgressListener(utteranceListener);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.puerta_xwoda);

        appContext = this;
        activity = this;

        // initMobileAds and initFirebase are each skipped when the matching SepamosMurio flag is
        // already set or the device is offline. Both receive the application context.
        if (!SepamosMurio.primaryInitialized && appHelper.isOnline(this)) {
            appHelper.initMobileAds(appContext.getApplicationContext());
        }
        if (!SepamosMurio.secondaryInitialized && appHelper.isOnline(appContext)) {
            appHelper.initFirebase(appContext.getApplicationContext());
        }

        ActionBar bar = getSupportActionBar();
        appHelper.setupWindow(appContext, getWindow());

        rootView = this.findViewById(android.R.id.content);
        toolbarLayout = this.findViewById(R.id.fandronVolun);
        adLayout = this.findViewById(R.id.ienseneSacasen);
        emptyText = this.findViewById(android.R.id.empty);

        // ActionBar
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflator = LayoutInflater.from(this);
            // The custom title view replaces the default one. titleView is only assigned here, so
            // the later setText and click listener need the action bar to exist.
            View customTitle = inflator.inflate(R.layout.cantic_frondo, null);
            titleView = customTitle.findViewById(R.id.streintCampame);
            bar.setCustomView(customTitle);
            bar.setDisplayShowCustomEnabled(true);
        }

        // preferencias
        preferences = appHelper.getPreferences(appContext, this.getClass().getSimpleName());
        // An integer step that onResume appends after "1." to form the font scale.
        fontSize = preferences.getInt("fontSize", 0);
        bookTotal = preferences.getInt("bookTotal", 0);

        showComments = preferences.getBoolean("showComments", true);
        showNotes = preferences.getBoolean("showNotes", true);
        showNumbers = preferences.getBoolean("showNumbers", true);

        boolean noBanner = preferences.getBoolean("noBanner", false);
        // The stored night mode. It defaults to MODE_NIGHT_NO and is applied with
        // setDefaultNightMode further down.
        themeMode = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        boolean purchased = preferences.getBoolean("isPurchased", false);
        final int shortcutInstalled = preferences.getInt("ShorcutInstalled", 0);
        final int runningTime = preferences.getInt("numRun", 0);

        // These SepamosMurio statics are shared across the process. screenCount grows with every
        // created instance.
        SepamosMurio.screenCount++;
        // selectedStyle is passed to formatText when navigation derives the name of the next or
        // previous book.
        SepamosMurio.selectedStyle = preferences.getString("pazketernDejara", "DEFAULT");

        // analytics
        if (analytics != null) {
            analytics.trackScreen(this, "Verses");
        }

        LinearLayout mainLayout = this.findViewById(R.id.contenido);

        // Anuncios
        if (appHelper.isOnline(appContext)) {
            // Ads load only when online and when neither noBanner nor isPurchased is set.
            // getAdFormat picks where the fallback chain starts: 0 and 1 start with the native
            // banner (0 also hides adLayout and clears the padding), 2 starts with AdMob native,
            // and 3 with the web banner.
            if (!noBanner && !purchased) {
                int adMode = appHelper.getAdFormat(this);
                switch (adMode) {
                    case 0:
                        if (adLayout != null) {
                            adLayout.removeAllViews();
                            adLayout.setVisibility(View.GONE);
                            mainLayout.setPadding(0, 0, 0, 0);
                        }
                        loadFacebookNative();
                        break;
                    case 1:
                        loadFacebookNative();
                        break;
                    case 2:
                        loadAdmobNative();
                        break;
                    case 3:
                        loadWebBanner();
                        break;
                }
            }

        }

        // Without ads, adLayout is hidden and mainLayout's padding is cleared, whether or not the
        // device is online.
        if (noBanner || purchased) {
            adLayout.setVisibility(View.GONE);
            mainLayout.setPadding(0, 0, 0, 0);
        }

        // Colours are resolved once here. getView and the mark animations read these fields, so a
        // theme switch takes effect only through the recreate() in onOptionsItemSelected.
        backgroundColor = getResources().getColor(R.color.qobstinMarches);
        textColor = getResources().getColor(R.color.zmachacaVisitar);
        accentColor = getResources().getColor(R.color.xderredHerido);

        numberColor = getResources().getColor(R.color.rllenadProdig);
        noteTextColor = getResources().getColor(R.color.eaemqoPollin);

        // Tema
        AppCompatDelegate.setDefaultNightMode(themeMode);

        // llaves
        Bundle extras = getIntent().getExtras();
        // Book, Chap, ChapQuant, BookName and Referer are the extras navigateChapter sends. Ver
        // and Daily are not sent there, so getInt returns 0 for them.
        if (extras != null) {
            bookNumber = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            highlightVerse = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            daily = extras.getInt("Daily");
            String referer = extras.getString("Referer");
            // A Referer of "Ver" marks a chapter change made from this screen. markRead is called
            // for it only when the user has not purchased.
            if (referer != null) {
                if (referer.equals("Ver")) {
                    if (!purchased) {
                        appHelper.markRead(appContext, activity);
                    }
                }
            }

            // When opened from the daily reading, the screen stores this chapter as the last one
            // read for the book and cancels the notification with id 3010.
            if (daily == 1) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookNumber);
                editor.apply();

                // Cancelar la notificacion 3010
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
        }

        // Instanciar la lista de versiculos
        verseList = this.findViewById(android.R.id.list);
        // Text filtering and the FilterQueryProvider below drive the search box.
        verseList.setTextFilterEnabled(true);
        verseList.setOnScrollListener(scrollListener);
        verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        verseList.setSelector(R.color.ecriabanDiestr);

        // Spinner
        loadingLayout = new RelativeLayout(appContext);
        // This overlay covers the content until onLoadFinished makes it invisible.
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.qobstinMarches));
        ProgressBar spinner = new ProgressBar(appContext, null, android.R.attr.progressBarStyleLarge);
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setIndeterminate(true);
        verseList.setEmptyView(spinner);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(spinner, params);
        rootView.addView(loadingLayout);

        // Lanzar el loader
        LoaderManager.getInstance(activity).initLoader(112, null, this);

        // DB
        database = BibleDatabase.getInstance(appContext);
        // The connection opened here is closed in onDestroy with this class's simple name.
        database.openDatabase();

        // titleView
        titleView.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));

        // Converts the intent's book number into the database's own number, which getSubheading,
        // getCommentary and getNoteText expect.
        bookIndex = database.getBookNumberById(bookNumber);

        // Lanzar el adaptador
        adapter = createAdapter(showComments, showNotes, showNumbers);
        // The adapter starts with no cursor; onLoadFinished swaps in the chapter rows.
        verseList.setAdapter(adapter);

        // Highlighting
        if (highlightVerse != 0) {
            verseList.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Verse numbers start at 1 and list positions at 0, so verse 5 is row 4.
                        // The rows may come later: onLoadFinished then scrolls again.
                        verseList.smoothScrollToPositionFromTop(highlightVerse - 1, 0, 120);
                        verseList.setSelection((highlightVerse - 1));
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        // Home touch
        final ImageView homeIcon = this.findViewById(R.id.home);
        homeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent openHomeActivity = new Intent(VersesActivity.this, LlegueMensaj.class);
                startActivity(openHomeActivity);
            }
        });

        // Configurar el boton de los capitulos anterior y siguiente
        final ImageView prevChapterIcon = this.findViewById(R.id.prev);
        final ImageView nextChapterIcon = this.findViewById(R.id.next);

        // stopColor greys any arrow that leads nowhere: previous at book 1 chapter 1, and next at
        // the last chapter of book bookTotal. The listeners stay attached, and navigateChapter
        // itself returns early at those ends.
        int stopColor = getResources().getColor(R.color.cpegarDesfall);

        prevChapterIcon.setColorFilter((bookNumber == 1 && chapterNumber == 1) ? stopColor : getResources().getColor(R.color.xderredHerido));
        nextChapterIcon.setColorFilter((bookNumber == bookTotal && chapterNumber == chapterCount) ? stopColor : getResources().getColor(R.color.xderredHerido));

        prevChapterIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                navigateChapter("prev");
            }
        });

        nextChapterIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigateChapter("next");
            }
        });

        // Toggle sound
        soundButton = this.findViewById(R.id.sound);
        soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
        // The sound button toggles. A speaking engine is stopped with verseIndex kept, so the next
        // tap resumes. A ready engine reads the chapter. Otherwise startTts(1) builds the engine
        // and reads once onInit succeeds.
        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
                } else {
                    if (ttsReady && ttsRef != null) {
                        speakChapter(adapter.getCursor());
                    } else {
                        startTts(1, "", "");
                    }
                }

            }
        });

        // Comentarios
        commentsIcon = this.findViewById(R.id.comments);
        // Commentary and notes are switched in resources: the string "0" removes the icon and
        // attaches no listener.
        String isCommentsEnabled = getResources().getString(R.string.zministeObeded);
        if (isCommentsEnabled.equals("0")) {
            commentsIcon.setVisibility(View.GONE);
        } else {
            commentsIcon.setColorFilter(showComments ? getResources().getColor(R.color.xderredHerido) : getResources().getColor(R.color.rqbkvnHueste));
            commentsIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    toggleOption(1);

                }
            });
        }

        // Notas
        notesIcon = this.findViewById(R.id.notes);
        String isNotesEnabled = getResources().getString(R.string.bdiscurrGozand);
        if (isNotesEnabled.equals("0")) {
            notesIcon.setVisibility(View.GONE);
        } else {
            notesIcon.setColorFilter(showNotes ? getResources().getColor(R.color.xderredHerido) : getResources().getColor(R.color.rqbkvnHueste));
            notesIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    toggleOption(2);

                }
            });
        }

        // Numeros
        numbersIcon = this.findViewById(R.id.numbers);
        numbersIcon.setColorFilter(showNumbers ? getResources().getColor(R.color.xderredHerido) : getResources().getColor(R.color.rqbkvnHueste));
        numbersIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toggleOption(3);

            }
        });

        // Tamaño de texto
        final ImageView textIcon = this.findViewById(R.id.text);
        textIcon.setColorFilter(getResources().getColor(R.color.xderredHerido));
        textIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Click", "Font");
                }

                // The text size dialog receives the current reading position. textSizeShown lets
                // onStop and onDestroy close it.
                TextSizeController.instance.show(
                        appContext,
                        highlightVerse,
                        bookNumber,
                        chapterNumber,
                        chapterCount,
                        bookName,
                        daily);

                textSizeShown = true;
            }
        });

        // Menu de contexto (long click)
        registerForContextMenu(verseList);

        // Interactividad con la lista de versiculos
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // Get the cursor, positioned to the corresponding row in the result set
                cursor = (Cursor) adapter.getItem(position);
                // adapter.getItem returns the adapter's cursor moved to this row, so the mark
                // column read below belongs to the tapped verse.
                if (cursor != null) {

                    // Obtengo los valores
                    VerseAdapter.ViewHolder viewHolder = (VerseAdapter.ViewHolder) v.getTag();
                    TextView textView = viewHolder.text;
                    TextView numberView = viewHolder.number;

                    // Obtengo las id de la posicion actual del cursor
                    String text = String.valueOf(textView.getText());
                    String verse = String.valueOf(numberView.getText());
                    // The row id is the verse's database id, which setMark and the colour sheet
                    // use.
                    String verseId = String.valueOf(id);

                    // Verifico la marca del cursor
                    String currMark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));

                    // getView always sets a solid colour background, so the cast to ColorDrawable
                    // holds and gives the row's current colour as the start of the animation.
                    int priorColor = ((ColorDrawable) v.getBackground()).getColor();

                    // An unmarked verse (mark "0") opens the colour sheet. A marked verse has its
                    // mark reset to 0 and animates back to the plain background.
                    if (currMark.equals("0")) {
                        showVerseSheet(verseId, position, priorColor, verse, text);
                    } else {
                        database.setMark(verseId, 0);
                        appHelper.animateHighlight(appContext, v, priorColor, backgroundColor, 300, daily);
                        appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.marrecioSuelo)), "SHORT", 3);
                    }

                    v.setSelected(true);

                    // Restarting the loader reloads the mark column so getView repaints the rows.
                    LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
                }
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // The constraint's length picks the query. Empty keeps the current cursor, one
                // character reloads the whole chapter, and two or more search it. For example, "a"
                // shows every verse and "lo" runs searchVerses.
                if (constraint == null || constraint.length() == 0) {
                    return adapter.getCursor();
                } else {
                    if (constraint.length() > 1) {
                        return database.searchVerses(bookNumber, chapterNumber, constraint.toString());
                    } else {
                        return database.getChapterVerses(bookNumber, chapterNumber);
                    }
                }
            }
        });

        // Dialogo de capitulos
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChapterDialogController.instance.show(appContext, bookNumber, chapterCount, bookName);
                chapterDialogShown = true;
            }
        });

        // Swipes on the list move between chapters and show or hide the bottom toolbar.
        verseList.setOnTouchListener(new ChapterSwipeListener(appContext) {
            @Override
            public void showToolbar() {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void nextChapter() {
                navigateChapter("next");
            }

            @Override
            public void prevChapter() {
                navigateChapter("prev");
            }

            @Override
            public void hideToolbar() {
                toolbarLayout.setVisibility(View.GONE);
            }
        });

        imgBackground = appHelper.randomBackground(appContext);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed, so it also shuts down speech and counts toward
        // the exit prompt.
        onBackPressed();
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden even when the loader delivers a null cursor.
        loadingLayout.setVisibility(View.INVISIBLE);
        if (cursor != null) {
            // swapCursor returns the old cursor without closing it, because the CursorLoader
            // closes the cursors it delivered.
            adapter.swapCursor(cursor);
        }
        // The verse to highlight is scrolled to when the chapter's rows first arrive; the post in
        // onCreate can run before the loader delivers.
        if (highlightVerse != 0 && !highlightShown && cursor != null && cursor.getCount() > 0) {
            highlightShown = true;
            verseList.setSelection(highlightVerse - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // On reset the adapter lets go of its cursor, and the cursor it returns is closed
            // here.
            Cursor closeCursor = adapter.swapCursor(null);
            if (closeCursor != null) {
                closeCursor.close();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Speech is shut down on every back press, before either the prompt or the normal back.
        releaseTtsAll();

        // Dialogo de salida
        int promptThreshold = 10;
        // SepamosMurio.exitPromptCount is shared across the process, so the tenth back press shows
        // the dialog instead of leaving. Cancelling the dialog without a button keeps the count at
        // 10 or more, so every later back press prompts again.
        if (++SepamosMurio.exitPromptCount >= promptThreshold) {
            this.exitDialog = new Dialog(this, R.style.popupRationaleStyle);

            this.exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.exitDialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout exitLayout = (LinearLayout) inflater.inflate(R.layout.eternam_respue, null);

            Button yesButton = exitLayout.findViewById(R.id.yes);
            Button moreButton = exitLayout.findViewById(R.id.more);
            Button noButton = exitLayout.findViewById(R.id.no);

            this.exitDialog.setContentView(exitLayout);

            // Mostrar dialago
            if (activity != null && !activity.isFinishing())
                this.exitDialog.show();

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    exitDialog.dismiss();
                    exitDialog.cancel();

                    // Cerrar la app
                    SepamosMurio.exitPromptCount = 0;
                    // Yes resets the counter, marks the app as not running, and finishAffinity
                    // closes this activity and those below it in the task.
                    appHelper.setRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    exitDialog.dismiss();
                    exitDialog.cancel();

                    SepamosMurio.exitPromptCount = 0;

                    // Analytics
                    if (analytics != null) {
                        analytics.trackEvent(appContext, "Exit menu", "Button", "More");
                    }

                    // Abrir el enlace
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // More opens the link stored in a string resource with ACTION_VIEW, then exits
                    // the same way as Yes.
                    intent.setData(Uri.parse(getString(R.string.thaciaRecias)));
                    startActivity(intent);

                    appHelper.setRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SepamosMurio.exitPromptCount = 0;
                    exitDialog.dismiss();
                    // No resets the counter and performs the ordinary back navigation through the
                    // superclass.
                    VersesActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.targetView is the row the menu was opened on. Its ViewHolder supplies the verse
        // number, text, comment and note as they appear on screen.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // Select cursor
        cursor = adapter.getCursor();

        // When the chapter has no rows, the item is left to the superclass.
        if (cursor.getCount() == 0 || cursor == null) {
            return super.onContextItemSelected(item);
        }

        LinearLayout layout = (LinearLayout) info.targetView;

        // Get the view holder
        VerseAdapter.ViewHolder holder = (VerseAdapter.ViewHolder) layout.getTag();
        TextView verseNumberView = holder.number;
        TextView verseText = holder.text;
        TextView verseComment = holder.comment;
        TextView verseNote = holder.note;

        // values
        String currItemId = String.valueOf(info.id);
        String verse = String.valueOf(verseNumberView.getText());
        String text = String.valueOf(verseText.getText());
        String comment = String.valueOf(verseComment.getText());
        String note = String.valueOf(verseNote.getText());

        // social copies
        String verseForFb = appHelper.buildShareText(appContext, "FB", bookName, String.valueOf(chapterNumber), verse, text);
        String verseForOther = appHelper.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), verse, text);
        String verseForWA = appHelper.buildShareText(appContext, "WA", bookName, String.valueOf(chapterNumber), verse, text);

        switch (item.getItemId()) {
            case R.id.fav:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Favorites");
                }

                // toggleBis returns true when the verse became a favourite and false when it was
                // removed. The reload then redraws the italic style that getView gives favourites.
                boolean isAddedToFavorites = database.toggleBis(currItemId);
                if (isAddedToFavorites) {
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.dmedirRecog)), "SHORT", 1);
                } else {
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.melimelJuntame)), "SHORT", 1);
                }

                LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
                return true;
            case R.id.listen:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Listen");
                }
                // Listen works like the sound button but reads only this verse. speakVerse and
                // startTts(2) take the row's text first and its number second.
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
                } else {
                    if (ttsReady && ttsRef != null) {
                        speakVerse(text, verse);
                    } else {
                        startTts(2, text, verse);
                    }
                }
                return true;
            case R.id.whats:
                // The send intent is limited to the package given in setPackage and built only
                // when isWhatsAppInstalled reports it. A missing activity is ignored.
                if (appHelper.isWhatsAppInstalled(appContext)) {
                    try {
                        if (analytics != null) {
                            analytics.trackEvent(appContext, "Chapter", "Menu", "Whatsapp");
                        }

                        Intent whatsappIntent = new Intent();
                        whatsappIntent.setAction(Intent.ACTION_SEND);
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, verseForWA);
                        whatsappIntent.setType("text/plain");
                        startActivity(whatsappIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }

                return true;
            case R.id.note:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Notes");
                }

                // The note dialog gets the verse's database id. noteDialogShown lets onDestroy
                // dismiss it.
                NoteDialogController.instance.show(appContext, Integer.parseInt(currItemId), 0);
                noteDialogShown = true;
                return true;
            case R.id.share:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share");
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hrecorreConvid));
                sendIntent.putExtra(Intent.EXTRA_TEXT, verseForOther);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.fesclaMomento)));
                return true;
            case R.id.share_as_img:

                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share with img");
                }

                Intent shareImageIntent = new Intent(appContext, VerseShareActivity.class);

                shareImageIntent.putExtra("ChapQuant", chapterCount);
                shareImageIntent.putExtra("v_text", text);
                shareImageIntent.putExtra("b_name", bookName);
                // v_number is parsed from the row's number text, so that text must be numeric.
                shareImageIntent.putExtra("v_number", Integer.parseInt(verse));
                shareImageIntent.putExtra("c_number", chapterNumber);
                shareImageIntent.putExtra("b_id", bookNumber);
                shareImageIntent.putExtra("imgBg", imgBackground);
                shareImageIntent.putExtra("ref", "Verses");
                shareImageIntent.putExtra("from", "verse");
                // The action is set to the current time in milliseconds, so each launched intent
                // carries a different action.
                shareImageIntent.setAction(Long.toString(System.currentTimeMillis()));

                startActivity(shareImageIntent);

                return true;

            case R.id.face:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Facebook");
                }

                ShareLinkContent fbContent = new ShareLinkContent.Builder()
                        .s(verseForFb)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();

                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.g(fbContent);
                return true;
            case R.id.copy:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Copy");
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseForOther);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.irfnbkDamasco)), "SHORT", 0);
                }

                return true;

            case R.id.copycom:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Copy commentary");
                }

                // Copying the commentary does nothing when the row shows none.
                if (!comment.equals("")) {
                    ClipboardManager commentClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (commentClipboard != null) {
                        ClipData commentData = ClipData.newPlainText(getResources().getText(R.string.app_name), comment);
                        commentClipboard.setPrimaryClip(commentData);
                        appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.irfnbkDamasco)), "SHORT", 0);
                    }
                }

                return true;

            // 7777 is the id that onCreateContextMenu gives the copy-note item it adds when the
            // row has a note.
            case 7777:
                ClipboardManager noteClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (noteClipboard != null) {
                    ClipData noteData = ClipData.newPlainText(getResources().getText(R.string.app_name), note);
                    noteClipboard.setPrimaryClip(noteData);
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.irfnbkDamasco)), "SHORT", 0);
                }

                return true;

            case R.id.mark:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Mark");
                }

                int currBackground = ((ColorDrawable) layout.getBackground()).getColor();

                // adapter.getCursor() may be on any row, so it is moved to the menu's position
                // before mark is read.
                cursor.moveToPosition(position);
                String currMark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                if (currMark.equals("0")) {
                    showVerseSheet(currItemId, position, currBackground, verse, text);
                } else {
                    database.setMark(currItemId, 0);
                    appHelper.animateHighlight(appContext, layout, currBackground, backgroundColor, 300, 0);
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.marrecioSuelo)), "SHORT", 3);

                }

                LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // Versiculos
    private boolean chapterDialogShown;
    /**
     * These flags record which shared dialog controllers were opened from this screen, so the
     * lifecycle methods close only those.
     */
    private boolean noteDialogShown;
    private boolean textSizeShown;
    /**
     * Set by the first non-empty load, so the highlighted verse is selected only once. Later
     * reloads after marks do not move the list back to it.
     */
    private boolean highlightShown;

    // Admob
    private void loadAdmobBanner() {
        // Banner step of the chain. A failed load counts an attempt and moves to the native
        // banner. A disabled network or a missing adLayout moves there without counting. Once the
        // count passes 6, the web banner is shown instead.
        if (adAttempts <= 6) {
            if (SepamosMurio.admobAdsEnabled && adLayout != null) {
                adView = new AdView(appContext);
                adView.setAdSize(appHelper.getAdSize(appContext, activity));
                adView.setAdUnitId(getString(R.string.upropiLleven));
                adLayout.setGravity(Gravity.CENTER);

                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                // The location in SepamosMurio is attached to the request when one is set.
                if (SepamosMurio.location != null)
                    requestBuilder.setLocation(SepamosMurio.location);

                // The view is added before loading and removed again in onAdFailedToLoad.
                adLayout.addView(adView);
                adView.loadAd(requestBuilder.c());

                adView.setAdListener(new AdListener() {
                    // The N override records a click event and n records a closed event; s and t
                    // are left empty.
                    @Override
                    public void N() {
                        analytics.trackEvent(appContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void n() {
                        analytics.trackEvent(appContext, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        adLayout.removeView(adView);
                        analytics.trackEvent(appContext, "Admob", "Banner", "Error: " + errorCode.toString());
                        incrementAdAttempts();
                        loadFacebookNative();
                    }

                    @Override
                    public void s() {

                    }

                    @Override
                    public void t() {

                    }
                });
            } else {
                loadFacebookNative();
            }

        } else {
            loadWebBanner();
        }
    }

    /**
     * Only stops the current speech. The engine stays alive and ttsReady stays true, unlike
     * releaseTtsAll, which also shuts the engine down.
     */
    private void releaseTts() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
        }
    }

    /**
     * Builds the HashMap params that speak and playSilence take, carrying only
     * KEY_PARAM_UTTERANCE_ID. That id comes back in every UtteranceProgressListener callback.
     */
    private HashMap<String, String> createUtteranceParams(String utteranceId) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        return hashMap;
    }

    // Web view
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (appHelper.isOnline(this)) {
            webView = findViewById(R.id.jvictorAumen);
            // The web view comes from the layout and is made visible only here.
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }

                final WebSettings webSettings = webView.getSettings();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies for a single WebView can be enabled through
                    // CookieManager only from Lollipop on.
                    final CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http, https and market links are handed to appHelper.openUrl and kept
                        // out of the web view. Pages ending in .banner.html, like the banner
                        // itself, load in place, and false lets the web view load any other
                        // scheme.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) && !url.endsWith(".banner.html")) {
                            appHelper.openUrl(appContext, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // The page address is the string resource base followed by "a/", the package name
                // and ".banner.html".
                webView.loadUrl(getResources().getString(R.string.cabundAprendi) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    // Facebook Native
    private void loadFacebookNative() {
        // Trace with getAdmobMode 1 and every network failing: here fails at 1 and the count
        // becomes 2, AdMob native fails (3), the banner fails (4), here fails again (5), native
        // (6), the banner at 6 fails (7), and this method then sees 7 > 6 and shows the web
        // banner.
        if (adAttempts <= 6) {
            // Skipping this network, whether it is unavailable, disabled or adLayout is missing,
            // still counts an attempt, which keeps the alternation with loadAdmobNative finite.
            if (appHelper.isFacebookAvailable(this) && SepamosMurio.facebookAdsEnabled && adLayout != null) {
                nativeBanner = new NativeBannerAd(appContext, getString(R.string.tbaaltaSiglo));
                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.trackEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adLayout.removeView(nativeAdTemplate);
                        // An error counts an attempt and passes to AdMob native.
                        incrementAdAttempts();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (nativeBanner != null) {
                            // unregisterView detaches the views from any earlier registration
                            // before the new template is registered.
                            nativeBanner.unregisterView();

                            // The ad goes into nativeAdContainer, not adLayout, which is why
                            // format 0 can hide adLayout and still show this ad.
                            nativeAdContainer = findViewById(R.id.fcampoCodic);
                            nativeAdContainer.setVisibility(View.VISIBLE);

                            LayoutInflater inflater = LayoutInflater.from(VersesActivity.this);
                            nativeAdTemplate = (LinearLayout) inflater.inflate(R.layout.zacaria_templ, nativeAdContainer, false);
                            if (nativeAdTemplate != null && nativeAdContainer != null) {

                                nativeAdContainer.addView(nativeAdTemplate);

                                // adIcon
                                MediaView nativeAdIcon = nativeAdTemplate.findViewById(R.id.jmoriraSepulta);

                                // nativeAdTitle
                                TextView nativeAdTitle = nativeAdTemplate.findViewById(R.id.wabiertoAbigar);

                                // nativeAdDescription
                                TextView nativeAdDescription = nativeAdTemplate.findViewById(R.id.emeridioDesarra);

                                // nativeAdCallToAction
                                Button nativeAdCallToAction = nativeAdTemplate.findViewById(R.id.brebeldiSolemn);

                                // Set the Text.
                                nativeAdTitle.setText(nativeBanner.getAdvertiserName());
                                nativeAdDescription.setText(nativeBanner.getAdBodyText());
                                nativeAdCallToAction.setText(nativeBanner.getAdCallToAction());

                                LinearLayout adChoicesContainer = findViewById(R.id.rolivasAmonton);

                                // The options icon is tinted with the accent colour and placed
                                // first in the rolivasAmonton container after that container is
                                // cleared.
                                AdOptionsView adOptionsView = new AdOptionsView(VersesActivity.this, nativeBanner, nativeAdContainer);
                                adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.xderredHerido));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);

                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdDescription);
                                clickableViews.add(nativeAdCallToAction);

                                // Register the icon, texts and CTA button to listen for clicks.
                                nativeBanner.registerViewForInteraction(nativeAdTemplate, nativeAdIcon, clickableViews);
                            }
                        } else {
                            analytics.trackEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adLayout.removeView(nativeAdTemplate);
                            loadAdmobNative();
                        }


                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.trackEvent(appContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };

                // load ad into memory
                nativeBanner.loadAd(nativeBanner.buildLoadAdConfig().withAdListener(nativeAdListener).build());
            } else {
                incrementAdAttempts();
                loadAdmobNative();
            }
        } else {
            loadWebBanner();
        }
    }

    // Alterna comentarios (1), notas (2) o numeros (3) y recarga la lista
    private void toggleOption(int type) {
        // The no-result text is hidden before the list is rebuilt.
        emptyText.setVisibility(View.GONE);

        MenuItem commentsItem = null;
        MenuItem notesItem = null;
        MenuItem numbersItem = null;
        // optionsMenu is null until onCreateOptionsMenu has run. Until then the icons change but
        // no menu titles are set.
        if (optionsMenu != null) {
            commentsItem = optionsMenu.findItem(R.id.comen);
            notesItem = optionsMenu.findItem(R.id.note);
            numbersItem = optionsMenu.findItem(R.id.numbers);
        }

        switch (type) {
            case 1:
                // Each case flips its flag, tints the toolbar icon (accent when on, the other
                // colour when off), retitles the menu item and saves the flag to preferences.
                if (showComments) {
                    showComments = false;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.rqbkvnHueste));
                    if (commentsItem != null) {
                        commentsItem.setTitle(getResources().getString(R.string.rjerobEjerzan));
                    }
                } else {
                    showComments = true;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.xderredHerido));
                    if (commentsItem != null) {
                        commentsItem.setTitle(getResources().getString(R.string.dmananaSobrevi));
                    }
                }
                preferences.edit().putBoolean("showComments", showComments).apply();
                break;
            case 2:
                // Notes can be toggled only when getNotesCursor returns rows; otherwise a
                // snackbar is shown and the flag stays unchanged.
                if (database.getNotesCursor().getCount() == 0) {
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.qmientGuiarlo)), "LONG", 2);
                } else {
                    if (showNotes) {
                        showNotes = false;
                        notesIcon.setColorFilter(getResources().getColor(R.color.rqbkvnHueste));
                        if (notesItem != null) {
                            notesItem.setTitle(getResources().getString(R.string.fvinierBokeu));
                        }
                    } else {
                        showNotes = true;
                        notesIcon.setColorFilter(getResources().getColor(R.color.xderredHerido));
                        if (notesItem != null) {
                            notesItem.setTitle(getResources().getString(R.string.edecimasGracias));
                        }
                    }
                    preferences.edit().putBoolean("showNotes", showNotes).apply();
                }
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.rqbkvnHueste));
                    if (numbersItem != null) {
                        numbersItem.setTitle(getResources().getString(R.string.dmaldicIsrahia));
                    }
                } else {
                    showNumbers = true;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.xderredHerido));
                    if (numbersItem != null) {
                        numbersItem.setTitle(getResources().getString(R.string.nlugareHuert));
                    }
                }
                preferences.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
            default:
                break;
        }

        // A new adapter replaces the old one, keeping its search, and the loader restart refills
        // it; until then the list has no cursor.
        FilterQueryProvider search = adapter.getFilterQueryProvider();
        adapter = createAdapter(showComments, showNotes, showNumbers);
        adapter.setFilterQueryProvider(search);
        verseList.setAdapter(adapter);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
        appHelper.animateView(verseList, 650);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops and shuts down the engine that all reading screens share and clears the reference.
     * The next play on any screen then finds no engine and goes through startTts again.
     */
    private void releaseTtsAll() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
            ttsRef.get().shutdown();
            ttsRef = null;
        }

        if (utteranceListener != null) {
            utteranceListener = null;
        }

        // The button returns to its idle tint even when no engine was found.
        if (soundButton != null) {
            soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        // Native AdMob is tried only in admob mode 1. Any other mode goes straight to the banner
        // without counting an attempt.
        if (adAttempts <= 6) {
            if (SepamosMurio.admobAdsEnabled && adLayout != null) {
                if (appHelper.getAdmobMode(appContext) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(appContext, getString(R.string.ztomaroCumpli));

                    builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            // The ad can arrive after the activity is gone or during recreation;
                            // then a() is called on it and it is not shown. isDestroyed exists
                            // only from API 17, so older devices check only isFinishing and
                            // configuration changes.
                            boolean notDestroyed = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                notDestroyed = !isDestroyed();
                            }
                            if (!notDestroyed || isFinishing() || isChangingConfigurations()) {
                                unifiedNativeAd.a();
                                return;
                            }

                            // a() is called on the previous native ad before the new one takes its
                            // place.
                            if (gmsNativeAd != null) {
                                gmsNativeAd.a();
                            }
                            gmsNativeAd = unifiedNativeAd;
                            nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.fuero_recompe, null);
                            appHelper.populateNativeAdView(unifiedNativeAd, nativeAdView, false);
                            // adLayout is cleared so only this native view is shown in it.
                            adLayout.removeAllViews();
                            adLayout.addView(nativeAdView);
                        }
                    });

                    VideoOptions videoOptions = new VideoOptions.Builder()
                            .b(true)
                            .a();

                    builder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).a());

                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    if (SepamosMurio.location != null)
                        requestBuilder.setLocation(SepamosMurio.location);

                    AdListener listener = new AdListener() {
                        @Override
                        public void N() {
                            analytics.trackEvent(appContext, "Admob", "Native", "Click");
                        }

                        @Override
                        public void n() {
                            analytics.trackEvent(appContext, "Admob", "Native", "Closed");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // On failure the view is removed, an attempt is counted and the AdMob
                            // banner is tried next.
                            adLayout.removeView(nativeAdView);
                            analytics.trackEvent(appContext, "Admob", "Native", "Error: " + errorCode.toString());
                            incrementAdAttempts();
                            loadAdmobBanner();
                        }
                    };

                    builder.withAdListener(listener).a().loadAd(requestBuilder.c());

                } else {
                    loadAdmobBanner();
                }
            } else {
                incrementAdAttempts();
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Moves one chapter forward or back by starting a fresh VersesActivity; values of nav other
     * than "next" and "prev" do nothing. Speech is only stopped, so the static engine survives,
     * and the new instance, starting with ttsReady false, rebuilds it on its first play.
     */
    public void navigateChapter(String nav) {

        // Any open colour sheet is closed first, whichever way nav points.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        Intent openVerseActivity;
        String targetChapter;

        switch (nav) {
            case "next":
                releaseTts();

                // Within the book, the next chapter is chapterNumber + 1 and ChapQuant is kept.
                // For example, chapter 3 of 50 opens chapter 4 of 50.
                if (chapterNumber != chapterCount) {

                    targetChapter = String.valueOf(chapterNumber + 1);

                    // Set prefs + intent
                    SharedPreferences.Editor editor = preferences.edit();
                    // The target chapter is saved as a string under "last" + bookName before
                    // leaving.
                    editor.putString("last" + bookName, targetChapter);
                    editor.apply();

                    openVerseActivity = new Intent(VersesActivity.this, VersesActivity.class);
                    openVerseActivity.putExtra("Book", bookNumber);
                    openVerseActivity.putExtra("Chap", chapterNumber + 1);
                    openVerseActivity.putExtra("ChapQuant", chapterCount);
                    openVerseActivity.putExtra("BookName", bookName);
                    // Referer "Ver" makes the new instance call markRead for non-purchasers. Daily
                    // is not passed, so the new screen is not in daily mode.
                    openVerseActivity.putExtra("Referer", "Ver");

                    // A daily screen (daily not 0) finishes before starting the next chapter.
                    // Other screens stay in the back stack below the new one.
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(openVerseActivity);

                    overridePendingTransition(R.anim.bautiza_hablab, R.anim.vosotro_enten);

                } else {

                    // At the last chapter, the next book opens at chapter 1 with its own chapter
                    // count. Past bookTotal nothing happens.
                    int nextBookNumber = bookNumber + 1;

                    if (nextBookNumber > bookTotal) {
                        return;
                    }

                    String nextBookName = database.getBookName(nextBookNumber);
                    // The next book's key is derived through formatText, so the "last" preference
                    // and the BookName extra use the same form as elsewhere.
                    String normalizedBookName = appHelper.formatText(nextBookName, SepamosMurio.selectedStyle);

                    int nextChapterCount = database.countChapters(nextBookNumber);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("last" + normalizedBookName, String.valueOf(1));
                    editor.apply();

                    openVerseActivity = new Intent(VersesActivity.this, VersesActivity.class);
                    openVerseActivity.putExtra("Book", nextBookNumber);
                    openVerseActivity.putExtra("Chap", 1);
                    openVerseActivity.putExtra("ChapQuant", nextChapterCount);
                    openVerseActivity.putExtra("BookName", normalizedBookName);
                    openVerseActivity.putExtra("Referer", "Ver");

                    if (daily != 0) {
                        finish();
                    }
                    startActivity(openVerseActivity);

                    overridePendingTransition(R.anim.bautiza_hablab, R.anim.vosotro_enten);
                }

                break;

            case "prev":
                releaseTts();

                // Within the book, the previous chapter is chapterNumber − 1.
                if (chapterNumber != 1) {
                    targetChapter = String.valueOf(chapterNumber - 1);

                    // Set prefs + intent
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("last" + bookName, targetChapter);
                    editor.apply();

                    openVerseActivity = new Intent(VersesActivity.this, VersesActivity.class);
                    openVerseActivity.putExtra("Book", bookNumber);
                    openVerseActivity.putExtra("Chap", chapterNumber - 1);
                    openVerseActivity.putExtra("ChapQuant", chapterCount);
                    openVerseActivity.putExtra("BookName", bookName);
                    openVerseActivity.putExtra("Referer", "Ver");

                    if (daily != 0) {
                        finish();
                    }
                    startActivity(openVerseActivity);

                } else {

                    // At chapter 1, the previous book opens at its last chapter: countChapters
                    // supplies both Chap and ChapQuant, so a book of 36 chapters opens at 36 of
                    // 36. From book 1 nothing happens.
                    int prevBookNumber = bookNumber - 1;

                    if (prevBookNumber == 0) {
                        return;
                    }

                    String prevBookName = database.getBookName(prevBookNumber);
                    String normalizedBookName = appHelper.formatText(prevBookName, SepamosMurio.selectedStyle);

                    int prevChapterCount = database.countChapters(prevBookNumber);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("last" + normalizedBookName, String.valueOf(prevChapterCount));
                    editor.apply();

                    openVerseActivity = new Intent(VersesActivity.this, VersesActivity.class);
                    openVerseActivity.putExtra("Book", prevBookNumber);
                    openVerseActivity.putExtra("Chap", prevChapterCount);
                    openVerseActivity.putExtra("ChapQuant", prevChapterCount);
                    openVerseActivity.putExtra("BookName", normalizedBookName);
                    openVerseActivity.putExtra("Referer", "Ver");

                    if (daily != 0) {
                        finish();
                    }
                    startActivity(openVerseActivity);
                }

                // The backward animation runs after either branch, but not after the first-book
                // return above.
                overridePendingTransition(R.anim.prese_tierr, R.anim.ciuda_adentro);

                break;

        }

    }

    /**
     * Saves the verse id, list position, prior colour, number and text to preferences, then shows
     * the colour bottom sheet. ztortolaTopqz reads these keys back when a sheet button is clicked.
     * runOnUiThread lets callers on any thread open the sheet.
     */
    public void showVerseSheet(final String id, final int position, final int priorColor, final String sheetVerseNumber, final String sheetVerseText) {
        runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("ver_id_color", id);
                edit.putInt("ver_position_color", position);
                edit.putInt("ver_prior_color", priorColor);
                edit.putString("ver_number", sheetVerseNumber);
                edit.putString("ver_text", sheetVerseText);
                edit.apply();


                // Contenido del bottom sheet
                LayoutInflater inflater = getLayoutInflater();
                // Lollipop and later use one sheet layout; older devices use the other.
                View sheetView = inflater.inflate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.juzga_todas : R.layout.inmunda_inmund, null);

                // bottomSheet is kept in a field so navigation, onPause, onResume, onDestroy and
                // ztortolaTopqz can close it.
                bottomSheet = new BottomSheetDialog(VersesActivity.this);
                bottomSheet.setContentView(sheetView);
                // Mostrar dialago
                if (activity != null && !activity.isFinishing())
                    bottomSheet.show();
            }
        });
    }

    /**
     * Reads one verse: a header with book, chapter and verse number, a pause, any subheading, then
     * the text under the "Verse" id, whose onDone resets verseIndex and restores the idle tint.
     * The text comes first and the number second; number must parse as an int.
     */
    public void speakVerse(String verse, String number) {
        if (ttsReady && !searchActive && ttsRef != null && ttsRef.get() != null) {

            HashMap<String, String> params = createUtteranceParams("Verse");
            HashMap<String, String> titleParams = createUtteranceParams("Header");
            HashMap<String, String> pauseParams = createUtteranceParams("Silence");

            if (appHelper.shouldShowHint(appContext)) {
                appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.ncefasEnveje)), "SHORT", 4);
            }

            soundButton.setColorFilter(getResources().getColor(R.color.zmachacaVisitar));

            ttsRef.get().speak(bookName + " " + chapterNumber + " " + number, TextToSpeech.QUEUE_ADD, titleParams);
            ttsRef.get().playSilence(1000L, TextToSpeech.QUEUE_ADD, pauseParams);


            String subhead = database.getSubheading(bookIndex, chapterNumber, Integer.parseInt(number));

            if (subhead != null && !subhead.equals("")) {
                ttsRef.get().speak(subhead, TextToSpeech.QUEUE_ADD, null);
                ttsRef.get().playSilence(900L, TextToSpeech.QUEUE_ADD, pauseParams);
            }

            ttsRef.get().speak(verse, TextToSpeech.QUEUE_ADD, params);
            ttsRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, params);

        } else {
            Toast.makeText(activity, getResources().getStringArray(R.array.xoficioHubiera)[0], Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView. Filtering happens as the text
        // changes.
        return false;
    }

    @Override
    public synchronized boolean onQueryTextChange(String newText) {

        // Typing shows emptyText. Clearing the box filters with "", restarts the loader to restore
        // the full chapter, and clears searchActive so reading is allowed again.
        if (newText != null && !newText.equals("")) {
            emptyText.setVisibility(View.VISIBLE);
        }

        // searchActive blocks speakChapter and speakVerse while a query is being typed.
        searchActive = true;

        if (newText != null && newText.equals("")) {
            adapter.getFilter().filter("");
            searchActive = false;
            LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
        } else {
            adapter.getFilter().filter(newText);
        }

        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        EllosCanso provider = EllosCanso.getInstance();
        Uri baseUri = provider.contentUri;

        // Loader arguments put the chapter in the selection position and the book in the sort
        // position. EllosCanso is expected to read them in that layout.
        return new CursorLoader(appContext, baseUri, null, String.valueOf(chapterNumber), null, String.valueOf(bookNumber));
    }

    /**
     * Builds a VerseAdapter whose getView decorates each row from the cursor and database lookups.
     * The show flags are captured by each adapter, which is why toggleOption builds a new one.
     */
    public VerseAdapter createAdapter(final boolean showComments, final boolean showNotes, final boolean showNumbers) {

        return new VerseAdapter(appContext, R.layout.mundo_deslea, null, columnNames, viewIds, 2) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The activity's shared cursor field points at this adapter's cursor.
                // super.getView moves that cursor to this position, so the mark and bis reads
                // below belong to this row.
                cursor = getCursor();
                View currentView = super.getView(position, convertView, parent);

                viewHolder = (VerseAdapter.ViewHolder) currentView.getTag();
                TextView verseText = viewHolder.text;
                TextView verseNumberView = viewHolder.number;
                TextView verseComment = viewHolder.comment;
                TextView verseNote = viewHolder.note;
                TextView verseSubhead = viewHolder.subheading;
                ImageView rowMenuIcon = viewHolder.menuIcon;
                ImageView rowShareIcon = viewHolder.shareIcon;

                final String verse = String.valueOf(verseText.getText());

                // The texto column may contain HTML; it is rendered here after the base adapter
                // has set it as plain text.
                verseText.setText(Html.fromHtml(verse));

                rowMenuIcon.setColorFilter(appContext.getResources().getColor(R.color.xderredHerido));
                rowShareIcon.setColorFilter(appContext.getResources().getColor(R.color.fveniderHaber));

                final String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                final String bis = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
                // The verse number from the bound numero view keys the subheading, commentary and
                // note lookups and the highlight comparison.
                final int vId = Integer.parseInt(verseNumberView.getText().toString());
                // itemId is the row id that the note click hands to the note dialog.
                final int itemId = (int) adapter.getItemId(position);

                String showSubheading = appContext.getResources().getString(R.string.enazarAzotab);

                // Subheadings appear only when the resource string is "1" and the lookup returns a
                // non-null value.
                if (showSubheading.equals("1")) {
                    String subhead = database.getSubheading(bookIndex, chapterNumber, vId);

                    if (subhead != null) {
                        verseSubhead.setVisibility(View.VISIBLE);
                        verseSubhead.setText(subhead);
                    } else {
                        verseSubhead.setVisibility(View.GONE);
                    }
                } else {
                    verseSubhead.setVisibility(View.GONE);
                }

                // Comentario
                String isCommentsEnabled = appContext.getResources().getString(R.string.zministeObeded);
                // Commentary shows only when the resource switch is "1" and both the captured flag
                // and the current field are true. LinkMovementMethod makes links inside its HTML
                // clickable.
                if (isCommentsEnabled.equals("1") && showComments) {
                    verseComment.setMovementMethod(LinkMovementMethod.getInstance());

                    String comment = database.getCommentary(bookIndex, chapterNumber, vId);
                    if (comment != null && VersesActivity.this.showComments) {
                        verseComment.setVisibility(View.VISIBLE);
                        verseComment.setText(Html.fromHtml(comment));
                    } else {
                        verseComment.setVisibility(View.GONE);
                    }
                } else {
                    verseComment.setVisibility(View.GONE);
                }

                // notes
                String isNotesEnabled = appContext.getResources().getString(R.string.bdiscurrGozand);
                String note;
                // The note is fetched only when notes are enabled, and only the part before the
                // first '|' is shown, so "Grace|meta" displays "Grace".
                if (isNotesEnabled.equals("1") && showNotes
                        && (note = database.getNoteText(bookIndex, chapterNumber, vId)) != null
                        && VersesActivity.this.showNotes) {
                    verseNote.setVisibility(View.VISIBLE);
                    verseNote.setText((note.split("\\|"))[0]);
                } else {
                    verseNote.setVisibility(View.GONE);
                }

                // Daily highlight: on a daily screen, the highlighted verse gets the accent
                // background with the other colours swapped, unless the user has marked it.
                if (daily == 1 && vId == highlightVerse && mark.equals("0")) {
                    currentView.setBackgroundColor(accentColor);
                    verseText.setTextColor(backgroundColor);
                    verseNumberView.setTextColor(numberColor);
                    rowMenuIcon.setColorFilter(numberColor);
                    verseSubhead.setTextColor(numberColor);
                    rowShareIcon.setColorFilter(appContext.getResources().getColor(R.color.hdimosDesaven));
                } else {

                    currentView.setBackgroundColor(backgroundColor);
                    verseText.setTextColor(textColor);
                    verseNumberView.setTextColor(accentColor);
                    rowMenuIcon.setColorFilter(accentColor);
                    verseSubhead.setTextColor(noteTextColor);
                    rowShareIcon.setColorFilter(appContext.getResources().getColor(R.color.fveniderHaber));

                    // mark holds an integer as text. colorKeyFor turns it into a colour key and
                    // resolveColor turns that key into the row colour. In night mode the number,
                    // subheading and icons get fixed colours on marked rows.
                    int markColorIndex = Integer.parseInt(mark);

                    if (!mark.equals("0")) {
                        String markColorKey = appHelper.colorKeyFor(markColorIndex);
                        currentView.setBackgroundColor(appHelper.resolveColor(appContext, markColorKey));

                        if (themeMode == AppCompatDelegate.MODE_NIGHT_YES) {
                            verseSubhead.setTextColor(appContext.getResources().getColor(R.color.rllenadProdig));
                            rowShareIcon.setColorFilter(appContext.getResources().getColor(R.color.zmachacaVisitar));
                            rowMenuIcon.setColorFilter(appContext.getResources().getColor(R.color.rllenadProdig));
                            verseNumberView.setTextColor(appContext.getResources().getColor(R.color.rllenadProdig));
                        }
                    } else {
                        // Reaching here with vId equal to highlightVerse means a non-daily screen,
                        // so that verse gets its own colour. Every other unmarked row gets the
                        // plain background, which onCreateContextMenu reads as unmarked.
                        int bg = (vId == highlightVerse) ? getResources().getColor(R.color.hahnvFugit) : backgroundColor;
                        currentView.setBackgroundColor(bg);
                    }

                }

                // Favourites (bis "1") are shown in italics.
                if (bis.equals("1")) {
                    verseText.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseText.setTypeface(null, Typeface.NORMAL);
                }

                // Numbers are hidden only when both the captured flag and the field are false. The
                // view then shrinks to 10 dp and turns invisible, so it still takes up that width.
                if (!VersesActivity.this.showNumbers && !showNumbers) {
                    verseNumberView.setWidth(appHelper.dpToPx(appContext, 10.0F));
                    verseNumberView.setVisibility(View.INVISIBLE);
                }

                // Listeners are set on every bind, replacing any left on a recycled row.
                verseNote.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        NoteDialogController.instance.show(appContext, itemId, 0);
                        noteDialogShown = true;
                    }
                });

                // Menu de opciones
                rowMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // openContextMenu on the icon reaches the list, which supplies this row's
                        // menu info, so the same context menu as a long press appears.
                        openContextMenu(v);
                    }
                });

                rowShareIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The share uses the verse text as read before HTML rendering, together
                        // with this row's number.
                        String verseForFb = appHelper.buildShareText(appContext, "FB", bookName, String.valueOf(chapterNumber), String.valueOf(vId), verse);

                        if (analytics != null) {
                            analytics.trackEvent(appContext, "Verse", "Menu", "Facebook");
                        }

                        ShareLinkContent fbContent = new ShareLinkContent.Builder()
                                .s(verseForFb)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();

                        ShareDialog shareDialog = new ShareDialog(VersesActivity.this);
                        shareDialog.g(fbContent);
                    }
                });

                return currentView;
            }
        };

    }

    /**
     * The handler is built during construction, so it posts to the main thread. onNewIntent uses
     * it for the delayed snackbar.
     */
    private static class ReaderHandler extends Handler {
        @SuppressWarnings("unused")
        public ReaderHandler(VersesActivity activity) {
            WeakReference<VersesActivity> weakReference = new WeakReference<>(activity);
        }
    }

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.glori_redonda, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whatsapp = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copyComment = menu.findItem(R.id.copycom);

        // Get the info on which item was selected
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout layout = (LinearLayout) info.targetView;

        // Get the view holder
        VerseAdapter.ViewHolder holder = (VerseAdapter.ViewHolder) layout.getTag();
        TextView verseComment = holder.comment;
        TextView verseNote = holder.note;

        String comment = String.valueOf(verseComment.getText());

        String verseId = String.valueOf(info.id);

        String curNote = String.valueOf(verseNote.getText());

        // Mostrar la opcion de copiar comentario
        String isCommentEnabled = getResources().getString(R.string.zministeObeded);
        // Copy commentary is hidden when commentary is disabled, when the row shows none, or when
        // the row shows the irfnbkDamasco string.
        if (isCommentEnabled.equals("0")) {
            copyComment.setVisible(false);
        }

        if (comment.equals("") || comment.contentEquals(appContext.getResources().getText(R.string.irfnbkDamasco))) {
            copyComment.setVisible(false);
        }

        // Mostrar notas
        String isNoteEnabled = getResources().getString(R.string.bdiscurrGozand);
        // With notes enabled and a note on the row that is neither empty nor the omaestroMultit
        // string, the note item is retitled and an item with id 7777 and order 9 is added for
        // copying the note.
        if (isNoteEnabled.equals("0")) {
            note.setVisible(false);
        } else if (!curNote.equals("") && !curNote.contentEquals(appContext.getResources().getText(R.string.omaestroMultit))) {
            note.setTitle(getResources().getText(R.string.vacostuCanaa));
            menu.add(0, 7777, 9, appContext.getResources().getText(R.string.aquebrRinere));
        }

        // Mostrar WhatsApp
        whatsapp.setVisible(appHelper.isWhatsAppInstalled(appContext));

        // Favourites get the other title, so the same item both adds and removes.
        if (database.isBis(verseId)) {
            fav.setTitle(getResources().getText(R.string.zhuireParient));
        }

        // The row's colour, always a ColorDrawable from getView, picks the mark title: the plain
        // background reads as unmarked and any other colour as marked.
        int rowColor = ((ColorDrawable) layout.getBackground()).getColor();

        if (rowColor == backgroundColor) {
            mark.setTitle(getResources().getText(R.string.njericAgrav));
        } else {
            mark.setTitle(getResources().getText(R.string.mimpiedAsunt));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        // Inflar el menu
        MenuInflater inflater = getMenuInflater();
        // Two menu resources are inflated into the same menu.
        inflater.inflate(R.menu.conso_reposo, menu);
        inflater.inflate(R.menu.avergon_llegart, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchIcon = menu.findItem(R.id.grugidoDivid);
        SearchView searchView = (SearchView) searchIcon.getActionView();
        // The hint names the current book and chapter, since searchVerses covers only this
        // chapter.
        searchView.setQueryHint(getResources().getString(R.string.ksabemoPaten) + " " + bookName + " " + chapterNumber + "...");
        // Without a SearchManager no query listener is attached, so typing does not filter.
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        MenuItem showCommentsIcon = menu.findItem(R.id.comen);
        MenuItem showNotesIcon = menu.findItem(R.id.note);
        MenuItem showNumbersIcon = menu.findItem(R.id.numbers);
        MenuItem toggleNightIcon = menu.findItem(R.id.menu_night);

        // reset titles according to prefs
        if (showComments) {
            // Titles are set only for options that are on; otherwise the inflated titles remain.
            showCommentsIcon.setTitle(getResources().getString(R.string.dmananaSobrevi));
        }
        if (showNotes) {
            showNotesIcon.setTitle(getResources().getString(R.string.edecimasGracias));
        }
        if (showNumbers) {
            showNumbersIcon.setTitle(getResources().getString(R.string.nlugareHuert));
        }

        if (themeMode == AppCompatDelegate.MODE_NIGHT_YES) {
            toggleNightIcon.setTitle(getResources().getString(R.string.xgihonPonemos));
        }

        // Expanding search sets searchActive and greys the sound button. Collapsing clears
        // searchActive, hides emptyText and restores the tint. Returning true lets the item expand
        // and collapse.
        searchIcon.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                emptyText.setVisibility(View.INVISIBLE);
                soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Click", "Search");
                }

                searchActive = true;
                soundButton.setColorFilter(getResources().getColor(R.color.rqbkvnHueste));
                return true;
            }
        });

        // Kept so toggleOption can retitle these items later.
        optionsMenu = menu;

        return true;
    }

    @Override
    public void onDestroy() {
        // Teardown order: speech first, then the ad objects and web view, the list and adapter,
        // the pending snackbar, the dialogs and shared dialog controllers, and the database
        // connection last.
        releaseTtsAll();

        if (nativeBanner != null) {
            nativeBanner.destroy();
        }
        if (gmsNativeAd != null) {
            gmsNativeAd.a();
        }

        if (adView != null) {
            adView.a();
        }

        if (webView != null) {
            webView.destroy();
        }

        if (adLayout != null) {
            adLayout.removeAllViews();
        }

        if (viewHolder != null) {
            viewHolder = null;
        }

        if (verseList != null) {
            verseList.setAdapter(null);
        }

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (adapter != null) {
            // The adapter lets go of its cursor before the shared cursor field is closed.
            adapter.swapCursor(null);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        if (noteDialogShown) {
            NoteDialogController.instance.dismiss();
        }

        if (chapterDialogShown) {
            ChapterDialogController.instance.close();
        }

        if (textSizeShown) {
            TextSizeController.instance.close();
        }

        // close db connection
        if (database != null) {
            // closeDatabase receives the same simple-name string that getPreferences received in
            // onCreate.
            database.closeDatabase(activity.getClass().getSimpleName());
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Get the new intent
        setIntent(intent);

        // setIntent above makes later getIntent calls see the new extras. Only From is read here;
        // onCreate does not run again, so book and chapter stay the same.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int fromDaily = extras.getInt("From");
            if (fromDaily != 0) {
                LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
                // 0 no viene desde el daily
                final int snackbarMessage = (fromDaily == 1) ? R.string.faparieApostol : R.string.lperpetuSocorro;
                // The snackbar appears 300 ms after the reload is requested. onPause and onDestroy
                // remove it if the screen is left first.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(snackbarMessage)), "LONG", 2);
                    }
                };
                handler.postDelayed(pendingRunnable, 300);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        Intent intent;

        switch (item.getItemId()) {
            case R.id.init:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Home");
                }
                intent = new Intent(VersesActivity.this, LlegueMensaj.class);
                startActivity(intent);
                return true;
            case R.id.favorites:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Favorites");
                }
                intent = new Intent(VersesActivity.this, FavoritesActivity.class);
                startActivity(intent);
                return true;
            case R.id.notes:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Notes");
                }
                intent = new Intent(VersesActivity.this, NotesActivity.class);
                startActivity(intent);
                return true;
            case R.id.highlighted:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Highlighted");
                }
                intent = new Intent(VersesActivity.this, TraerTiempos.class);
                startActivity(intent);
                return true;
            case R.id.chapters:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Chap modal");
                }
                ChapterDialogController.instance.show(appContext, bookNumber, chapterCount, bookName);
                chapterDialogShown = true;
                return true;
            case R.id.text_size:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Text size");
                }
                TextSizeController.instance.show(appContext, highlightVerse, bookNumber, chapterNumber, chapterCount, bookName, daily);
                textSizeShown = true;
                return true;
            case R.id.numbers:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show numbers");
                }
                toggleOption(3);
                return true;
            case R.id.note:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show notes");
                }
                toggleOption(2);
                return true;
            case R.id.comen:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show comments");
                }
                toggleOption(1);
                return true;
            // Same toggle as the sound button: stop if speaking, read if ready, otherwise start
            // the engine in chapter mode.
            case R.id.listen:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Listen");
                }
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
                } else {
                    if (ttsReady && ttsRef != null) {
                        speakChapter(adapter.getCursor());
                    } else {
                        startTts(1, "", "");
                    }
                }
                return true;
            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Settings");
                }
                intent = new Intent(VersesActivity.this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_ads:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Remove ads");
                }
                intent = new Intent(VersesActivity.this, SubscribeActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_night:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Night");
                }

                // Any stored mode other than MODE_NIGHT_NO, such as night or follow-system,
                // switches to MODE_NIGHT_NO. Only MODE_NIGHT_NO switches to MODE_NIGHT_YES.
                if (themeMode == AppCompatDelegate.MODE_NIGHT_YES || themeMode != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    themeMode = AppCompatDelegate.MODE_NIGHT_NO;
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    themeMode = AppCompatDelegate.MODE_NIGHT_YES;
                }

                // The new mode is saved under modType so that onCreate applies it after recreate.
                // Speech is shut down before the screen is recreated.
                preferences.edit().putInt("modType", themeMode).apply();

                releaseTtsAll();
                recreate();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stops speech but keeps the engine and verseIndex, so after returning, play
        // resumes without re-initialising.
        releaseTts();

        if (utteranceListener != null) {
            utteranceListener = null;
        }

        if (soundButton != null) {
            soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
        }

        if (appHelper.isOnline(this)) {
            if (webView != null) {
                webView.onPause();
            }
        }

        // The chapter dialog closes on pause, the text size dialog on stop, and the note dialog
        // only on destroy.
        if (chapterDialogShown) {
            ChapterDialogController.instance.close();
        }

        if (adView != null) {
            adView.c();
        }
        if (handler != null) {
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
        }

        // An open colour sheet is dismissed on pause; its verse state stays in preferences.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Aplicar el tamaño de fuente a la configuracion
        String fontSizeConfig = "1." + fontSize + "f";
        // fontSize 0 gives the string "1.0f" and a scale of 1.0, and 3 gives "1.3f" and 1.3.
        // Float.parseFloat accepts the trailing f.
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontSizeConfig));

        if (adView != null) {
            adView.d();
        }

        if (appHelper.isOnline(this)) {
            if (webView != null) {
                webView.onResume();
            }
        }

        // Any sheet still open is closed again on resume.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Same speech and button reset as onPause. After that, a() is called on the native ad, and
        // the text size dialog is closed after super.onStop.
        releaseTts();

        if (utteranceListener != null) {
            utteranceListener = null;
        }

        if (soundButton != null) {
            soundButton.setColorFilter(getResources().getColor(R.color.xderredHerido));
        }

        if (gmsNativeAd != null) {
            gmsNativeAd.a();
        }

        super.onStop();

        if (textSizeShown) {
            TextSizeController.instance.close();
        }
    }

    // Clicks del bottom sheet de un versiculo
    public void ztortolaTopqz(View v) {

        // Handles every button of the colour sheet. The sheet is closed first, and the verse state
        // saved by showVerseSheet is read back with defaults of "1", "1", "", 0 and the plain
        // background.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        String id = preferences.getString("ver_id_color", "1");
        String sheetVerseNumber = preferences.getString("ver_number", "1");
        String sheetVerseText = preferences.getString("ver_text", "");
        int position = preferences.getInt("ver_position_color", 0);
        int priorColor = preferences.getInt("ver_prior_color", backgroundColor);

        // layout is the list row at the stored position and is the target of the colour animation.
        View layout = appHelper.getViewAt(position, verseList);
        // The share text uses the "Other" format, the same as the context menu's generic share.
        String verse = appHelper.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), sheetVerseNumber, sheetVerseText);

        // Color de marcado elegido
        String colorKey = null;

        // Colour buttons only set colorKey, and the mark is written after the switch. The other
        // buttons act directly.
        switch (v.getId()) {
            case R.id.gray:
                colorKey = "SoftGray";
                break;
            case R.id.blue:
                colorKey = "SoftBlue";
                break;
            case R.id.pink:
                colorKey = "SoftPink";
                break;
            case R.id.skyblue:
                colorKey = "SoftSkyblue";
                break;
            case R.id.marineblue:
                colorKey = "SoftMarineblue";
                break;
            case R.id.yellow:
                colorKey = "SoftYellow";
                break;
            case R.id.orange:
                colorKey = "SoftOrange";
                break;
            case R.id.violet:
                colorKey = "SoftViolet";
                break;
            case R.id.green:
                colorKey = "SoftGreen";
                break;
            case R.id.brown:
                colorKey = "SoftBrown";
                break;

            case R.id.txt_img:
            case R.id.udejaronBetel:

                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share as img");
                }

                Intent shareImageIntent = new Intent(appContext, VerseShareActivity.class);

                shareImageIntent.putExtra("ChapQuant", chapterCount);
                shareImageIntent.putExtra("v_text", sheetVerseText);
                shareImageIntent.putExtra("b_name", bookName);
                shareImageIntent.putExtra("v_number", Integer.parseInt(sheetVerseNumber));
                shareImageIntent.putExtra("c_number", chapterNumber);
                shareImageIntent.putExtra("b_id", bookNumber);
                shareImageIntent.putExtra("imgBg", imgBackground);
                shareImageIntent.putExtra("ref", "Verses");
                shareImageIntent.putExtra("from", "verse");
                shareImageIntent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(shareImageIntent);

                break;

            case R.id.txt_favorites:
            case R.id.ypecaremRecogio:

                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Bottom menu", "Favorites");
                }

                boolean isAddedToFavorites = database.toggleBis(id);
                if (isAddedToFavorites) {
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.dmedirRecog)), "SHORT", 1);
                } else {
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.melimelJuntame)), "SHORT", 1);
                }

                break;

            case R.id.txt_copy:
            case R.id.fdanieZpqa:

                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Copy");
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The sheet copies the bare verse text, while the context menu copies the
                    // formatted share text.
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), sheetVerseText);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.irfnbkDamasco)), "SHORT", 0);
                }

                break;

            case R.id.vdesjarrFbgum:
            case R.id.zpecadoDisci:

                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share");
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hrecorreConvid));
                sendIntent.putExtra(Intent.EXTRA_TEXT, verse);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.fesclaMomento)));
                break;

            case R.id.txt_note:
            case R.id.ztomateDiacono:

                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Bottom menu", "Notes");
                }

                NoteDialogController.instance.show(appContext, Integer.parseInt(id), 0);

                noteDialogShown = true;
                break;

            default:
                break;
        }

        // setMark receives the theme key for the chosen colour. When it returns true, the row
        // animates from its prior colour to the new one and a snackbar confirms. When it returns
        // false, the animation runs the other way, from the new colour back to the prior one.
        if (colorKey != null) {
            if (database.setMark(id, appHelper.getThemeKey(colorKey))) {
                appHelper.animateHighlight(appContext, layout, priorColor, appHelper.resolveColor(appContext, colorKey), 300, daily);
                appHelper.showSnackbar(appContext, rootView, String.valueOf(getResources().getText(R.string.kimpieComenza)), "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, layout, appHelper.resolveColor(appContext, colorKey), priorColor, 300, daily);
            }
        }

        // Every sheet click, colour or not, ends with a loader restart so that favourites and
        // marks repaint.
        v.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
    }

}
