/*
 * Shows a one-time dialog that lets the user grant the permissions from PermissionPlan, and builds
 * a status object for the web layer. The constructor registers a multi-permission launcher, so it
 * has to run early enough for the activity to accept result registrations. offerOnce later
 * launches that launcher, and its callback tells the page through a window event that permissions
 * may have changed. status reads the current grants on its own and does not depend on the dialog
 * having run.
 */
package com.lanbezo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;

/** Offers a one-time OS permission prompt and reports the current permission status. */
final class PermissionSetup {
    private final MainActivity activity;
    private final SharedPreferences preferences;
    private final ActivityResultLauncher<String[]> request;

    PermissionSetup(MainActivity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("permission_setup", Context.MODE_PRIVATE);
        this.request = activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // The result can arrive after the bridge is gone or the activity is destroyed, so
                // this guard prevents a call into a dead WebView. The event fires whatever the
                // user chose, so the page must query status again.
                if (activity.getBridge() != null && !activity.isDestroyed()) {
                    activity.getBridge().getWebView().evaluateJavascript(
                        "window.dispatchEvent(new Event('clickr:permissions-changed'))", null);
                }
            }
        );
    }

    void offerOnce() {
        // Returning early while closing or unfocused leaves the flag unset, so a later call can
        // still show the dialog.
        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
            || preferences.getBoolean("completed_v1", false)) return;
        // Mark before showing so the prompt appears only once.
        preferences.edit().putBoolean("completed_v1", true).apply();
        new AlertDialog.Builder(activity)
            .setTitle("Set up Litverge permissions")
            .setMessage("Choose whether to allow camera, microphone, location, notifications and Bluetooth audio devices. You can decline any request and keep using the app.\n\nPhotos and videos use your phone's picker. Internet calls do not need your cellular Phone permission. We do not read your contacts or calendar.\n\nChange your choices later in Settings > App permissions.")
            .setPositiveButton("Choose permissions", (dialog, button) -> {
                // Only ungranted permissions are requested. If every one is already granted,
                // nothing is launched and no change event is dispatched.
                ArrayList<String> missing = new ArrayList<>();
                for (String permission : PermissionPlan.forSdk(Build.VERSION.SDK_INT)) {
                    if (ContextCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED) missing.add(permission);
                }
                if (!missing.isEmpty()) request.launch(missing.toArray(new String[0]));
            })
            .setNegativeButton("Not now", null)
            .show();
    }

    static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static JSObject status(Context context) {
        JSObject out = new JSObject();
        out.put("camera", granted(context, Manifest.permission.CAMERA));
        out.put("microphone", granted(context, Manifest.permission.RECORD_AUDIO));
        // Location reports true when either coarse or fine is granted; preciseLocation isolates
        // the fine grant.
        out.put("location", granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            || granted(context, Manifest.permission.ACCESS_FINE_LOCATION));
        out.put("preciseLocation", granted(context, Manifest.permission.ACCESS_FINE_LOCATION));
        // This is the app-level notification switch, not the POST_NOTIFICATIONS grant, so it can
        // be false even below Android 13.
        out.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        // Below Android 12, BLUETOOTH_CONNECT is not a runtime permission, so this reports true.
        out.put("nearbyDevices", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || granted(context, Manifest.permission.BLUETOOTH_CONNECT));
        // The remaining keys are fixed strings, not runtime checks.
        out.put("photosAndVideos", "system-picker");
        out.put("calendar", "not-requested");
        out.put("contacts", "not-requested");
        out.put("phone", "internet-calls");
        return out;
    }
}
