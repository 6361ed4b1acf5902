/*
 * Checks the ad area of the share screen, opened the way a chapter's verse sheet opens it for
 * Genesis 1:1. With ad preferences set, the failed ad requests that AppRun collects are counted
 * until the web banner shows. Links tapped in the banner must leave the WebView. Offline, or once
 * isPurchased is stored, the screen must ask for no ad and leave both the banner and the native
 * container empty. Each test resets AppRun and completes the database setup first.
 */
package biblia.en.audio.share;

import static org.junit.Assert.assertEquals;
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
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;

/**
 * The share screen's ad area: its chain ends on the web banner; offline or purchased, nothing
 * is asked and the area stays empty.
 */
@RunWith(RobolectricTestRunner.class)
public class VerseShareAdsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        context = RuntimeEnvironment.getApplication();
        BibleDatabase.getInstance(context).startSetup();
        // Idling lets the database setup finish before the screen reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Genesis 1:1 as a chapter's verse sheet opens the share screen
    private Activity openShare() throws Exception {
        // Clearing ShadowLog leaves only this opening's entries in the log.
        ShadowLog.clear();
        return AppRun.open(new Intent(context, VerseShareActivity.class).putExtra("ChapQuant", 50)
                .putExtra("v_text", "In the beginning God created the heaven and the earth.").putExtra("b_name", "Genesis")
                .putExtra("v_number", 1).putExtra("c_number", 1).putExtra("b_id", 1).putExtra("imgBg", 0)
                .putExtra("ref", "Verses").putExtra("from", "verse"));
    }

    @Test
    public void theChainEndsOnTheWebBannerWhoseLinksOpenOutside() throws Exception {
        // commit() writes synchronously, so the screen reads these ad settings when it opens.
        AppHelper.INSTANCE.getPreferences(context, "SegundoPerdona").edit().putInt("natives", 2).putInt("nat", 1).commit();
        Activity share = openShare();

        // Six requests fail in turn, the first being the native ad, before the chain reaches the
        // web banner.
        assertEquals(6, AppRun.failedAds().size());
        assertEquals("Admob / Native", AppRun.failedAds().get(0));
        WebView web = share.findViewById(R.id.kdormiJohanan);
        // The banner page is loaded from the local test server.
        assertEquals("http://127.0.0.1:8077/a/biblia.en.audio.banner.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        // true means the WebView does not load the link itself; an outside activity is started
        // with its address instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        assertEquals("https://www.example.org/", shadowOf(share).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineOrPurchasedNoAdIsAsked() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes the device look offline; the old value is kept so the second
        // case runs online again.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertNoAd(openShare());

        shadowOf(manager).setActiveNetworkInfo(online);
        // Back online, a stored purchase alone must keep ads away.
        AppHelper.INSTANCE.getPreferences(context, "SubscribeActivity").edit().putBoolean("isPurchased", true).commit();
        assertNoAd(openShare());
    }

    private void assertNoAd(Activity share) {
        // An empty list shows that no request was made, not that every request failed.
        assertTrue(AppRun.failedAds().isEmpty());
        WebView web = share.findViewById(R.id.kdormiJohanan);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        // The native container must have no children either.
        assertEquals(0, ((ViewGroup) share.findViewById(R.id.ccompuComien)).getChildCount());
    }
}
