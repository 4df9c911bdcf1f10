/*
 * Capacitor plugin that turns a web request into a calendar insert intent. It checks the start and
 * end times, fills title, description and location with defaults, and launches the insert screen
 * on the UI thread.
 */
package com.lanbezo.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeCalendar")
public class NativeCalendarPlugin extends Plugin {

    // Hands the event to a calendar app's own insert screen, where the user confirms it;
    // no calendar permission is needed.
    @PluginMethod
    public void addEvent(PluginCall call) {
        Object startValue = call.getData().opt("start");
        Object endValue = call.getData().opt("end");
        // Only JSON numbers count; a date string such as an ISO timestamp becomes null and is
        // rejected.
        Double start = startValue instanceof Number ? ((Number) startValue).doubleValue() : null;
        Double end = endValue instanceof Number ? ((Number) endValue).doubleValue() : null;
        // Rejects missing, NaN, infinite or empty and reversed ranges; for example start 5000 and
        // end 5000 fail because end must be strictly later.
        if (start == null || end == null || !Double.isFinite(start) || !Double.isFinite(end) || end <= start) { call.reject("Set a valid event date first."); return; }
        Intent intent = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, call.getString("title", "Litverge event"))
            .putExtra(CalendarContract.Events.DESCRIPTION, call.getString("description", ""))
            .putExtra(CalendarContract.Events.EVENT_LOCATION, call.getString("location", ""))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.longValue())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.longValue());
        // An ActivityNotFoundException, raised when no calendar app handles the intent, is caught
        // and rejected with a message.
        getActivity().runOnUiThread(() -> {
            try { getActivity().startActivity(intent); call.resolve(); }
            catch (ActivityNotFoundException e) { call.reject("Install or enable a calendar app to save event reminders."); }
        });
    }
}
