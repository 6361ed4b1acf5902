/*
 * Opens chapter 1 of Genesis in VersesActivity the way the app opens a chapter, then exercises
 * what a user can do with one verse: colour marks, the tap sheet, favourites, notes, copying,
 * sharing and reading aloud. Helpers scroll a row into view, open its context menu from the row's
 * menu icon and pick an item by its title. The main looper is idled after each step so the list
 * reloads. Speech runs on the Engine shadow declared at the end, and tests fire its init, done and
 * error callbacks by hand to step the reader through a chapter.
 */
package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.share.VerseShareActivity;
import biblia.en.audio.util.AppHelper;

/**
 * What a user does with a verse of Genesis 1, opened as the app opens a chapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VerseActionsTest.Engine.class)
public class VerseActionsTest {

    /**
     * Text of verse 2, which sits at list position 1.
     */
    private static final String VERSE_2 = "And the earth was without form, and void; and darkness was upon the face of the deep. And the Spirit of God moved upon the face of the waters.";

    private Application app;
    /**
     * controller and screen are replaced each time open() runs; list always belongs to the current
     * screen.
     */
    private ActivityController<VersesActivity> controller;
    private VersesActivity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        app = RuntimeEnvironment.getApplication();
        // The database setup must finish before the first open, so setUp idles between them.
        BibleDatabase.getInstance(app).startSetup();
        idle();
        open();
    }

    @After
    public void tearDown() {
        // open() also calls this, to close the previous screen before a new one is built.
        controller.pause().stop().destroy();
    }

    private void open() {
        if (controller != null) {
            tearDown();
        }
        // openChapter starts the activity from the application; that intent is then taken from the
        // application shadow and built into a real VersesActivity.
        AppHelper.INSTANCE.openChapter(app, "Genesis", 1, 1, 0, 50, 0);
        controller = Robolectric.buildActivity(VersesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        list = screen.findViewById(android.R.id.list);
        // A full second of idle gives the verse list time to load before any row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        // Idling for 100 ms runs queued and shortly delayed main-thread work, such as list
        // reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        // setSelection scrolls the position onto the screen; child views count from the first
        // visible row, so subtracting it finds the position's view.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private int background(int position) {
        // Throws ClassCastException if the row's background is not a plain colour.
        return ((ColorDrawable) row(position).getBackground()).getColor();
    }

    private void tap(int position) {
        // The row view is passed so the list's item listener gets both that view and the position.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The titles of the context menu that the row's menu icon opens. */
    private List<String> menuTitles(int position) {
        return menuTitles(row(position));
    }

    private List<String> menuTitles(View row) {
        // The menu dialog is left open, so a caller can pick an item from it next.
        row.findViewById(R.id.verse_menu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            titles.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Chooses the item of that title in the row's context menu. */
    private void menu(int position, CharSequence title) {
        // A missing title fails here, with the title in the message, rather than clicking index
        // -1.
        int item = menuTitles(position).indexOf(title.toString());
        assertTrue(title + " in the menu", item >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    private String clip() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void colourMarksAVerseUntilItIsTappedAgain() throws Exception {
        // plain is taken as the colour of an unmarked row.
        int plain = app.getColor(R.color.qobstinMarches);
        int blue = app.getColor(R.color.SoftBlue);
        int green = app.getColor(R.color.SoftGreen);
        // A tap on a row opens a bottom sheet of colour buttons for that verse.
        tap(1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        sheet.findViewById(R.id.blue).performClick();
        // The colour shows only after the mark is saved and the list reloaded, so the test waits
        // for it.
        AppRun.idleUntil(() -> background(1) == blue);
        assertEquals(blue, background(1));
        // The verse at position 1 is stored as marked under the id "2".
        assertTrue(BibleDatabase.getInstance(app).isMarked("2"));
        // The item titled njericAgrav opens a colour chooser for the verse at position 2, where
        // green is picked.
        menu(2, app.getText(R.string.njericAgrav));
        ShadowDialog.getLatestDialog().findViewById(R.id.green).performClick();

        // the marks stay when the chapter is opened again
        open();
        assertEquals(blue, background(1));
        assertEquals(green, background(2));

        // Tapping the marked verse again clears its mark, while verse 3 keeps its green.
        tap(1);
        AppRun.idleUntil(() -> background(1) == plain);
        assertEquals(plain, background(1));
        assertEquals(green, background(2));
        // the list's loader, which each change restarts, delivers while the menu of a verse below
        // the top one is open
        row(1);
        // The menu is opened on the child already on screen, not through row(), so no scroll
        // happens between opening the menu and the reload.
        int unmark = menuTitles(list.getChildAt(2 - list.getFirstVisiblePosition())).indexOf(app.getString(R.string.mimpiedAsunt));
        LoaderManager.getInstance(screen).restartLoader(112, null, screen);
        AppRun.idleUntil(() -> !LoaderManager.getInstance(screen).hasRunningLoaders());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, unmark, unmark);
        AppRun.idleUntil(() -> background(2) == plain);
        assertEquals(plain, background(2));
    }

    @Test
    public void sheetButtonsActOnTheTappedVerse() throws Exception {
        // The sheet is opened anew before each button.
        tap(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.fdanieZpqa).performClick();
        // fdanieZpqa copies the bare verse text, with no reference.
        assertEquals(VERSE_2, clip());
        tap(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.udejaronBetel).performClick();
        // udejaronBetel starts a screen with v_number 2, the verse's number.
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("v_number", 0));
        tap(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ypecaremRecogio).performClick();
        // ypecaremRecogio adds the verse as a favourite; ztomateDiacono opens the note dialog.
        assertTrue(BibleDatabase.getInstance(app).isBis("2"));
        tap(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ztomateDiacono).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.note_text));
    }

    @Test
    public void favouriteIsToggledAndTheMenuSaysWhich() throws Exception {
        menu(1, app.getText(R.string.title_add_favorite));
        assertTrue(BibleDatabase.getInstance(app).isBis("2"));
        // A favourite's text turns italic once the list reloads.
        AppRun.idleUntil(() -> text(1).getTypeface().getStyle() == Typeface.ITALIC);
        assertEquals(Typeface.ITALIC, text(1).getTypeface().getStyle());

        // With the verse a favourite, the menu offers zhuireParient, which removes it; afterwards
        // the add item is offered again.
        menu(1, app.getText(R.string.zhuireParient));
        assertFalse(BibleDatabase.getInstance(app).isBis("2"));
        assertTrue(menuTitles(1).contains(app.getString(R.string.title_add_favorite)));
    }

    private TextView text(int position) {
        return row(position).findViewById(R.id.htuvieroTazones);
    }

    private androidx.appcompat.app.AlertDialog writeNote(String text) {
        // The note dialog is an androidx AlertDialog, unlike the platform AlertDialog of the verse
        // menu.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_text)).setText(text);
        // Returned unclicked so each caller chooses save or delete.
        return dialog;
    }

    private TextView note(int position) {
        return row(position).findViewById(R.id.verse_note);
    }

    @Test
    public void noteIsWrittenShownCopiedChangedAndDeleted() throws Exception {
        menu(1, app.getText(R.string.title_add_note));
        writeNote("Formless, then filled").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The note shows under the verse after the save and a reload.
        AppRun.idleUntil(() -> note(1).getVisibility() == View.VISIBLE);
        assertEquals("Formless, then filled", note(1).getText().toString());

        // with a note, the menu changes it and copies it
        assertTrue(menuTitles(1).contains(app.getString(R.string.vacostuCanaa)));
        menu(1, app.getText(R.string.aquebrRinere));
        assertEquals("Formless, then filled", clip());

        // a tap on the note opens it to change it
        note(1).performClick();
        writeNote("Without form").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> note(1).getText().toString().equals("Without form"));
        assertEquals("Without form", note(1).getText().toString());

        menu(1, app.getText(R.string.vacostuCanaa));
        // The neutral button deletes the note, which hides the note view and drops the copy item
        // from the menu.
        writeNote("Without form").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.idleUntil(() -> note(1).getVisibility() == View.GONE);
        assertEquals(View.GONE, note(1).getVisibility());
        assertFalse(menuTitles(1).contains(app.getString(R.string.aquebrRinere)));
    }

    @Test
    public void verseAndCommentaryAreCopied() throws Exception {
        menu(1, app.getText(R.string.title_copy));
        // Copy puts on the clipboard the same text that buildShareText makes with "Other".
        assertEquals(AppHelper.INSTANCE.buildShareText(app, "Other", "Genesis", "1", "2", VERSE_2), clip());
        // Only some rows have commentary: verse 2's menu has no commentary copy, while the row at
        // position 0 does.
        assertFalse(menuTitles(1).contains(app.getString(R.string.title_copy_comment)));

        menu(0, app.getText(R.string.title_copy_comment));
        assertTrue(clip().startsWith("Genesis\n\nGenesis is a name taken from the Greek"));
    }

    @Test
    public void verseIsSharedAsTextOnWhatsAppAndAsImage() throws Exception {
        String other = AppHelper.INSTANCE.buildShareText(app, "Other", "Genesis", "1", "2", VERSE_2);
        menu(1, app.getText(R.string.title_share));
        // The share item starts a chooser; the text is in the wrapped intent under EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(other, send.getStringExtra(Intent.EXTRA_TEXT));

        menu(1, app.getText(R.string.title_facebook));
        send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // This text quotes the verse and adds the reference Genesis 1:2, then a link on the next
        // line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("\"" + VERSE_2 + "\" Genesis 1:2\nhttps://play.google.com/"));

        menu(1, app.getText(R.string.title_share_image));
        // The image item starts VerseShareActivity directly, with the verse number.
        Intent image = shadowOf(screen).getNextStartedActivity();
        assertEquals(VerseShareActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(2, image.getIntExtra("v_number", 0));

        // WhatsApp is offered once it is installed
        assertFalse(menuTitles(1).contains(app.getString(R.string.title_whatsapp)));
        // Installing a package named com.whatsapp in the shadow package manager makes the item
        // appear.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        menu(1, app.getText(R.string.title_whatsapp));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(AppHelper.INSTANCE.buildShareText(app, "WA", "Genesis", "1", "2", VERSE_2), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Engine engine() {
        // Each new TextToSpeech becomes the last instance, so this reaches the current engine's
        // shadow.
        return Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The engine reports each finished utterance, as a device's does. */
    private void done(String... utteranceIds) {
        for (String id : utteranceIds) {
            // Calls the screen's progress listener directly, as if the engine had finished each
            // id.
            engine().getUtteranceProgressListener().onDone(id);
        }
    }

    @Test
    public void chapterIsReadInOrderAndResumedWhereItStopped() throws Exception {
        // pref_audio_speed 15 and pref_audio_voice 9 must reach the engine as rate 150 and pitch
        // 90, ten times each; the voice used is the name before the first semicolon of
        // pref_audio_voices.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_audio_lang", "en")
                .putString("pref_audio_voices", "en-gb-x-female;en_GB;400;200;false;[a,b]")
                .putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 9).apply();
        SQLiteDatabase bible = SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Adds one subheading, for verse 3 of chapter 1, straight into the cabezales table so it
        // is read before that verse.
        bible.execSQL("INSERT INTO cabezales (book_number, chapter, verse, subheading) VALUES (10, 1, 3, 'The first day')");
        bible.close();
        // Verse texts are taken from the rows themselves rather than written out.
        String verse1 = text(0).getText().toString();
        String verse3 = text(2).getText().toString();

        // the engine's own reports are left unrun: the test gives them below
        screen.findViewById(R.id.sound).performClick();
        // Speech is queued only after the init reports success.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("en"), engine().getCurrentLanguage());
        assertEquals("en-gb-x-female", engine().getCurrentVoice().getName());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(90, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // book and chapter, then each verse with its subheading first
        List<String> spoken = engine().getSpokenTextList();
        assertEquals(Arrays.asList("Genesis 1", verse1, VERSE_2, "The first day", verse3), spoken.subList(0, 5));
        // The queue holds 33 entries: the header, 31 verses and the one inserted subheading.
        assertEquals(1 + 31 + 1, spoken.size());

        // stopped after two verses, it goes on from the third
        done("Header", "Silence", "Chapter", "Silence", "Chapter", "Silence");
        // One press stops the engine and the next press resumes.
        screen.findViewById(R.id.sound).performClick();
        assertTrue(engine().isStopped());
        screen.findViewById(R.id.sound).performClick();
        spoken = engine().getSpokenTextList();
        // The resumed run is appended after the first 33 entries and starts at verse 3's
        // subheading, without the header.
        assertEquals(Arrays.asList("The first day", verse3), spoken.subList(33, 35));
        // The total is the 33 earlier entries, then the subheading and the 29 verses from 3 to 31.
        assertEquals(33 + 1 + 29, spoken.size());
    }

    @Test
    public void chapterIsReadAgainAfterTheNextChapterWasLeft() throws Exception {
        screen.findViewById(R.id.sound).performClick();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // the shadow reports the verses read; the closing pause, as a device does, is given here
        idle();
        done("Silence");
        // Next opens chapter 2 in a new screen built from the started intent.
        screen.findViewById(R.id.next).performClick();
        ActivityController<VersesActivity> next = Robolectric.buildActivity(VersesActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        next.get().findViewById(R.id.sound).performClick();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Genesis 2", engine().getSpokenTextList().get(0));
        next.get().onBackPressed();
        next.pause().stop().destroy();

        TextToSpeech released = ShadowTextToSpeech.getLastTextToSpeechInstance();
        screen.findViewById(R.id.sound).performClick();
        // Pressing sound on chapter 1 again builds a new engine rather than reusing the last one,
        // and reading starts from the chapter header.
        assertTrue(released != ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Genesis 1", engine().getSpokenTextList().get(0));
    }

    @Test
    public void oneVerseIsReadAndASecondPressStops() throws Exception {
        menu(1, app.getText(R.string.title_listen));
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Listen reads the reference "Genesis 1 2", then the verse alone.
        assertEquals(Arrays.asList("Genesis 1 2", VERSE_2), engine().getSpokenTextList());

        // Choosing Listen again on the same verse stops the engine.
        menu(1, app.getText(R.string.title_listen));
        assertTrue(engine().isStopped());
    }

    @Test
    public void nothingIsReadWhenTheEngineFailsOrAFilterIsOn() throws Exception {
        // The first string of xoficioHubiera is the toast shown when reading cannot happen.
        String failed = app.getResources().getStringArray(R.array.xoficioHubiera)[0];
        screen.findViewById(R.id.sound).performClick();
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // With a search filter on, reading is refused the same way even after a successful init,
        // and nothing is spoken.
        screen.onQueryTextChange("light");
        // Clearing the toast record shows that the second toast comes from this attempt.
        ShadowToast.reset();
        screen.findViewById(R.id.sound).performClick();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertTrue(engine().getSpokenTextList().isEmpty());
    }

    @Test
    public void anErrorTheEngineReportsOnItsOwnThreadIsShown() throws Exception {
        screen.findViewById(R.id.sound).performClick();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<Throwable> thrown = new ArrayList<>();
        // onError is called from a thread that is not the main thread.
        Thread reporter = new Thread(() -> engine().getUtteranceProgressListener().onError("Chapter"));
        // Any exception the report throws on that thread is collected instead of being lost.
        reporter.setUncaughtExceptionHandler((thread, error) -> thrown.add(error));
        reporter.start();
        reporter.join();
        // Idling runs whatever the report left for the main thread; only then is the toast
        // checked.
        idle();
        assertTrue(thrown.isEmpty());
        assertEquals(app.getResources().getStringArray(R.array.xoficioHubiera)[0], ShadowToast.getTextOfLatestToast());
    }

    /**
     * The engine as a device runs it: its service refuses a null text (ERROR) without touching
     * the queue, and it is speaking from a speak until a stop.
     */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        /**
         * Returning before super keeps a null out of getSpokenTextList, which the tests read.
         */
        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        protected boolean isSpeaking() {
            // getLastSpokenText is set only by an accepted speak, so a refused null text does not
            // count as speaking.
            return !isStopped() && getLastSpokenText() != null;
        }
    }
}
