/*
 * Shows one page of a permission-introduction slider and starts the permission request or settings
 * screen tied to that page. Parallel resource arrays, indexed by the slider position that
 * newInstance stores and onCreate reads back, give the page its title, text, image and background.
 * The title id also picks the action that applySliderAction and applyPermissionAction run when the
 * user taps the image or link. The Application object keeps the title id of a recently shown page,
 * and a page made visible later replays the value it read when it was created. Permission results
 * pass through EasyPermissions to the denied and granted callbacks, which log analytics, and a
 * return from another screen rechecks the overlay permission.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import biblia.en.audio.SepamosMurio;
import biblia.en.audio.R;

import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.List;

public class PermissionSliderFragment
        extends Fragment
        implements EasyPermissions.PermissionCallbacks {

    // Variables
    private static final int[] titleIds = {R.string.nconfunRemalia, R.string.rgmjztPiezas,
            R.string.acorrerPalid, R.string.xmesulemEntreis, R.string.euxweExclui,
            R.string.qrumoreRegresa, R.string.ivarasContr};
    /**
     * Matches titleIds entry for entry: every array has seven entries and is indexed by
     * sliderPosition, so the position must be 0 to 6.
     */
    private static final int[] descriptionIds = {R.string.cvendidoAsimi, R.string.cgolpearQuita,
            R.string.rasdodFmdci, R.string.lcontorAcaso, R.string.nenderezLlegare,
            R.string.nenderezLlegare, R.string.nquisiePrincip};
    private static final int[] imageIds = {R.drawable.oyere_abatid, R.drawable.encarg_desie,
            R.drawable.enturb_abomi, R.drawable.tiend_degol, R.drawable.dentro_recoger,
            R.drawable.angel_holoca, R.drawable.manif_marco};
    /**
     * Every page uses the same background drawable.
     */
    private static final int[] backgroundIds = {R.drawable.anadir_rincon, R.drawable.anadir_rincon,
            R.drawable.anadir_rincon, R.drawable.anadir_rincon, R.drawable.anadir_rincon,
            R.drawable.anadir_rincon, R.drawable.anadir_rincon};
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    // Helpers
    private final AppHelper permissionHelper = AppHelper.INSTANCE;
    /**
     * Used only to remove pendingCallback in onPause, onDestroy and applySliderAction.
     */
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * Per-class preferences from the helper; stays null when onCreate has no context, which is why
     * every write checks for null.
     */
    private SharedPreferences prefs;
    private Context context;
    /**
     * Stored step used to build the font scale in onResume.
     */
    private int fontSize;
    private int sliderPosition;
    /**
     * Title id of an action to replay; 0 means no action.
     */
    private int pendingAction = 0;
    private Runnable pendingCallback;

    /**
     * Process the previous user action.
     */
    private void applyPermissionAction(int permission) {
        // Same branches as applySliderAction, but keyed on a stored title id instead of an index;
        // 0, or an id without a branch such as rgmjztPiezas, does nothing.
        if (permission == R.string.acorrerPalid) {
            requestPhonePermission();
        } else if (permission == R.string.xmesulemEntreis) {
            permissionHelper.checkOverlayPermission(context, this);
        } else if (permission == R.string.euxweExclui) {
            // Launches only the first intent that resolves to an activity and then stops; if none
            // resolves, nothing opens and no flag is saved.
            for (Intent intent : permissionHelper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    // Records in the app's preferences and in the default preferences
                    // that the autostart screen was shown.
                    if (prefs != null) prefs.edit().putInt("chinesePermission", 1).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (permission == R.string.qrumoreRegresa) {
            // Opens a vendor permission editor for this package through an explicit component,
            // then records in both preference stores that it was shown.
            Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
            i.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            i.putExtra("extra_pkgname", context.getPackageName());
            startActivity(i);
            if (prefs != null) prefs.edit().putInt("xiaomiPermission", 1).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    /**
     * Return a default instance of this.
     */
    public static PermissionSliderFragment newInstance(int position, int quantity) {
        PermissionSliderFragment frag = new PermissionSliderFragment();
        Bundle args = new Bundle();
        // Read back in onCreate; only the position is used, and it must be a valid index into the
        // resource arrays.
        args.putInt("slider-position", position);
        args.putInt("slider-quantity", quantity);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Request the phone permission.
     */
    private void requestPhonePermission() {
        // Requests only when the permission is missing; request code 35 is matched in the denied and granted
        // callbacks.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE))
            EasyPermissions.requestPermissions(permissionHelper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
    }

    // Lifecycle events
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize variables
        context = getContext();
        if (context != null){
            // The preference file is named after the class's simple name.
            prefs = permissionHelper.getPreferences(context,getClass().getSimpleName());
            fontSize = prefs.getInt("fontSize", 0);
        }
        // Captures the pending action once at creation; setUserVisibleHint replays this value, not
        // a value stored later by other pages.
        pendingAction = ((SepamosMurio) requireActivity().getApplication()).getPendingAction();
        if (getArguments() != null) {
            sliderPosition = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.serie_mateme, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any queued callback and resets the shared pending action to 0, so no page
        // created afterwards replays an action from this one.
        if (pendingCallback != null) handler.removeCallbacks(pendingCallback);
        // Not waiting anymore for user action
        pendingAction = 0;
        ((SepamosMurio) requireActivity().getApplication()).setPendingAction(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Position 0 is excluded, so the first page never replays or records an action.
        if (isVisibleToUser && sliderPosition > 0) {
            // Repeat the action that was pending
            applyPermissionAction(pendingAction);
            // Remember the action of the slider now shown
            if (titleIds[sliderPosition] == R.string.rgmjztPiezas)
                ((SepamosMurio) requireActivity().getApplication()).setPendingAction(R.string.rgmjztPiezas);
            // Each of these checks stores the page's title id only when it is one of the five
            // listed; for any other title the stored value is left as it was.
            if (titleIds[sliderPosition] == R.string.acorrerPalid)
                ((SepamosMurio) requireActivity().getApplication()).setPendingAction(R.string.acorrerPalid);
            if (titleIds[sliderPosition] == R.string.xmesulemEntreis)
                ((SepamosMurio) requireActivity().getApplication()).setPendingAction(R.string.xmesulemEntreis);
            if (titleIds[sliderPosition] == R.string.euxweExclui)
                ((SepamosMurio) requireActivity().getApplication()).setPendingAction(R.string.euxweExclui);
            if (titleIds[sliderPosition] == R.string.qrumoreRegresa)
                ((SepamosMurio) requireActivity().getApplication()).setPendingAction(R.string.qrumoreRegresa);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the queued callback so it cannot run while the page is paused.
        if (pendingCallback != null) handler.removeCallbacks(pendingCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (context != null){
            // Builds the scale from a string, so fontSize acts as decimal digits: 0 gives "1.0f",
            // which parses as 1.0, 2 gives 1.2, and 15 gives 1.15.
            String format = "1." + fontSize + "f";
            permissionHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(format));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the background
        view.setBackground(ContextCompat.getDrawable(context, backgroundIds[sliderPosition]));

        // Variables
        final TextView heading = view.findViewById(R.id.steneiPoder);
        final TextView description = view.findViewById(R.id.description);
        ImageView image = view.findViewById(R.id.tfalsameConform);
        // Set heading, description and top image
        heading.setText(titleIds[sliderPosition]);
        description.setText(descriptionIds[sliderPosition]);
        image.setImageResource(imageIds[sliderPosition]);

        final TextView link = view.findViewById(R.id.kcuernoCaper);
        // The link is hidden on the nconfunRemalia page and relabelled on the ivarasContr page;
        // every other page keeps the text from the layout.
        if (link != null && titleIds[sliderPosition] == R.string.nconfunRemalia)
            link.setVisibility(View.GONE);
        else if (link != null && titleIds[sliderPosition] == R.string.ivarasContr)
            link.setText(getText(R.string.zsiegaDelicio));
        if (link != null) {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chooses by comparing the link's current text with zsiegaDelicio, so only the
                    // relabelled link opens the dialog and every other link runs the page's slider
                    // action.
                    if (link.getText().toString().equals(context.getText(R.string.zsiegaDelicio).toString())) {
                        // Offer to stop asking for permissions
                        AlertDialog.Builder neverPermissionsDialog = new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                                .setTitle(context.getString(R.string.ysalvadoSentast))
                                .setMessage(context.getString(R.string.oalzandoVirgen))
                                .setCancelable(false)
                                .setPositiveButton(context.getString(R.string.aconseCalzonc), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User chose not to allow permissions
                                        if (prefs != null) prefs.edit().putBoolean("neverPermissions", true).apply();
                                        // Analytics
                                        analytics.trackEvent(context, "Intro", "Click", "Never permissions");
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.kdestiSinai), null);
                        neverPermissionsDialog.show();
                    } else applySliderAction(sliderPosition);
                }
            });
        }

        // A tap on the image always runs the page's action, even on pages whose link opens the
        // dialog.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySliderAction(sliderPosition);
            }
        });
    }

    // Easy permissions
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Code 35 is the phone-state request from requestPhonePermission; code 25 is logged under
        // Location; any other code logs nothing, but the toast below appears after every denial.
        switch (requestCode) {
            case 35:
                // Analytics
                analytics.trackEvent(context, "Permission", "State", "Denied");
                break;
            case 25:
                // Analytics
                analytics.trackEvent(context, "Permission", "Location", "Denied");
                break;
        }
        // Toast user
        Toast.makeText(context, getResources().getText(R.string.xcuernDescarg) + "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant only logs analytics; no toast or further request follows.
        switch (requestCode) {
            case 35:
                // Analytics
                analytics.trackEvent(context, "Permission", "State", "Granted");
                break;
            case 25:
                // Analytics
                analytics.trackEvent(context, "Permission", "Location", "Granted");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The fragment's own handling runs first, then EasyPermissions dispatches the same result
        // to the callbacks above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to EasyPermissions so that it calls back onPermissionsDenied or onPermissionsGranted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // ActivityResult
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check for Overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(context.getApplicationContext())) {
            Toast.makeText(context, getResources().getText(R.string.xcuernDescarg) + "", Toast.LENGTH_LONG).show();
        }
    }

    // Actions
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Request the corresponding permission or action for the current slider.
     *
     * @param index the index of the slider
     */
    public void applySliderAction(int index) {
        // Drops any queued callback first so it cannot run alongside the new action.
        if (pendingCallback != null) handler.removeCallbacks(pendingCallback);
        // The index is looked up in titleIds, so callers must pass a valid page position, normally
        // this page's sliderPosition.
        if (titleIds[index] == R.string.acorrerPalid) {
            requestPhonePermission();
        } else if (titleIds[index] == R.string.xmesulemEntreis) {
            // Analytics are logged only when the helper reports that the overlay permission is
            // already held.
            if (permissionHelper.checkOverlayPermission(context, this))
                // Analytics
                analytics.trackEvent(context, "Permission", "Overlay", "Granted");
        } else if (titleIds[index] == R.string.euxweExclui) {
            // Uses the same first-match loop as applyPermissionAction, so a given device always
            // opens the same autostart screen.
            for (Intent intent : permissionHelper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (prefs != null) prefs.edit().putInt("chinesePermission", 1).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleIds[index] == R.string.qrumoreRegresa) {
            // Builds the same explicit intent as applyPermissionAction and sets the same two flags
            // after launching it.
            Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
            i.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            i.putExtra("extra_pkgname", context.getPackageName());
            startActivity(i);
            if (prefs != null) prefs.edit().putInt("xiaomiPermission", 1).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    /**
     * Handler subclass whose constructor takes the owning fragment; here it only serves to remove
     * pendingCallback.
     */
    private static class WeakHandler
            extends Handler {
        @SuppressWarnings("unused")
        public WeakHandler(PermissionSliderFragment fragment) {
            new WeakReference<>(fragment);
        }
    }
}
