/*
 * Lets JavaScript ask the main activity to enter picture-in-picture with a given width and height,
 * on the UI thread. It rejects when the activity is of another type or the system is older than
 * Android O.
 */
package com.lanbezo.app;

import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeMedia")
public class NativeMediaPlugin extends Plugin {

    @PluginMethod
    public void enterPictureInPicture(PluginCall call) {
        if (
                !(getActivity() instanceof MainActivity) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        ) {
            call.reject("Picture in picture is unavailable.");
            return;
        }

        // Missing sizes default to 16 by 9, and values below 1 become 1, so a zero width never
        // reaches the activity.
        int width = Math.max(1, call.getInt("width", 16));
        int height = Math.max(1, call.getInt("height", 9));
        getActivity().runOnUiThread(() -> {
            boolean started = ((MainActivity) getActivity())
                    .enterVideoPictureInPicture(width, height);
            if (started) {
                call.resolve();
            } else {
                call.reject("Allow picture in picture in your phone's Brightloom app settings.");
            }
        });
    }
}
