package biblia.en.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import biblia.en.audio.demandaqmcxe.SegundoPerdona;
import server.ConfigServer;

/**
 * The interstitials at their points in a first run: none fills, and each point goes on as if
 * there were no interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        // The configuration comes from the default folder at the local server; tearDown stops it.
        ConfigServer.start(ConfigServer.DEFAULT_FOLDER);
    }

    @After
    public void tearDown() {
        ConfigServer.stop();
    }

    // interstitial loads asked for (each answered "No fill") since the last call
    private static int asked() {
        // Idle first, so loads posted to the main looper are logged before counting.
        shadowOf(Looper.getMainLooper()).idle();
        int count = ShadowLog.getLogsForTag("InterstitialHelper").size();
        // Clearing the log makes the next call count only later loads.
        ShadowLog.clear();
        return count;
    }

    @Test
    public void noInterstitialFillsAndEachPointGoesOn() throws Exception {
        // the splash loads one
        Activity home = AppRun.launch();
        assertEquals(1, asked());

        // the chapters title shows one: the chapters stay
        GridView books = home.findViewById(R.id.kverasResplan);
        AppRun.idleUntil(() -> books.getChildCount() > 0);
        shadowOf(books).performItemClick(0);
        Activity chapters = AppRun.open(shadowOf(home).getNextStartedActivity());
        ((AppCompatActivity) chapters).getSupportActionBar().getCustomView().findViewById(R.id.streintCampame).performClick();
        assertEquals(1, asked());
        // The title tap started no screen: the chapters stay.
        assertNull(shadowOf(chapters).getNextStartedActivity());

        // the third chapter read in a row reaches the served "inters" 3: the chapter stays
        GridView grid = chapters.findViewById(R.id.ifirmesVitupe);
        AppRun.idleUntil(() -> grid.getChildCount() > 0);
        shadowOf(grid).performItemClick(0);
        Activity verses = AppRun.open(shadowOf(chapters).getNextStartedActivity());
        // Opening chapter 1 asked none, and chapter 2 asks none. Only reaching chapter 3 asks,
        // checked after the loop.
        for (int chapter = 2; chapter <= 3; chapter++) {
            assertEquals(0, asked());
            verses.findViewById(R.id.next).performClick();
            verses = AppRun.open(shadowOf(verses).getNextStartedActivity());
        }
        assertEquals(1, asked());
        // The count of chapters read is back to 0 once an interstitial is asked for.
        assertEquals(0, SepamosMurio.screenCount);
        assertNull(shadowOf(verses).getNextStartedActivity());
        assertFalse(verses.isFinishing());

        // coming back to a splash that was left shows one: the splash stays
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SegundoPerdona> splash = Robolectric.buildActivity(SegundoPerdona.class, launcher).setup();
        // Drops the load of this new splash, so only the return is counted.
        asked();
        // The splash is left and shown again, as going home and coming back does.
        splash.pause().stop().start().resume();
        assertEquals(1, asked());
        assertFalse(splash.get().isFinishing());
        splash.pause().stop().destroy();
    }
}
