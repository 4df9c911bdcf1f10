/*
 * Creates the notification channels and posts notifications for the signed-in account, then adds
 * an avatar downloaded in the background. The account flag, account id, account name and list of
 * already-shown ids live in one private preferences file that setAccountActive writes and show
 * reads, and show does nothing unless that file marks an account as signed in. show is
 * synchronized so the read-modify-write of the seen list is not interleaved. Avatars are fetched
 * on a single background thread, which reposts a notification only if it is still shown and the
 * same account is still signed in.
 */
package com.lanbezo.app;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NotificationDelivery {
    /**
     * Id of the other category's channel, matching what NotificationCategories.channel returns for
     * an unknown type.
     */
    static final String CHANNEL = "litverge_v2_other";
    private static final String GROUP = "litverge_account";
    /**
     * A single worker thread, so avatar downloads run one at a time in the order they were posted.
     */
    private static final ExecutorService images = Executors.newSingleThreadExecutor();

    private NotificationDelivery() {}

    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The group label uses the last stored account name, so a name change shows up when the
        // channels are next created.
        String account = context.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                .getString("account_name", "Your account");
        manager.createNotificationChannelGroup(new NotificationChannelGroup(
                GROUP,
                "All " + account + " notifications"
        ));
        // Creates one channel per category, pairing each key with the label at the same index.
        // Creating a channel that already exists does not override the user's settings for it, so
        // this can run before every notification.
        for (int index = 0; index < NotificationCategories.KEYS.length; index++) {
            NotificationChannel channel = new NotificationChannel(
                    "litverge_v2_" + NotificationCategories.KEYS[index],
                    NotificationCategories.LABELS[index],
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setGroup(GROUP);
            channel.setDescription(
                    "Brightloom " + NotificationCategories.LABELS[index].toLowerCase()
            );
            channel.setShowBadge(true);
            channel.enableVibration(true);
            // Vibration timings in milliseconds: no delay, buzz 180, pause 100, buzz 180.
            channel.setVibrationPattern(new long[] {0, 180, 100, 180});
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
    }

    static void setAccountActive(Context context, boolean signedIn) {
        setAccountActive(context, signedIn, "", "");
    }

    static void setAccountActive(Context context, boolean signedIn, String accountId, String accountName) {
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // An account switch counts only on sign-in with a non-empty id that differs from the
        // stored one. For example, signing in as b after a sets changedAccount, while signing in
        // as a again does not.
        boolean changedAccount = signedIn
                && accountId != null
                && !accountId.isEmpty()
                && !accountId.equals(preferences.getString("account_id", ""));
        SharedPreferences.Editor editor = preferences.edit().putBoolean("account_active", signedIn);
        // Switching accounts forgets the seen ids, so the old account's ids don't suppress the new
        // account's notifications.
        if (changedAccount) editor.remove("seen_id_list").putString("account_id", accountId);
        if (accountName != null && !accountName.trim().isEmpty()) {
            // Names are cut to 80 characters, and a blank name leaves the stored one in place.
            editor.putString("account_name", accountName.substring(0, Math.min(80, accountName.length())));
        }
        editor.apply();
        // Signing out or switching accounts removes every shown notification. Signing in recreates
        // the channels so the group label picks up the new name.
        if (!signedIn || changedAccount) NotificationManagerCompat.from(context).cancelAll();
        if (signedIn) createChannel(context);
    }

    static void show(Context context, String id, String body, String link) {
        // Posts under the other category with a fixed default title and no avatar.
        show(context, id, "Brightloom", body, link, "other", "");
    }

    static synchronized void show(
            Context context,
            String id,
            String title,
            String body,
            String link,
            String type,
            String avatar
    ) {
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Nothing is shown while signed out or for an id outside the allowed pattern, and these
        // checks come before the id is recorded as seen.
        if (!preferences.getBoolean("account_active", false) || !NotificationPolicy.validId(id)) return;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;

        createChannel(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = context.getSystemService(NotificationManager.class)
                    .getNotificationChannel(NotificationCategories.channel(type));
            // A channel the user turned off drops the notification before its id is recorded as
            // seen.
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        }
        // Up to 256 recent ids are kept, and the oldest by insertion order is evicted first. They
        // are stored as one space-separated string, since a stored string set loses its order.
        Set<String> seen = new LinkedHashSet<>(Arrays.asList(preferences.getString("seen_id_list", "").split(" ")));
        // Splitting an empty stored string yields one empty entry, which is removed so it neither
        // counts toward the limit nor gets saved back.
        seen.remove("");
        // A repeated id is dropped without posting again.
        if (seen.contains(id)) return;
        while (seen.size() >= 256) seen.remove(seen.iterator().next());
        seen.add(id);
        preferences.edit().putString("seen_id_list", String.join(" ", seen)).apply();

        Intent openIntent = new Intent(context, MainActivity.class)
                .putExtra("notification_path", NotificationPolicy.safePath(link));
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the id's hash, so distinct ids get separate pending intents, and
        // FLAG_UPDATE_CURRENT overwrites the path extra when two of them share a code.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context,
                id.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Missing or empty text is replaced by defaults, and the body and title are cut to 500 and
        // 120 characters.
        String safeBody = body == null || body.isEmpty()
                ? "You have new activity."
                : body.substring(0, Math.min(500, body.length()));
        String safeTitle = title == null || title.isEmpty()
                ? "Brightloom"
                : title.substring(0, Math.min(120, title.length()));
        boolean incomingCall = "incoming_call".equals(type);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationCategories.channel(type))
                .setSmallIcon(R.drawable.ic_stat_lanbezo)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                .setNumber(1)
                .setContentIntent(openPendingIntent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setCategory(incomingCall ? NotificationCompat.CATEGORY_CALL : "message".equals(type)
                        ? NotificationCompat.CATEGORY_MESSAGE
                        : NotificationCompat.CATEGORY_SOCIAL)
                .setOnlyAlertOnce(true);
        // Incoming-call notifications remove themselves after 180000 ms, which is three minutes.
        if (incomingCall) builder.setTimeoutAfter(180000);
        if ("missed_call".equals(type) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missed call replaces any incoming call notification still showing.
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (StatusBarNotification activeCall : manager.getActiveNotifications()) {
                if (NotificationCategories.channel("incoming_call").equals(
                        activeCall.getNotification().getChannelId()
                )) {
                    NotificationManagerCompat.from(context).cancel(activeCall.getId());
                }
            }
        }
        // From Android 14 a full-screen intent is set only when the user still allows it, while on
        // older versions every incoming call gets one.
        if (
                incomingCall
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        || context.getSystemService(NotificationManager.class).canUseFullScreenIntent())
        ) {
            builder.setFullScreenIntent(openPendingIntent, true);
        }

        try {
            // The notification id is the hash of the string id, the same number dismiss cancels.
            // If posting is refused, the avatar is not fetched.
            NotificationManagerCompat.from(context).notify(id.hashCode(), builder.build());
        } catch (SecurityException ignored) {
            return;
        }

        // Read before the background task starts, so the task can tell whether the account changed
        // while the image downloaded.
        String accountId = preferences.getString("account_id", "");
        if (avatar != null && !avatar.isEmpty()) {
            images.execute(() -> {
                HttpURLConnection connection = null;
                // Any failure in this task leaves the posted notification without an avatar.
                try {
                    // A path that starts with a slash is resolved against the app's own host, and
                    // anything not served over https from the allowed hosts is skipped.
                    URL url = new URL(avatar.startsWith("/") ? "https://brightloom.example" + avatar : avatar);
                    String host = url.getHost();
                    if (!"https".equals(url.getProtocol())
                            || !(host.equals("brightloom.example")
                            || host.endsWith(".brightloom.example")
                            || host.endsWith(".r2.dev"))) return;
                    connection = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed, so the host check above applies to the server
                    // actually contacted, and each timeout is three seconds.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                            // Downloads larger than 512 KiB, which is 524288 bytes, are abandoned.
                            if (bytes.size() + count > 512 * 1024) return;
                            bytes.write(buffer, 0, count);
                        }
                    }
                    byte[] image = bytes.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // This first decode reads only the dimensions, which then pick a power-of-two
                    // sample size.
                    BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
                    BitmapFactory.Options sample = new BitmapFactory.Options();
                    sample.inJustDecodeBounds = false;
                    sample.inSampleSize = 1;
                    // Doubles the sample size until the longer side is at most 256 pixels. A 1200
                    // by 800 image steps through 1200, 600, 300 and 150, and decodes with a sample
                    // size of 8. If the size could not be read, the width is negative and the loop
                    // never runs.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / sample.inSampleSize > 256) {
                        sample.inSampleSize *= 2;
                    }
                    Bitmap icon = BitmapFactory.decodeByteArray(image, 0, image.length, sample);
                    // A failed decode, a sign-out or an account switch since posting drops the
                    // avatar.
                    if (
                            icon == null
                                    || !preferences.getBoolean("account_active", false)
                                    || !accountId.equals(preferences.getString("account_id", ""))
                    ) return;
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    boolean stillActive = false;
                    // Only a notification the user has not dismissed is reposted with the icon,
                    // and the builder's only-alert-once flag keeps the repost silent.
                    for (StatusBarNotification active : manager.getActiveNotifications()) {
                        if (active.getId() == id.hashCode()) stillActive = true;
                    }
                    if (stillActive) {
                        NotificationManagerCompat.from(context)
                                .notify(id.hashCode(), builder.setLargeIcon(icon).build());
                    }
                } catch (Exception ignored) {
                } finally {
                    // The connection is released on every path, including the early returns.
                    if (connection != null) connection.disconnect();
                }
            });
        }
    }
}
