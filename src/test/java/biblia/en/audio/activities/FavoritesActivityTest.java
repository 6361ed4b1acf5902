package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;

/** The favourites as the home menu opens them: Genesis 1:4 and John 3:17. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private BibleDatabase database;
    private ActivityController<FavoritesActivity> controller;
    private Activity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        Activity home = AppRun.home();
        database = BibleDatabase.getInstance(home);
        database.openDatabase();
        database.toggleBis("4");
        database.toggleBis("26138");

        shadowOf(home).clickMenuItem(R.id.menu_fav);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(FavoritesActivity.class, next).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.gseguidSalvaci);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        database.closeDatabase("FavoritesActivityTest");
    }

    @Test
    public void listsTheFavouritesAndATapOpensTheChapterAtThatVerse() {
        assertEquals(2, list.getCount());
        assertEquals("Genesis\n1:\n4\nAnd God saw the light, that it was good: and God divided the light from the darkness.\n"
                + "John\n3:\n17\nFor God sent not his Son into the world to condemn the world; but that the world through him might be saved.\n",
                AppRun.describe(list));

        shadowOf(list).performItemClick(1);
        Intent chapter = shadowOf(screen).getNextStartedActivity();
        assertEquals(VersesActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals("John", chapter.getStringExtra("BookName"));
        assertEquals(43, chapter.getIntExtra("Book", 0));
        assertEquals(3, chapter.getIntExtra("Chap", 0));
        assertEquals(17, chapter.getIntExtra("Ver", 0));
        assertEquals(21, chapter.getIntExtra("ChapQuant", 0));

        assertFalse(AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.menu_fav).isVisible());
        shadowOf(screen).clickMenuItem(R.id.menu_notes);
        assertEquals(NotesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStarTakesAFavouriteOffUntilTheEmptyMessageShows() throws Exception {
        list.getChildAt(0).findViewById(R.id.verse_menu).performClick();
        AppRun.idleUntil(() -> list.getChildCount() == 1);
        assertFalse(database.isBis("4"));
        assertTrue(AppRun.describe(list).startsWith("John\n3:\n17\n"));

        list.getChildAt(0).findViewById(R.id.verse_menu).performClick();
        AppRun.idleUntil(() -> list.getChildCount() == 0);
        assertEquals(0, list.getCount());
        assertFalse(database.isBis("26138"));
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains("No favorite verses yet."));
    }
}
