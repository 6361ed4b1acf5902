package base;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;

import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.activities.FavoritesActivity;
import biblia.en.audio.activities.NotesActivity;
import biblia.en.audio.activities.SubscribeActivity;
import biblia.en.audio.demandaqmcxe.TraerTiempos;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.SettingsActivity;

/**
 * Base of the app's screens. The verse lists share their action bar title and their menu
 * (hered_vergue) through the two helpers below.
 */
public class BaseActivity extends AppCompatActivity {

    protected void setListTitle(int title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.cantic_frondo, null);
            ((TextView) view.findViewById(R.id.streintCampame)).setText(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    protected void inflateListMenu(Menu menu, int ownItem) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.hered_vergue, menu);
        menu.findItem(ownItem).setVisible(false);
        menu.findItem(R.id.menu_store).setVisible(AppHelper.INSTANCE.isMenuEnabled(this, "str"));
        menu.findItem(R.id.menu_video).setVisible(AppHelper.INSTANCE.isMenuEnabled(this, "vid"));
    }

    protected boolean onListMenuItemSelected(MenuItem item) {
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
            AppHelper.INSTANCE.openSection(this, id == R.id.menu_store ? "str" : "vid");
        } else if (id == R.id.menu_feedback) {
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.sabsaloLloran)});
            mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.isiguiSobre) + ": " + getPackageName());
            mail.setType("message/rfc822");
            startActivity(Intent.createChooser(mail, getString(R.string.nlabanRecur)));
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return false;
        }

        if (screen != null) {
            startActivity(new Intent(this, screen));
        }
        return true;
    }
}
