/*
 * The token is 32 random bytes in URL-safe Base64 and is known to no push server, so unlike a real
 * registration nothing can be delivered to it.
 */
package stubs;

import android.content.Context;

import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for Google Play services' push registration, which can't be had here. A registration finished
 * in an earlier run leaves its token in the store that FirebaseMessaging keeps (the preferences
 * "com.google.android.gms.appid", key "SUBTYPE|T|SENDER|*", SUBTYPE empty for the default app, with the
 * app's version code and the time), where FirebaseMessaging.getToken() takes a still-valid one from
 * without asking Play services.
 * register() writes a token made when it runs there, for the default app's sender id, and marks the store
 * as made on this device (the no-backup file), or FirebaseMessaging would clear it as restored from a backup.
 * Call it before FirebaseApp.initializeApp(): FirebaseMessaging starts with the app and checks the store on
 * its own thread, so a token written while it does may be cleared.
 */
public final class PushRegistration {
    /** Registers the app for push with the given options' sender, as the default FirebaseApp, and returns the token. */
    public static String register(Context context, FirebaseOptions options) throws Exception {
        String sender = options.getGcmSenderId() != null ? options.getGcmSenderId() : options.getApplicationId().split(":")[1];
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + sender + "|*", new JSONObject().put("token", token)
                        .put("appVersion", String.valueOf(version)).put("timestamp", System.currentTimeMillis()).toString())
                .commit();
        return token;
    }
}
