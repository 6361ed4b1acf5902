/*
 * Shows the chapters of one book as a grid of numbers and opens VersesActivity for the tapped
 * chapter. The book number, name and a daily flag come from the launching intent. A CursorLoader
 * queries EllosCanso's content URI, passing the book number in the sort-order slot, and its rows
 * are bound into the grid's adapter. The last-read chapter comes from AppHelper: its cell is
 * highlighted and scrolled to, and a tap saves the new choice in the "BiblePreferences" file. The
 * options menu holds the night-mode toggle, sharing, feedback and store entries; font scaling
 * happens in onResume, and a tap on the title shows an interstitial that is released on stop or
 * destroy.
 */
package biblia.en.audio.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import adapter.HolderCursorAdapter;
import ads.InterstitialHelper;
import base.BaseActivity;
import biblia.en.audio.SepamosMurio;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.laodicreduzca.EllosCanso;
import biblia.en.audio.util.SettingsActivity;

public class ChaptersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private Dialog dialog;
    private TextView selectedText;
    private HolderCursorAdapter chapterAdapter;
    /**
     * Holder of the cell most recently returned by getView; each call overwrites it, and onDestroy
     * clears it.
     */
    private HolderCursorAdapter.ViewHolder lastDrawnHolder;

    private TextView titleView;
    private GridView chapterGrid;

    /**
     * lastChapter is the chapter number as text; it is compared with cell labels as a string and
     * parsed to an int for scrolling, and it is null when no chapter was stored.
     */
    private String lastChapter, bookName;
    /**
     * chapterCount stays null until the first load finishes, and only then can it be passed on as
     * "ChapQuant".
     */
    private Integer chapterCount, bookNumber, dailyFlag;
    /**
     * modType is 1 for day and 2 for night, as written by the night menu item; fontSize feeds the
     * scale built in onResume.
     */
    private int modType, fontSize;
    private Context appContext;
    private SharedPreferences prefs;
    /**
     * Set once the title has been tapped; release in onStop and onDestroy runs only when this is
     * true.
     */
    private boolean adShown;

    /**
     * Binds the "capitulo" column to the cell text view; the click handler looks up the same id to
     * read the tapped number.
     */
    String[] fromColumns = { "capitulo" };
    int[] toViewIds = { biblia.en.audio.R.id.uensenarConser };


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        SimpleCursorAdapter simpleadapter = chapterAdapter;
        if( simpleadapter != null ){
            // swapCursor hands back the old cursor without closing it, so it is closed here once
            // the loader drops its data.
            Cursor previousCursor = simpleadapter.swapCursor(null);
            if( previousCursor != null ) previousCursor.close();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Rows arrive after onCreate has set up the adapter with a null cursor; from here on the
        // grid shows one cell per row.
        chapterAdapter.swapCursor(data);

        // Each row is one chapter cell, so the row count is the chapter total that VersesActivity
        // receives.
        chapterCount = data.getCount();

        // The last chapter read is scrolled to once its cell is there; the post in onCreate can
        // run before the loader delivers.
        if (lastChapter != null)
            chapterGrid.setSelection(Integer.parseInt(lastChapter) - 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(biblia.en.audio.R.layout.cristo_distri);

        appContext = this;

        appHelper.setupWindow(this, getWindow());

        SepamosMurio.screenCount = 0;

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if(analytics!=null) analytics.trackScreen(this, "Chapters");

        Bundle extras = getIntent().getExtras();

        if( extras != null ){

            // Bundle.getInt gives 0 for a missing key, so a launch without "Daily" leaves
            // dailyFlag at 0.
            bookNumber = extras.getInt("Book");
            bookName = extras.getString("BookName");
            dailyFlag = extras.getInt("Daily");

            // initLoader may call onCreateLoader at once, and that reads bookNumber, so bookNumber
            // must be set first. Id 112 lets an existing loader be reused after a configuration
            // change.
            LoaderManager.getInstance(this).initLoader(112, null, this);

            prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);

            lastChapter = appHelper.getLastChapter(appContext, bookName);

            //mod type
            modType = prefs.getInt("modType", 1);
            // A default of 0 gives a font scale of 1.0 in onResume.
            fontSize = prefs.getInt("fontSize", 0);

            int installedShortcutVersion = prefs.getInt("ShorcutInstalled", 0);
            int runCount = prefs.getInt("numRun", 0);

            // Nothing happens for runs 0 and 1. Even counts from 2 up (2, 4, 6) show the "dial"
            // dialog. Odd counts from 3 up create the shortcut only when the stored version
            // differs and creation is allowed; for example, numRun 5 takes the shortcut branch.
            if(runCount>=2){
                if (runCount % 2 == 0) {
                    dialog = appHelper.showDialog(appContext, "dial");

                }else if(installedShortcutVersion!=appHelper.getShortcutVersion(appContext) && appHelper.canCreateShortcut(appContext)){
                    appHelper.createShortcut(appContext);
                }
            }

            // The custom title view exists only when there is an action bar, and the book name is
            // shown there.
            if (actionBar != null) {
                LayoutInflater inflator = LayoutInflater.from(this);
                View v = inflator.inflate(biblia.en.audio.R.layout.cantic_frondo, null);
                titleView = v.findViewById(biblia.en.audio.R.id.streintCampame);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setCustomView(v);
                actionBar.setDisplayShowCustomEnabled(true);

                titleView.setText(bookName);
            }

            chapterGrid = findViewById(biblia.en.audio.R.id.ifirmesVitupe);
            // Single-choice mode means setItemChecked in getView leaves only one chapter checked
            // at a time.
            chapterGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // The adapter starts with no cursor; onLoadFinished supplies one. The observer flag
            // makes it requery when the content changes.
            chapterAdapter = new HolderCursorAdapter(this, biblia.en.audio.R.layout.efrai_jehova, null,
                    fromColumns, toViewIds, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v =  super.getView(position, convertView, parent);

                    // The view's tag is read as a ViewHolder; when there is no tag, the cell keeps
                    // the default styling.
                    lastDrawnHolder = (HolderCursorAdapter.ViewHolder) v.getTag();

                    if(lastDrawnHolder!=null) {
                        TextView chapterText = lastDrawnHolder.textView;
                        Resources res;
                        int textColor;
                        // The click handler stores the number with String.valueOf, so a cell
                        // showing "3" matches a stored "3". Both branches reset background and
                        // color, so a recycled cell never keeps an old highlight.
                        if (chapterText.getText().toString().equals(lastChapter)) {
                            chapterGrid.setItemChecked(position, true);
                            chapterText.setBackground(ContextCompat.getDrawable(appContext, biblia.en.audio.R.drawable.siclos_heredad));
                            res = getResources();
                            textColor = android.R.color.white;
                        } else {
                            chapterText.setBackground(ContextCompat.getDrawable(appContext, biblia.en.audio.R.drawable.morir_reunio));
                            res = getResources();
                            textColor = biblia.en.audio.R.color.zmachacaVisitar;
                        }
                        chapterText.setTextColor(res.getColor(textColor));
                    }
                    return v;
                }

            };

            chapterGrid.setAdapter(chapterAdapter);
            chapterGrid.setOnItemClickListener(

                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                             selectedText = v.findViewById(biblia.en.audio.R.id.uensenarConser);

                            // The label is parsed as an Integer; a label that is not a number
                            // would throw here.
                            Integer selectedChapter = Integer.valueOf(selectedText.getText().toString());

                            v.setSelected(true);
                            selectedText.setBackgroundResource(biblia.en.audio.R.drawable.puqmk_enviado);
                            selectedText.setTextColor(getResources().getColor(android.R.color.white));

                            SharedPreferences.Editor editor = prefs.edit();
                            // The key is "last" plus the book name, so book X is stored under
                            // "lastX". apply writes in the background, so the next screen is not
                            // held up.
                            editor.putString("last" + bookName, String.valueOf(selectedChapter));
                            editor.apply();

                            Intent i = new Intent(ChaptersActivity.this, VersesActivity.class);
                            i.putExtra("Book", bookNumber);
                            i.putExtra("Chap", selectedChapter);
                            i.putExtra("ChapQuant", chapterCount);
                            i.putExtra("BookName", bookName);

                            // When the screen was opened with a nonzero Daily extra, it closes
                            // before verses open, so Back from verses skips it.
                            if(dailyFlag!=0) finish();
                            startActivity(i);

                        }
                    }

            );

        }

        // A tap on the title shows an interstitial keyed by the book number and records that one
        // was shown.
        titleView.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        InterstitialHelper.INSTANCE.show(appContext, bookNumber);
                        adShown = true;

                    }
                });

        // The post runs after the grid's next layout pass, once it can take a selection.
        if( lastChapter != null )
            chapterGrid.post(new Runnable() {
            @Override
            public void run() {
                // The cells may come later (onLoadFinished then scrolls again); the chapter number
                // is used as the position less one, since positions start at 0; a non-numeric
                // stored value throws.
                chapterGrid.setSelection(Integer.parseInt(lastChapter) - 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Dividers separate the menu groups defined in the inflated menu resource.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(biblia.en.audio.R.menu.hambre_gibeton, menu);
        MenuItem nightItem = menu.findItem(biblia.en.audio.R.id.menu_night);
        MenuItem storeItem = menu.findItem(biblia.en.audio.R.id.menu_store);
        MenuItem videoItem = menu.findItem(biblia.en.audio.R.id.menu_video);
        // The store and video entries stay visible only when AppHelper enables their section keys.
        if(!appHelper.isMenuEnabled(appContext, "str"))
            storeItem.setVisible(false);

        if(!appHelper.isMenuEnabled(appContext, "vid"))
            videoItem.setVisible(false);

        // In night mode the night item gets its alternate title string.
        if(modType==2)
            nightItem.setTitle(getResources().getString(biblia.en.audio.R.string.xgihonPonemos));

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching the cursor and adapter lets the grid drop its rows; the loader framework
        // handles the cursors it delivered.
        if( chapterAdapter != null )
            chapterAdapter.swapCursor(null);

        if(chapterGrid!= null)
            chapterGrid.setAdapter(null);

        if(lastDrawnHolder!=null)
            lastDrawnHolder = null;

        // Released only when the title tap showed an ad, matching the same check in onStop.
        if(adShown) InterstitialHelper.INSTANCE.release();

        // Dismissing the dialog here keeps it from outliving its window.
        if(dialog!=null){
            dialog.dismiss();
            dialog.cancel();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Branches that set i fall through to startActivity at the end; the others return early,
        // so startActivity never gets a null intent.
        Intent i = null;

        int id = item.getItemId();
        if (id == biblia.en.audio.R.id.menu_fav) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Favorites");
            i = new Intent(ChaptersActivity.this, FavoritesActivity.class);
        }else if(id == biblia.en.audio.R.id.menu_notes){
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Notes");
            i = new Intent(ChaptersActivity.this, NotesActivity.class);
        }else if(id == biblia.en.audio.R.id.menu_high){
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Marked");
            i = new Intent(ChaptersActivity.this, biblia.en.audio.demandaqmcxe.TraerTiempos.class);
        }
        else if (id == biblia.en.audio.R.id.menu_night) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Night");
            // Any value other than 1 switches to day (1); only 1 switches to night (2).
            if(modType==2||modType!=1){
                modType = 1;
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                modType = 2;
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // The new mode is saved before recreate, because onCreate reads modType back from the
            // preferences.
            prefs.edit().putInt("modType", modType).apply();
            recreate();
            return true;
        }
        else if (id == biblia.en.audio.R.id.menu_rateus) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Rate Us");
            appHelper.rateApp(appContext);
            return true;
        }
        else if (id == biblia.en.audio.R.id.menu_more) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "More apps");
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(biblia.en.audio.R.string.thaciaRecias)));
        }
        else if (id == biblia.en.audio.R.id.menu_feedback) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Feedback");
            // The message/rfc822 type points the chooser at email apps; the subject carries the
            // package name.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getResources().getString(biblia.en.audio.R.string.sabsaloLloran)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(biblia.en.audio.R.string.isiguiSobre) + ": " + getPackageName());

            emailIntent.setType("message/rfc822");
            i = Intent.createChooser(emailIntent, getResources().getString(biblia.en.audio.R.string.nlabanRecur));
        }
        else if (id == biblia.en.audio.R.id.menu_settings) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Settings");
            i = new Intent(ChaptersActivity.this, SettingsActivity.class);
        }
        else if (id == biblia.en.audio.R.id.menu_ads) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Remove ads");
            // SubscribeActivity opens only when both string resources are non-empty; otherwise the
            // item is consumed and nothing happens.
            if(!appContext.getResources().getString(biblia.en.audio.R.string.ementirRespues).equals("") && !appContext.getResources().getString(biblia.en.audio.R.string.fhipocrAlime).equals(""))
                i = new Intent(ChaptersActivity.this, SubscribeActivity.class);
            else
                return true;
        }
        else if (id == biblia.en.audio.R.id.menu_share) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Share app");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(biblia.en.audio.R.string.nestasInmor));
            // The share text ends with a Play Store link built from this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(biblia.en.audio.R.string.payunamoParien)+"\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            i = Intent.createChooser(sendIntent, getResources().getString(biblia.en.audio.R.string.cenconCincue));
        }
        else if (id == biblia.en.audio.R.id.menu_store) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Store");
            appHelper.openSection(appContext, "str");
            return true;
        }
        else if (id == biblia.en.audio.R.id.menu_video) {
            if(analytics!=null) analytics.trackEvent(appContext, "Chapter menu", "Click", "Video");
            appHelper.openSection(appContext, "vid");
            return true;
        }
        else if(id == android.R.id.home) {
            // Home acts like Back, then defers to the superclass for the result.
            onBackPressed();
            return super.onOptionsItemSelected(item);

        }else
            return super.onOptionsItemSelected(item);

        startActivity(i);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Coming back to a stopped screen rebuilds it from the same intent, so onCreate runs
        // again. It then rereads the last chapter and preferences, for instance after reading
        // another chapter in VersesActivity.
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();

        // the stored font size becomes the decimal part of the scale factor
        String fontScale = "1." + fontSize +"f";
        appHelper.applyFontScale(this,getResources().getConfiguration(), Float.parseFloat(fontScale));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Any interstitial shown is released when the screen leaves view; onDestroy releases again
        // under the same flag.
        if(adShown) InterstitialHelper.INSTANCE.release();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri chaptersUri = EllosCanso.getInstance().contentUri;

        // No projection or selection is used, so all columns come back; the book number goes in
        // the sort-order slot for the provider to interpret.
        return new CursorLoader(this, chaptersUri, null, null, null, String.valueOf(bookNumber));
    }
}
