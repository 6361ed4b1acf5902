/*
 * Shows one Bible verse over a background image, lets the user shuffle it or share it as a
 * captured image, and fills a banner area with ads. onCreate takes the verse from the launching
 * extras, from saved state or from a random database row, then posts a runnable that sizes the
 * verse text and the ad layouts to the measured banner height. The ad loaders form a fallback
 * chain: each one hands over to another when it fails or is unavailable, and most of these
 * hand-overs raise adStep. Once adStep passes 6, whichever loader runs next shows a web banner
 * instead. Share buttons go through rdignaXujkt to shareImage, which may first ask for storage
 * permission and then resumes through the EasyPermissions callbacks.
 */
package biblia.en.audio.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import base.BaseActivity;

import biblia.en.audio.SepamosMurio;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.VerseTextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

import app.bible.BibleDatabase;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implementing PermissionCallbacks lets EasyPermissions.onRequestPermissionsResult, called from
 * onRequestPermissionsResult below, report back to onPermissionsGranted or onPermissionsDenied
 * with the request code that shareImage chose.
 */
public class VerseShareActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks {

    // context & host
    private Context context;
    /**
     * Same object as context, kept under the AppCompatActivity type for helper calls that take an
     * activity: the banner ad size, opening a chapter, and the tag used when closing the database.
     */
    private AppCompatActivity activityHost;

    /**
     * Launch source read from the extras. The value "call" makes onCreate pick a random verse and
     * makes the back button close the whole task with finishAffinity.
     */
    private String from;
    /**
     * Read from the extras or saved state and written back in onSaveInstanceState; nothing else in
     * this class reads it.
     */
    private String ref;

    // verse data
    private String verseText;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    /**
     * Background choice handed to helper.backgroundDrawable. It comes from the extras, saved state
     * or helper.randomBackground, and it is stored in onSaveInstanceState.
     */
    private int imageBg;
    /**
     * Number of chapters in the verse's book, passed to helper.openChapter when the verse or its
     * reference is tapped.
     */
    private int chapterCount;

    // verse details
    private String verseRef;
    /**
     * File name for the saved share image, built once in onCreate from the package name and the
     * verse's numbers.
     */
    private String imageName;

    // ui components
    private TextView referenceTextView;
    private VerseTextView verseTextView;
    private RelativeLayout rootLayout;
    private LinearLayout bannerContainer;
    private LinearLayout nativeAdContent;
    /**
     * Set only by showWebBanner and null until that path runs, which is why onPause, onResume and
     * onDestroy test it first.
     */
    private WebView webView;

    // helpers
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper helper          = AppHelper.INSTANCE;
    private BibleDatabase database;
    /**
     * Last row returned by database.getRandomBless: five strings that are read by index in
     * onCreate and on shuffle.
     */
    private ArrayList<String> verseList;

    /**
     * True below Lollipop, where onCreate uses the alternate layout and the shuffle button gets
     * the low-API image.
     */
    private boolean lowApi;

    // ad management
    private int adStep = 1;
    private NativeAdLayout     nativeAdLayout;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private NativeAdView       nativeAdView;
    private NativeAd           nativeAd;
    private NativeAdListener   nativeAdListener;
    private MediaView          primaryMediaView;
    private MediaView          secondaryMediaView;
    private AdView adView;

    // font & scaling
    private int fontSize;
    /**
     * Base verse text size in sp. It is 15 until the posted runnable replaces it with a value from
     * the banner height, and helper.fitTextSize then adjusts that value for the text.
     */
    private int textSizeSp;

    /**
     * Layout ids for the AdMob native view (itemLayout) and the Facebook native view (adLayout).
     * onCreate sets defaults and the posted runnable swaps them by banner height, so an ad that
     * arrives after the runnable has run uses the height-matched layout.
     */
    private int itemLayout, adLayout;
    /**
     * Kept so that onPause and onDestroy can remove the posted sizing callback from
     * bannerContainer's queue if it has not run yet.
     */
    private Runnable updateRunnable;

    // verse was picked at random (call screen or no input)
    private boolean fromCall;

