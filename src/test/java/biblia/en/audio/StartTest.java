/*
 * Runs the app's launch path once against a live configuration server and records the screen it
 * ends on. The launched activity is described as text on standard output and drawn to a PNG. It is
 * then checked to be LlegueMensaj holding a 66-item book grid that begins with Genesis and Exodus.
 */
package biblia.en.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.ConfigServer;

/**
 * The README's start command: the launcher opens the splash with the configuration server
 * running; the screen the splash opens is printed and written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // App state is reset before the server starts, so the launch behaves as a first run and
        // not as whatever an earlier test left behind.
        AppRun.reset();
        ConfigServer.start(ConfigServer.DEFAULT_FOLDER);
    }

    @After
    public void tearDown() {
        // An After method runs even when the test fails, so the server is stopped in every case.
        ConfigServer.stop();
    }

    @Test
    public void firstRunOpensTheBookGrid() throws Exception {
        Activity screen = AppRun.launch();

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:\n" + AppRun.describe(root));
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws before any PNG is
        // written.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(LlegueMensaj.class, screen.getClass());
        GridView grid = screen.findViewById(R.id.kverasResplan);
        assertEquals(66, grid.getCount());
        assertTrue(AppRun.describe(grid).startsWith("Genesis\nExodus\n"));
    }
}
