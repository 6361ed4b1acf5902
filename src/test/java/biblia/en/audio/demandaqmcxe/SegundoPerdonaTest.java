/*
 * Drives the app's start through AppRun with the splash screen SegundoPerdona, and checks what the
 * start leaves behind in preferences, in the database and on the home screen. One test reads the
 * served configuration from ConfigServer and starts the app a second time. One starts with no
 * server running. One hides the splash during its wait, and one starts from a database that lacks
 * the bless table. AppRun.reset runs before each test and ConfigServer.stop after each, so tests
 * share no started server or earlier run.
 */
package biblia.en.audio.demandaqmcxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import biblia.en.audio.AppRun;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;
import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class SegundoPerdonaTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences every assertion reads, fetched through AppHelper under the name "test"; they
     * are read only after AppRun.launch, so they show what that launch stored.
     */
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context, "test");

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never start the server.
        ConfigServer.stop();
    }

    private static int books(Activity home) {
        // The number of books the home screen lists, taken from the item count of its grid; a full
        // start shows 66.
        return ((GridView) home.findViewById(R.id.kverasResplan)).getCount();
    }

    @Test
    public void servedConfigurationIsStoredAndTheSecondStartSkipsTheSetup() throws Exception {
        ConfigServer.start(ConfigServer.DEFAULT_FOLDER);
        AppRun.launch();

        // Each default is the opposite of the expected value, so a key that was never stored fails
        // the assertion: false is only read back if the configuration stored it, and -1 can never
        // match.
        assertFalse(prefs.getBoolean("isPurchased", true));
        assertEquals(1, prefs.getInt("natives", -1));
        assertEquals(3, prefs.getInt("inters", -1));
        assertEquals(1, prefs.getInt("store", -1));
        assertEquals(0, prefs.getInt("state", -1));
        // timesApp counts starts: 1 after the first launch, and 2 after the second launch further
        // down.
        assertEquals(1, prefs.getInt("timesApp", 0));

        // a new process: the setup flag stored by the first run sends the splash straight on
        AppRun.reset();
        Activity home = AppRun.launch();
        assertTrue(prefs.getBoolean("zhallabHsxbq", false));
        assertEquals(LlegueMensaj.class, home.getClass());
        assertEquals(66, books(home));
        assertEquals(2, prefs.getInt("timesApp", 0));
    }

    @Test
    public void withTheServerDownTheFailureIsLoggedAndTheDefaultsStay() throws Exception {
        // No server is started here, so the configuration request fails while the start still
        // reaches the home screen.
        Activity home = AppRun.launch();

        assertTrue(AppRun.requestFailed());
        // contains rather than a default-valued read, so a stored value of any kind would fail.
        assertFalse(prefs.contains("natives"));
        assertFalse(prefs.getBoolean("isPurchased", false));
        assertEquals(LlegueMensaj.class, home.getClass());
        assertEquals(66, books(home));
    }

    @Test
    public void leftDuringTheWaitTheSplashGoesOnWhenShownAgain() throws Exception {
        // setup() takes the splash through create, start and resume, so its timed wait begins
        // here.
        ActivityController<SegundoPerdona> splash = Robolectric.buildActivity(SegundoPerdona.class).setup();
        splash.pause().stop();
        // Four seconds pass while it is stopped, and nothing may be started: the wait must not
        // hand off to a hidden screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Shown again, the same four seconds now end in the home screen LlegueMensaj.
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(LlegueMensaj.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        splash.pause().stop().destroy();
    }

    @Test
    public void anOlderCopyWithoutTheUpgradeGetsTheBlessTable() throws Exception {
        // the database of an older version: no bless table, not upgraded
        java.io.File db = context.getDatabasePath("bible.db");
        // The databases folder may not exist yet in a new test environment, and the copy needs its
        // parent.
        db.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("bible.db")) {
            // REPLACE_EXISTING overwrites any copy that an earlier setup left behind.
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping bless turns the asset into the schema of an older install, which the launch
        // must upgrade.
        old.execSQL("DROP TABLE bless");
        old.close();

        Activity home = AppRun.launch();

        // The upgrade both sets isUpgraded and recreates bless with its 122 rows; the home screen
        // still lists all 66 books.
        assertTrue(prefs.getBoolean("isUpgraded", false));
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor count = upgraded.rawQuery("SELECT count(*) FROM bless", null)) {
            count.moveToFirst();
            assertEquals(122, count.getInt(0));
        }
        upgraded.close();
        assertEquals(66, books(home));
    }
}
