/*
 * Boots MainActivity in Robolectric as the launcher would, then prints the visible view tree, the
 * web view's last requested URL, its user agent, which of five named plugins the bridge holds, and
 * every notification channel with its group. launch() is shared, because AppTest calls it before
 * every test, so a change to its setup reaches all tests. main runs the single JUnit test and
 * turns its outcome into the process exit code.
 */
package com.lanbezo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android (Robolectric here) launches MainActivity from the launcher intent, and this
 * prints what a person sees and what came up. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Exit code 0 only when every test in Start passed and 1 otherwise, so a shell script can
        // branch on the result.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** Launches MainActivity as the launcher does: created, started, resumed, with window focus. */
    static ActivityController<MainActivity> launch() {
        // Registers a current WebView package with Robolectric before the activity is built, so
        // code that asks for it while the activity is created finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the app's own manifest, so the activity receives the
        // launcher's action and category. setup() runs create, start, post-create, resume and
        // visible, and the window focus change follows.
        return Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().windowFocusChanged(true);
    }

    @Test public void start() {
        MainActivity activity = launch().get();
        WebView web = activity.getBridge().getWebView();
        System.out.println("On screen:");
        print(activity.getWindow().getDecorView(), "  ");
        // Robolectric renders nothing, so this is the URL the web view was last asked to load, not
        // a page that finished loading.
        System.out.println("Web view loads: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
        // getPlugin returns null for a name the bridge never registered, which prints as
        // "missing".
        for (String plugin : new String[] {"NativeAppUpdates", "NativeLocation", "NativeNotifications", "NativeMedia", "NativeCalendar"})
            System.out.println("Plugin " + plugin + ": " + (activity.getBridge().getPlugin(plugin) == null ? "missing" : "registered"));
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels())
            System.out.println("Channel " + channel.getId() + " \"" + channel.getName() + "\" in " + channel.getGroup());
    }

    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are both skipped along with their whole subtree, so only what a
        // person could see is listed.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        // The walk does not go into the WebView even though it is a ViewGroup, so only the native
        // views around the page are printed.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
