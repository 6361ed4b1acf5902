package biblia.en.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bible.BibleDatabase;
import biblia.en.audio.demandaqmcxe.SegundoPerdona;
import biblia.en.audio.util.AppHelper;

/**
 * Runs the app as the phone does: the launcher starts the splash, which prepares the database,
 * asks the configuration server and then opens the next screen.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Forgets what an earlier test left in the process: the database and the shared flags. */
    public static void reset() throws Exception {
        // The database is a process-wide singleton; clearing its field makes the next getInstance
        // build one over this test's files.
        Field database = BibleDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        // These static flags outlive a test, so each is set back to its start value.
        SepamosMurio.databaseReady = false;
        SepamosMurio.skipSplash = false;
        SepamosMurio.configLoaded = false;
        SepamosMurio.localeLoaded = false;
        SepamosMurio.screenCount = 0;
        SepamosMurio.exitPromptCount = 0;
        SepamosMurio.splashState = 0;
        // FileProvider keeps the folders of the first test's data directory; each test has its own
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // the app's background tasks run on the test thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the main looper until the condition holds or a few seconds went by. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 250 tries of 20 ms, about five seconds. It returns without failing when time
        // runs out, so callers assert afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // The sleep gives background threads time to finish; idling runs what they posted to
            // the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The splash as the launcher opens it, run until the screen it opens is shown. */
    public static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same with the splash's own Intent, e.g. a toolbar shortcut's with its "Action". */
    public static Activity launch(Intent launcher) throws Exception {
        return launch(launcher, () -> { });
    }

    /** The same, with what the phone does to the screens below once the splash shows. */
    public static Activity launch(Intent launcher, Runnable splashShown) throws Exception {
        // setup runs create, start and resume, as the launcher's start does.
        ActivityController<SegundoPerdona> splash = Robolectric.buildActivity(SegundoPerdona.class, launcher).setup();
        Activity activity = splash.get();
        // Runs while the splash is shown, before the configuration request is answered.
        splashShown.run();

        // the configuration request answers on the main thread, with the stored values or a logged error
        idleUntil(() -> AppHelper.INSTANCE.getPreferences(activity, "").contains("natives") || requestFailed());
        // Then three more seconds of main-looper time for work the splash posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // null when the splash started nothing, and launch then returns null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The splash is taken down once its next screen is known.
        splash.pause().stop().destroy();
        return next == null ? null : open(next);
    }

    /** The home grid after the app's own database setup, without the splash and its server. */
    public static Activity home() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The database is prepared as the splash would, and the idle delivers what that posted.
        BibleDatabase.getInstance(context).startSetup();
        shadowOf(Looper.getMainLooper()).idle();
        return open(new Intent(context, LlegueMensaj.class));
    }

    public static boolean requestFailed() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // A prefix match, since the logged error text follows it.
            if (item.msg.startsWith("event Json / Read / Error")) {
                return true;
            }
        }
        return false;
    }

    /** The ad loads that failed, in order ("Facebook / Native", "Admob / Banner"...), as the screens log them. */
    public static List<String> failedAds() {
        List<String> ads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.matches("event (Facebook|Admob) / \\w+ / Error: .*")) {
                // Example: "event Admob / Banner / Error: x" gives "Admob / Banner"; index 6 skips
                // "event ".
                ads.add(item.msg.substring(6, item.msg.indexOf(" / Error")));
            }
        }
        return ads;
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException, InterruptedException {
        // The Intent must name its component; the screen class is loaded from that name.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // the screen's loaders query on threads of their own
        idleUntil(() -> !LoaderManager.getInstance((FragmentActivity) activity).hasRunningLoaders());
        // One more second for work posted after the loaders finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** The texts a user sees on the screen, one line each, rows of lists included. */
    public static String describe(View view) {
        StringBuilder text = new StringBuilder();
        describe(view, text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        // A hidden or gone view hides its whole subtree, so its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    /** The options menu an AppCompat screen shows in its action bar (overflow items included). */
    public static Menu optionsMenu(View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // Depth-first; the first ActionMenuView found wins, and null means the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = optionsMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }
}
