/*
 * Splash screen that counts launches and reads stored flags and permission modes. When consent is
 * stored, it also starts analytics, ads and services and posts the device id to a remote JSON
 * config whose values go back into preferences. A delayed runnable repeats until the skip
 * preference is set, then picks LlegueMensaj or the permission screen ResplVolunta from the
 * find/state modes and permission flags, passing every flag on as extras. findMode and stateMode
 * start from preferences or string resources, and applyRemoteConfig may overwrite them before the
 * runnable fires.
 */
package biblia.en.audio.demandaqmcxe;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Window;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.SepamosMurio;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import ads.InterstitialHelper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.install.InstallState;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import base.BaseActivity;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.bible.BibleDatabase;
import data.ImageTask;

public class SegundoPerdona extends BaseActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {

    private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
    private final AppHelper settings = AppHelper.INSTANCE;
    /**
     * The perm* flags are filled by applyPermissionFlags and stay false when it is not called;
     * skipFlow mirrors the "zhallabHsxbq" preference; updateStarted is set only by
     * startUpdateFlow.
     */
    private boolean isChinese = false, isXiaomi = false, neverPermissions, permLocation, permState, permOverlay, permChinese, permXiaomi, skipFlow, referrerRequested, updateStarted;

    private SharedPreferences prefs;
    private Context context;
    /**
     * timesPerm counts how often the splash has routed to the permission screen, persisted under
     * "timesPerm"; fontSize is the stored step turned into a scale factor in onResume.
     */
    private int stateMode, findMode, timesPerm, fontSize;
    private AppUpdateManager appUpdateManager;
    private BibleDatabase splashDatabase;
    private InstallReferrerClient referrerClient;
    private Runnable pendingRunnable;
    /**
     * Built with Handler's no-argument constructor, so it posts to the looper of the thread
     * creating the activity, here the main thread.
     */
    private static class SplashHandler extends Handler {
        public SplashHandler(SegundoPerdona activity) {
            new WeakReference<>(activity);
        }
    }

