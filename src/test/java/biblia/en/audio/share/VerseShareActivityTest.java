/*
 * Opens the share-as-image screen VerseShareActivity the ways the app does: from a chapter's verse
 * sheet, with no extras as a shortcut does, and with "from" set to "call". It checks which verse
 * the card shows and what its buttons start. The helper sent() reads the bless table straight from
 * bible.db, so that the verses drawn by the screen can be compared with the card. install
 * registers a fake app that takes pictures, and shared unwraps the chooser, so the share buttons
 * can be checked. Each test first resets AppRun and completes the database setup, and the opened
 * screen is destroyed after it.
 */
package biblia.en.audio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.activities.VersesActivity;
import biblia.en.audio.util.AppHelper;

/** The share-as-image screen, reached as the app reaches it: a chapter, the home screen's shortcuts, a call. */
@RunWith(RobolectricTestRunner.class)
public class VerseShareActivityTest {

    /**
     * How the card shows a verse from a chapter: the text in quotes, then the reference on its own
     * line.
     */
    private static final String GENESIS_1_1 = "\"In the beginning God created the heaven and the earth.\"\nGenesis 1:1";

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VerseShareActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        BibleDatabase.getInstance(app).startSetup();
        // Idling lets the setup finish before any screen needs the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Tests that opened no screen leave controller null.
            controller.destroy();
        }
    }

    private VerseShareActivity open(Intent intent) {
        controller = Robolectric.buildActivity(VerseShareActivity.class, intent).setup();
        // Work posted during creation runs before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private VerseShareActivity openFromCall() {
        return open(new Intent(app, VerseShareActivity.class).putExtra("from", "call"));
    }

    /** The card's verse and reference, one line each. */
    private static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.ecostumbNuestr)).getText() + "\n"
                + ((TextView) screen.findViewById(R.id.zpersonaDispus)).getText();
    }

    private static String quoted(String verse) {
        // Turns a row of sent() into the card's quoted form. The closing quote goes before the
        // newline, so "A\nGenesis 1:1" becomes "\"A\"\nGenesis 1:1".
        return "\"" + verse.replace("\n", "\"\n");
    }

    /** Rows of a query on the app's database, columns joined as "c0\nc1 c2:c3". */
    private List<String> query(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // A single-column query gives the bare value, as the chapter count needs.
                // Otherwise the text, book name, chapter and verse are joined as the card shows
                // them.
                rows.add(c.getColumnCount() == 1 ? c.getString(0) : c.getString(0) + "\n" + c.getString(1) + " " + c.getInt(2) + ":" + c.getInt(3));
            }
        } finally {
            // Closed in finally, so a failing query does not leave the file open for the screen.
            db.close();
        }
        return rows;
    }

    /** The blessing list's verses sent so far, in the list's order. */
    private List<String> sent() {
        // bless stores the book under libros.book_number, while versiculos points to libros._id,
        // so the two joins translate between them. Only rows with sent > 0, the ones already
        // shown, are returned, in insertion order.
        return query("SELECT v.texto, l.nombre, b.chapter, b.verse FROM bless b JOIN libros l ON l.book_number = b.book"
                + " JOIN versiculos v ON v.libro = l._id AND v.capitulo = b.chapter AND v.numero = b.verse WHERE b.sent > 0 ORDER BY b.id");
    }

    /** Installs an app that takes shared pictures. */
    private static void install(Activity screen, String pkg) throws Exception {
        ComponentName target = new ComponentName(pkg, pkg + ".Share");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** What the last share handed to the chooser. */
    private static Intent shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Every share goes through a chooser; the intent it wraps is the one that is checked.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareAsImageInAChapterShowsThatVerseAndShuffleChangesOnlyTheBackground() throws Exception {
        Activity chapter = AppRun.open(new Intent(app, VersesActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis"));
        ListView list = chapter.findViewById(android.R.id.list);
        // A tap on Genesis 1:1 opens the verse sheet, and the sheet's button starts the share
        // screen with the chapter's extras.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.udejaronBetel).performClick();
        Intent intent = shadowOf(chapter).getNextStartedActivity();

        VerseShareActivity screen = open(intent);
        assertEquals(GENESIS_1_1, shown(screen));
        View card = screen.findViewById(R.id.ngloriaZelofeh);
        // The card's colour must match what AppHelper derives from the imgBg extra the chapter
        // passed.
        ColorDrawable expected = (ColorDrawable) AppHelper.INSTANCE.backgroundDrawable(screen, intent.getIntExtra("imgBg", -1));
        assertEquals(expected.getColor(), ((ColorDrawable) card.getBackground()).getColor());
        TextView verse = screen.findViewById(R.id.ecostumbNuestr);
        // the ad area is 151 dp high here: the 150-190 band, 14 sp before fitting
        assertEquals(AppHelper.INSTANCE.fitTextSize(14, verse.getText().toString()),
                verse.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01);

        Drawable before = card.getBackground();
        screen.findViewById(R.id.celegirTcsfb).performClick();
        // Shuffle replaces the background drawable while the verse and reference stay the same.
        assertNotSame(before, card.getBackground());
        assertEquals(GENESIS_1_1, shown(screen));
    }

    @Test
    public void theRandomShortcutShowsABlessingVerseThatARotationKeeps() throws Exception {
        // as the home screen opens it for the shortcut (ToolbarServiceTest): no extras
        String first = shown(open(new Intent(app, VerseShareActivity.class)));
        // With no extras the card shows the first blessing verse sent, quoted like a chapter's
        // verse.
        assertEquals(quoted(sent().get(0)), first);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreated as on rotation, the screen keeps that verse instead of drawing another.
        assertEquals(first, shown(controller.get()));
    }

    @Test
    public void fromACallABlessingVerseIsShownShuffleDrawsAnotherAndBackClosesTheTask() {
        AppHelper.INSTANCE.setAfterCallActive(app, true);
        VerseShareActivity screen = openFromCall();
        List<String> sent = sent();
        // Opening from a call sends exactly one blessing verse.
        assertEquals(1, sent.size());
        String first = sent.get(0);
        assertEquals(quoted(first), shown(screen));

        // This button draws a second verse, so two rows are sent.
        screen.findViewById(R.id.plimpioLlevar).performClick();
        sent = sent();
        assertEquals(2, sent.size());
        // a drawn verse is shown as it comes, without quotes
        assertTrue(sent.contains(shown(screen)));
        assertNotEquals(first, shown(screen));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The default true means the assertion passes only if back has stored false.
        assertFalse(AppHelper.INSTANCE.getPreferences(screen, "call").getBoolean("afterCall", true));
    }

    @Test
    public void aTapOnTheCardOpensItsChapterAndTheHomeButtonTheHomeScreen() {
        VerseShareActivity screen = openFromCall();
        // the verse, then the reference of a newly drawn verse
        for (int id : new int[]{R.id.ecostumbNuestr, R.id.zpersonaDispus}) {
            // A tap on either line opens the shown verse's chapter with Daily=1.
            screen.findViewById(id).performClick();
            Intent chapter = shadowOf(screen).getNextStartedActivity();
            assertEquals(VersesActivity.class.getName(), chapter.getComponent().getClassName());
            assertEquals(1, chapter.getIntExtra("Daily", 0));
            assertTrue(shown(screen).endsWith("\n" + chapter.getStringExtra("BookName") + " "
                    + chapter.getIntExtra("Chap", 0) + ":" + chapter.getIntExtra("Ver", 0)));
            // ChapQuant must equal the number of distinct chapters that versiculos holds for that
            // book.
            assertEquals(query("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = ?", "" + chapter.getIntExtra("Book", 0)).get(0),
                    "" + chapter.getIntExtra("ChapQuant", 0));
            screen.findViewById(R.id.celegirTcsfb).performClick();
        }

        // The home button leads to the home screen LlegueMensaj.
        screen.findViewById(R.id.ksubidoVmfbg).performClick();
        assertEquals(LlegueMensaj.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShareButtonsSendAPictureOfTheCardOrTheTextAlone() throws Exception {
        VerseShareActivity screen = openFromCall();
        screen.findViewById(R.id.zpecadoDisci).performClick();
        Intent text = shared(screen);
        assertEquals("text/plain", text.getType());
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text share starts with the reference, the second line of the card, followed by a
        // newline.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(shown(screen).split("\n")[1] + "\n"));

        install(screen, "com.whatsapp");
        // With a target installed in that package, the picture share is aimed at it directly and
        // keeps the same text.
        screen.findViewById(R.id.xescritJustame).performClick();
        Intent picture = shared(screen);
        assertEquals("image/jpeg", picture.getType());
        assertEquals("com.whatsapp", picture.getPackage());
        assertEquals(text.getStringExtra(Intent.EXTRA_TEXT), picture.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = picture.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("biblia.en.audio.fileprovider", uri.getAuthority());
        // the file that the app's provider serves under its "images" folder is the card's picture
        Bitmap image = BitmapFactory.decodeFile(new File(screen.getCacheDir(), uri.getPath()).getPath());
        View card = screen.findViewById(R.id.ngloriaZelofeh);
        assertEquals(card.getWidth() + "x" + card.getHeight(), image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void onAndroid9TheStoragePermissionIsAskedFirstAndTheShareRunsOnTheAnswer() throws Exception {
        // Android 9's runtime has no Arm natives for Robolectric's SQLite here: the screen runs on
        // 35 and reads 28 as the version while the share asks
        VerseShareActivity screen = openFromCall();
        install(screen, "com.instagram.android");
        // With a rationale to show, the screen must explain before it asks.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection and restored in finally, so later tests run at the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            screen.findViewById(R.id.sconforCumplir).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(AppRun.describe(rationale.getWindow().getDecorView()).startsWith(screen.getString(R.string.ucastigEscorpi)));
            // Before the answer, nothing is started: no permission request and no share.
            assertNull(shadowOf(screen).getNextStartedActivity());

            rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // Request code 15 is the one the screen expects back in onRequestPermissionsResult.
            assertEquals(15, request.requestCode);
            assertTrue(shadowOf(screen).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
            // Even a denied answer must go on to share with the installed package.
            screen.onRequestPermissionsResult(15, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("com.instagram.android", shared(screen).getPackage());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
