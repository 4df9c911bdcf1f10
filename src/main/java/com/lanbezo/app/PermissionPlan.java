/*
 * Builds the runtime permissions to request for an SDK level. Camera, microphone, coarse and fine
 * location are always included. Bluetooth connect is added from Android 12 (S) and notification
 * posting from Android 13 (Tiramisu).
 */
package com.lanbezo.app;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class PermissionPlan {
    static String[] forSdk(int sdk) {
        List<String> out = new ArrayList<>();
        out.add(Manifest.permission.CAMERA);
        out.add(Manifest.permission.RECORD_AUDIO);
        // Photos and videos use the Android system picker, so no broad gallery/media-storage grant.
        out.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        out.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // At sdk 30 the array has four entries; at 33 it has all six.
        if (sdk >= Build.VERSION_CODES.S) out.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (sdk >= Build.VERSION_CODES.TIRAMISU) out.add(Manifest.permission.POST_NOTIFICATIONS);
        return out.toArray(new String[0]);
    }
}
