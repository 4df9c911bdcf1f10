/*
 * Tests NativeLocation.getCurrentPosition against Robolectric's location manager. It covers
 * permission prompts, cached fixes, live fixes judged by accuracy and a deadline, coarse-only
 * rules, and requests ended by being busy, cancelled or paused. fix() builds a location at one
 * fixed point whose age is set on the elapsed clock. live() hands such a fix to the app's listener
 * and returns the last script. Both providers are enabled before each test, and every result is
 * read from the scripts the app evaluated.
 */
package com.lanbezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppTest {
    @Before public void enableProviders() {
        device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    ShadowLocationManager device() { return shadowOf(activity.getSystemService(LocationManager.class)); }

    String locate() throws Exception { return call("NativeLocation", "getCurrentPosition", "{}"); }

    /**
     * Age is set on elapsedRealtimeNanos, while wall time is always now. For example, ageMillis
     * 6000 places the fix 6 seconds behind the elapsed clock.
     */
    Location fix(String provider, float accuracy, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000);
        return location;
    }

    String live(String provider, float accuracy) {
        // The main looper is idled so the delivered fix is handled. If nothing new was sent, the
        // returned script is an older one.
        device().simulateLocation(fix(provider, accuracy, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    void grant(String... permissions) { shadowOf(activity.getApplication()).grantPermissions(permissions); }

    /**
     * Compared as sets, so the order of the two location permissions in the request does not
     * matter.
     */
    void answerPermissionRequest(int result) throws Exception {
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)),
                new HashSet<>(Arrays.asList(answerPermissions(result))));
    }

    @Test public void permissionRoundTripThenFreshCachedFixAnswers() throws Exception {
        locate();
        // -1 denies both permissions, and the first request ends with the denial code.
        answerPermissionRequest(-1);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("LOCATION_PERMISSION_DENIED"));
        // A network fix 1 second old with 12 m accuracy is cached before the second request. Once
        // permission is granted, that fix answers the request without waiting for a live fix.
        device().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 12, 1000));
        locate();
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermissionRequest(0);
        String answer = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"coords\":{\"latitude\":52.5,\"longitude\":13.4,\"accuracy\":12"));
    }

    @Test public void liveFixesAnswerWhenAccurateOrBestAtDeadline() throws Exception {
        call("NativeAppUpdates", "startupReady", "{}");
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Even at 5 m, this 6-second-old GPS fix does not answer the request, which waits for live
        // fixes instead.
        device().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5, 6000));
        locate();
        // 60 m is not accurate enough to end the request, but 20 m is.
        assertFalse(live(LocationManager.GPS_PROVIDER, 60).contains("coords"));
        assertTrue(live(LocationManager.GPS_PROVIDER, 20).contains("\"accuracy\":20"));
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        locate();
        // Neither 90 m nor 40 m ends the request, so after 15 seconds the best fix received, 40 m,
        // is sent.
        live(LocationManager.NETWORK_PROVIDER, 90);
        live(LocationManager.NETWORK_PROVIDER, 40);
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"accuracy\":40"));
        // With no fix at all, the same 15-second wait ends in a timeout.
        locate();
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("LOCATION_TIMEOUT"));
    }

    @Test public void coarseOnlyAcceptsAnyFixButNeverGps() throws Exception {
        // With only coarse permission and the network provider off, the request ends at once as
        // disabled, even though GPS is on.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(locate().contains("LOCATION_DISABLED"));
        device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locate();
        // Under coarse permission a GPS fix is ignored even at 5 m, while an 800 m network fix is
        // accepted.
        assertFalse(live(LocationManager.GPS_PROVIDER, 5).contains("coords"));
        assertTrue(live(LocationManager.NETWORK_PROVIDER, 800).contains("\"accuracy\":800"));
    }

    @Test public void busyCancelAndPauseEndTheRequest() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        locate();
        // A second request while one is pending is refused as busy, and the first request stays
        // live.
        assertTrue(locate().contains("LOCATION_BUSY"));
        scripts.clear();
        // Cancel resolves its own call, and the pending request's cancellation is the first script
        // evaluated. A second cancel with nothing pending still succeeds.
        assertTrue(call("NativeLocation", "cancelLocation", "{}").contains("\"success\":true"));
        assertTrue(scripts.get(0).contains("LOCATION_CANCELLED"));
        assertTrue(call("NativeLocation", "cancelLocation", "{}").contains("\"success\":true"));
        locate();
        // Pausing the activity ends a pending request with a paused error.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("LOCATION_PAUSED"));
    }
}
