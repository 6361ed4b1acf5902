package biblia.en.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * The application: holds the state that the screens share while the process lives.
 */
public class SepamosMurio extends Application {

    /**
     * Set in onCreate; getAppContext throws NullPointerException if it is called before the
     * application is created.
     */
    private static SepamosMurio instance;

    // text style read from "pazketernDejara"
    public static String selectedStyle = "DEFAULT";

    // ads SDK and analytics started
    public static boolean primaryInitialized;
    public static boolean secondaryInitialized;

    // ad networks that may be asked for an ad
    public static boolean admobAdsEnabled = true;
    public static boolean facebookAdsEnabled = true;

    public static Location location;

    // screens since the last interstitial
    public static int screenCount;
    public static int exitPromptCount;

    /**
     * These fields live only in memory: a new process, for example after the app was killed,
     * starts again from the values shown here.
     */
    public static boolean databaseReady;
    public static boolean configLoaded;
    public static boolean localeLoaded;
    public static int splashState;
    public static boolean splashDone;
    public static boolean skipSplash;

    /**
     * Goes up on each create and down on each destroy, so stopped screens still count until they
     * are destroyed.
     */
    private int activityCount;
    /**
     * Held only in memory; it is lost with the process.
     */
    private int pendingAction;

    public static SepamosMurio getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // count the screens that are alive, the exit rule asks for it
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCount--;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public int getActivityCount() {
        return activityCount;
    }

    public int getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }
}
