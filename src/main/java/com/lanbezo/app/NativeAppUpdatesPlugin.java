/*
 * Capacitor plugin that gives the web app native hooks for startup, version info, updates and
 * permission settings. Methods that act on the activity first check that it is MainActivity, then
 * run the call on the UI thread and resolve right after handing it off. Version info is read from
 * the package manager.
 */
package com.lanbezo.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeAppUpdates")
public class NativeAppUpdatesPlugin extends Plugin {

    @PluginMethod
    public void startupReady(PluginCall call) {
        // Resolves with no effect when hosted by another activity, so the web side never waits.
        if (!(getActivity() instanceof MainActivity)) { call.resolve(); return; }
        getActivity().runOnUiThread(() -> { ((MainActivity) getActivity()).hideStartupCover(); call.resolve(); });
    }

    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject response = new JSObject();
            // API 28+ gives the long version code; older releases give the int field.
            response.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
            response.put("versionName", info.versionName);
            response.put("packageName", getActivity().getPackageName());
            call.resolve(response);
        } catch (Exception e) { call.reject("Could not read app version."); }
    }

    // Downloads and installs the update through the activity's AppUpdater.
    @PluginMethod
    public void installUpdate(PluginCall call) {
        if (!(getActivity() instanceof MainActivity)) { call.reject("App update is unavailable."); return; }
        MainActivity activity = (MainActivity) getActivity();
        // Resolves as soon as the updater is called, not when installation ends.
        activity.runOnUiThread(() -> { activity.installAppUpdate(); call.resolve(); });
    }

    // Opens this app's own Android app-details settings screen.
    @PluginMethod
    public void openPermissionSettings(PluginCall call) {
        try {
            // The package: URI targets this app's own details screen.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open app permissions.");
        }
    }

    // Forces an update check through the activity's AppUpdater.
    @PluginMethod
    public void checkForUpdates(PluginCall call) {
        // Rejects rather than resolving, so the web side can tell the check never ran.
        if (!(getActivity() instanceof MainActivity)) { call.reject("App update check is unavailable."); return; }
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> { activity.checkAppUpdates(); call.resolve(); });
    }
}
