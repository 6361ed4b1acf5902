/*
 * Shows the home screen, a grid of book names loaded from one of three content URIs, with three
 * tabs, swipe gestures and an options menu. onCreate reads saved state, selects the saved tab and
 * then starts loader 112. onCreateLoader queries whatever URI selectedTab holds, and
 * onLoadFinished and onLoaderReset move cursors in and out of the grid adapter. Tab clicks and
 * swipes run selectTab and then restart the loader, so selectedTab is the shared state that ties
 * the tabs to the query. Tapping a book saves its id and opens the chapter list, back opens an
 * exit dialog, and onResume opens a screen named by stored extra data.
 */
package biblia.en.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuCompat;
import androidx.preference.PreferenceManager;

import adapters.GridCursorAdapter;

import base.BaseActivity;

import biblia.en.audio.activities.FavoritesActivity;
import biblia.en.audio.share.VerseShareActivity;
import biblia.en.audio.activities.SubscribeActivity;
import biblia.en.audio.activities.NotesActivity;
import biblia.en.audio.activities.ChaptersActivity;
import biblia.en.audio.demandaqmcxe.TraerTiempos;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.SettingsActivity;
import biblia.en.audio.laodicreduzca.EllosCanso;

import androidx.appcompat.app.AppCompatDelegate;

import gestures.SwipeTouchListener;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as its own loader callbacks, so the single loader id 112 reads the URI in selectedTab, or
 * the first tab's URI when none is set.
 */
