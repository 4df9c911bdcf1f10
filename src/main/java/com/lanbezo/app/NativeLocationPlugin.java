/*
 * Answers a JavaScript request for one position fix, and asks for location permission first when
 * neither coarse nor fine is held. Every step that touches the shared request state is posted to a
 * main-looper handler, and location updates also arrive on the main looper, so the fields are read
 * and written from one thread. locate either finishes at once with a fresh cached fix or listens
 * to the chosen providers until a fix is accurate enough or a deadline fires. finish and fail both
 * settle the single pending call through stop, which clears all state so a new request can start.
 * Pausing, destroying or cancelling rejects whatever call is pending.
 */
package com.lanbezo.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(
        name = "NativeLocation",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                )
        }
)
public class NativeLocationPlugin extends Plugin {
    // Main-thread handler that serializes every access to the fields below and runs the deadline.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocationManager manager;
    // The pending call. It is non-null only while a request runs, and that is what blocks a second
    // request.
    private PluginCall active;
    private LocationListener listener;
    private Runnable deadline;
    // Fix with the smallest accuracy radius seen so far for the active request. The deadline
    // returns it when no fix met the accuracy bar.
    private Location bestLocation;

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasLocation() {
        return granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (!hasLocation()) {
            // The result arrives in locationPermissionResult, which checks the grant again before
            // locating.
            requestPermissionForAlias("location", call, "locationPermissionResult");
            return;
        }

        // Posted rather than run here so the busy check and the state setup happen on the
        // handler's thread.
        handler.post(() -> locate(call));
    }

    @PluginMethod
    public void cancelLocation(PluginCall call) {
        // Rejects the running request, if there is one, with a cancelled code, then resolves this
        // cancel call whether or not anything was running.
        handler.post(() -> {
            fail("Location request cancelled.", "LOCATION_CANCELLED");
            call.resolve();
        });
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        if (!hasLocation()) {
            call.reject(
                    "Allow Location in Android Settings > Apps > Brightloom > Permissions.",
                    "LOCATION_PERMISSION_DENIED"
            );
            return;
        }

        handler.post(() -> locate(call));
    }

    private void locate(PluginCall call) {
        // Only one request runs at a time, and a second caller is rejected without disturbing the
        // first.
        if (active != null) {
            call.reject("A location request is already running.", "LOCATION_BUSY");
            return;
        }

        manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            call.reject("Location is unavailable on this device.", "LOCATION_UNAVAILABLE");
            return;
        }

        // From here on every exit goes through finish or fail, so active is cleared again.
        active = call;
        bestLocation = null;

        try {
            List<String> providers = new ArrayList<>();
            boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);

            // Only enabled providers are considered, and GPS is kept only with fine permission.
            for (String provider : manager.getProviders(true)) {
                if (
                        provider.equals(LocationManager.NETWORK_PROVIDER)
                                || provider.equals(LocationManager.FUSED_PROVIDER)
                                || (fine && provider.equals(LocationManager.GPS_PROVIDER))
                ) {
                    providers.add(provider);
                }
            }

            if (providers.isEmpty()) {
                fail(
                        "Turn on device Location. If only GPS is available, allow precise location.",
                        "LOCATION_DISABLED"
                );
                return;
            }

            // Five seconds in nanoseconds, compared against the elapsed-realtime clock so
            // wall-clock changes don't affect the age.
            long maxAgeNanos = 5_000_000_000L;

            for (String provider : providers) {
                Location lastKnown = manager.getLastKnownLocation(provider);
                if (lastKnown == null) continue;

                long age = SystemClock.elapsedRealtimeNanos() - lastKnown.getElapsedRealtimeNanos();
                // A negative age, from a fix stamped later than now, is skipped. Among fixes at
                // most five seconds old, the smallest accuracy radius wins.
                if (
                        age >= 0
                                && age <= maxAgeNanos
                                && (bestLocation == null || lastKnown.getAccuracy() < bestLocation.getAccuracy())
                ) {
                    bestLocation = lastKnown;
                }
            }

            // With only coarse permission any recent fix is accepted, but with fine permission it
            // must be within 25 metres. For example, a 3-second-old fix at 40 metres finishes a
            // coarse request at once but leaves a fine one listening.
            if (bestLocation != null && (!fine || bestLocation.getAccuracy() <= 25)) {
                finish(bestLocation);
                return;
            }

            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Updates that arrive after this call was settled are ignored, because the
                    // listener compares against its own call.
                    if (active != call) return;

                    if (
                            bestLocation == null
                                    || location.getAccuracy() < bestLocation.getAccuracy()
                    ) {
                        bestLocation = location;
                    }

                    // The accuracy test uses this update, while the best one is kept for the
                    // deadline.
                    if (!fine || location.getAccuracy() <= 25) {
                        finish(location);
                    }
                }

                @Override public void onProviderDisabled(String provider) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            };

            // A minimum time and distance of zero ask each provider for every update it produces,
            // and the one listener receives all of them.
            for (String provider : providers) {
                manager.requestLocationUpdates(
                        provider,
                        0,
                        0,
                        listener,
                        Looper.getMainLooper()
                );
            }

            // After 15 seconds the best fix so far is returned whatever its accuracy; with no fix
            // at all the call times out.
            deadline = () -> {
                if (bestLocation != null) {
                    finish(bestLocation);
                } else {
                    fail(
                            "Unable to get a location fix. Turn on device Location and try again.",
                            "LOCATION_TIMEOUT"
                    );
                }
            };

            handler.postDelayed(deadline, 15_000);
        } catch (SecurityException error) {
            fail("Allow Location in app permissions and try again.", "LOCATION_PERMISSION_DENIED");
        } catch (Exception error) {
            fail("Location is temporarily unavailable. Try again.", "LOCATION_UNAVAILABLE");
        }
    }

    private void finish(Location location) {
        // Guards against a late update or deadline after the call was already settled.
        if (active == null) return;

        JSObject coords = new JSObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());

        JSObject response = new JSObject();
        response.put("coords", coords);

        // The call is captured here because stop clears active before the call is resolved.
        PluginCall call = active;
        stop();
        call.resolve(response);
    }

    private void fail(String message, String code) {
        PluginCall call = active;
        if (call == null) return;
        stop();
        call.reject(message, code);
    }

    private void stop() {
        // Removing the deadline and the listener keeps either of them from firing for a request
        // that already ended.
        if (deadline != null) handler.removeCallbacks(deadline);

        if (manager != null && listener != null) {
            try {
                // Errors while unregistering are ignored so that the fields below are still reset.
                manager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
        }

        active = null;
        listener = null;
        deadline = null;
        bestLocation = null;
    }

    @Override
    protected void handleOnPause() {
        // Leaving the foreground rejects a pending request with a paused code, and does nothing
        // when no request is running.
        handler.post(() -> fail(
                "Location request paused. Try again when the app is open.",
                "LOCATION_PAUSED"
        ));
    }

    @Override
    protected void handleOnDestroy() {
        handler.post(() -> fail("Location request ended.", "LOCATION_CANCELLED"));
    }
}
