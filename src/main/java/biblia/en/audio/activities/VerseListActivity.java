/*
 * Gives the favourites and notes screens one setup path. A subclass calls createList in onCreate,
 * builds its adapter on the returned list, then calls reload. reload swaps in the cursor from
 * query and shows the empty message as a snackbar when there are no rows. The menu routes to the
 * other lists, settings, subscription, store, video or a feedback mail. The stored font size is
 * applied on each resume, and the cursor and database are released in onDestroy.
 */
package biblia.en.audio.activities;

import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuCompat;

import adapter.VerseCursorAdapter;
import app.bible.BibleDatabase;
import base.BaseActivity;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.demandaqmcxe.TraerTiempos;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.SettingsActivity;

/**
 * What the favourites and notes lists share, in the highlights list's way: the title in the action
 * bar, the menu hered_vergue without the list's own item, the font scale, and the verse rows read
 * from the database again on reload, with a message when there are none.
 */
abstract class VerseListActivity extends BaseActivity {

    protected final AppHelper appHelper = AppHelper.INSTANCE;
    protected BibleDatabase database;
    protected VerseCursorAdapter adapter;
    /**
     * Size step read from the screen's preferences; 0 gives a scale of 1.0.
     */
    private int fontSize;
    /**
     * Menu item of the subclass's own screen, hidden so the list does not offer itself.
     */
    private int ownItem;
    private int emptyMessage;

    // the rows of the list, read again on each reload
    protected abstract Cursor query();

    /**
     * Must run first in onCreate: it sets the layout, stores the menu item and message, opens the
     * database and returns the list the subclass gives its adapter.
     */
    protected ListView createList(String screen, int title, int ownItem, int emptyMessage) {
        setContentView(R.layout.junto_masqui);
        appHelper.setupWindow(this, getWindow());
        AnalyticsTracker.INSTANCE.trackScreen(this, screen);
        this.ownItem = ownItem;
        this.emptyMessage = emptyMessage;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.cantic_frondo, null);
            ((TextView) view.findViewById(R.id.streintCampame)).setText(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // The preferences are named by the screen string, so each list keeps its own size.
        fontSize = appHelper.getPreferences(this, screen).getInt("fontSize", 0);
        database = BibleDatabase.getInstance(this);
        database.openDatabase();
        return findViewById(R.id.gseguidSalvaci);
    }

    protected void reload() {
        // changeCursor closes the cursor it replaces, so each reload frees the last query.
        adapter.changeCursor(query());
        // Counted after the swap, so the message reflects the rows just read.
        if (adapter.getCount() == 0) {
            appHelper.showSnackbar(this, findViewById(android.R.id.content), getString(emptyMessage), "LONG", 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.hered_vergue, menu);
        menu.findItem(ownItem).setVisible(false);
        menu.findItem(R.id.menu_store).setVisible(appHelper.isMenuEnabled(this, "str"));
        menu.findItem(R.id.menu_video).setVisible(appHelper.isMenuEnabled(this, "vid"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen = null;

        if (id == R.id.menu_home) {
            screen = LlegueMensaj.class;
        } else if (id == R.id.menu_fav) {
            screen = FavoritesActivity.class;
        } else if (id == R.id.menu_notes) {
            screen = NotesActivity.class;
        } else if (id == R.id.menu_high) {
            screen = TraerTiempos.class;
        } else if (id == R.id.menu_settings) {
            screen = SettingsActivity.class;
        } else if (id == R.id.menu_ads && !getString(R.string.ementirRespues).equals("") && !getString(R.string.fhipocrAlime).equals("")) {
            screen = SubscribeActivity.class;
        } else if (id == R.id.menu_store || id == R.id.menu_video) {
            // These open through AppHelper, not as an activity, so screen stays null.
            appHelper.openSection(this, id == R.id.menu_store ? "str" : "vid");
        } else if (id == R.id.menu_feedback) {
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.sabsaloLloran)});
            mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.isiguiSobre) + ": " + getPackageName());
            mail.setType("message/rfc822");
            startActivity(Intent.createChooser(mail, getString(R.string.nlabanRecur)));
        } else if (id == android.R.id.home) {
            finish();
        } else if (id != R.id.menu_ads) {
            return super.onOptionsItemSelected(item);
        }

        if (screen != null) {
            startActivity(new Intent(this, screen));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The step becomes a scale as text: fontSize 2 makes "1.2f", which parseFloat reads as
        // 1.2.
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null cursor closes the last one before the database is closed under this screen's
        // class name.
        adapter.changeCursor(null);
        database.closeDatabase(getClass().getSimpleName());
    }
}