    /**
     * Last-resort banner. When online, it shows the WebView and loads a page named after the
     * package; the client keeps that page inside the view and hands other web or market links to
     * helper.openUrl. When offline, nothing happens.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebBanner()
    {
        if (helper.isOnline(context))
        {
            webView = findViewById(R.id.kdormiJohanan);

            if (webView != null) {
                webView.setVisibility(View.VISIBLE);

                // Hardware layer from KitKat on, software layer below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                WebSettings webSettings = webView.getSettings();

                // The third-party cookie setting exists only from Lollipop, so older versions skip
                // the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Links ending in .banner.html, and schemes other than http, https and
                        // market, return false so the WebView loads them itself. The banner page
                        // therefore stays in place while the links it opens leave the app.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) && !url.endsWith(".banner.html")) {
                            helper.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // The page address is a resource base string, then "a/", then the package name
                // with the .banner.html suffix that the client above keeps in the view.
                final String bannerUrl = getResources().getString(R.string.cabundAprendi)
                        + "a/" + getPackageName() + ".banner.html";
                webView.loadUrl(bannerUrl);
            }
        }
    }

    /**
     * Facebook rung of the ad chain, used while adStep is 6 or less. If the Facebook availability
     * check, the SepamosMurio flag and the container all pass, it starts an asynchronous native
     * load; the listener either fills nativeAdLayout or, on error, raises adStep and tries the
     * AdMob native loader. If any check fails, it raises adStep and goes to that loader at once.
     */
    private void loadFacebookNativeAd()
    {
        if (adStep <= 6)
        {
            if (helper.isFacebookAvailable(context) && SepamosMurio.facebookAdsEnabled &&
                    bannerContainer != null) {

                // A new NativeAd replaces any earlier one in the field, and onDestroy releases
                // whichever one is current.
                nativeAd = new NativeAd(context, getString(R.string.tbaaltaSiglo));

                nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // click native
                        analytics.trackEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // load native
                        if (nativeAd != null) {
                            // Clears any earlier view registration before the freshly inflated
                            // views are registered below.
                            nativeAd.unregisterView();
                            nativeAdLayout = findViewById(R.id.fcampoCodic);
                            nativeAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(VerseShareActivity.this);
                            // Inflated with adLayout as it stands when the ad arrives, so the
                            // runnable's height-based choice applies if the runnable has already
                            // run. attachToRoot is false because addView follows.
                            nativeAdContent = (LinearLayout) inflater.inflate(adLayout, nativeAdLayout, false);

                            // Guards the inflate result and the looked-up layout before any child
                            // view is filled.
                            if (nativeAdContent != null && nativeAdLayout != null) {
                                nativeAdLayout.addView(nativeAdContent);

                                // init ad content views
                                primaryMediaView = nativeAdContent.findViewById(R.id.jmoriraSepulta);
                                TextView advertiserNameText = nativeAdContent.findViewById(R.id.wabiertoAbigar);
                                TextView adContentText = nativeAdContent.findViewById(R.id.emeridioDesarra);
                                secondaryMediaView = nativeAdContent.findViewById(R.id.native_ad_media);
                                Button cta = nativeAdContent.findViewById(R.id.brebeldiSolemn);

                                // show data
                                advertiserNameText.setText(nativeAd.getAdvertiserName());
                                adContentText.setText(nativeAd.getAdBodyText());
                                cta.setText(nativeAd.getAdCallToAction());

                                // The AdChoices container is looked up in the activity layout
                                // rather than in the inflated ad. removeAllViews before adding
                                // stops repeated loads from stacking icons.
                                LinearLayout nativeAdChoicesContainer = findViewById(R.id.rolivasAmonton);

                                // init ad choices
                                AdOptionsView adOptionsView = new AdOptionsView(VerseShareActivity.this, nativeAd, nativeAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.xderredHerido));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);

                                // add ad choices to it's container
                                nativeAdChoicesContainer.removeAllViews();
                                nativeAdChoicesContainer.addView(adOptionsView, 0);

                                // register the native ad clickable views
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(primaryMediaView); // cover or icon
                                clickableViews.add(advertiserNameText);
                                clickableViews.add(adContentText);
                                // Only these four views respond to taps. In the registration call,
                                // the secondary media view fills the media slot and the primary
                                // one fills the icon slot.
                                clickableViews.add(cta);

                                // register a view group for interaction
                                nativeAd.registerViewForInteraction(nativeAdContent,
                                        secondaryMediaView/*mediaView*/,
                                        primaryMediaView/*cover or icon*/,
                                        clickableViews);
                            }
                        } else {
                            // error
                            analytics.trackEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            // Reached when the ad field is null at callback time. Unlike onError,
                            // this branch moves to the AdMob loader without raising adStep.
                            bannerContainer.removeView(nativeAdContent);
                            loadAdmobNativeAd();
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // error
                        analytics.trackEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        bannerContainer.removeView(nativeAdContent);
                        // Raising the step before calling the next loader moves a run of failures
                        // toward the web banner once adStep exceeds 6.
                        advanceAdStep();
                        loadAdmobNativeAd();
                    }
                };

                // The listener is attached through the load config. loadAd returns at once, and
                // the result arrives later through the callbacks above.
                NativeAdBase.NativeLoadAdConfig loadAdConfig = nativeAd
                        .buildLoadAdConfig()
                        .withAdListener(nativeAdListener).build();