    private final SplashHandler handler = new SplashHandler(this);
    /**
     * Each call builds a new runnable and replaces pendingRunnable, so onPause, onResume and
     * onDestroy only act on the most recent one.
     */
    private void scheduleSplash(int delay) {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // the one preferences store of the app, whatever the name
                skipFlow = settings.getPreferences(getApplicationContext(), getClass().getSimpleName())
                        .getBoolean("zhallabHsxbq", false);

                if (skipFlow || SepamosMurio.skipSplash) {
                    Intent intent;
                    // Worked cases: findMode 0 and stateMode 0 go to LlegueMensaj whatever the
                    // flags are; findMode 1, stateMode 0 with permLocation true also go there;
                    // findMode 1, stateMode 1 with permOverlay false and timesPerm 1 fall through
                    // to the else branch.
                    if ((permLocation && permState && permOverlay && !isChinese && !isXiaomi)
                            || neverPermissions
                            || timesPerm >= 2
                            || (findMode == 0 && stateMode == 0)
                            || (findMode == 0 && stateMode == 1 && permState && permOverlay)
                            || (findMode == 1 && stateMode == 0 && permLocation)) {
                        intent = new Intent(SegundoPerdona.this, LlegueMensaj.class);
                    } else {
                        // Reached when the device is Chinese or Xiaomi or some permission flag is
                        // false; the main screen is chosen only if all five flags are true, and
                        // permChinese and permXiaomi are only ever set on matching devices.
                        if (permLocation && permState && permOverlay && permChinese && permXiaomi) {
                            intent = new Intent(SegundoPerdona.this, LlegueMensaj.class);
                        } else {
                            intent = new Intent(SegundoPerdona.this, ResplVolunta.class);
                            // The count is saved at once, so after two visits to the permission
                            // screen the timesPerm >= 2 clause sends later launches straight to
                            // LlegueMensaj.
                            timesPerm++;
                            prefs.edit().putInt("timesPerm", timesPerm).apply();
                        }
                    }

                    // Every flag is forwarded whichever screen was chosen, and Ref marks the
                    // splash as the caller.
                    intent.putExtra("Perm_Location", permLocation);
                    intent.putExtra("Perm_State", permState);
                    intent.putExtra("Perm_Overlay", permOverlay);
                    intent.putExtra("Perm_Chinese", permChinese);
                    intent.putExtra("Is_Chinese", isChinese);
                    intent.putExtra("Perm_Xiaomi", permXiaomi);
                    intent.putExtra("Is_Xiaomi", isXiaomi);
                    intent.putExtra("Ref", "Splash");

                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                } else {
                    // Until either skip flag is true, the splash keeps waiting, checking the
                    // preference again every 1.5 seconds.
                    scheduleSplash(1500);
                }
            }
        };
        handler.postDelayed(pendingRunnable, delay);
    }
    private RequestQueue requestQueue;

    /**
     * Parses the config body, stores each numeric value under its own key, and then checks for an
     * app update whether or not parsing succeeded.
     */
    public void applyRemoteConfig(String response) {
        SharedPreferences.Editor edit = prefs.edit();
        JSONObject configJson;

        try {
            configJson = new JSONObject(response);
            // An empty object writes nothing but still falls through to the update check below.
            if (configJson.length() != 0) {
                String run = null;
                String nativeAdFormat = null;
                String interstitialInterval = null;
                String exitAdCount = null;
                String find = null;
                String toolbar = null;
                String nat = null;
                String state = null;
                String store = null;
                String video = null;
                String shortcut = null;
                String prompt = null;
                String callPrompt = null;
                // All thirteen keys are read in one try, so JSONObject.get throwing on a missing
                // key stops reading there: keys read before it keep their values, the rest stay
                // null and are skipped below. For example, without "find", run through exits are
                // stored and find through call_prompt are not.
                try {
                    run = String.valueOf(configJson.get("run"));
                    nativeAdFormat = String.valueOf(configJson.get("natives"));
                    interstitialInterval = String.valueOf(configJson.get("inters"));
                    exitAdCount = String.valueOf(configJson.get("exits"));
                    find = String.valueOf(configJson.get("find"));
                    toolbar = String.valueOf(configJson.get("toolbar"));
                    nat = String.valueOf(configJson.get("nat"));
                    state = String.valueOf(configJson.get("state"));
                    store = String.valueOf(configJson.get("store"));
                    video = String.valueOf(configJson.get("video"));
                    shortcut = String.valueOf(configJson.get("shortcut"));
                    prompt = String.valueOf(configJson.get("tool_prompt"));
                    callPrompt = String.valueOf(configJson.get("call_prompt"));
                } catch (JSONException e) {
                    if (logger != null)
                        logger.trackEvent(context, "Parse json", "Error", String.valueOf(e));
                    e.printStackTrace();
                }
                // Only "0" and "1" change isPurchased; any other value leaves the stored flag as
                // it was.
                if (run != null) {
                    switch (run) {
                        case "0": {
                            edit.putBoolean("isPurchased", false).apply();
                            break;
                        }
                        case "1": {
                            edit.putBoolean("isPurchased", true).apply();
                            break;
                        }
                    }
                }
                if (nativeAdFormat != null) edit.putInt("natives", Integer.parseInt(nativeAdFormat)).apply();
                if (interstitialInterval != null) edit.putInt("inters", Integer.parseInt(interstitialInterval)).apply();
                if (exitAdCount != null) edit.putInt("exits", Integer.parseInt(exitAdCount)).apply();
                if (nat != null) edit.putInt("nat", Integer.parseInt(nat)).apply();
                if (store != null) edit.putInt("store", Integer.parseInt(store)).apply();
                if (video != null) edit.putInt("video", Integer.parseInt(video)).apply();
                if (shortcut != null) edit.putInt("shortcut", Integer.parseInt(shortcut)).apply();
                if (toolbar != null) edit.putInt("toolbar", Integer.parseInt(toolbar)).apply();
                if (prompt != null) edit.putInt("tool_prompt", Integer.parseInt(prompt)).apply();
                if (callPrompt != null)
                    edit.putInt("call_prompt", Integer.parseInt(callPrompt)).apply();
                // find and state are also copied into the fields, so a splash runnable that has
                // not fired yet routes with the remote values.
                if (find != null) {
                    edit.putInt("find", Integer.parseInt(find)).apply();
                    findMode = Integer.parseInt(find);
                }
                if (state != null) {
                    edit.putInt("state", Integer.parseInt(state)).apply();
                    stateMode = Integer.parseInt(state);
                }
            }
        } catch (JSONException e) {
            if (logger != null)
                logger.trackEvent(context, "Parse json", "Error", String.valueOf(e));
            e.printStackTrace();
        }

        // The Play update check is created only on API 21 and above, and its result arrives
        // asynchronously in startUpdateFlow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> startUpdateFlow(appUpdateInfo));
        }
    }

    /**
     * Starts an immediate update only when one is available and that type is allowed, using
     * request code 3545. Because this arrives after the network response, onCreate always reads
     * updateStarted as false; onResume reads it to skip the interstitial.
     */
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 3545);
                updateStarted = true;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            updateStarted = false;
        }
    }

    @Override
    public void onStateUpdate(InstallState install) {
    }

    /**
     * Location and state are marked granted without a check. Overlay counts as granted when the
     * helper says it is not needed, or on API 23+ when Settings.canDrawOverlays is true. The
     * vendor checks run only on matching devices.
     */
    private void applyPermissionFlags() {
        permLocation = true;
        permState = true;
        permOverlay = !settings.needsOverlayPermission(context) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context));
        if (isChinese)
            permChinese = settings.hasChinesePermission(context);
        if (isXiaomi)
            permXiaomi = settings.hasXiaomiPermission(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.decreto_amorreo);
        context = SegundoPerdona.this;

        settings.setupWindow(this, getWindow());

        // These static SepamosMurio fields are shared with other screens; splashState 0 here and 1
        // in onStop mean onResume shows the interstitial only when returning after the activity
        // was stopped.
        SepamosMurio.splashState = 0;
        SepamosMurio.splashDone = true;
        prefs = settings.getPreferences(getApplicationContext(), getClass().getSimpleName());
        // Before API 23 there are no runtime permissions; the flag is written before it is read
        // below, so this same launch already treats permissions as never needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            prefs.edit().putBoolean("neverPermissions", true).apply();
        SepamosMurio.selectedStyle = prefs.getString("pazketernDejara", "DEFAULT");

        int timesApp = prefs.getInt("timesApp", 0);
        timesApp++;
        prefs.edit().putInt("timesApp", timesApp).apply();

        timesPerm = prefs.getInt("timesPerm", 0);
        neverPermissions = prefs.getBoolean("neverPermissions", false);
        // The string resources supply the defaults as integers; a value saved earlier by
        // applyRemoteConfig takes precedence.
        findMode = prefs.getInt("find", Integer.parseInt(getString(R.string.grugidoDivid)));
        stateMode = prefs.getInt("state", Integer.parseInt(getString(R.string.lmoradorEscapa)));
        skipFlow = prefs.getBoolean("zhallabHsxbq", false);
        fontSize = prefs.getInt("fontSize", 0);
        SepamosMurio.skipSplash = skipFlow;

        // The Bible database is set up only when the splash is not being skipped; onDestroy closes
        // it only in that case.
        if (!SepamosMurio.skipSplash) {
            splashDatabase = BibleDatabase.getInstance(getApplicationContext());
            splashDatabase.startSetup();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String action = bundle.getString("Action");
            // The "Action" extra is kept as ExtraData; it is stored as null when the extras lack
            // that key.
            prefs.edit().putString("ExtraData", action).apply();
        }

        if (logger != null)
            logger.trackScreen(this, "Splash");

        // The device counts as Chinese if any of the helper's intents resolves to an activity; the
        // loop stops at the first match.
        for (Intent i : settings.chineseIntents) {
            ResolveInfo chineseActivity = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (chineseActivity != null) {
                isChinese = true;
                prefs.edit().putBoolean("is_chinese", true).apply();
                break;
            }
        }

        if (settings.isXiaomiDevice()) {
            isXiaomi = true;
            prefs.edit().putBoolean("is_xiaomi", true).apply();
        }

        // Everything below depends on stored consent; without it no config is fetched, so findMode
        // and stateMode keep their stored or default values.
        if (settings.isConsentGiven(this)) {
            if (logger != null) {
                logger.init(getApplicationContext());
                logger.startTracking(getApplicationContext());
            }

            if (!SepamosMurio.primaryInitialized)
                settings.initMobileAds(context.getApplicationContext());
            if (!SepamosMurio.secondaryInitialized)
                settings.initFirebase(context.getApplicationContext());

            settings.initServices(getApplicationContext());

            // remote configuration for this package
            String url = getResources().getString(R.string.cabundAprendi) + getPackageName() + ".json";
            // The device id is sent encoded as the single POST parameter "request", and the
            // response is handled on the main thread by applyRemoteConfig.
            Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // re-read the ISO-8859-1 decoded body as UTF-8
                        applyRemoteConfig(URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (logger != null)
                            logger.trackEvent(context, "Message", "Error", String.valueOf(e));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (logger != null)
                        logger.trackEvent(context, "Json", "Read", "Error: " + error);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("request", settings.encodeParams(settings.getDeviceId(context)));
                    return params;
                }
            };
            // The class tag lets onDestroy cancel this request if the activity ends before the
            // response arrives.
            stringRequest.setTag(SegundoPerdona.class);
            requestQueue = Volley.newRequestQueue(getApplicationContext());
            requestQueue.add(stringRequest);

            InterstitialHelper.INSTANCE.init(getApplicationContext());

            new ImageTask(SegundoPerdona.this).execute();
        }

        // updateStarted is always still false at this point, so every fresh create schedules the
        // first check after three seconds.
        if (!updateStarted)
            scheduleSplash(3000);

        // Flags are computed only when some mode or vendor permission may require them; this runs
        // synchronously, before the scheduled runnable can fire.
        if (!neverPermissions && (findMode == 1 || stateMode == 1 || (!settings.hasChinesePermission(context) && isChinese) || (!settings.hasXiaomiPermission(context) && isXiaomi))) {
            applyPermissionFlags();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the pending check stops it from starting another activity after this one is
        // gone.
        if (handler != null && pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);
        if (requestQueue != null) {
            // Stopping the queue and cancelling by tag keeps a late response from writing
            // preferences after the activity is destroyed.
            requestQueue.stop();
            requestQueue.cancelAll(SegundoPerdona.class);
        }
        settings.setActivityState(false, this);
        if (appUpdateManager != null)
            appUpdateManager.unregisterListener(this);
        if (splashDatabase != null)
            splashDatabase.closeDatabase(context.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null && pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored step becomes a decimal string: 0 gives "1.0f", which is 1.0; 2 gives 1.2; 15
        // gives 1.15. Float.parseFloat accepts the trailing f.
        String factor = "1." + fontSize + "f";
        settings.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(factor));
        SharedPreferences.Editor edit = settings.getPreferences(getApplicationContext(), getClass().getSimpleName()).edit();
        // The encrypted language is saved under the key that onCreate reads into
        // SepamosMurio.selectedStyle on the next launch.
        edit.putString("pazketernDejara", settings.encryptString(settings.getStoredLanguage()));
        edit.apply();
        if (SepamosMurio.splashState == 1 && !updateStarted)
            settings.showInterstitial(this, "Splash");
        // the wait that onPause stopped starts again, posted once
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler.postDelayed(pendingRunnable, 3000);
        }
        // onStart runs the same block check, so a blocked state ends the splash on either
        // callback.
        if (settings.isBlocked(this)) finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // referrerRequested marks that this activity opened the connection; the setup callback
        // ignores results without it.
        if (settings.isReferrerEnabled(getApplicationContext())) {
            referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                referrerClient.startConnection(this);
                referrerRequested = true;
            } finally {
                if (logger != null)
                    logger.trackEvent(context, "Referer", "Error", "No");
            }
        }
        if (settings.isBlocked(this)) finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the splash as stopped so the next onResume may show the splash interstitial.
        SepamosMurio.splashState = 1;
        if (appUpdateManager != null)
            appUpdateManager.unregisterListener(this);
        // onStart connects a new referrer client
        if (referrerClient != null)
            referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // The referrer is read only when the client is ready and the connection was started in
        // onStart.
        if (referrerClient.isReady() && referrerRequested) {
            if (referrerClient != null) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK: {
                        try {
                            // On OK, the referrer string is stored as installReferer; a
                            // RemoteException is logged, and the connection is closed in both
                            // cases.
                            ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                            if (referrerDetails != null) {
                                String installReferer = referrerDetails.getInstallReferrer();
                                if (prefs != null)
                                    prefs.edit().putString("installReferer", installReferer).apply();
                            }
                        } catch (RemoteException e) {
                            if (logger != null)
                                logger.trackEvent(context, "Install referer", "Error", String.valueOf(e));
                            e.printStackTrace();
                        }
                        referrerClient.endConnection();
                        break;
                    }
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    // When the service is unavailable or the feature unsupported, the connection
                    // is closed without storing anything; a disconnect is left alone.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
                        referrerClient.endConnection();
                        break;
                    }
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                }
            }
        }
    }

}