public class LlegueMensaj extends BaseActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Created after the loader is started, with no cursor at first. It gets cursors only through
     * swapCursor and shows the "nombre" column of each row.
     */
    private GridCursorAdapter adapter;

    /**
     * Comes from appUtils.getPreferences under this class's simple name, and holds the last tab,
     * last book, run count, night mode and the other values read in onCreate.
     */
    private SharedPreferences prefs;
    /**
     * One editor made in onCreate and reused by every click listener. Each put is followed by
     * apply, so the writes happen asynchronously.
     */
    private SharedPreferences.Editor prefsEditor;
    private TextView titleView;
    private TextView selectedBookView;

    private Dialog exitDialog;
    private Dialog toolDialog;
    private Dialog playDialog;
    private GridView gridView;
    private GridCursorAdapter.Listener adapterListener;
    private Context appContext;
    private androidx.appcompat.app.AppCompatActivity hostActivity;

    /**
     * Row id of the last tapped book, read once from "lastBook" in onCreate. selectTab compares it
     * with itemCount to decide whether the book is in the chosen tab and where to scroll.
     */
    private int lastBookIndex;
    /**
     * Passed straight to AppCompatDelegate.setDefaultNightMode, where 1 is MODE_NIGHT_NO and 2 is
     * MODE_NIGHT_YES. It defaults to 1 when nothing is stored.
     */
    private int modeType;
    /**
     * Written after "1." to build the font scale in onResume, so 0 gives 1.0, 3 gives 1.3 and 12
     * gives 1.12.
     */
    private int fontSize;
    /**
     * Read from "exits", falling back to a number parsed from a string resource. The exit button
     * hands it to handleExit only when it is above zero.
     */
    private int exitCount;

    /**
     * Compared with ==, not equals, against the three EllosCanso URIs in moveTab. It therefore has
     * to hold those exact instances, which is what selectTab and onCreateLoader assign.
     */
    private Uri selectedTab;

    private TextView firstTabView, secondTabView, thirdTabView;

    /**
     * Loaded once from "ExtraData" in onCreate. onResume turns a known value into a screen to open
     * and then clears it.
     */
    private String extraData;
    /**
     * onCreate sets this back to "nulo" whenever the intent gives a null or empty "Ref", so the
     * equals calls there always have a non-null receiver.
     */
    private String referrer = "nulo";

    /**
     * Static, and parsed from a string resource in onCreate. selectTab treats book ids up to this
     * count as the second tab and ids from this count up as the third, so a book whose id equals
     * the count counts for both.
     */
    public static int itemCount;

    /**
     * When true, the exit dialog's yes button skips handleExit and closes the app straight away.
     */
    private boolean purchased;

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper appUtils = AppHelper.INSTANCE;

    /**
     * Parallel to toViewIds: column i is bound to view i. The "nombre" text therefore lands in the
     * text view that onItemClick reads back as the book name.
     */
    private final String[] fromColumns = { "nombre" };
    private final int[] toViewIds = { biblia.en.audio.R.id.dtrompColocac };

    /**
     * swapCursor(null) clears the grid and hands back the cursor it held, which is closed here
     * because the loader is dropping that data.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader)
    {
        if (adapter != null)
        {
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Steps through the tabs in a ring, with "next" going first to second to third to first and
     * "prev" going the other way. It works by clicking the target tab, so the tab's listener saves
     * lastTab, runs selectTab and restarts the loader. Any other direction, or a selectedTab that
     * is none of the three URIs, does nothing.
     */
    public void moveTab(String way)
    {
        switch (way)
        {
            case "next":
                if (selectedTab == EllosCanso.getInstance().firstTabUri)
                {
                    secondTabView.performClick();
                } else if (selectedTab == EllosCanso.getInstance().secondTabUri)
                {
                    thirdTabView.performClick();
                } else if (selectedTab == EllosCanso.getInstance().thirdTabUri)
                {
                    firstTabView.performClick();
                }
                break;

            case "prev":
                if (selectedTab == EllosCanso.getInstance().firstTabUri)
                {
                    thirdTabView.performClick();
                } else if (selectedTab == EllosCanso.getInstance().secondTabUri)
                {
                    firstTabView.performClick();
                } else if (selectedTab == EllosCanso.getInstance().thirdTabUri)
                {
                    secondTabView.performClick();
                }
                break;
        }
    }

    /**
     * Highlights one tab, records its URI in selectedTab and scrolls the grid toward the last
     * book. Any tab string other than the second and third ids, including an unknown one, falls to
     * the default branch and selects the first tab. The early returns pass 0 to scrollGridTo,
     * which does nothing for a position that is not above zero, so the grid stays where it is.
     */
    public void selectTab(String tab, GridView grid)
    {
        int scrollPosition = 0;

        switch (tab)
        {
            case "kabiasCaera":

                // Click the second
                secondTabView.setBackgroundResource(biblia.en.audio.R.drawable.perdici_lanza);
                // A background resource of 0 clears the highlight, so only one tab shows it at a
                // time.
                thirdTabView.setBackgroundResource(0);
                firstTabView.setBackgroundResource(0);

                firstTabView.setTextColor(Color.WHITE);
                thirdTabView.setTextColor(Color.WHITE);
                secondTabView.setTextColor(getResources().getColor(biblia.en.audio.R.color.rllenadProdig));

                // Set before the range check, so the loader restarted after this call queries the
                // second tab's URI even when the grid is not scrolled.
                selectedTab = EllosCanso.getInstance().secondTabUri;

                // The last book is not in this tab
                if (lastBookIndex > itemCount)
                {
                    scrollGridTo(grid, 0);
                    return;
                }

                // scrollGridTo subtracts one, so a last book id of 5 selects position 4 in this
                // tab.
                scrollPosition = lastBookIndex;

                break;

            case "mcomerciFuistei":

                // Click the third
                thirdTabView.setBackgroundResource(biblia.en.audio.R.drawable.perdici_lanza);
                firstTabView.setBackgroundResource(0);
                secondTabView.setBackgroundResource(0);

                firstTabView.setTextColor(Color.WHITE);
                thirdTabView.setTextColor(getResources().getColor(biblia.en.audio.R.color.rllenadProdig));
                secondTabView.setTextColor(Color.WHITE);

                selectedTab = EllosCanso.getInstance().thirdTabUri;

                // The last book is not in this tab
                if (lastBookIndex < itemCount)
                {
                    scrollGridTo(grid, 0);
                    return;
                }

                // Turns the global id into an offset within the third tab. With itemCount 39 and
                // last book 45, the position is 6, which scrollGridTo turns into selection 5.
                scrollPosition = lastBookIndex - itemCount;

                break;

            // This case label falls through into default, so the saved first-tab id and any
            // unrecognised string behave the same.
            case "varameoInquie":

            default:

                // Click the first
                firstTabView.setBackgroundResource(biblia.en.audio.R.drawable.perdici_lanza);
                thirdTabView.setBackgroundResource(0);
                secondTabView.setBackgroundResource(0);

                firstTabView.setTextColor(getResources().getColor(biblia.en.audio.R.color.rllenadProdig));
                thirdTabView.setTextColor(Color.WHITE);
                secondTabView.setTextColor(Color.WHITE);

                selectedTab = EllosCanso.getInstance().firstTabUri;

                // The first tab scrolls to lastBookIndex without comparing it with itemCount.
                scrollPosition = lastBookIndex;

                break;
        }

        //Scroll to the last item selected
        scrollGridTo(grid, scrollPosition);
    }

    /**
     * Posts the scroll to run 500 ms later on the grid's message queue. For position 5 it selects
     * index 4 and smooth-scrolls index 3 to the top edge over 120 ms, leaving one item before the
     * selection in view. A position of 0 or less changes nothing.
     */
    public void scrollGridTo(final GridView grid, final int position)
    {
        if (grid != null)
        {
            grid.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (position > 0)
                    {
                        grid.setSelection(position - 1);
                        grid.smoothScrollToPositionFromTop(position - 2, 0, 120);
                    }
                }
            }, 500);
        }
    }

    /**
     * A cursor that has already been closed is not swapped in, so the grid keeps the cursor it
     * already shows.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data)
    {
        if (!data.isClosed())
        {
            adapter.swapCursor(data);
        }
    }

    /**
     * Replaces the default back action, since super is not called, and builds a fresh exit dialog
     * on every press. The three buttons choose between leaving, opening a store page and staying.
     */
    @Override
    public void onBackPressed()
    {
        exitDialog = new Dialog(this, biblia.en.audio.R.style.popupRationaleStyle);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout l = (LinearLayout) inflater.inflate(biblia.en.audio.R.layout.eternam_respue, null);

        Button yes = l.findViewById(biblia.en.audio.R.id.yes);
        Button more = l.findViewById(biblia.en.audio.R.id.more);
        Button no = l.findViewById(biblia.en.audio.R.id.no);
        ImageView closeButton = l.findViewById(biblia.en.audio.R.id.cruz_de_salir);

        exitDialog.setContentView(l);

        // Showing a dialog on an activity that is finishing can fail for lack of a valid window.
        // The dialog is skipped in that case, but the listeners below are still attached.
        if (hostActivity != null && !hostActivity.isFinishing())
        {
            exitDialog.show();
        }

        yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitDialog.dismiss();
                exitDialog.cancel();

                // handleExit runs only when all four hold: a positive exit count, extras allowed,
                // no purchase, and more than one activity counted by the application. Otherwise
                // the app is marked as not running and finishAffinity closes every activity in
                // this task. getApplication must be a SepamosMurio for the cast to work.
                if (exitCount > 0 && appUtils.canShowExtras(appContext) && !purchased && ((SepamosMurio) getApplication()).getActivityCount() > 1)
                {
                    appUtils.handleExit(exitCount, appContext, hostActivity);
                } else
                {
                    appUtils.setRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitDialog.dismiss();
                exitDialog.cancel();

                if (analytics != null)
                {
                    analytics.trackEvent(appContext, "Exit menu", "Button", "More");
                }

                // Opens the URI from a string resource with ACTION_VIEW, then closes the app the
                // same way as the yes button's else branch.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(biblia.en.audio.R.string.thaciaRecias)));
                startActivity(goToMarket);
                appUtils.setRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        // Only dismisses the dialog. Because the dialog is cancelable, back or an outside touch
        // also closes it.
        no.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitDialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (exitDialog != null)
                {
                    exitDialog.dismiss();
                }
            }
        });
    }

    /**
     * Order matters here: stored values are read before selectTab, and selectTab runs before
     * initLoader, so onCreateLoader sees the saved tab's URI. titleView gets its click listener
     * further down and is assigned only when an action bar exists.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(biblia.en.audio.R.layout.varone_danzand);

        // Both fields point at this activity, and the listeners, loader calls and dialogs below
        // use them.
        appContext = this;
        hostActivity = this;

        // Ads and Firebase setup each run only when the matching static flag on SepamosMurio is
        // false and canShowExtras allows it.
        if (!SepamosMurio.primaryInitialized && appUtils.canShowExtras(this))
        {
            appUtils.initMobileAds(appContext.getApplicationContext());
        }
        if (!SepamosMurio.secondaryInitialized && appUtils.canShowExtras(appContext))
        {
            appUtils.initFirebase(appContext.getApplicationContext());
        }
        appUtils.setupWindow(appContext, getWindow());

        firstTabView = findViewById(biblia.en.audio.R.id.varameoInquie);
        secondTabView = findViewById(biblia.en.audio.R.id.kabiasCaera);
        thirdTabView = findViewById(biblia.en.audio.R.id.mcomerciFuistei);

        // The string resource must hold a plain integer, or parseInt throws. When the count is
        // below 30 the tab bar is hidden.
        itemCount = Integer.parseInt(appContext.getString(biblia.en.audio.R.string.dcongreOfrez));

        LinearLayout tabBar = findViewById(biblia.en.audio.R.id.esecreAjena);
        if (itemCount < 30)
        {
            tabBar.setVisibility(View.GONE);
        }

        SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        prefs = appUtils.getPreferences(appContext, getClass().getSimpleName());

        // Copies the stored style name into a static field on SepamosMurio, or "DEFAULT" when none
        // is stored.
        SepamosMurio.selectedStyle = prefs.getString("pazketernDejara", "DEFAULT");

        fontSize = prefs.getInt("fontSize", 0);
        lastBookIndex = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "varameoInquie");
        int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        modeType = prefs.getInt("modType", 1);
        // Read from the default preferences, not from prefs, and later split on ':'. It needs
        // numbers on both sides of a colon.
        String verTime = defPreferences.getString("verTime", appUtils.getDefaultVerseTime());
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(biblia.en.audio.R.string.oefrainMatan)));
        purchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");

        // The permission results are stored in the default preferences under "pref_perm_*" keys on
        // every creation. The overlay flag is false below API 23, where canDrawOverlays does not
        // exist.
        boolean locationPermissionGranted = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean phoneStatePermissionGranted = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        boolean overlayPermissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(appContext);

        defPreferences.edit().putBoolean("pref_perm_location", locationPermissionGranted).apply();
        defPreferences.edit().putBoolean("pref_perm_state", phoneStatePermissionGranted).apply();
        defPreferences.edit().putBoolean("pref_perm_overlay", overlayPermissionGranted).apply();

        // With readAgain false, the XML defaults are applied only once and never overwrite stored
        // keys, so the permission flags written just above are kept.
        PreferenceManager.setDefaultValues(this, biblia.en.audio.R.xml.pref, false);

        prefsEditor = prefs.edit();

        AppCompatDelegate.setDefaultNightMode(modeType);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (!extras.isEmpty())
            {
                // getString returns null when "Ref" is missing, and the check below handles that
                // case.
                referrer = extras.getString("Ref");
            }
        }

        if (referrer == null || referrer.isEmpty())
        {
            referrer = "nulo";
        }

        if (analytics != null)
        {
            analytics.trackScreen(this, "Home");
        }

        // Only when coming from the splash or intro screens
        if (referrer.equals("Splash") || referrer.equals("IntroActivity"))
        {
            numRun++;
            prefs.edit().putInt("numRun", numRun).apply();

            // The daily verse alarm is scheduled once: only while isAlarm is 0 and the resource
            // flag is "1". isAlarm is then set to 1, so later runs skip this block.
            if (isAlarm == 0 && getResources().getString(biblia.en.audio.R.string.paprendLamenta).equals("1"))
            {
                String[] timing = verTime.split(":");
                // The stored time is split on ':' and rejoined as verseHour + ":" + verseMinute.
                // For "07:30" this passes on "7:30": the same order with any leading zeros dropped.
                int verseMinute = Integer.parseInt(timing[1]);
                int verseHour = Integer.parseInt(timing[0]);
                appUtils.scheduleVerseAlarm(1, verseHour + ":" + verseMinute, appContext, "day", "sucederjoacaz.DesdeDestr", 1, "verTime");
                prefs.edit().putInt("isAlarm", 1).apply();
            }

            // Shows the tool dialog on every even run: 2, 4, 6 and so on.
            if (numRun >= 2 && numRun % 2 == 0)
            {
                toolDialog = appUtils.showDialog(appContext, "tool");
            }

            // Every listed run number is odd, so the play dialog never shares a launch with the
            // even-run tool dialog. Run 3, for example, shows only the play dialog, and run 4 only
            // the tool dialog.
            if ((numRun == 3 || numRun == 5 || numRun == 7 || numRun == 11 || numRun == 15 || numRun == 19 || numRun == 23 || numRun == 27 || numRun == 33 || numRun == 39 || numRun == 45) && appUtils.canShowExtras(appContext))
            {
                if (referrer != null && analytics != null)
                {
                    playDialog = appUtils.showPlayDialog(appContext, this);
                }
            }
        }

        // Replaces the action bar title with an inflated view, and titleView is assigned only
        // inside this block.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(biblia.en.audio.R.layout.cantic_frondo, null);
            titleView = view.findViewById(biblia.en.audio.R.id.streintCampame);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0);

            titleView.setText(getResources().getString(biblia.en.audio.R.string.jatalayZgifx));
        }

        gridView = findViewById(biblia.en.audio.R.id.kverasResplan);
        gridView.setTextFilterEnabled(true);
        // Single choice mode lets the tapped item stay marked after v.setSelected in onItemClick.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Runs before initLoader, so selectedTab already holds the saved tab's URI when
        // onCreateLoader is called.
        selectTab(lastTab, gridView);

        // Starts loader 112 before the adapter is created. Its results are applied through
        // onLoadFinished, which uses adapter without a null check.
        androidx.loader.app.LoaderManager.getInstance(hostActivity).initLoader(112, null, this);
        adapter = new GridCursorAdapter(
                appContext, biblia.en.audio.R.layout.pensa_ejercit, null, fromColumns, toViewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        )
        {
        };

        gridView.setAdapter(adapter);

        // Each tab click animates the grid, saves the tab id, selects the tab and restarts the
        // loader, in that order.
        firstTabView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                appUtils.animateView(gridView, 1000);

                prefsEditor.putString("lastTab", "varameoInquie").apply();

                selectTab("varameoInquie", gridView);

                // Restarts loader 112 so that onCreateLoader builds a new loader for the selectedTab
                // that selectTab just set. That is why selectTab must run first.
                androidx.loader.app.LoaderManager.getInstance(hostActivity).restartLoader(112, null, LlegueMensaj.this);
            }
        });

        // Follows the same sequence with the second tab's id. The saved string must match a case
        // in selectTab, or the first tab is shown on the next start.
        secondTabView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                appUtils.animateView(gridView, 1000);

                prefsEditor.putString("lastTab", "kabiasCaera").apply();

                selectTab("kabiasCaera", gridView);

                androidx.loader.app.LoaderManager.getInstance(hostActivity).restartLoader(112, null, LlegueMensaj.this);
            }
        });

        thirdTabView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                appUtils.animateView(gridView, 1000);

                prefsEditor.putString("lastTab", "mcomerciFuistei").apply();

                selectTab("mcomerciFuistei", gridView);

                androidx.loader.app.LoaderManager.getInstance(hostActivity).restartLoader(112, null, LlegueMensaj.this);
            }
        });

        // id is the adapter's row id for the tapped item. It is cast to int, saved as "lastBook"
        // and passed as "Book" along with the text shown in the item. lastBookIndex is not updated
        // here, so tab scrolling uses the new value only after the next onCreate.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
                selectedBookView = v.findViewById(biblia.en.audio.R.id.dtrompColocac);

                String book = selectedBookView.getText().toString();

                prefsEditor.putInt("lastBook", (int) id);
                prefsEditor.apply();

                v.setSelected(true);

                Intent intent = new Intent(LlegueMensaj.this, ChaptersActivity.class);
                intent.putExtra("Book", (int) id);
                intent.putExtra("BookName", book);
                startActivity(intent);
            }
        });

        // Tracks the click and opens the play dialog, but only when analytics is non-null.
        titleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (analytics != null)
                {
                    analytics.trackEvent(appContext, "Home title", "Click", "Play");
                    playDialog = appUtils.showPlayDialog(appContext, LlegueMensaj.this);
                }
            }
        });

        // Maps horizontal swipes on the grid to moveTab, which clicks the neighbouring tab.
        gridView.setOnTouchListener(new SwipeTouchListener(LlegueMensaj.this)
        {
            @Override
            public void onSwipeNext()
            {
                moveTab("next");
            }

            @Override
            public void onSwipePrev()
            {
                moveTab("prev");
            }
        });

        appUtils.setup(SepamosMurio.getInstance());
    }

    /**
     * The store and video items stay visible only when appUtils enables them. In mode 2 the night
     * item gets an alternate title from resources.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(biblia.en.audio.R.menu.hambre_gibeton, menu);

        MenuItem menuNight = menu.findItem(biblia.en.audio.R.id.menu_night);
        MenuItem menuStore = menu.findItem(biblia.en.audio.R.id.menu_store);
        MenuItem menuVideo = menu.findItem(biblia.en.audio.R.id.menu_video);

        if (!appUtils.isMenuEnabled(appContext, "str"))
        {
            menuStore.setVisible(false);
        }

        if (!appUtils.isMenuEnabled(appContext, "vid"))
        {
            menuVideo.setVisible(false);
        }

        if (modeType == 2)
        {
            menuNight.setTitle(getResources().getString(biblia.en.audio.R.string.xgihonPonemos));
        }

        return true;
    }

    /**
     * Marks the activity inactive, detaches the adapter and its cursor, and dismisses any dialog
     * this screen created. A dialog still showing when its activity is destroyed leaks its window.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        appUtils.setActivityState(false, this);
        extraData = null;

        if (gridView != null)
        {
            gridView.setAdapter(null);
        }
        if (adapter != null)
        {
            adapter.swapCursor(null);
        }
        if (adapterListener != null)
        {
            adapterListener = null;
        }
        if (exitDialog != null)
        {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (playDialog != null)
        {
            playDialog.dismiss();
            playDialog.cancel();
        }
        if (toolDialog != null)
        {
            toolDialog.dismiss();
            toolDialog.cancel();
        }

        // This clears "ExtraData" in the "BiblePreferences" file, the one store that
        // appUtils.getPreferences returns for every name, so prefs sees it too.
        getApplicationContext().getSharedPreferences("BiblePreferences", MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }

    /**
     * Branches that act on their own return early. The others set intent and reach the single
     * startActivity at the end. Unknown ids return true without doing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Intent intent = null;

        if (id == biblia.en.audio.R.id.menu_share)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Share app");
            }

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(biblia.en.audio.R.string.nestasInmor));
            // The shared text ends with a store link built from this app's package name.
            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(biblia.en.audio.R.string.payunamoParien) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            share.setType("text/plain");
            intent = Intent.createChooser(share, getResources().getString(biblia.en.audio.R.string.cenconCincue));
        } else if (id == biblia.en.audio.R.id.menu_feedback)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Feedback");
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getResources().getString(biblia.en.audio.R.string.sabsaloLloran) });
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                    biblia.en.audio.R.string.isiguiSobre) + ": " + getPackageName());

            // The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL must be a
            // String array.
            intent.setType("message/rfc822");

            intent = Intent.createChooser(intent, getResources().getString(biblia.en.audio.R.string.nlabanRecur));
        } else if (id == biblia.en.audio.R.id.menu_rateus)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Rate Us");
            }

            appUtils.rateApp(appContext);

            return true;
        } else if (id == biblia.en.audio.R.id.menu_night)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Night");
            }

            // Any modeType other than 1 switches to mode 1; only mode 1 switches to 2. The new
            // mode is saved before recreate(), so onCreate reads it back and applies it through
            // AppCompatDelegate.setDefaultNightMode.
            if (modeType == 2 || modeType != 1)
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modeType = 1;
            } else
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modeType = 2;
            }

            prefs.edit().putInt("modType", modeType).apply();

            recreate();

            return true;
        } else if (id == biblia.en.audio.R.id.menu_fav)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Favorites");
            }
            intent = new Intent(this, FavoritesActivity.class);
        } else if (id == biblia.en.audio.R.id.menu_high)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Marked");
            }
            intent = new Intent(this, TraerTiempos.class);
        } else if (id == biblia.en.audio.R.id.menu_more)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "More apps");
            }

            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getResources().getString(biblia.en.audio.R.string.thaciaRecias)));
        } else if (id == biblia.en.audio.R.id.menu_notes)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Notes");
            }
            intent = new Intent(this, NotesActivity.class);
        } else if (id == biblia.en.audio.R.id.menu_settings)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Settings");
            }
            intent = new Intent(this, SettingsActivity.class);
        } else if (id == biblia.en.audio.R.id.menu_ads)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Remove ads");
            }

            // When either string resource is empty, the item does nothing and SubscribeActivity is
            // not opened.
            if (getResources().getString(biblia.en.audio.R.string.ementirRespues).equals("") || getResources().getString(R.string.fhipocrAlime).equals(""))
            {
                return true;
            }

            intent = new Intent(this, SubscribeActivity.class);
        } else if (id == biblia.en.audio.R.id.menu_store)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Store");
            }

            appUtils.openSection(appContext, "str");

            return true;
        } else if (id == biblia.en.audio.R.id.menu_video)
        {
            if (analytics != null)
            {
                analytics.trackEvent(appContext, "Home menu", "Click", "Video");
            }

            appUtils.openSection(appContext, "vid");

            return true;
        } else
        {
            return true;
        }

        // Only reached with intent set, because every branch that leaves intent null returns
        // first.
        startActivity(intent);

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * finish() does not return from this method, so the font scale and extra data steps below
     * still run on a blocked start.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (appUtils.isBlocked(this))
        {
            finish();
        }

        // Float.parseFloat accepts the trailing f, so fontSize 0 gives "1.0f", which parses to
        // 1.0, and fontSize 5 gives 1.5.
        String format = "1." + fontSize + "f";
        appUtils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(format));

        // Open the screen requested through the stored extra data
        if (extraData != null && !extraData.equals(""))
        {
            Intent intent = null;

            // An unknown value leaves intent null, so it stays stored and is checked again on
            // every resume.
            switch (extraData)
            {
                case "Daily":
                    intent = new Intent(appContext, VerseShareActivity.class);
                    // The list order is 0 chapter count, 1 text, 2 book id, 3 book name, 4 verse,
                    // 5 chapter, 6 resource id, 7 background image. An empty list still opens
                    // VerseShareActivity, just without extras.
                    ArrayList<String> verseData = appUtils.getDailyVerse(appContext);
                    if (verseData.size() > 0)
                    {
                        int chapQuant = Integer.parseInt(verseData.get(0));
                        String vText = verseData.get(1);
                        int bookNumber = Integer.parseInt(verseData.get(2));
                        String bookName = verseData.get(3);
                        int vNumber = Integer.parseInt(verseData.get(4));
                        int chNumber = Integer.parseInt(verseData.get(5));
                        int resId = Integer.parseInt(verseData.get(6));
                        int imgBg = Integer.parseInt(verseData.get(7));

                        intent.putExtra("ChapQuant", chapQuant);
                        intent.putExtra("v_text", vText);
                        intent.putExtra("b_name", bookName);
                        intent.putExtra("v_number", vNumber);
                        intent.putExtra("c_number", chNumber);
                        intent.putExtra("b_id", bookNumber);
                        intent.putExtra("imgBg", imgBg);
                        intent.putExtra("from", "daily");
                    }
                    break;

                case "Random":
                    intent = new Intent(appContext, VerseShareActivity.class);
                    break;

                case "Notes":
                    intent = new Intent(appContext, NotesActivity.class);
                    break;

                case "Favorites":
                    intent = new Intent(appContext, FavoritesActivity.class);
                    break;

                case "Settings":
                    intent = new Intent(appContext, SettingsActivity.class);
                    break;
            }

            if (intent != null)
            {
                // Clears both the field and the stored value before launching, so coming back to
                // this screen does not open the same screen again.
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs the same blocked check as onResume, so a blocked state closes the screen as soon as it
     * becomes visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (appUtils.isBlocked(this))
        {
            finish();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Ignores id and args. Without a projection, selection or sort order, the CursorLoader returns
     * every column and row the URI gives, in its own order.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (selectedTab == null)
        {
            selectedTab = EllosCanso.getInstance().firstTabUri;
        }

        return new androidx.loader.content.CursorLoader(
                hostActivity, selectedTab, null, null, null, null
        );
    }
}
