/*
 * Launches the app against a served configuration whose "state" field is changed from 0 to 1, and
 * follows the ResplVolunta intro that this causes. setUp copies the default configuration into a
 * temporary folder with that single change and serves the folder through ConfigServer; tearDown
 * stops the server. The private helpers turn the intro into text and actions: the shown page, the
 * first line after "Next", the last started intent, a permission answer, and a search of the
 * Analytics log. The tests check the pages in order, when READ_PHONE_STATE is requested, which
 * events and preferences result, and how many launches show the intro before LlegueMensaj opens
 * instead.
 */
package biblia.en.audio.demandaqmcxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import biblia.en.audio.AppRun;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;
import server.ConfigServer;

/** The permission intro, as a first start meets it when the served configuration asks for the phone state. */
@RunWith(RobolectricTestRunner.class)
public class ResplVoluntaTest {

    /**
     * Holds the altered configuration file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        String json = new String(Files.readAllBytes(Paths.get(ConfigServer.DEFAULT_FOLDER, "biblia.en.audio.json")), "UTF-8");
        File served = new File(folder.getRoot(), "biblia.en.audio.json");
        // The replace matches only the exact text "state": 0 with one space after the colon. Other
        // spacing in the default file would leave the value unchanged.
        Files.write(served.toPath(), json.replace("\"state\": 0", "\"state\": 1").getBytes("UTF-8"));
        // The altered copy is served from the temporary folder, and the default folder is left as
        // it is.
        ConfigServer.start(folder.getRoot().getPath());
    }

    @After
    public void tearDown() {
        ConfigServer.stop();
    }

    /** The page now shown: its texts on one line. */
    private static View page(ResplVolunta intro) {
        // Several fragments can be attached at once. The first one with a user-visible hint is
        // taken as the page on screen, and null is returned if none has it.
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String next(ResplVolunta intro) {
        intro.findViewById(R.id.intro_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first line of the new page is returned, such as "Verse of the day".
        return AppRun.describe(page(intro)).split("\n")[0];
    }

    /** What the intro started since the last look: an action, or a screen of the app. */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Prefers the intent's action. Without one it gives the target's short class name, and
        // null when nothing was started.
        return intent == null ? null : intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    /** The user answers the system's permission dialog. */
    private void answer(ResplVolunta intro, boolean grant) {
        // The request code and permissions are echoed back from the last recorded request.
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        if (grant) {
            // Granted on the application shadow before the result is delivered, so a later
            // permission check by the screen also sees it.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.startsWith("event " + event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aFirstStartGoesThroughTheIntroToHome() throws Exception {
        ResplVolunta intro = (ResplVolunta) AppRun.launch();
        // The first launch records one showing in timesPerm.
        assertEquals(1, AppHelper.INSTANCE.getPreferences(app, "").getInt("timesPerm", 0));
        // The first page is described as a title line and a body line, each ending in a newline.
        assertEquals("Welcome\nRead and listen to the whole Bible, even without a connection.\n", AppRun.describe(page(intro)));

        assertEquals("Verse of the day", next(intro));
        assertEquals("Verse after calls", next(intro));
        // a tap on the picture asks for the phone state, the user grants it
        page(intro).findViewById(R.id.tfalsameConform).performClick();
        // Robolectric records the request, and it also appears as a started intent with the
        // request-permissions action.
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(intro));
        answer(intro, true);
        assertTrue(logged("Permission / State / Granted"));

        // granted: the next page asks nothing again; its link opens the overlay settings
        assertEquals("Show over other apps", next(intro));
        // assertSame shows that the next page made no new request after the grant.
        assertSame(asked, shadowOf(intro).getLastRequestedPermission());
        page(intro).findViewById(R.id.kcuernoCaper).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started(intro));

        // the last page replays the overlay page's action, its "Next" goes home
        assertEquals("All set", next(intro));
        // Showing the last page starts the overlay settings action again.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started(intro));
        next(intro);
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(LlegueMensaj.class.getName(), home.getComponent().getClassName());
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        // The read defaults to true, so a missing Perm_Overlay extra would fail this check.
        assertFalse(home.getBooleanExtra("Perm_Overlay", true));
        assertTrue(intro.isFinishing());
        // Opening the home intent yields a LlegueMensaj screen.
        assertEquals(LlegueMensaj.class, AppRun.open(home).getClass());
    }

    @Test
    public void aDenialIsAskedAgainOnTheNextPageAndNeverAskKeepsTheIntroAway() throws Exception {
        ResplVolunta intro = (ResplVolunta) AppRun.launch();
        next(intro);
        next(intro);
        // Here the link on the third page, not the picture, triggers the request.
        page(intro).findViewById(R.id.kcuernoCaper).performClick();
        answer(intro, false);
        assertTrue(logged("Permission / State / Denied"));
        // A denial both logs an event and shows a toast.
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());

        // the action left pending is replayed when the next page shows
        ShadowActivity.PermissionsRequest denied = shadowOf(intro).getLastRequestedPermission();
        next(intro);
        // assertNotSame proves that the next page made a fresh request after the denial.
        assertNotSame(denied, shadowOf(intro).getLastRequestedPermission());
        assertEquals("All set", next(intro));

        // the last page's link offers to stop asking
        page(intro).findViewById(R.id.kcuernoCaper).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.describe(dialog.getWindow().getDecorView()).startsWith("Stop asking?\n"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores neverPermissions as true in the default preferences.
        assertTrue(AppHelper.INSTANCE.getPreferences(app, "").getBoolean("neverPermissions", false));

        AppRun.reset();
        // After the reset, the launch goes straight to LlegueMensaj even though the intro has
        // shown only once.
        assertEquals(LlegueMensaj.class, AppRun.launch().getClass());
    }

    @Test
    public void theIntroOpensOnTwoStartsAtMost() throws Exception {
        assertEquals(ResplVolunta.class, AppRun.launch().getClass());
        AppRun.reset();
        assertEquals(ResplVolunta.class, AppRun.launch().getClass());
        AppRun.reset();
        assertEquals(LlegueMensaj.class, AppRun.launch().getClass());
        // Two launches show the intro and the third does not. timesPerm stays at 2, so it grows
        // only when the intro shows.
        assertEquals(2, AppHelper.INSTANCE.getPreferences(app, "").getInt("timesPerm", 0));
    }
}