                nativeAd.loadAd(loadAdConfig);
            }
            else {
                // Facebook unavailable, disabled, or no container: count the skip and try AdMob
                // native.
                advanceAdStep();
                loadAdmobNativeAd();
            }
        }
        else {
            // More than six steps: stop cycling through networks and show the web banner.
            showWebBanner();
        }
    }

    /**
     * Captures the given view as a bitmap and has helper.saveImage store it under imageName
     * together with verseRef and verseText, passing stylize through unchanged. It returns the
     * resulting Uri, which shareImage checks for null before attaching.
     */
    private Uri createShareUri(View view, boolean stylize)
    {
        Bitmap screenShot = helper.captureView(view);
        return helper.saveImage(context, screenShot, stylize, verseRef, verseText, imageName, "", true);
    }

    /**
     * Builds the EasyPermissions request with the localized rationale texts and the popup style.
     * The request code travels back to the grant or denial callback, so the matching share can be
     * run again.
     */
    private PermissionRequest buildRationale(int requestCode, String permission)
    {
        return new PermissionRequest
                .Builder(this, requestCode, permission)
                .setRationale(context.getString(R.string.ucastigEscorpi))
                .setPositiveButtonText(context.getString(R.string.aconseCalzonc))
                .setNegativeButtonText(context.getString(R.string.kdestiSinai))
                .setTheme(R.style.popupRationaleStyle).build();
    }

    /**
     * AdMob native rung. When AdMob is enabled and the container exists, mode 1 from
     * helper.getAdmobMode loads a native ad into bannerContainer, and any other mode goes to the
     * banner loader. With AdMob off or no container, it raises adStep and returns to the Facebook
     * loader. Past step 6, it shows the web banner.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        if (adStep <= 6)
        {
            if (SepamosMurio.admobAdsEnabled &&
                    bannerContainer != null) {

                if (helper.getAdmobMode(context) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(context, getString(R.string.xcreacMemoria));

                    builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                            // load admob native
                            boolean isDestroyed = false;
                            // isDestroyed exists only from API 17, so on older versions only the
                            // finishing and configuration-change checks guard this late callback.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                isDestroyed = isDestroyed();
                            }
                            if (isDestroyed || isFinishing() || isChangingConfigurations()) {
                                // the activity is gone, so the new ad is disposed of
                                nativeAd.a();
                                return;
                            }
                            // clean up the previous ad before replacing it
                            if (admobNativeAd != null) {
                                admobNativeAd.a();
                            }
                            admobNativeAd = nativeAd;
                            // Inflated from itemLayout as it stands when the ad arrives. The
                            // container is emptied before the new view goes in, so only one ad
                            // view shows.
                            nativeAdView =
                                    (NativeAdView) getLayoutInflater()
                                            .inflate(itemLayout, null);
                            helper.populateNativeAdView(nativeAd, nativeAdView, true);
                            bannerContainer.removeAllViews();
                            bannerContainer.addView(nativeAdView);
                        }
                    });

                    VideoOptions videoOptions = new VideoOptions.Builder().b(true).a();

                    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).a();

                    builder.withNativeAdOptions(adOptions);

                    AdRequest.Builder request = new AdRequest.Builder();

                    // The location comes from the shared SepamosMurio field and is added only when
                    // present; a null value leaves the request without one.
                    Location myLocation = SepamosMurio.location;
                    if (myLocation != null) {
                        request.setLocation(myLocation);
                    }

                    builder.withAdListener(new AdListener() {

                        // The click and close overrides only log analytics events. Only the
                        // failure callback moves the chain forward.
                        @Override
                        public void N() {
                            // click native
                            analytics.trackEvent(context, "Admob", "Native", "Click");
                        }

                        // On failure, the step is raised and the chain moves on to the AdMob
                        // banner rather than back to Facebook.
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // error
                            bannerContainer.removeView(nativeAdView);
                            analytics.trackEvent(context, "Admob", "Native", "Error: " + loadAdError.toString());
                            advanceAdStep();
                            loadAdmobBanner();
                        }

                        @Override
                        public void n() {
                            // closed native
                            analytics.trackEvent(context, "Admob", "Native", "Closed");
                        }

                    }).a().loadAd(request.c());
                } else {
                    // Any mode other than 1 skips the native ad and loads the banner, without
                    // counting a step.
                    loadAdmobBanner();
                }
            }
            else {
                // AdMob off or no container: count the skip and hand back to Facebook, which
                // either loads or counts its own skip. If both stay unavailable, the two loaders
                // keep raising adStep until it passes 6 and the web banner shows.
                advanceAdStep();
                loadFacebookNativeAd();
            }
        }
        else {
            showWebBanner();
        }
    }

    /**
     * Shares the verse through ACTION_SEND. shareAction ("all", "fb", "wp", "ig") can limit the
     * intent to one app, and a screenshot of view is attached when some activity matches the
     * intent. If a stylized share on API 28 or lower lacks write permission, it asks first and
     * returns; the callbacks then call it again with the action mapped back from the request code.
     */
    private void shareImage(View view, boolean stylize, String shareAction)
    {
        final String storagePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // request code that the permission callbacks map back to this share action
        int shareRequestCode;

        // Worked case: "ig" has no case of its own and gets 15 from default, which both callbacks
        // turn back into "ig".
        switch (shareAction)
        {
            case "all":
                shareRequestCode = 12;
                break;
            case "fb":
                shareRequestCode = 13;
                break;
            case "wp":
                shareRequestCode = 14;
                break;
            default:
                shareRequestCode = 15;
                break;
        }

        // request write ext permission
        if (stylize && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !EasyPermissions.hasPermissions(context, storagePermission))
        {
            EasyPermissions.requestPermissions(
                    buildRationale(shareRequestCode, storagePermission));
            // the share runs once the user has answered: a grant shares the stylized image, a
            // denial the plain one (stylize false), and neither asks again
            return;
        }

        // The text part is built by the helper under the "Other" label, from the book name, the
        // chapter and verse numbers as strings, and the verse text.
        String shareText = helper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        // Starts as image/jpeg so that the activity query below looks for apps that accept images.
        intent.setType("image/jpeg");

        String targetPackage = null;

        // A branch limits the intent to one package only when its helper check passes; otherwise
        // the intent stays open to any matching app. "all" has no case, so it is never limited.
        switch (shareAction)
        {
            case "fb":
                if (helper.isFacebookAvailable(context)) {
                    if (analytics != null) {
                        analytics.trackEvent(context, "After", "Share image", "Facebook");
                    }
                    // Tries four Facebook app packages in order and targets the first one
                    // installed.
                    if (helper.isAppInstalled(context, "com.facebook.katana")) {
                        targetPackage = "com.facebook.katana";
                    } else if (helper.isAppInstalled(context, "com.facebook.orca")) {
                        targetPackage = "com.facebook.orca";
                    } else if (helper.isAppInstalled(context, "com.facebook.android")) {
                        targetPackage = "com.facebook.android";
                    } else if (helper.isAppInstalled(context, "com.facebook.lite")) {
                        targetPackage = "com.facebook.lite";
                    }
                    // If none of the four packages is installed, targetPackage stays null and
                    // setPackage(null) leaves the chooser unrestricted.
                    intent.setPackage(targetPackage);
                }
                break;
            case "wp":
                // WhatsApp is targeted only when the helper reports it installed, and it uses one
                // fixed package with no fallback list.
                if (helper.isWhatsAppInstalled(context)) {
                    try {
                        if (analytics != null) {
                            analytics.trackEvent(context, "After", "Share image", "Whatsapp");
                        }
                        targetPackage = "com.whatsapp";
                        intent.setPackage(targetPackage);
                    } catch (android.content.ActivityNotFoundException ignored) {
                    }
                }
                break;
            case "ig":
                if (helper.isInstagramAvailable(context)) {
                    try {
                        if (analytics != null) {
                            analytics.trackEvent(context, "After", "Share image", "Instagram");
                        }
                        targetPackage = "com.instagram.android";
                        intent.setPackage(targetPackage);
                    } catch (android.content.ActivityNotFoundException ignored) {
                    }
                }
                break;
        }

        String shareTypeTitle = context.getResources().getString(R.string.fesclaMomento);

        // save screenshot
        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            // A screenshot is made only when at least one activity accepts the image intent, so no
            // file is written for a share that falls back to text. A null Uri leaves the intent
            // with only the text extra under the image type.
            Uri screenShotUri = createShareUri(view, stylize);
            if(screenShotUri != null) {
                // got a screenshot
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, screenShotUri);
            }
        } else {
            // No activity accepts the image intent: switch to plain text so the share can still
            // carry the verse text.
            intent.setType("text/plain");
        }

        // share it
        try {
            // A missing target is caught, so a failed launch ends the share attempt without
            // leaving the screen.
            startActivity(Intent.createChooser(intent, shareTypeTitle));
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }

    /**
     * adStep starts at 1, only grows, and is never reset while the activity lives. Every loader
     * compares it with 6, so enough counted failures end the chain in the web banner.
     */
    private void advanceAdStep()
    {
        adStep++;
    }

    /**
     * AdMob banner rung. It builds a banner AdView sized by the helper, adds it to the centred
     * container and loads it. A failure removes the view, raises adStep and returns to Facebook.
     * With AdMob off or no container, it goes to Facebook without counting a step. Past step 6, it
     * shows the web banner.
     */
    private void loadAdmobBanner() {
        if (adStep <= 6)
        {
            if (SepamosMurio.admobAdsEnabled &&
                    bannerContainer != null) {

                adView = new AdView(context);
                adView.setAdSize(helper.getAdSize(context, activityHost));
                adView.setAdUnitId(context.getString(R.string.upropiLleven));
                bannerContainer.setGravity(Gravity.CENTER);

                // load request
                AdRequest.Builder request = new AdRequest.Builder();

                Location myLocation = SepamosMurio.location;
                if (myLocation != null) {
                    request.setLocation(myLocation);
                }

                // attach
                bannerContainer.addView(adView);
                adView.loadAd(request.c());

                // init
                adView.setAdListener(new AdListener () {
                    // These overrides only log clicks and closes; the two empty ones do nothing.
                    @Override
                    public void N() {
                        // click banner
                        analytics.trackEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError bannerLoadError) {
                        // error
                        bannerContainer.removeView(adView);
                        analytics.trackEvent(context, "Admob", "Banner", "Error: " + bannerLoadError.toString());
                        advanceAdStep();
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void n() {
                        // closed banner
                        analytics.trackEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void s() {
                    }

                    @Override
                    public void t() {
                    }
                });
            }
            else {
                loadFacebookNativeAd();
            }
        }
        else {
            showWebBanner();
        }
    }

    /**
     * The toolbar up action behaves exactly like the back button, including the exit from the call
     * screen.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();

        return true;
    }

    /**
     * A denial runs the share again with stylize false, which skips the permission check entirely.
     * The request code selects the action, and codes other than 12 to 15 do nothing.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // ask what was denied
        analytics.trackEvent(context, "Permission", "Write external", "Denied");

        String shareAction = "";

        switch (requestCode)
        {
            case 12:
                shareAction = "all";
                shareImage(rootLayout, false, shareAction);
                break;
            case 13:
                shareAction = "fb";
                shareImage(rootLayout, false, shareAction);
                break;
            case 14:
                shareAction = "wp";
                shareImage(rootLayout, false, shareAction);
                break;
            case 15:
                shareAction = "ig";
                shareImage(rootLayout, false, shareAction);
                break;
        }
    }

    /**
     * A grant runs the share again stylized; hasPermissions now passes, so there is no second
     * prompt. It uses the same code-to-action table as the denial path.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // ask what is granted
        analytics.trackEvent(context, "Permission", "Write external", "Granted");

        String shareAction = "";

        switch (requestCode)
        {
            case 12:
                shareAction = "all";
                shareImage(rootLayout, true, shareAction);
                break;
            case 13:
                shareAction = "fb";
                shareImage(rootLayout, true, shareAction);
                break;
            case 14:
                shareAction = "wp";
                shareImage(rootLayout, true, shareAction);
                break;
            case 15:
                shareAction = "ig";
                shareImage(rootLayout, true, shareAction);
                break;
        }
    }

    /**
     * super runs first, then the screen closes. From the call screen, the helper's after-call flag
     * is cleared and finishAffinity also closes the activities below this one in the task;
     * otherwise only this activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        if (from != null && from.equals("call")) {
            helper.setAfterCallActive(getApplicationContext(), false);
            finishAffinity();
        } else {
            finish();
        }
    }

    /**
     * Order matters here. Config and locale load before the layout is set, views are looked up
     * before the ads start so the loaders find bannerContainer, and the verse is chosen before
     * imageName, verseRef and the sizing runnable use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;
        activityHost = this;

        // Shared config and locale are loaded only when the SepamosMurio flags show they are not
        // loaded yet.
        if (! SepamosMurio.configLoaded)
        {
            helper.loadConfig(getApplicationContext());
        }

        if (! SepamosMurio.localeLoaded)
        {
            helper.loadLocale(context.getApplicationContext());
        }

        int contentViewLayout;

        // Lollipop and later use the main layout. Older versions use the alternate one and set
        // lowApi, which the shuffle image below reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            contentViewLayout = R.layout.jueces_vivier;
        }
        else {
            // low api
            lowApi = true;
            contentViewLayout = R.layout.altisim_halla;
        }

        setContentView(contentViewLayout);

        ActionBar actionBar = getSupportActionBar();

        helper.setupWindow(context, getWindow());

        rootLayout = findViewById(R.id.ngloriaZelofeh);
        bannerContainer = findViewById(R.id.ccompuComien);
        verseTextView = findViewById(R.id.ecostumbNuestr);
        referenceTextView = findViewById(R.id.zpersonaDispus);

        TextView copyright = findViewById(R.id.lperpetFaraon);
        verseTextView.setText("");
        referenceTextView.setText("");
        copyright.setText("");
        copyright.setText(context.getPackageName());

        // Default ad layouts, used by any ad that arrives before the sizing runnable has run.
        itemLayout = R.layout.torbel_higuera;
        adLayout = R.layout.juicio_sobreab;

        if (actionBar != null) {
            actionBar.hide();
        }

        if (analytics != null) {
            analytics.trackScreen(this, "After");
        }

        // Preferences are looked up under this class's simple name. A purchase or the noBanner
        // flag turns off all ads, and fontSize feeds the scale applied in onResume.
        SharedPreferences preferences = helper.getPreferences(
                context, this.getClass().getSimpleName());

        boolean isPurchased = preferences.getBoolean("isPurchased", false);
        boolean noBanner = preferences.getBoolean("noBanner", false);

        fontSize = preferences.getInt("fontSize", 0);
        SepamosMurio.screenCount = 0;

        // Ads start only when online and neither preference blocks them. Formats 0 and 1 both
        // begin with Facebook (0 empties the container first), 2 begins with AdMob native, 3 goes
        // straight to the web banner, and any other value loads nothing.
        if (helper.isOnline(context) && ! noBanner && ! isPurchased) {
            int adFormat = helper.getAdFormat(context);
            switch (adFormat) {
                case 0:
                    if (bannerContainer != null) {
                        bannerContainer.removeAllViews();
                    }
                    loadFacebookNativeAd();
                    break;
                case 1:
                    loadFacebookNativeAd();
                    break;
                case 2:
                    loadAdmobNativeAd();
                    break;
                case 3:
                    showWebBanner();
                    break;
            }
        }

        // custom variables
        database = BibleDatabase.getInstance(context);
        // Opened here and closed in onDestroy under this class's name.
        database.openDatabase();

        // One random row is fetched up front for the call path and the no-input path; the extras
        // and saved-state paths do not use it.
        verseList = database.getRandomBless();
        // bookId is still 0 here. The bundle path and the no-input path set chapterCount again
        // afterwards, and so does the call path.
        chapterCount = database.countChapters(bookId);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            from = bundle.getString("from");
            ref = bundle.getString("ref");

            // if we came from call screen
            if (from != null && from.equals("call")) {
                // fromCall marks the verse as random, so the shuffle button also draws a new verse
                // instead of only changing the background.
                fromCall = true;
                if (verseList.size() > 0) {
                    // List order from getRandomBless is verse number, book id, chapter, book name,
                    // then text, at indexes 0 to 4.
                    verseText = verseList.get(4);
                    bookName = verseList.get(3);
                    verseNumber = Integer.parseInt(verseList.get(0));
                    chapterNumber = Integer.parseInt(verseList.get(2));
                    bookId = Integer.parseInt(verseList.get(1));
                    imageBg = helper.randomBackground(context);
                    chapterCount = database.countChapters(bookId);
                }
            } else {

                // Not from the call screen: the shuffle button's image and label are switched, and
                // every verse field comes from the extras, where a missing int reads as 0.
                ImageView onCallImage = findViewById(R.id.celegirTcsfb);
                TextView onCallText = findViewById(R.id.plimpioLlevar);

                onCallImage.setImageResource(lowApi ? R.drawable.ic_low_image : R.drawable.servi_cabrit);
                onCallText.setText(R.string.whariaVivira);
                verseText = bundle.getString("v_text");
                bookName = bundle.getString("b_name");
                verseNumber = bundle.getInt("v_number");
                chapterNumber = bundle.getInt("c_number");
                bookId = bundle.getInt("b_id");
                chapterCount = bundle.getInt("ChapQuant");
                imageBg = bundle.getInt("imgBg");
            }

        } else {

            // No extras, so a saved state restores the last verse. from is not saved, so after
            // recreation the back button finishes only this activity, and fromCall stays false.
            if (savedInstanceState != null) {
                verseText = savedInstanceState.getString("v_text");
                bookName = savedInstanceState.getString("b_name");
                verseNumber = savedInstanceState.getInt("v_number");
                chapterNumber = savedInstanceState.getInt("c_number");
                bookId = savedInstanceState.getInt("b_id");
                chapterCount = savedInstanceState.getInt("ChapQuant");
                imageBg = savedInstanceState.getInt("imgBg");
                ref = savedInstanceState.getString("ref");
            } else {
                // Neither extras nor saved state: a random verse, as on the call path, queried
                // again if the first fetch returned nothing.
                fromCall = true;
                if (verseList.size() == 0) {
                    verseList = database.getRandomBless();
                }
                verseText = verseList.get(4);
                bookName = verseList.get(3);
                verseNumber = Integer.parseInt(verseList.get(0));
                chapterNumber = Integer.parseInt(verseList.get(2));
                bookId = Integer.parseInt(verseList.get(1));
                imageBg = helper.randomBackground(context);
                chapterCount = database.countChapters(bookId);
            }

        }

        // The numbers are joined with no separator: book 43, chapter 3 and verse 16 give the
        // package name followed by "_43316".
        imageName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        // The background and its fade-in start now; the verse itself appears later, from the
        // runnable.
        rootLayout.setBackground(helper.backgroundDrawable(context, imageBg));
        Animation backgroundFadeIn = AnimationUtils.loadAnimation(context, R.anim.piedra_cuaren);
        rootLayout.startAnimation(backgroundFadeIn);
        final String quotedText = "\"" + verseText + "\"";
        // Reference in the form "book chapter:verse"; for example, chapter 3 and verse 16 give
        // "John 3:16" for that book name. createShareUri hands it to the saved image.
        verseRef = bookName + " " + chapterNumber + ":" + verseNumber;

        textSizeSp = 15;

        // Posting defers the work until after layout, so getHeight returns the measured container
        // height rather than 0.
        bannerContainer.post(updateRunnable = new Runnable() {
            @Override
            public void run() {

                // get height of banner container
                int bannerHeightDp = helper.pxToDp(context, bannerContainer.getHeight());

                // Height bands in dp pick the ad layouts and the base text size. Up to 150 dp
                // gives 10 sp; 200 dp falls in 191 to 250 and gives the third layout pair with 16
                // sp; anything above 550 dp keeps the largest layouts with 26 sp.
                if (bannerHeightDp <= 150) {
                    itemLayout = R.layout.expans_puert;
                    adLayout = R.layout.tanto_oisteis;
                    textSizeSp = 10;
                } else if (bannerHeightDp > 150 && bannerHeightDp <= 190) {
                    itemLayout = R.layout.torbel_higuera;
                    adLayout = R.layout.juicio_sobreab;
                    textSizeSp = 14;
                } else if (bannerHeightDp > 190 && bannerHeightDp <= 250) {
                    itemLayout = R.layout.israe_perdi;
                    adLayout = R.layout.purif_taberna;
                    textSizeSp = 16;
                } else if (bannerHeightDp > 250 && bannerHeightDp <= 350) {
                    itemLayout = R.layout.camel_enkim;
                    adLayout = R.layout.aposto_hombr;
                    textSizeSp = 18;
                } else if (bannerHeightDp > 350 && bannerHeightDp <= 450) {
                    itemLayout = R.layout.expiaci_profe;
                    adLayout = R.layout.puebl_seisci;
                    textSizeSp = 22;
                } else if (bannerHeightDp > 450  && bannerHeightDp <= 550) {
                    itemLayout = R.layout.expiaci_profe;
                    adLayout = R.layout.puebl_seisci;
                    textSizeSp = 24;
                } else {
                    itemLayout = R.layout.expiaci_profe;
                    adLayout = R.layout.puebl_seisci;
                    textSizeSp = 26;
                }

                // helper.fitTextSize adjusts the band's base size for the quoted verse, and the
                // result is applied in sp.
                float textSize = helper.fitTextSize(textSizeSp, quotedText);
                verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.piedra_cuaren);
                verseTextView.startAnimation(fadeIn);

                verseTextView.setText(quotedText);
                referenceTextView.setText(verseRef);
            }
        });

        // Both tap handlers read the verse fields at tap time, so after a shuffle they open the
        // new verse's chapter.
        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.openChapter(activityHost, bookName, chapterNumber,
                        bookId, verseNumber, chapterCount, 1);
            }
        });

        referenceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.openChapter(activityHost, bookName, chapterNumber,
                        bookId, verseNumber, chapterCount, 1);
            }
        });
    }

    /**
     * Releases the ads, the WebView, the pending runnable, the container's children, the Facebook
     * views and the database. Each step is null-guarded because a given loader or the web banner
     * may never have run.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (admobNativeAd != null)
        {
            admobNativeAd.a();
        }

        if (adView != null)
        {
            adView.a();
        }

        if (webView != null)
        {
            webView.destroy();
        }

        if (bannerContainer != null && updateRunnable != null) {
            bannerContainer.removeCallbacks(updateRunnable);
        }

        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }

        // The Facebook ad is released and unregistered, then this field and the listener field are
        // cleared.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd.unregisterView();
            nativeAd = null;
        }

        if (nativeAdLayout != null) {
            nativeAdLayout.removeAllViews();
            nativeAdLayout = null;
        }

        if (nativeAdListener != null) {
            nativeAdListener = null;
        }

        if (primaryMediaView != null) {
            primaryMediaView.destroy();
        }

        if (secondaryMediaView != null) {
            secondaryMediaView.destroy();
        }

        // Closes the database opened in onCreate, tagged with this activity's simple name.
        if (database != null)
        {
            database.closeDatabase(activityHost.getClass().getSimpleName());
        }
    }

    /**
     * Pauses the WebView only while online, calls c() on the banner view if one exists, and drops
     * the sizing runnable if it is still queued. super is called last.
     */
    @Override
    public void onPause()
    {
        if (helper.isOnline(context)) {
            if (webView != null) {
                webView.onPause();
            }
        }

        if (adView != null) {
            adView.c();
        }

        if (bannerContainer != null && updateRunnable != null) {
            bannerContainer.removeCallbacks(updateRunnable);
        }

        super.onPause();
    }

    /**
     * Passes the platform result to EasyPermissions, which turns it into the granted or denied
     * callback above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions
                .onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The stored fontSize becomes the digits after "1.": 0 gives "1.0f", parsed as 1.0, and 5
     * gives 1.5. The scale is applied before super.onResume.
     */
    @Override
    public void onResume()
    {
        String fontFormat = "1." + fontSize + "f";
        helper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontFormat));

        if (adView != null) {
            adView.d();
        }

        if (helper.isOnline(context)) {
            if (webView != null) {
                webView.onResume();
            }
        }

        super.onResume();
    }

    /**
     * Saves exactly the keys that onCreate's saved-state branch reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // save the chapter count
        savedInstanceState.putInt("ChapQuant", chapterCount);
        // save the current verse
        savedInstanceState.putString("v_text", verseText);
        // save the current book
        savedInstanceState.putString("b_name", bookName);
        // save the current verse number
        savedInstanceState.putInt("v_number", verseNumber);
        // save the current chapter number
        savedInstanceState.putInt("c_number", chapterNumber);
        // save the current book id
        savedInstanceState.putInt("b_id", bookId);
        savedInstanceState.putInt("imgBg", imageBg);
        savedInstanceState.putString("ref", ref);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Click handler shared by the screen's buttons, with two view ids for each action. Shuffle
     * always changes the background, and it draws a new verse only when fromCall is set. Share
     * buttons call shareImage on rootLayout with stylize true, and the last pair of ids opens
     * LlegueMensaj.
     */
    public void rdignaXujkt(View v)
    {
        int clickedId = v.getId();
        String shareAction = "";
        boolean stylize = true;

        if (clickedId == R.id.plimpioLlevar || clickedId == R.id.celegirTcsfb) {
            // shuffle
            int newBackground = helper.randomBackground(context);
            rootLayout.setBackground(helper.backgroundDrawable(context, newBackground));

            Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.piedra_cuaren);
            rootLayout.startAnimation(fadeIn);

            if (fromCall) {
                // The new verse goes straight into the labels, without the quotes or the fitted
                // size used for the first display.
                verseList = database.getRandomBless();
                if (verseList.size() > 0) {
                    verseText = verseList.get(4);
                    bookName = verseList.get(3);
                    verseNumber = Integer.parseInt(verseList.get(0));
                    chapterNumber = Integer.parseInt(verseList.get(2));
                    bookId = Integer.parseInt(verseList.get(1));
                    // chapterCount and verseRef are refreshed, so later taps and shares use the
                    // new verse.
                    chapterCount = database.countChapters(bookId);
                    verseRef = bookName + " " + chapterNumber + ":" + verseNumber;
                    referenceTextView.setText(verseRef);
                    verseTextView.setText(verseText);
                }
            }
        } else if (clickedId == R.id.zpecadoDisci || clickedId == R.id.vdesjarrFbgum) {
            // stylish share
            shareAction = "all";
            shareImage(rootLayout, stylize, shareAction);
        } else if (clickedId == R.id.ointerSedequi || clickedId == R.id.vlimitMaceda) {
            // share to facebook
            shareAction = "fb";
            shareImage(rootLayout, stylize, shareAction);
        } else if (clickedId == R.id.xescritJustame || clickedId == R.id.mquemoPodara) {
            shareAction = "wp";
            shareImage(rootLayout, stylize, shareAction);
        } else if (clickedId == R.id.sconforCumplir || clickedId == R.id.cplantasEscritu) {
            // share to instagram
            shareAction = "ig";
            shareImage(rootLayout, stylize, shareAction);
        } else if (clickedId == R.id.ksubidoVmfbg || clickedId == R.id.vrebecaConspi) {
            startActivity(new Intent(this, LlegueMensaj.class));
        }
    }
}
