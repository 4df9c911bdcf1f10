/*
 * Exercises the in-app updater through the NativeAppUpdates plugin, using a release description
 * and an APK written into the served folder. Before each test the APK built into target is
 * published with a matching release JSON, and the package manager is primed with that APK's
 * archive info and signer, with install permission off. Each test then changes one thing, such as
 * a release field, the install permission or the installed signer. It waits for the updater's
 * dialog by title and checks the settings and install intents that follow.
 */
package com.lanbezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class AppUpdatesTest extends AppTest {
    /**
     * Its host and path must match where publishRelease writes the APK; the invalid-release test
     * shows that a URL on another host is rejected.
     */
    static final String APK_URL = "https://app-two.example/downloads/android/litverge-v1.0.120.apk";
    Path releases;
    byte[] apk;

    @Before public void publishRelease() throws Exception {
        releases = Files.createDirectories(served().resolve("downloads/android"));
        // target/update.apk must exist before the tests run. Its bytes supply the served file as
        // well as the release's size and hash.
        apk = Files.readAllBytes(Paths.get("target/update.apk"));
        Files.write(releases.resolve("litverge-v1.0.120.apk"), apk);
        publish(release());
        // Robolectric's package manager reads neither the APK nor signers: the device would report the
        // APK's own manifest and jar signer, and the installed app signed by the same key.
        Signature signer;
        // getCodeSigners returns null until the entry's stream has been read to the end, because
        // JarFile verifies an entry only while it is read. That is why the manifest is read fully
        // first.
        try (JarFile jar = new JarFile("target/update.apk")) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(entry).readAllBytes();
            // Uses the first certificate of the first signer's path. An unsigned APK would make
            // getCodeSigners null and fail right here.
            signer = new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded());
        }
        PackageInfo update = new PackageInfo();
        update.packageName = "com.litverge.app";
        update.setLongVersionCode(120);
        update.versionName = "1.0.120";
        update.signatures = new Signature[] {signer};
        // The path must be exactly where the updater saves the download, or the archive lookup for
        // that file finds nothing.
        packages().setPackageArchiveInfo(new File(activity.getCacheDir(), "lanbezo-update.apk").getAbsolutePath(), update);
        packages().getInternalMutablePackageInfo("com.litverge.app").signatures = new Signature[] {signer};
        // Install permission starts off, so an install attempt first has to go through the
        // permission dialog.
        packages().setCanRequestPackageInstalls(false);
    }

    ShadowPackageManager packages() { return shadowOf(activity.getPackageManager()); }

    JSONObject release() throws Exception {
        // versionCode 120 is above the installed 119. sha256 is the lowercase hex of the APK's
        // bytes and sizeBytes is their length; the mismatch test breaks each of them in turn.
        return new JSONObject().put("versionCode", 120).put("versionName", "1.0.120").put("packageName", "com.litverge.app")
                .put("url", APK_URL).put("sizeBytes", apk.length).put("notes", "Faster feed.")
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    void publish(JSONObject release) throws Exception { Files.writeString(releases.resolve("latest-release-app.json"), release.toString()); }

    /** Waits for the updater's next dialog, other than its progress. */
    AlertDialog dialog(String title) throws Exception {
        // Polls up to 400 times with 25 ms sleeps, about 10 seconds in all, so work running off
        // the loopers can progress between idles.
        for (int i = 0; i < 400; i++) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is skipped explicitly. The first other
            // dialog that shows must carry the given title, or the test fails at once instead of
            // waiting.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                assertEquals(title, shadowOf(dialog).getTitle().toString());
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog: " + title);
    }

    String checkFor(String title) throws Exception {
        call("NativeAppUpdates", "checkForUpdates", "{}");
        AlertDialog dialog = dialog(title);
        // Dismissed so that the next wait does not find this same dialog still showing.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test public void installedVersionAndPermissionSettings() throws Exception {
        String version = call("NativeAppUpdates", "getInstalledVersion", "{}");
        assertTrue(version, version.contains("\"versionCode\":119") && version.contains("\"versionName\":\"1.0.118\"")
                && version.contains("\"packageName\":\"com.litverge.app\""));
        call("NativeAppUpdates", "openPermissionSettings", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.litverge.app", settings.getDataString());
    }

    @Test public void checkFindsNewerReleaseOrUpToDate() throws Exception {
        // The message has the display name and version, then a blank line, then the notes.
        assertTrue(checkFor("Update available").contains("Pagewise 1.0.120\n\nFaster feed."));
        // A release with the same code as the installed app counts as up to date, not as an
        // update.
        publish(release().put("versionCode", 119).put("versionName", "1.0.118"));
        checkFor("You’re up to date");
    }

    @Test public void invalidReleaseOrUnreachableServerCannotCheck() throws Exception {
        // Each entry breaks one rule: a too-short hash, another package, a URL on another host, a
        // non-numeric version name, a zero size, or 1001-character notes.
        for (Object[] bad : new Object[][] {{"sha256", "AB"}, {"packageName", "com.other.app"}, {"url", "https://elsewhere.example/downloads/android/litverge-v1.0.120.apk"},
                {"versionName", "1.0-beta"}, {"sizeBytes", 0}, {"notes", "x".repeat(1001)}}) {
            publish(release().put((String) bad[0], bad[1]));
            checkFor("Could not check for updates");
        }
        // A missing release file ends in the same dialog as a bad one.
        Files.delete(releases.resolve("latest-release-app.json"));
        checkFor("Could not check for updates");
    }

    void resumeAndAnswerUpdateUi(String ready) {
        // Each resume schedules the page probe. Five seconds on the main looper lets the probe
        // run, and it must be the last script so that answer replies to it.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals("Boolean(window.__clickrUpdateUIReady)", shadowOf(web).getLastEvaluatedJavascript());
        answer(ready);
    }

    @Test public void automaticCheckOnlyWithoutPageUpdateUiAndAtMostEvery5Minutes() throws Exception {
        call("NativeAppUpdates", "startupReady", "{}");
        // When the page reports its own update UI, no native dialog appears.
        resumeAndAnswerUpdateUi("true");
        Thread.sleep(300);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // "false" lets the native check run and show its dialog.
        resumeAndAnswerUpdateUi("false");
        dialog("Update available").dismiss();
        // A newer release is published, yet a resume right after only finds the dismissed dialog,
        // because automatic checks run at most every 5 minutes.
        publish(release().put("versionCode", 121));
        resumeAndAnswerUpdateUi("false");
        Thread.sleep(300);
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void updateNowDownloadsVerifiesAndInstallsAfterPermission() throws Exception {
        call("NativeAppUpdates", "checkForUpdates", "{}");
        // Update now asks for the unknown-sources permission first, since publishRelease turned it
        // off.
        dialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Allow app updates").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.litverge.app", settings.getDataString());
        // After the permission is granted, a resume continues the pending install without another
        // tap.
        packages().setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider under the updates path with read
        // permission, and the cached file must match the served bytes exactly.
        assertEquals("content://com.litverge.app.fileprovider/updates/lanbezo-update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "lanbezo-update.apk").toPath()));
    }

    @Test public void mismatchedDownloadOrPackageIsNotInstalled() throws Exception {
        packages().setCanRequestPackageInstalls(true);
        // A hash of 64 zeros is well formed but does not match the APK, so the install stops with
        // the same dialog as the other two cases.
        publish(release().put("sha256", "0".repeat(64)));
        call("NativeAppUpdates", "installUpdate", "{}");
        dialog("Update not installed").dismiss();
        // A size off by one is refused even though the hash is right.
        publish(release().put("sizeBytes", apk.length + 1));
        call("NativeAppUpdates", "installUpdate", "{}");
        dialog("Update not installed").dismiss();
        publish(release());
        // The hash and size are correct again, but the installed app's signer no longer matches
        // the APK's signer.
        packages().getInternalMutablePackageInfo("com.litverge.app").signatures = new Signature[] {new Signature("0102")};
        call("NativeAppUpdates", "installUpdate", "{}");
        dialog("Update not installed");
        // None of the three attempts started an install activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
