/*
 * Checks a remote release manifest, offers or starts a download of a newer APK, verifies the file
 * and hands it to the system package installer. check fetches the manifest on a single background
 * worker and posts back to the UI thread to compare version codes and prompt; download streams the
 * APK into the cache directory while hashing it; install opens the installer through a
 * FileProvider URI. The busy flag, the current dialog and the open connection are shared between
 * the UI thread and the worker. The host activity must forward onResume so a return from the
 * permission screen retries the install, and call close so running work stops.
 */
package com.lanbezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdater {
    private static final String MANIFEST = "https://updates.example/downloads/android/latest-release.json";
    /**
     * 5 × 60,000 = 300,000 ms; automatic checks inside this window are skipped.
     */
    private static final long CHECK_INTERVAL_MS = 5 * 60_000L;
    private final Activity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by the Cancel button, by dismissing the progress dialog, or by close; the download loop
     * polls it once per chunk.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private AlertDialog dialog;
    /**
     * Together with pendingRelease, holds a verified download until install can run, for example
     * after the user grants install permission.
     */
    private File pendingApk;
    private Release pendingRelease;
    /**
     * busy stops a check and a download from overlapping; it is set before work is queued and
     * cleared in the UI-thread callbacks.
     */
    private boolean busy, destroyed, waitingForPermission;
    /**
     * Version code last offered, so an automatic check prompts only once per release.
     */
    private long lastPromptVersion;
    /**
     * Volatile because the worker writes it while close reads it on the UI thread to abort a
     * blocked read.
     */
    private volatile HttpURLConnection connection;

    AppUpdater(Activity activity) { this.activity = activity; }

    void onResume() {
        // The flag is cleared first so later resumes do not retry again.
        if (!waitingForPermission) return;
        waitingForPermission = false;
        if (canInstall()) install();
        else message("Update not installed", "App update permission was not enabled. Tap Update beside the Pagewise logo to retry.");
    }

    void check(boolean interactive) {
        check(interactive, false);
    }

    void check(boolean interactive, boolean startImmediateInstall) {
        // Nothing runs once closed, while a check or download is in progress, or while a dialog is
        // showing.
        if (destroyed || busy || dialog != null && dialog.isShowing()) return;
        long previous = activity.getPreferences(Activity.MODE_PRIVATE).getLong("appUpdateCheckAt", 0);
        long elapsed = System.currentTimeMillis() - previous;
        // Negative elapsed time means the stored time lies in the future, so the check runs
        // instead of being skipped; example: a check 120,000 ms ago gives 120,000 < 300,000 and
        // returns.
        if (!interactive && elapsed >= 0 && elapsed < CHECK_INTERVAL_MS) return;
        busy = true;
        // Stored before fetching, so a failed check also counts toward the interval.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putLong(
                "appUpdateCheckAt", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            // The app build reads its own manifest next to the default one.
            try (InputStream source = open(BuildConfig.APPLICATION_ID.equals(activity.getPackageName())
                    ? MANIFEST.replace("latest-release.json", "latest-release-app.json") : MANIFEST).getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                // Overall 45-second deadline across all reads, on top of the 30-second per-read
                // timeout set in open.
                long deadline = System.nanoTime()+TimeUnit.SECONDS.toNanos(45); int read;
                while ((read = source.read(buffer)) != -1) {
                    if (System.nanoTime()>deadline) throw new IOException("Update check timed out");
                    // Caps the manifest at 64 × 1024 = 65,536 bytes before the chunk is buffered.
                    if (bytes.size()+read>64*1024) throw new IllegalArgumentException("Update manifest is too large.");
                    bytes.write(buffer,0,read);
                }
                // The Release constructor throws on any missing required key or an invalid name,
                // landing in the catch below.
                disconnect(); Release release = new Release(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                long installed = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                // Called with 0 as its first argument here; the installed code is compared on the
                // next lines and passed to the same check again at download time.
                UpdatePolicy.validate(0, release.code, release.packageName, release.url, release.hash, release.size, activity.getPackageName());
                ui(() -> {
                    busy = false; activity.getPreferences(Activity.MODE_PRIVATE).edit().putLong("appUpdateCheckAt", System.currentTimeMillis()).apply();
                    // Equal or lower codes count as up to date; only interactive checks say so.
                    if (release.code <= installed) {
                        if (interactive) message("You’re up to date", "Pagewise " + installedName() + " is installed.");
                    } else if (startImmediateInstall) {
                        download(release);
                    } else if (interactive || lastPromptVersion != release.code) {
                        lastPromptVersion = release.code;
                    dialog = new AlertDialog.Builder(activity).setTitle("Update available").setMessage("Pagewise " + release.name + "\n\n" + release.notes + "\n\nYour account and app data will be kept.").setPositiveButton("Update now", (d,i) -> download(release)).setNegativeButton("Later", (d,i) -> {}).create();
                    dialog.show();
                    }
                });
            } catch (Exception e) { disconnect(); ui(() -> { busy=false; if (interactive) message("Could not check for updates", "Check your connection and try again. Your current app still works."); }); }
        });
    }

    private void download(Release release) {
        // Returns silently while another check or download runs or after close.
        if (busy || destroyed) return;
        busy = true; cancelled.set(false);
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Updating Pagewise"); progress.setMessage("Downloading verified app update…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100);
        progress.setCancelable(true); progress.setCanceledOnTouchOutside(false);
        // Both the button and a back-press cancel only set the flag; the worker stops at its next
        // chunk.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (d,i) -> cancelled.set(true));
        progress.setOnCancelListener(d -> cancelled.set(true));
        dialog = progress; progress.show();
        worker.execute(() -> {
            // Fixed cache name, so each download overwrites the previous file.
            File temp = new File(activity.getCacheDir(), "lanbezo-update.apk");
            try {
                // Recheck the release against the installed version before downloading.
                PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                UpdatePolicy.validate(version(installed), release.code, release.packageName, release.url,
                        release.hash, release.size, activity.getPackageName());
                // The digest is fed chunk by chunk, so the file is hashed without being read
                // again.
                HttpURLConnection source = open(release.url); MessageDigest hash = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream in = source.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[32_768]; int read;
                    long deadline = System.nanoTime()+TimeUnit.MINUTES.toNanos(5);
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled.get()||Thread.currentThread().isInterrupted()||System.nanoTime()>deadline) throw new IOException("Cancelled");
                        // Stops an oversized body before writing it; with a size of 0 any data
                        // fails here, so the division below never sees zero.
                        total += read; if (total > release.size) throw new IOException("Unexpected download size");
                        out.write(buffer,0,read); hash.update(buffer,0,read);
                        // Example: 5,000,000 of 20,000,000 bytes gives 25.
                        int percent = (int)(total*100/release.size); ui(() -> progress.setProgress(percent));
                    }
                } finally { disconnect(); }
                // Catches a cancel that arrived after the last chunk.
                if (cancelled.get()) throw new IOException("Cancelled");
                // hex produces lowercase digits, so the manifest hash must be lowercase to match.
                if (total != release.size || !hex(hash.digest()).equals(release.hash)) throw new IOException("Download integrity check failed");
                verifyPackage(temp, release);
                // A cancel between the worker finishing and this callback running deletes the file
                // instead of installing it.
                ui(() -> { busy = false; progress.dismiss(); if (cancelled.get()) { temp.delete(); return; }
                    pendingApk=temp; pendingRelease=release; install(); });
            } catch (Exception e) { disconnect(); temp.delete(); ui(() -> { busy=false; progress.dismiss(); if (!cancelled.get()) message("Update not installed", "We could not verify this download. Your current app was kept. Please try again from Settings → App updates."); });
            }
        });
    }

    /**
     * Copies the field first because the worker and close may both call into it.
     */
    private void disconnect() { HttpURLConnection current=connection; if(current!=null) current.disconnect(); connection=null; }

    private HttpURLConnection open(String address) throws Exception {
        HttpURLConnection result=(HttpURLConnection)new URL(address).openConnection();
        // Redirects are not followed, so a 3xx response fails the HTTP 200 check below.
        connection=result; result.setInstanceFollowRedirects(false);
        result.setConnectTimeout(15_000); result.setReadTimeout(30_000);
        result.setRequestProperty("Cache-Control", "no-cache");
        if(result.getResponseCode()!=HttpURLConnection.HTTP_OK){ result.disconnect(); connection=null; throw new IOException("Release unavailable"); }
        return result;
    }

    /**
     * Rejects the archive unless its package name, version code and version name match the
     * release, its code is above the installed one, and its signer set equals the installed app's.
     */
    private void verifyPackage(File file, Release expected) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
                || version(candidate) != expected.code || !expected.name.equals(candidate.versionName)
                || version(candidate) <= version(installed)
                || !signers(installed).equals(signers(candidate)))
            throw new SecurityException("Unexpected update package");
    }

    /**
     * Returns the SHA-256 hex of each signing certificate; comparing sets ignores order and
     * duplicates.
     */
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length == 0) throw new SecurityException("Missing signing certificate");
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures)
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    private boolean canInstall() {
        // Before Android O no per-app install permission exists, so installing is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void install() {
        // Returns when no verified download is pending, its file is gone, or the updater is
        // closed.
        if (pendingApk==null||pendingRelease==null||!pendingApk.isFile()||destroyed) return;
        try {
            if (!canInstall()) {
                dialog = new AlertDialog.Builder(activity).setTitle("Allow app updates")
                        .setMessage("Android needs your permission for Pagewise to install its update. Enable ‘Allow from this source’, then return to Pagewise.")
                        .setPositiveButton("Open settings", (d,i) -> {
                            try {
                                // Set before leaving so onResume knows to retry the install.
                                waitingForPermission=true;
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception ignored) { waitingForPermission=false; message("Could not open settings", "Enable app installation permission for Pagewise in Android settings, then try again."); }
                        }).setNegativeButton("Later", (d,i) -> {}).create();
                dialog.show(); return;
            }
            // Verified again against the file as it exists just before the installer opens it.
            verifyPackage(pendingApk,pendingRelease);
            // The authority must match the FileProvider the app declares, or getUriForFile throws
            // and the catch shows an error.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", pendingApk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) { message("Update not installed", "Android could not start the update. Your current app was kept. Please retry from Settings → App updates."); }
    }

    /**
     * Uses the long version code from Android P on, otherwise the int field.
     */
    private static long version(PackageInfo info) { return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }

    private String installedName() { try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName; } catch (Exception e) { return ""; } }

    /**
     * b & 255 avoids sign extension; for example byte -1 becomes "ff", not "ffffffff".
     */
    private static String hex(byte[] bytes) { StringBuilder s=new StringBuilder(); for(byte b:bytes) s.append(String.format(Locale.ROOT,"%02x",b&255)); return s.toString(); }

    /**
     * Drops the action if the updater or activity is gone, so no dialog is shown on a dead window.
     */
    private void ui(Runnable action) { activity.runOnUiThread(() -> { if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); }); }

    /**
     * Replaces the dialog reference, so check sees the new dialog as showing and waits.
     */
    private void message(String title, String text) { if(destroyed) return; dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).create(); dialog.show(); }

    void onPause() { }

    void close() {
        // Flags are set first so callbacks already queued do nothing; then the connection is
        // dropped and the worker interrupted.
        destroyed = true; cancelled.set(true);
        HttpURLConnection current=connection; if(current!=null) current.disconnect();
        if(dialog!=null) dialog.dismiss(); worker.shutdownNow();
    }

    /**
     * Parsed manifest entry; versionCode, sizeBytes, versionName, url, sha256 and packageName are
     * required, and notes falls back to a default text.
     */
    private static final class Release {
        final long code, size; final String name, url, hash, packageName, notes;
        Release(JSONObject value) throws Exception {
            code = value.getLong("versionCode"); size = value.getLong("sizeBytes");
            name = value.getString("versionName"); url = value.getString("url");
            hash = value.getString("sha256"); packageName = value.getString("packageName");
            notes = value.optString("notes", "A new Pagewise app update is available.");
            // The name needs two to four numeric parts: "1.0.118" passes, "1" fails; notes over
            // 1000 characters are rejected.
            if (!name.matches("[0-9]+(?:\\.[0-9]+){1,3}") || notes.length()>1000)
                throw new IllegalArgumentException("Invalid release description.");
        }
    }
}
