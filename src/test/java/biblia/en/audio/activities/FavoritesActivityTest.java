package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @Test
    public void theFavouritesOpenTheirChapterAndTheStarTakesThemOff() throws Exception {
        AppRun.reset();
        Activity home = AppRun.home();
        BibleDatabase database = BibleDatabase.getInstance(home);
        database.openDatabase();
        database.toggleBis("4");
        database.toggleBis("26138");
        shadowOf(home).clickMenuItem(R.id.menu_fav);
        FavoritesActivity screen = (FavoritesActivity) AppRun.open(shadowOf(home).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.gseguidSalvaci);

        assertTrue(AppRun.describe(list).startsWith("Genesis\n1:\n4\nAnd God saw the light, that it was good"));
        assertTrue(AppRun.describe(list.getChildAt(1)).startsWith("John\n3:\n17\nFor God sent not his Son"));
        shadowOf(list).performItemClick(1);
        assertEquals("Bundle[{ChapQuant=21, Ver=17, Book=43, Chap=3, Daily=0, BookName=John}]",
                shadowOf(screen).getNextStartedActivity().getExtras().toString());
        assertFalse(AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.menu_fav).isVisible());

        list.getChildAt(0).findViewById(R.id.verse_menu).performClick();
        AppRun.idleUntil(() -> list.getChildCount() == 1);
        assertFalse(database.isBis("4"));
        assertTrue(AppRun.describe(list).startsWith("John\n3:\n17\n"));
        list.getChildAt(0).findViewById(R.id.verse_menu).performClick();
        AppRun.idleUntil(() -> list.getChildCount() == 0);
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains("No favorite verses yet."));
    }
}
