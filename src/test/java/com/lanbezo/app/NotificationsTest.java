/*
 * Robolectric tests for the notification bridge, the push messaging service and
 * NotificationDelivery. Each test acts the way the app's web layer or the system would, by calling
 * NativeNotifications through call(), by handing the service a RemoteMessage, or by changing the
 * shadow notification manager, and then checks what that manager holds. A notification is looked
 * up by the hash code of its string id, so the tests assume the app uses that hash as the
 * manager's int id. Most tests sign an account in first, because notifications shown while signed
 * out are expected to be dropped.
 */
package com.lanbezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.PushRegistration;

public class NotificationsTest extends AppTest {
    NotificationManager manager() { return activity.getSystemService(NotificationManager.class); }
    ShadowNotificationManager notifications() { return shadowOf(manager()); }
    /**
     * Gives null when the id was never shown or has since been cancelled, so one helper can check
     * both cases.
     */
    Notification shownId(String id) { return notifications().getNotification(id.hashCode()); }

    String notifications(String method, String options) throws Exception { return call("NativeNotifications", method, options); }
    /**
     * The extra text is pasted in unescaped and must start with a comma; show("n2",
     * ",\"type\":\"message\"") sends {"id":"n2","type":"message"}.
     */
    void show(String id, String more) throws Exception { notifications("showLocal", "{\"id\":\"" + id + "\"" + more + "}"); }
    /**
     * The id and name go into the JSON unescaped, so they must not contain quotes.
     */
    void signIn(String id, String name) throws Exception {
        notifications("setAccountActive", "{\"active\":true,\"accountId\":\"" + id + "\",\"accountName\":\"" + name + "\"}");
    }

