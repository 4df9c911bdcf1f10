/*
 * Exposes notification controls to JavaScript: it reports permission and push setup, records the
 * signed-in account, posts and dismisses local notifications, opens a system settings page and
 * fetches a push token. Posting and account changes go to NotificationDelivery, and dismiss
 * cancels by the same id hash that delivery posts under.
 */
package com.lanbezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "NativeNotifications")
public class NativeNotificationsPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject status = PermissionSetup.status(getContext());
        // Push counts as configured when at least one Firebase app has been initialized in this
        // process.
        status.put("pushConfigured", !FirebaseApp.getApps(getContext()).isEmpty());
        call.resolve(status);
    }

    @PluginMethod
    public void setAccountActive(PluginCall call) {
        // A missing active flag means signed out, and signing out clears every shown notification.
        NotificationDelivery.setAccountActive(
                getContext(),
                Boolean.TRUE.equals(call.getBoolean("active", false)),
                call.getString("accountId", ""),
                call.getString("accountName", "")
        );
        call.resolve();
    }

    @PluginMethod
    public void showLocal(PluginCall call) {
        // Resolves even when delivery drops the notification, for example because of an invalid
        // id, a signed-out account or a muted channel.
        NotificationDelivery.show(
                getContext(),
                call.getString("id"),
                call.getString("title"),
                call.getString("body"),
                call.getString("link"),
                call.getString("type"),
                call.getString("avatar")
        );
        call.resolve();
    }

    @PluginMethod
    public void dismiss(PluginCall call) {
        String id = call.getString("id");
        // A valid id cancels only that notification, using the hash that delivery posted it under.
        // A missing or invalid id with all set falls through to clearing every notification except
        // those in the message category.
        if (id != null && NotificationPolicy.validId(id)) {
            NotificationManagerCompat.from(getContext()).cancel(id.hashCode());
        } else if (Boolean.TRUE.equals(call.getBoolean("all", false))) {
            for (StatusBarNotification active : getContext().getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (!Notification.CATEGORY_MESSAGE.equals(active.getNotification().category)) {
                    NotificationManagerCompat.from(getContext()).cancel(active.getId());
                }
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        String page = call.getString("page", "notifications");
        // Maps the page name to a settings screen. An unknown page, or a page the Android version
        // lacks, falls back to notification settings; for example, links on Android 11 or
        // fullscreen below Android 14 open notification settings.
        String action = "links".equals(page) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS
                : "pip".equals(page) ? Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS
                : "fullscreen".equals(page) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
                        : Settings.ACTION_APP_NOTIFICATION_SETTINGS;
        Intent intent = new Intent(action);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        // Pages other than notifications also carry a package URI, even when they fell back to the
        // notification screen.
        if (!"notifications".equals(page)) {
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        }
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (RuntimeException error) {
            // If the chosen screen can't be opened, the app's details page is tried before the
            // call is rejected.
            try {
                getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName())));
                call.resolve();
            } catch (RuntimeException ignored) {
                call.reject("Phone settings are unavailable.");
            }
        }
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // Permission is checked first and Firebase setup second, so each failure has its own code,
        // and the token itself arrives asynchronously.
        if (!PermissionSetup.status(getContext()).optBoolean("notifications")) {
            call.reject("Notifications are disabled.", "PERMISSION_DENIED");
            return;
        }
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.reject("Background notifications are not configured.", "PUSH_NOT_CONFIGURED");
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    JSObject result = new JSObject();
                    result.put("token", token);
                    call.resolve(result);
                })
                .addOnFailureListener(error -> call.reject(
                        "Unable to register notifications.",
                        "PUSH_REGISTRATION_FAILED"
                ));
    }
}
