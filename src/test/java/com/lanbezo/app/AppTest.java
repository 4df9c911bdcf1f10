/*
 * Base for the activity tests. Before each test it clears the script log, launches MainActivity
 * through Start.launch, and keeps the controller, activity and web view. ScriptLog records every
 * evaluateJavascript call in a static list, so tests can search everything the app sent to the
 * page, not just the last script. The helpers play the page's and the system's part: call posts a
 * bridge message and drains both loopers, answer replies to the last script, answerPermissions
 * returns a permission result, and shown searches the visible views for text.
 */
package com.lanbezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.HttpsFileServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as the launcher starts it, and the page's side of the Capacitor bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ScriptLog.class)
public abstract class AppTest {
    /** Every script the app evaluates in the web view, in order. */
    static final List<String> scripts = new ArrayList<>();

    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    @Before public void launch() {
        // The list is static and shared by all tests, so it is emptied before each launch;
        // otherwise scripts from earlier tests would be found.
        scripts.clear();
        controller = Start.launch();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    /** Calls a plugin method as the page does; returns the script that answers the page. */
    String call(String plugin, String method, String options) throws Exception {
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The message is built as raw JSON text, so options must already be a valid JSON object,
        // and callbackId is always 1. It is handled on the bridge's handler thread and may post
        // work to the main looper, so idle() drains both before the last script is read.
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    void idle() throws Exception {
        // Bridge keeps its handler thread in a private field, read here by reflection. If the
        // field is renamed, getDeclaredField throws NoSuchFieldException.
        Field thread = Bridge.class.getDeclaredField("handlerThread");
        thread.setAccessible(true);
        // The bridge looper runs first and the main looper second, so work the bridge queues for
        // the main thread runs in the same call. Work the main looper then posts back to the
        // bridge thread is not drained.
        shadowOf(((HandlerThread) thread.get(activity.getBridge())).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page answers the script that the app evaluated last. */
    void answer(String value) {
        // Replies to whatever script was evaluated last, so a caller has to answer before anything
        // else gets evaluated.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android answers the activity's permission request, as the system sends it; returns the permissions asked for. */
    String[] answerPermissions(int result) throws Exception {
        // The activity's permission request appears as a started activity carrying the permission
        // names. Every name gets the same result (0 granted, -1 denied), and the reply is fed back
        // through receiveResult, as the system would send it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return names;
    }

    /** The folder that the stand-in HTTPS server serves for the names in stubs/hosts. */
    static Path served() throws Exception {
        // The path is relative to the working directory. It is created if missing and reused
        // across tests, so files from earlier tests can remain.
        Path folder = Files.createDirectories(Paths.get("target/served"));
        HttpsFileServer.start(folder);
        return folder;
    }

    /** The view that shows the text on screen, or null. */
    static View shown(View view, String text) {
        // A view that is not VISIBLE ends the search for its whole subtree, matching Start.print.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly; a partial match does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Searches depth first in child order and returns the first visible match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    View shown(String text) { return shown(activity.getWindow().getDecorView(), text); }
}