    @Test public void pushMessageIsShownUnlessAddressedToAnotherAccount() throws Exception {
        // Checks the manifest: the first service that answers the Firebase messaging event inside
        // this package must be ClickrMessagingService.
        assertEquals(ClickrMessagingService.class.getName(), activity.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()), 0).get(0).serviceInfo.name);
        signIn("a1", "Ann");
        ClickrMessagingService service = Robolectric.buildService(ClickrMessagingService.class).create().get();
        // The message is addressed to a2 while a1 is signed in, so it is expected to be dropped.
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm").addData("id", "p1").addData("recipient", "a2").build());
        assertNull(shownId("p1"));
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm").addData("id", "p1").addData("recipient", "a1")
                .addData("title", "Bo").addData("type", "comment").build());
        assertEquals("litverge_v2_comments", shownId("p1").getChannelId());
        // A message with no recipient is expected to be shown to whoever is signed in.
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm").addData("id", "p2").build());
        assertNotNull(shownId("p2"));
    }

    @Test public void accountStateGatesShowsAndClearsNotifications() throws Exception {
        show("n1", "");
        // No account has been signed in yet, so the show is dropped.
        assertEquals(0, notifications().size());
        signIn("a1", "N".repeat(90));
        // A 90-character name is expected to be cut to 80 characters in the account's channel
        // group name.
        assertEquals("All " + "N".repeat(80) + " notifications", notifications().getNotificationChannelGroup("litverge_account").getName());
        show("n1", "");
        // Stands in for the user clearing the shade; the show of n1 that follows stays hidden, so
        // an id the user dismissed is not shown again.
        manager().cancelAll();
        show("n1", "");
        assertEquals(0, notifications().size());
        show("n2", "");
        // Switching accounts is expected to clear n2. The n1 shown just after reappears, so
        // dismissed ids do not carry over to the new account.
        signIn("a2", "");
        assertEquals(0, notifications().size());
        show("n1", "");
        assertNotNull(shownId("n1"));
        // Signing out clears everything, and later shows are dropped until someone signs in again.
        notifications("setAccountActive", "{\"active\":false}");
        assertEquals(0, notifications().size());
        show("n3", "");
        assertEquals(0, notifications().size());
    }

    @Test public void showLocalKeepsTheRules() throws Exception {
        signIn("a1", "Ann");
        // An unknown type falls back to the "other" channel with the default title and text, and
        // the link travels to MainActivity as the notification_path extra.
        show("n1", ",\"type\":\"mystery\",\"link\":\"/post/p1\"");
        Notification n = shownId("n1");
        assertEquals("litverge_v2_other", n.getChannelId());
        assertEquals("Brightloom", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have new activity.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/post/p1", tap.getStringExtra("notification_path"));
        // n1 is the only notification left at the count below. The invalid id, n2 on the messaging
        // channel the user turned off, and n3 sent while all notifications are disabled are each
        // expected to be skipped.
        show("bad id!", "");
        NotificationChannel messages = manager().getNotificationChannel("litverge_v2_messaging");
        messages.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager().createNotificationChannel(messages);
        show("n2", ",\"type\":\"message\"");
        notifications().setNotificationsEnabled(false);
        show("n3", "");
        assertEquals(1, notifications().size());
        notifications().setNotificationsEnabled(true);
        // Shows s0 to s256, which is 257 ids, and then dismisses them all. s256 and s1 stay hidden
        // when shown again but s0 comes back. So at most the 256 most recent dismissed ids are
        // remembered, and the oldest is forgotten first.
        for (int i = 0; i <= 256; i++) NotificationDelivery.show(activity, "s" + i, "", "");
        manager().cancelAll();
        NotificationDelivery.show(activity, "s256", "", "");
        NotificationDelivery.show(activity, "s1", "", "");
        assertEquals(0, notifications().size());
        NotificationDelivery.show(activity, "s0", "", "");
        assertNotNull(shownId("s0"));
    }

    /** The user's full-screen intent grant, which Robolectric's notification service does not keep. */
    @Implements(NotificationManager.class)
    public static class FullScreenGrant extends ShadowNotificationManager {
        /**
         * Static, so it carries over between tests; each test that installs this shadow sets it
         * before its first show.
         */
        static boolean granted;
        @Implementation protected boolean canUseFullScreenIntent() { return granted; }
    }

    /**
     * The shadow is installed for this test only.
     */
    @Test @Config(shadows = FullScreenGrant.class) public void callsGetCallTreatmentAndMissedCallReplacesIncoming() throws Exception {
        signIn("a1", "Ann");
        FullScreenGrant.granted = false;
        show("c0", ",\"type\":\"incoming_call\"");
        // Without the user's grant the call is still shown, but it has no full-screen intent.
        assertNull(shownId("c0").fullScreenIntent);
        FullScreenGrant.granted = true;
        show("c1", ",\"type\":\"incoming_call\"");
        Notification call = shownId("c1");
        assertEquals(Notification.CATEGORY_CALL, call.category);
        // The incoming call times out after 180000 ms, which is three minutes.
        assertEquals(180000, call.getTimeoutAfter());
        assertNotNull(call.fullScreenIntent);
        // A missed call is expected to remove the incoming one even though its id differs.
        show("c2", ",\"type\":\"missed_call\"");
        assertNull(shownId("c1"));
        assertEquals("litverge_v2_missed_calls", shownId("c2").getChannelId());
    }

    @Test public void avatarFromAllowedHttpsHostBecomesLargeIcon() throws Exception {
        Path avatars = Files.createDirectories(served().resolve("avatars"));
        // Writes a 300 by 300 PNG under served()/avatars, so all three avatar URLs below point at
        // the same file path.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", avatars.resolve("a.png").toFile());
        signIn("a1", "Ann");
        // v1 comes from another host and v2 uses plain http, so neither should get an icon. v3 is
        // a relative path and is expected to be loaded.
        show("v1", ",\"avatar\":\"https://elsewhere.example/avatars/a.png\"");
        show("v2", ",\"avatar\":\"http://brightloom.example/avatars/a.png\"");
        show("v3", ",\"avatar\":\"/avatars/a.png\"");
        // The icon arrives later, off this thread, so this waits up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && shownId("v3").getLargeIcon() == null; i++) Thread.sleep(50);
        assertNotNull(shownId("v3").getLargeIcon());
        assertNull(shownId("v1").getLargeIcon());
        assertNull(shownId("v2").getLargeIcon());
    }

    @Test public void dismissCancelsOneOrAllButMessages() throws Exception {
        signIn("a1", "Ann");
        show("m1", ",\"type\":\"message\"");
        show("o1", "");
        show("o2", "");
        notifications("dismiss", "{\"id\":\"o1\"}");
        assertNull(shownId("o1"));
        // Dismissing all is expected to leave message notifications in place.
        notifications("dismiss", "{\"all\":true}");
        assertNull(shownId("o2"));
        assertNotNull(shownId("m1"));
    }

    @Test public void openSettingsOpensEachPageOrFallsBack() throws Exception {
        String[][] pages = {{"notifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS}, {"links", Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS},
                {"pip", Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS}, {"fullscreen", "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"}};
        for (String[] page : pages) {
            notifications("openSettings", "{\"page\":\"" + page[0] + "\"}");
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(page[1], opened.getAction());
            assertEquals("com.litverge.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
            // Every page gets the package extra, and every page except notifications also gets a
            // package: URI.
            assertEquals(page[0].equals("notifications") ? null : "package:com.litverge.app", opened.getDataString());
        }
        // From here on, starting an intent that no activity resolves throws, so a page can fail
        // and the bridge's fallback can be tested.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.litverge.app"));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, screen);
        // No activity handles the picture-in-picture page, so the bridge is expected to fall back
        // to the app details screen registered just above.
        assertTrue(notifications("openSettings", "{\"page\":\"pip\"}").contains("\"success\":true"));
        // filterEquals compares action, data and component but not extras, so any extras the
        // fallback adds do not matter here.
        assertTrue(details.filterEquals(shadowOf(activity).getNextStartedActivity()));
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(details, "com.android.settings");
        // With the details screen removed as well, even the fallback fails, and the error message
        // is expected.
        assertTrue(notifications("openSettings", "{}").contains("Phone settings are unavailable."));
    }

    @Test public void statusAndTokenFollowPermissionsAndFirebase() throws Exception {
        // Only the camera is granted, so the status should show the camera on and the microphone
        // off.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String status = notifications("getStatus", "{}");
        assertTrue(status, status.contains("\"camera\":true") && status.contains("\"microphone\":false") && status.contains("\"pushConfigured\":false"));
        assertTrue(notifications("getToken", "{}").contains("PUSH_NOT_CONFIGURED"));
        notifications().setNotificationsEnabled(false);
        // Push is still unconfigured here, yet the answer is PERMISSION_DENIED, so the permission
        // check is expected to come first.
        assertTrue(notifications("getToken", "{}").contains("PERMISSION_DENIED"));
    }

    @Test public void tokenComesFromFirebaseMessagingOnceConfigured() throws Exception {
        FirebaseOptions options = new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("AIzaTest").setProjectId("test").setGcmSenderId("1").build();
        // Called before initializeApp, as PushRegistration requires.
        String token = PushRegistration.register(activity, options);
        FirebaseApp.initializeApp(activity, options);
        try {
            assertTrue(notifications("getStatus", "{}").contains("\"pushConfigured\":true"));
            String answer = notifications("getToken", "{}");
            // The first answer from getToken only acknowledges the call. The result comes later as
            // JavaScript evaluated in web, so this idles the main looper and polls for up to 10 s
            // until the script names getToken.
            for (int i = 0; i < 200 && !answer.contains("getToken"); i++) { Thread.sleep(50); idle(); answer = shadowOf(web).getLastEvaluatedJavascript(); }
            assertTrue(answer, answer.contains("\"success\":true") && answer.contains("{\"token\":\"" + token + "\"}"));
        } finally {
            // Removes the FirebaseApp so later tests find push unconfigured again, as
            // statusAndTokenFollowPermissionsAndFirebase expects.
            FirebaseApp.clearInstancesForTest();
        }
    }
}
