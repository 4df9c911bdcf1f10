/*
 * Drives the launched MainActivity through focus changes, pause and leaving, deep-link and
 * notification intents, back presses, downloads, the permission offer, picture in picture and
 * calendar inserts. Each outcome is checked through Robolectric shadows and through the scripts
 * the activity evaluated in the web view. Every test starts from the fresh controller, activity
 * and web view that AppTest sets up. Two tests swap in their own Activity shadow, one to record
 * and one to refuse picture in picture. Plugin calls go through AppTest.call, and the page's
 * replies go through AppTest.answer.
 */
package com.lanbezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActivityTest extends AppTest {
    /**
     * The shield counts as up only when both checks agree: the window has FLAG_SECURE, and the
     * decor's last, topmost child holds a visible text view with the searched label. With a single
     * decor child, only the content is attached, so the shield counts as down.
     */
    void assertShield(boolean up) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertEquals(up, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(up, decor.getChildCount() > 1 && shown(decor.getChildAt(decor.getChildCount() - 1), "litverge") != null);
    }

    String url() { return shadowOf(web).getLastLoadedUrl(); }

    /**
     * Losing focus and leaving each raise the shield, and regaining focus lowers it.
     */
    @Test public void privacyShieldFollowsFocusPauseAndLeaving() {
        assertShield(false);
        controller.windowFocusChanged(false);
        assertShield(true);
        controller.windowFocusChanged(true);
        assertShield(false);
        controller.userLeaving();
        assertShield(true);
        // Focus returns first and pause follows, so the final check shows that pause alone keeps
        // the shield up.
        controller.windowFocusChanged(true).pause();
        assertShield(true);
    }

    /**
     * Keeps the params from the last enterPictureInPictureMode call in a static, so the test can
     * read them after the plugin call. Nothing resets it between tests, so only tests that install
     * this shadow should read it.
     */
    @Implements(Activity.class)
    public static class RecordingPip extends ShadowActivity {
        static PictureInPictureParams sent;
        @Implementation @Override protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            sent = params;
            return super.enterPictureInPictureMode(params);
        }
    }

    @Test @Config(shadows = RecordingPip.class) public void pictureInPictureEntersKeepsShieldDownAndTellsPage() throws Exception {
        // Without this feature flag the plugin rejects the call before trying to enter, as the
        // refusing test shows, so the flag is set first.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // A 1:100 request lies far outside Android's picture-in-picture limits of 1/2.39 (about
        // 0.41841) to 2.39. The assertion below expects the ratio actually sent to be clamped into
        // that range, not passed through unchanged.
        assertTrue(call("NativeMedia", "enterPictureInPicture", "{\"width\":1,\"height\":100}").contains("\"success\":true"));
        double ratio = RecordingPip.sent.getAspectRatio().doubleValue();
        assertTrue(ratio >= 0.41841 && ratio <= 2.39);
        // Once in picture in picture, the activity is left, loses focus and pauses, yet the shield
        // is expected to stay down so the small window still shows the page.
        controller.userLeaving().windowFocusChanged(false).pause();
        assertShield(false);
        // The mode change is delivered by hand. The expected script is the exact event text the
        // page listens for, so any change to its wording breaks this check.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(scripts.contains("window.dispatchEvent(new CustomEvent('litverge:pip-state',{detail:{active:true}}))"));
    }

    @Implements(Activity.class)
    public static class RefusingPip extends ShadowActivity {
        /**
         * Always refuses, to reach the branch where the feature exists but the system declines to
         * enter.
         */
        @Implementation @Override protected boolean enterPictureInPictureMode(PictureInPictureParams params) { return false; }
    }

    @Test @Config(shadows = RefusingPip.class) public void pictureInPictureRejectsWithoutFeatureOrWhenRefused() throws Exception {
        // The feature flag is off by default here, so this first call fails on the missing
        // feature; only after the flag is set does the refusal message appear.
        assertTrue(call("NativeMedia", "enterPictureInPicture", "{}").contains("\"success\":false"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(call("NativeMedia", "enterPictureInPicture", "{}").contains("Allow picture in picture"));
        // After a refused entry the activity is not in picture in picture, so the shield rises on
        // focus loss as usual.
        controller.windowFocusChanged(false);
        assertShield(true);
    }

    @Test public void trustedLinksLoadAndEveryLinkIsConsumed() {
        // Checks that the manifest's browsable VIEW filter resolves https links on the app host to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app-host.example/feed")).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
        // Cold start with a link: the link becomes the first loaded URL, and getData() is null
        // afterwards, which shows the link was consumed.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/post/abc"))).setup().get();
        assertEquals("https://app-host.example/post/abc", shadowOf(opened.getBridge().getWebView()).getLastLoadedUrl());
        assertNull(opened.getIntent().getData());
        // Warm start through onNewIntent; the www subdomain of the host is accepted as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-host.example/groups/g1")));
        assertEquals("https://www.app-host.example/groups/g1", url());
        // Each rejected link differs from an accepted one in a single way: another host, plain
        // http, user info before the host, or a non-default port. None of them changes the loaded
        // URL, yet each one is still removed from the intent.
        for (String link : new String[] {"https://evil.example/feed", "http://app-host.example/feed",
                "https://u@app-host.example/feed", "https://app-host.example:8443/feed"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals("https://www.app-host.example/groups/g1", url());
            assertNull(activity.getIntent().getData());
        }
    }

    @Test public void notificationTapOpensItsSafePath() {
        // The extra is a path that gets joined to the app host, and the extra is removed from the
        // intent once it has been used.
        controller.newIntent(new Intent().putExtra("notification_path", "/messages?thread=9"));
        assertEquals("https://app-host.example/messages?thread=9", url());
        assertFalse(activity.getIntent().hasExtra("notification_path"));
        // A URL parser reads a path starting with // as a network-path reference, that is, as a
        // host. The test expects the notifications page to load instead.
        controller.newIntent(new Intent().putExtra("notification_path", "//evil.example/x"));
        assertEquals("https://app-host.example/notifications", url());
    }

    /**
     * A back press makes the activity evaluate a script in the page. answer replies to that script
     * with the page's decision as JSON, which is why the answers below are quoted strings.
     */
    void back(String answer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(answer);
    }

    @Test public void backPressFollowsThePage() {
        // "handled" leaves everything alone. "back" uses web history when there is some. "home"
        // loads the feed, clears history and does not send the task back.
        back("\"handled\"");
        shadowOf(web).setCanGoBack(true);
        back("\"back\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        back("\"home\"");
        assertEquals("https://app-host.example/feed", url());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With no history left, "back" moves the task to the background instead of navigating.
        shadowOf(web).setCanGoBack(false);
        back("\"back\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void exitMovesTaskToBackAndNextResumeAsksPageToGoHome() {
        // "exit" moves the task back at once, but the resume-home script is held back until the
        // activity returns through pause and resume.
        back("\"exit\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(scripts.stream().anyMatch(s -> s.contains("clickr:resume-home")));
        controller.pause().resume();
        assertTrue(scripts.stream().anyMatch(s -> s.contains("clickr:resume-home")));
    }

    @Test public void downloadListenerOpensOnlyCanonicalApks() {
        DownloadListener listener = shadowOf(web).getDownloadListener();
        String apk = "https://app-host.example/downloads/android/litverge-v1.0.119.apk";
        // Only an https URL on the app host, under downloads/android, with the expected APK file
        // name starts a VIEW activity. The loop shows that plain http, another host and another
        // file name each start nothing.
        listener.onDownloadStart(apk, "", "", "", 1);
        assertEquals(apk, shadowOf(activity).getNextStartedActivity().getDataString());
        for (String other : new String[] {"http://app-host.example/downloads/android/litverge-v1.0.119.apk",
                "https://evil.example/downloads/android/litverge-v1.apk", "https://app-host.example/downloads/android/other-v1.apk"}) {
            listener.onDownloadStart(other, "", "", "", 1);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test public void permissionOfferShowsOnceAndAsksForMissingOnes() throws Exception {
        // The offer is timed on the main looper. After 500 ms focus is lost, and one more second
        // passes without a dialog, so the offer does not show while the window lacks focus.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once focus is back, 800 ms is enough for the offer dialog to appear.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set up Litverge permissions", shadowOf(dialog).getTitle().toString());
        // Camera is granted before Continue is pressed, so the request that follows has to leave
        // it out.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected request is the SDK 35 plan minus what is already granted, kept in plan
        // order. Lists are compared here, so the order matters.
        List<String> expected = new ArrayList<>(Arrays.asList(PermissionPlan.forSdk(35)));
        expected.remove(Manifest.permission.CAMERA);
        // Cleared so the permissions-changed event can only come from answering the request, not
        // from earlier lifecycle steps.
        scripts.clear();
        assertEquals(expected, Arrays.asList(answerPermissions(0)));
        assertTrue(scripts.contains("window.dispatchEvent(new Event('clickr:permissions-changed'))"));
        // A second focus cycle must not open a new dialog. assertSame proves the latest dialog is
        // still the first one, so the offer showed only once in this run.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A single resume must evaluate one script that carries both the permissions recheck event and
     * the update check event.
     */
    @Test public void resumeTellsPageToRecheckPermissionsAndUpdates() {
        scripts.clear();
        controller.pause().resume();
        assertTrue(scripts.stream().anyMatch(s -> s.contains("clickr:permissions-changed") && s.contains("clickr:check-app-update")));
    }

    /**
     * Registers an activity in another package that answers ACTION_INSERT on the events URI, so
     * the resolver finds a calendar handler.
     */
    void installCalendar() {
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "calendar.app";
        calendar.activityInfo.name = "calendar.app.Insert";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), calendar);
    }

    @Test public void calendarEventOpensTheCalendarInsertScreen() throws Exception {
        // checkActivities(true) makes startActivity throw when no activity matches the intent, so
        // the registered handler is really needed for the call to succeed.
        shadowOf(activity.getApplication()).checkActivities(true);
        installCalendar();
        // Start and end are epoch milliseconds that must arrive unchanged as the begin and end
        // extras. No title is given, so the default title is expected.
        assertTrue(call("NativeCalendar", "addEvent", "{\"start\":1000,\"end\":2000,\"location\":\"Hall\"}").contains("\"success\":true"));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Litverge event", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test public void calendarRejectsInvalidDatesAndMissingApp() throws Exception {
        installCalendar();
        // The rejected options are a string start, a missing end, and an end equal to the start,
        // so end must be a number strictly after start. None of them starts an activity.
        for (String options : new String[] {"{\"start\":\"2024\",\"end\":2000}", "{\"start\":1000}", "{\"start\":2000,\"end\":2000}"})
            assertTrue(call("NativeCalendar", "addEvent", options).contains("Set a valid event date first."));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With the handler removed and activity checking on, the call is expected to report the
        // missing calendar app rather than throw.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), "calendar.app");
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("NativeCalendar", "addEvent", "{\"start\":1000,\"end\":2000}").contains("Install or enable a calendar app"));
    }
}
