/*
 * Checks what launching sets up: five plugins, fifteen notification channels in one group, the
 * user agent, the first loaded URL, and the startup cover with its insets. It then checks the
 * three ways the cover leaves: a ready probe, a startupReady call, or a retry after a slow start.
 */
package com.lanbezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboWebSettings;

public class LaunchTest extends AppTest {
    static final String DEVICE_UA = "Mozilla/5.0 (Linux; Android 15) Mobile Safari/537.36";

    /**
     * Must run before super.launch, because the user agent is expected to be built from this value
     * while the activity is created.
     */
    @Before @Override public void launch() {
        // The device's web view still carries the token of an older build.
        RoboWebSettings.setDefaultUserAgentOverride(DEVICE_UA + " LanbeZo/1.0.90 Build/91");
        super.launch();
    }

    @Test public void launchBringsUpBridgeChannelsUserAgentAndCover() {
        for (String plugin : new String[] {"NativeAppUpdates", "NativeLocation", "NativeNotifications", "NativeMedia", "NativeCalendar"})
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        List<NotificationChannel> channels = activity.getSystemService(NotificationManager.class).getNotificationChannels();
        assertEquals(15, channels.size());
        for (NotificationChannel channel : channels) assertEquals("litverge_account", channel.getGroup());
        // The older trailing app token is replaced rather than extended. The device part stays,
        // followed by one token with the installed version name and build code.
        assertEquals(DEVICE_UA + " Litverge/1.0.118 Build/119", web.getSettings().getUserAgentString());
        assertEquals("https://app-host.example", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shown("litverge"));
        assertNotNull(shown("Connecting…"));
        View content = activity.findViewById(android.R.id.content);
        // System bar insets of 24 at the top and 48 at the bottom must become the content view's
        // padding.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
    }

    @Test public void probeRemovesCoverOnlyWhenPageIsReady() {
        // After one second the startup probe has been evaluated. "false" keeps the cover up, and
        // the probe runs again within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__litvergeStartupReady"));
        answer("false");
        assertNotNull(shown("Connecting…"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // "true" from a later probe removes the cover.
        answer("true");
        assertNull(shown("Connecting…"));
    }

    @Test public void startupReadyCallRemovesCover() throws Exception {
        assertTrue(call("NativeAppUpdates", "startupReady", "{}").contains("\"success\":true"));
        assertNull(shown("Connecting…"));
    }

    @Test public void slowStartOffersRetryThatReloadsFeed() {
        // After 8 seconds without a ready signal, the cover shows the slow-start message and a
        // retry button.
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertNotNull(shown("Taking longer than usual. Check Wi-Fi or mobile data, then retry."));
        shown("Try again").performClick();
        // Retry loads the feed path, not the root loaded at launch, and removes the button.
        assertEquals("https://app-host.example/feed", shadowOf(web).getLastLoadedUrl());
        assertNull(shown("Try again"));
    }
}
