/*
 * Opens VersesActivity on chapters of Genesis and checks which ads the area under the verses asks
 * for, in what order, and where that sequence ends. AppRun.failedAds reports the ads that failed
 * in turn. bannerUrl reads what the banner WebView last loaded. The ad settings come either from
 * the served configuration, reached by walking the app from launch through the book and chapter
 * grids, or from storeAds writing the two preference keys directly. tearDown turns off the paid
 * billing answer and the configuration server that individual tests switch on.
 */
package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;
import billing.BillingClient;
import server.ConfigServer;

/**
 * The ad area under a chapter: the chain of stand-in ads that fill nothing, ending on the web
 * banner; the format and AdMob mode the splash stores; offline, purchased and "noBanner".
 */
@RunWith(RobolectricTestRunner.class)
public class VersesAdsTest {

    /**
     * The page the banner WebView must end on, and the one URL its client lets load in place.
     */
    private static final String BANNER = "http://127.0.0.1:8077/a/biblia.en.audio.banner.html";

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        context = RuntimeEnvironment.getApplication();
        BibleDatabase.getInstance(context).startSetup();
        // Lets the queued database setup finish before any chapter opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        BillingClient.setAnswerPaid(false);
        ConfigServer.stop();
    }

    // Genesis at a chapter, as the chapters screen opens it
    private Activity openChapter(int chapter) throws Exception {
        // The log is cleared just before opening, so the ads read afterwards are this chapter's.
        ShadowLog.clear();
        return AppRun.open(new Intent(context, VersesActivity.class).putExtra("Book", 1)
                .putExtra("Chap", chapter).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis"));
    }

    // the format and AdMob mode as the splash stores them from the configuration
    private void storeAds(int format, int admobMode) {
        // commit writes before it returns, so the chapter opened next reads both values.
        AppHelper.INSTANCE.getPreferences(context, "SegundoPerdona").edit()
                .putInt("natives", format).putInt("nat", admobMode).commit();
    }

    private static String bannerUrl(Activity verses) {
        WebView web = verses.findViewById(R.id.jvictorAumen);
        // Null when the layout has no banner WebView, which is how a collapsed area shows up here.
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void aChapterFromTheBookGridEndsOnTheWebBannerWhoseLinksOpenOutside() throws Exception {
        // Serves the default configuration folder, so the launch below reads its ad settings from
        // there.
        ConfigServer.start(ConfigServer.DEFAULT_FOLDER);
        Activity home = AppRun.launch();
        GridView books = home.findViewById(R.id.kverasResplan);
        // The grids fill asynchronously, so each click waits for a first child.
        AppRun.idleUntil(() -> books.getChildCount() > 0);
        shadowOf(books).performItemClick(0);
        Activity chapters = AppRun.open(shadowOf(home).getNextStartedActivity());
        GridView grid = chapters.findViewById(R.id.ifirmesVitupe);
        AppRun.idleUntil(() -> grid.getChildCount() > 0);
        shadowOf(grid).performItemClick(0);
        // Cleared after the home and chapter screens, so only ads asked for by the verses screen
        // are counted.
        ShadowLog.clear();
        Activity verses = AppRun.open(shadowOf(chapters).getNextStartedActivity());

        // served "natives" 1 and "nat" 1: Facebook, AdMob native, AdMob banner, twice, then the web banner
        assertEquals(Arrays.asList("Facebook / Native", "Admob / Native", "Admob / Banner",
                "Facebook / Native", "Admob / Native", "Admob / Banner"), AppRun.failedAds());
        WebView web = verses.findViewById(R.id.jvictorAumen);
        assertEquals(BANNER, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, verses.findViewById(R.id.ienseneSacasen).getVisibility());

        // the banner page loads in place, a link on it opens outside
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BANNER));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        Intent link = shadowOf(verses).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/", link.getDataString());
    }

    @Test
    public void theFormatPicksWhereTheChainStarts() throws Exception {
        // The first failed ad expected for each format from 0 to 3. Null means no ad network was
        // asked.
        String[] firstAsked = {"Facebook / Native", "Facebook / Native", "Admob / Native", null};
        for (int format = 0; format <= 3; format++) {
            storeAds(format, 1);
            Activity verses = openChapter(format + 1);
            List<String> failed = AppRun.failedAds();
            // 0 collapses the area, its banner view with it; 3 is the web banner without any ad network
            assertEquals(format == 0 ? View.GONE : View.VISIBLE, verses.findViewById(R.id.ienseneSacasen).getVisibility());
            assertEquals(format == 0 ? null : BANNER, bannerUrl(verses));
            assertEquals(firstAsked[format], failed.isEmpty() ? null : failed.get(0));
        }
    }

    @Test
    public void theChainGivesUpOnTheNetworksAfterSixFailures() throws Exception {
        // AdMob mode 0 skips the AdMob native ad: Facebook and the AdMob banner take turns
        storeAds(1, 0);
        // Six failures end the sequence. With two networks left, each is asked three times before
        // the web banner loads.
        Activity verses = openChapter(1);
        assertEquals(Arrays.asList("Facebook / Native", "Admob / Banner", "Facebook / Native",
                "Admob / Banner", "Facebook / Native", "Admob / Banner"), AppRun.failedAds());
        assertEquals(BANNER, bannerUrl(verses));
    }

    @Test
    public void offlineNoAdIsAsked() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity service reports a disconnected Wi-Fi network as the active one.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity verses = openChapter(1);
        // Offline, no ad is asked for and the banner view loads nothing.
        assertTrue(AppRun.failedAds().isEmpty());
        assertNull(bannerUrl(verses));
    }

    @Test
    public void aPaidSubscriptionFromRemoveAdsHidesTheAreaOnTheNextChapter() throws Exception {
        Activity verses = openChapter(1);
        // Before the purchase, the chapter does ask for ads.
        assertFalse(AppRun.failedAds().isEmpty());
        shadowOf(verses).clickMenuItem(R.id.menu_ads);
        Activity subscribe = AppRun.open(shadowOf(verses).getNextStartedActivity());
        // Set before the buy button is pressed; tearDown sets it back to unpaid.
        BillingClient.setAnswerPaid(true);
        subscribe.findViewById(R.id.subscribe_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only a chapter opened after the purchase shows the change: area gone, no ad asked, no
        // banner.
        verses = openChapter(2);
        assertEquals(View.GONE, verses.findViewById(R.id.ienseneSacasen).getVisibility());
        assertTrue(AppRun.failedAds().isEmpty());
        assertNull(bannerUrl(verses));
    }

    @Test
    public void noBannerHidesTheArea() throws Exception {
        // noBanner lives in the preference file named VersesActivity, apart from the file storeAds
        // writes.
        AppHelper.INSTANCE.getPreferences(context, "VersesActivity").edit().putBoolean("noBanner", true).commit();
        Activity verses = openChapter(1);
        assertEquals(View.GONE, verses.findViewById(R.id.ienseneSacasen).getVisibility());
        assertTrue(AppRun.failedAds().isEmpty());
    }
}
